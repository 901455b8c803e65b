package com.mdldjj.games.lib_pops;

import android.util.Log;

/**
 * Stand-in for the popup-ad library: it shows no ads, it only keeps and logs whether popups are enabled.
 */
public class PopLibManager {
    private static final PopLibManager INSTANCE = new PopLibManager();
    private volatile boolean mPopupEnabled;

    public static PopLibManager getInstance() {
        return INSTANCE;
    }

    public void setPopupEnabel(boolean enabled) {
        mPopupEnabled = enabled;
        Log.i("PopLibManager", "popups enabled: " + mPopupEnabled);
    }
}
