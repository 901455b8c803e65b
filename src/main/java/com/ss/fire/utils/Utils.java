/*
 * Small Android helpers: reading the manifest's channel, logging under the tag "Utils", and
 * checking a permission through ContextCompat.
 */
package com.ss.fire.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class Utils {
    private static final String TAG = "Utils";

    /** The manifest meta-data "channel", or "" when the manifest has none. */
    public static String getChannelId(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the application declares no meta-data at all, so that case and
            // a missing key both give "". A non-string value such as an integer comes back as its
            // text.
            Object channel = metaData == null ? null : metaData.get("channel");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static int CheckSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
