package com.mobile.bizo.common;

/**
 * Older name of {@link Logger}; both calls lead there.
 */
public class AppLog {

    private AppLog() {
    }

    public static void d(String tag, String msg, Throwable t) { Logger.debug(tag, msg, t); }

    public static void e(String tag, String msg) { Logger.error(tag, msg); }
}
