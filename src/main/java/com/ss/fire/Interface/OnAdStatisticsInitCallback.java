package com.ss.fire.Interface;

public interface OnAdStatisticsInitCallback {
    /** @param success true when the statistics server took the report */
    void onInitResult(boolean success);
}
