/*
 * Posts the package name, channel and version as a form to the given URL with OkHttp, without
 * blocking the caller. The callback then reports whether the server answered with a 2xx status.
 */
package com.ss.fire.utils;

import android.content.Context;

import com.ss.fire.Interface.OnAdStatisticsInitCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports an install (package, channel, version) to the statistics server.
 */
public class AdStatisticsHelper {

    public static void init(Context context, String url, String channel, String version,
                            final OnAdStatisticsInitCallback callback) {
        Request request = new Request.Builder().url(url).post(new FormBody.Builder()
                .add("package", context.getPackageName())
                .add("channel", channel)
                .add("version", version)
                .build()).build();
        // enqueue returns at once; the callback runs later on an OkHttp thread, not on the
        // caller's thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.i("statistics init failed: " + e);
                callback.onInitResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so the response is closed first to free its connection;
                // isSuccessful only checks the status code, so it still works after close.
                response.close();
                callback.onInitResult(response.isSuccessful());
            }
        });
    }
}
