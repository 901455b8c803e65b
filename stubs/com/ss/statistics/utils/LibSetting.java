package com.ss.statistics.utils;

/**
 * Stand-in for the statistics library's settings: no OAID provider runs here, so the OAID is empty,
 * as the library gives it on a device without one.
 */
public class LibSetting {
    public static String getOaid() {
        return "";
    }
}
