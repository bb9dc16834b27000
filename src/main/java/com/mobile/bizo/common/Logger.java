package com.mobile.bizo.common;

import android.util.Log;

/**
 * Static logging over android.util.Log. debug, info, warn and error hold the logic; the other
 * names callers use lead to them.
 */
public class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void d(String tag, String msg) { debug(tag, msg); }

    public static void d(String tag, String msg, Throwable t) { debug(tag, msg, t); }

    public static void log(String tag, String msg) { debug(tag, msg); }

    public static void log(String tag, String msg, Throwable t) { debug(tag, msg, t); }

    public static void logWarning(String tag, String msg) { warn(tag, msg); }

    public static void logWarning(String tag, String msg, Throwable t) { warn(tag, msg, t); }

    public static void e(String tag, String msg) { error(tag, msg); }

    public static void e(String tag, String msg, Throwable t) { error(tag, msg, t); }

    public static void logError(String tag, String msg) { error(tag, msg); }

    public static void logError(String tag, String msg, Throwable t) { error(tag, msg, t); }

    public static void logException(String tag, String msg, Throwable t) { error(tag, msg, t); }
}
