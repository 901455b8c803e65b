package com.ss.fire.utils;

import android.content.Context;

public class StoreInfo {
    private static final String PREFS = "store_info";
    private static final String KEY_PERMISSION_COMPLETED = "permission_completed";

    /** Set once an order on the order page is confirmed: ads may be shown from then on. */
    public static volatile boolean adEnable = false;

    public static boolean isPermissionCompleted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PERMISSION_COMPLETED, false);
    }

    public static void setPermissionCompleted(Context context, boolean completed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PERMISSION_COMPLETED, completed).apply();
    }

    public static void SetAdEnable() {
        adEnable = true;
    }
}
