package com.ss.fire.Interface;

public interface OnAdStatisticsInitCallback {
    /** @param b true when the statistics server took the report */
    void onInitResult(boolean b);
}
