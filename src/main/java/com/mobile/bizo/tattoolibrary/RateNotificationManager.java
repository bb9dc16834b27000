/*
 * Schedules and shows the app's rate-us notification. The first run time and the number of
 * notifications already shown are kept in SharedPreferences. The app supplies an array of
 * intervals measured from the first run, and the entry at the shown count gives the next due time;
 * once the array is used up, none is due. Scheduling enqueues one unique WorkManager job for
 * RateNotificationWorker, replacing any pending one. showNotification posts a notification whose
 * tap broadcasts to RateNotificationClickReceiver, creating the channel first on Android O and
 * later.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.rating.RatingPreferences;

import java.util.concurrent.TimeUnit;

public class RateNotificationManager {
    public static final int NOTIFICATION_ID = 21;
    /**
     * One day in milliseconds: 86,400,000.
     */
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    public static final int REQUEST_CODE = 142197;
    public static final String PREFS_NAME = "rate_notifications_prefs";
    public static final String KEY_SHOWN_COUNT = "notificationsShowedCount";
    public static final String KEY_FIRST_RUN_TIME = "firstRunTimeKey";
    private static final String CHANNEL_ID = "Rate";

    protected static boolean scheduleWork(Context ctx, long wait) {
        Constraints constraints = new Constraints.Builder().build();
        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(RateNotificationWorker.class)
                        .setConstraints(constraints)
                        .addTag("RateNotificationWorker")
                        .setInitialDelay(Math.max(1000, wait), TimeUnit.MILLISECONDS)
                        .build();
        try {
            // REPLACE with a fixed unique name keeps at most one pending job, and a new schedule
            // cancels the earlier one.
            WorkManager.getInstance(ctx)
                    .enqueueUniqueWork("RateNotificationWorker", ExistingWorkPolicy.REPLACE, work);
            return true;
        } catch (IllegalStateException e) {
            Logger.debug("RateNotificationManager", "dispatchJob failed", e);
            return false;
        }
    }

    public static long getFirstRunTime(Context ctx) {
        return getPrefs(ctx).getLong(KEY_FIRST_RUN_TIME, -1);
    }

    private static Long computeNextShowTime(Context ctx) {
        long runningTime = System.currentTimeMillis() - getFirstRunTime(ctx);
        TattooLibraryApp app = (TattooLibraryApp) ctx.getApplicationContext();

        long[] ratingIntervals = app.getRatingIntervals();
        int shownCount = getShownCount(ctx);
        // Null means no further notification is due: either there are no intervals or every one
        // has already been shown.
        if (ratingIntervals == null || shownCount >= ratingIntervals.length) {
            return null;
        }

        // Example: intervals of 3 and 10 days, one notification shown, and 4 days since first run
        // give a due time 6 days from now; a negative value means the time has already passed.
        long timeLeftToNext = ratingIntervals[shownCount] - runningTime;
        return System.currentTimeMillis() + timeLeftToNext;
    }

    public static int getShownCount(Context ctx) {
        return getPrefs(ctx).getInt(KEY_SHOWN_COUNT, 0);
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, 0);
    }

    public static void incrementShownCount(Context ctx) {
        int count = getShownCount(ctx);
        getPrefs(ctx).edit().putInt(KEY_SHOWN_COUNT, count + 1).apply();
    }

    public static void recordFirstRun(Context ctx) {
        long firstRun = getFirstRunTime(ctx);
        // -1 is the default when nothing is stored, so only the first call records a time.
        if (firstRun < 0) {
            getPrefs(ctx).edit().putLong(KEY_FIRST_RUN_TIME, System.currentTimeMillis()).apply();
        }
    }

    public static boolean isRatingEnabled(Context ctx) {
        return SettingsFragment.isRateEnabled(ctx);
    }

    public static boolean shouldShowRate(Context ctx) {
        Long showAt = computeNextShowTime(ctx);
        // The notification is due once the current time reaches the computed time and the rating
        // preferences show no rating yet.
        return showAt != null && System.currentTimeMillis() >= showAt && !RatingPreferences.wasRated(ctx);
    }

    public static void rescheduleRateNotification(Context ctx) {
        Long nextShowTime = computeNextShowTime(ctx);

        if (nextShowTime != null) {
            // A due time already in the past is moved to five seconds from now, so an overdue
            // notification still fires soon.
            nextShowTime = Math.max(System.currentTimeMillis() + 5000, nextShowTime);
            long waitTime = nextShowTime - System.currentTimeMillis();
            scheduleWork(ctx, waitTime);
        }
    }

    public static void showNotification(Context ctx) {
        Intent clickIntent = new Intent(ctx, RateNotificationClickReceiver.class);
        // The flags from ViewUtils.getPendingIntentFlags(true) are combined with
        // FLAG_UPDATE_CURRENT, so an existing PendingIntent for this receiver and request code 0
        // is reused and its extras are updated.
        PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, 0, clickIntent, ViewUtils.getPendingIntentFlags(true) | PendingIntent.FLAG_UPDATE_CURRENT);

        final int sdkInt = Build.VERSION.SDK_INT;
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(AppResources.DrawableIds.notification_silhouette_icon)
                .setContentTitle(ctx.getString(AppResources.StringRes.app_name))
                .setContentText(ctx.getString(AppResources.StringRes.rate_message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(1);

        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), AppResources.DrawableIds.icon);
        notificationBuilder.setLargeIcon(icon);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and creating a channel with an existing id doesn't add
        // a second one, so doing it on each show is fine.
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationBuilder.setChannelId(CHANNEL_ID);
            nm.createNotificationChannel(channel);
        }

        // The id is fixed, so a new notification replaces one that is still shown.
        nm.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public static void scheduleRateNotification(Context ctx) {
        // Schedules the worker one second out without consulting the interval schedule.
        scheduleRateNotificationIn(ctx, 1000L);
    }

    public static void scheduleRateNotificationIn(Context ctx, long ms) {
        scheduleWork(ctx, ms);
    }
}
