/*
 * Records the first run and queues the rate reminder, then enqueues a one-time PromotionWorker
 * after the same delay under the unique name "PromotionWorker".
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the app's local notifications: the rate reminder and the promotion check.
 */
public final class NotificationScheduler {

    private NotificationScheduler() {
    }

    public static void schedule(Context context, long delayMs) {
        RateNotificationManager.recordFirstRun(context);
        RateNotificationManager.scheduleRateNotificationIn(context, delayMs);
        OneTimeWorkRequest promotionWork = new OneTimeWorkRequest.Builder(PromotionWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build();
        // With ExistingWorkPolicy.REPLACE, calling schedule again cancels a pending promotion
        // check and restarts its delay, so at most one is queued.
        WorkManager.getInstance(context).enqueueUniqueWork("PromotionWorker", ExistingWorkPolicy.REPLACE, promotionWork);
    }
}
