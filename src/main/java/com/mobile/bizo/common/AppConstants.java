package com.mobile.bizo.common;

/**
 * Delays in milliseconds for work started after launch: startup work right after the first frames,
 * background initialisation later, content update checks last.
 */
public class AppConstants {
    public static final long STARTUP_TASK_DELAY = 1000;
    public static final long BACKGROUND_TASK_DELAY = 5000;
    public static final long CONTENT_UPDATE_DELAY = 10000;

    private AppConstants() {
    }
}
