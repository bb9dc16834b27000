package com.mobile.bizo.common;

/**
 * App-wide breadcrumb log of lifecycle events and caught exceptions. This base writes to the
 * system log only; {@link PreferencesLogger} also keeps the lines for crash reports.
 */
public class AppLogger {
    protected static final String TAG = "AppLogger";

    public void log(String message) {
        Logger.debug(TAG, message);
    }

    /** Logs at error level. */
    public void e(String message) {
        Logger.error(TAG, message);
    }

    public void logException(Throwable t) {
        Logger.error(TAG, "exception", t);
    }
}
