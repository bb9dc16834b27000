/*
 * Starts the app through AppDriver and SettingsTest helpers and checks which notifications it
 * posts and what their taps open. setUp calls SettingsTest.freshWorkManager before each test,
 * since the app schedules its checks as unique work named RateNotificationWorker and
 * PromotionWorker. The rate notification is made due by moving the stored first-run time back. The
 * wait helpers mix looper idling with real sleeps until a notification id is posted, the rate work
 * gets a new id, the promotion work finishes, or a round limit runs out.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mobile.bizo.common.AppLibraryApp;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The notifications the app schedules itself at start (NotificationScheduler) and their taps; the
 * promotion config comes from the replacement server (content/InpaintingTattoo/promotionConfig.txt).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class NotificationTest {
    /**
     * The L suffix makes DAY long, so days * DAY in daysPass is computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600000L;

    private Context ctx;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        SettingsTest.freshWorkManager();
        notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs the app until the notification with the id is posted (or about 8 s have passed). WorkManager compares
     * the work's delay with the wall clock, so this lets real time pass too.
     */
    private Notification awaitNotification(int id) throws InterruptedException {
        // 180 rounds, each idling 100 ms and sleeping 40 ms of real time; returns null if nothing
        // was posted, and the callers assert on that.
        for (int i = 0; i < 180 && shadowOf(notifications).getNotification(id) == null; i++) {
            AppDriver.idle(100);
            Thread.sleep(40);
        }
        return shadowOf(notifications).getNotification(id);
    }

    /** Runs the app until the pending rate work has run (it always schedules its successor) or about 8 s have passed. */
    private void awaitRateWorker() throws Exception {
        WorkManager workManager = WorkManager.getInstance(ctx);
        // get(0) needs the rate work to be enqueued already; its id is compared below, since a run
        // is seen only as a different id appearing.
        UUID pending = workManager.getWorkInfosForUniqueWork("RateNotificationWorker").get().get(0).getId();
        for (int i = 0; i < 180; i++) {
            AppDriver.idle(100);
            Thread.sleep(40);
            for (WorkInfo info : workManager.getWorkInfosForUniqueWork("RateNotificationWorker").get()) {
                if (!info.getId().equals(pending)) {
                    return;
                }
            }
        }
        throw new AssertionError("rate worker did not run");
    }

    /**
     * Days pass after the first run the app recorded: the app reads System.currentTimeMillis, which Robolectric's
     * clock does not move in app code, so the recorded time moves back instead.
     */
    private void daysPass(long days) {
        // daysPass(4) moves the stored time back by 4 * 86400000 = 345600000 ms; commit writes at
        // once, so the next worker run reads the new value.
        ctx.getSharedPreferences(RateNotificationManager.PREFS_NAME, 0).edit().putLong(RateNotificationManager.KEY_FIRST_RUN_TIME,
                RateNotificationManager.getFirstRunTime(ctx) - days * DAY).commit();
    }

    @Test
    public void rateNotificationIsPostedWhenDueAndItsTapOpensTheStore() throws Exception {
        AppDriver.launch(null);
        // Four days after the first run the notification is due; the next test shows one day is
        // not enough.
        daysPass(4);
        Notification notification = awaitNotification(RateNotificationManager.NOTIFICATION_ID);
        assertNotNull("rate notification posted", notification);
        assertEquals("Rate", notification.getChannelId());
        assertEquals(1, RateNotificationManager.getShownCount(ctx));

        // Sends the content PendingIntent as a tap would; the activity it starts is read from the
        // application shadow.
        notification.contentIntent.send();
        AppDriver.idle(200);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + ctx.getPackageName(), store.getDataString());
    }

    @Test
    public void noRateNotificationBeforeItIsDueOrWhenTurnedOff() throws Exception {
        FragmentActivity activity = SettingsTest.openMenu();
        daysPass(1);
        // After one day the worker runs but posts nothing and does not count a showing.
        awaitRateWorker();
        assertNull(shadowOf(notifications).getNotification(RateNotificationManager.NOTIFICATION_ID));
        assertEquals(0, RateNotificationManager.getShownCount(ctx));

        // Four days in all now, the age that posts the notification above, so the settings_rate
        // preference tapped next is what keeps it away.
        daysPass(3);
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        SettingsTest.tapPref(activity, "settings_rate");
        // Schedules the rate work again so that a run follows the preference change.
        RateNotificationManager.scheduleRateNotification(ctx);
        awaitRateWorker();
        assertNull(shadowOf(notifications).getNotification(RateNotificationManager.NOTIFICATION_ID));
    }

    /** Starts the app once so that it downloads the promotion config, and closes it again. */
    private void firstStartDownloadsThePromotion() throws Exception {
        ActivityController<? extends Activity> first = AppDriver.launch(null);
        // Up to 100 rounds of 100 ms until the application holds promotion info.
        for (int i = 0; i < 100 && ((AppLibraryApp) ctx).getPromotionInfo() == null; i++) {
            AppDriver.idle(100);
        }
        assertNotNull("promotion config downloaded", ((AppLibraryApp) ctx).getPromotionInfo());
        // Tears the first activity down so the next start is a new launch with the config already
        // downloaded.
        first.pause().stop().destroy();
    }

    @Test
    public void promotionNotificationOpensTheProOffer() throws Exception {
        firstStartDownloadsThePromotion();

        FragmentActivity activity = SettingsTest.openMenu();
        Notification notification = awaitNotification(22);
        assertNotNull("promotion notification posted", notification);
        assertTrue(ProUtils.isPromotionActive(ctx));

        // Reads the intent stored in the PendingIntent without sending it, then delivers it to the
        // running activity as a new intent, which must open the fragment tagged PRO_DIALOG.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PRO_DIALOG"));
        SettingsTest.controller.newIntent(tap);
        AppDriver.idle(1500);
        assertNotNull("pro offer shown", activity.getSupportFragmentManager().findFragmentByTag("PRO_DIALOG"));
    }

    @Test
    public void noPromotionForProUsers() throws Exception {
        // Accepting the partner-app offer and installing that app makes the user pro before the
        // promotion config is fetched.
        ProTest.startWithPartnerAppOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProTest.installPartnerApp(SettingsTest.controller.get());
        SettingsTest.controller.pause().stop().destroy();
        firstStartDownloadsThePromotion();
        SettingsTest.openMenu();
        WorkManager workManager = WorkManager.getInstance(ctx);
        // Waits for the PromotionWorker to reach a finished state; SUCCEEDED with no notification
        // shows it ran and skipped the pro user.
        for (int i = 0; i < 180 && !workManager.getWorkInfosForUniqueWork("PromotionWorker").get().get(0).getState().isFinished(); i++) {
            AppDriver.idle(100);
            Thread.sleep(40);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosForUniqueWork("PromotionWorker").get().get(0).getState());
        assertFalse(ProUtils.isPromotionActive(ctx));
        assertNull(shadowOf(notifications).getNotification(22));
    }
}
