/*
 * Runs as a WorkManager job. When rating is enabled and a rate prompt is due, it shows the
 * notification and raises the shown count. It then reschedules and reports success in every case,
 * so the chain continues even when nothing was shown.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Shows the rate notification when it is due, then schedules the next one.
 */
public class RateNotificationWorker extends Worker {

    public RateNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        if (RateNotificationManager.isRatingEnabled(ctx) && RateNotificationManager.shouldShowRate(ctx)) {
            RateNotificationManager.showNotification(ctx);
            RateNotificationManager.incrementShownCount(ctx);
        }
        RateNotificationManager.rescheduleRateNotification(ctx);
        return Result.success();
    }
}
