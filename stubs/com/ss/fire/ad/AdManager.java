package com.ss.fire.ad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network's SDK: no ad network is reached; Init only logs the activity it got.
 */
public class AdManager {
    public static void Init(Activity activity) {
        Log.i("AdManager", "Init " + activity.getClass().getSimpleName());
    }
}
