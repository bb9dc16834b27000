/*
 * Delivers a finished SNTP time query's result and exception, either possibly null, to its
 * TimeCallback when posted to the main looper.
 */
package com.mobile.bizo.common;

class TimeResultRunnable implements Runnable {
    final SntpClient.TimeCallback callback;
    final Long time;
    final Exception error;

    TimeResultRunnable(SntpClient.TimeCallback callback, Long time, Exception error) {
        this.callback = callback;
        this.time = time;
        this.error = error;
    }

    @Override
    public void run() {
        callback.onResult(time, error);
    }
}
