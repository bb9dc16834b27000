/*
 * State lives in the "proPromotion" preferences as two SKUs: the one a promotion was started for
 * and the one already announced. The current promotion comes from the app object. A promotion is
 * active only while that promotion's SKU equals the started SKU, so a new SKU from the config ends
 * the old one until startPromotion runs for it. The expected order is shouldStartPromotion,
 * startPromotion, then shouldShowPromotionNotification and showPromotionNotification, which
 * records the announced SKU so each SKU is notified once.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.promotion.PromotionConfig;
import com.mobile.bizo.promotion.PromotionData;

/**
 * The time-limited pro promotion: the promotion config names a discounted SKU and a time window.
 * A promotion is started once per SKU for users without pro, runs while its window lasts, and is
 * announced by one notification.
 */
public final class ProUtils {
    private static final String PREFS_NAME = "proPromotion";
    private static final String STARTED_SKU_KEY = "startedSku";
    private static final String NOTIFIED_SKU_KEY = "notifiedSku";
    private static final String CHANNEL_ID = "Promotion";
    private static final int NOTIFICATION_ID = 22;

    private ProUtils() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static PromotionData getPromotion(Context context) {
        return ((TattooLibraryApp) context.getApplicationContext()).getPromotionInfo();
    }

    /**
     * Whether promotion content (the promotion category) is shown.
     */
    public static boolean isProEnabled(Context context) {
        // Pro content has no flag of its own; it is shown exactly while a promotion is active.
        return isPromotionActive(context);
    }

    public static boolean shouldStartPromotion(Context context) {
        // Requires a current promotion and a user without pro, and it must not already be started
        // for the current SKU.
        return getPromotion(context) != null && !AppConsts.isProVersion(context) && !isPromotionActive(context);
    }

    public static void startPromotion(Context context) {
        PromotionData promotion = getPromotion(context);
        if (promotion != null) {
            // Storing the SKU is what makes isPromotionActive true; the promotion tattoos are then
            // flagged for an update.
            getPrefs(context).edit().putString(STARTED_SKU_KEY, promotion.getSku()).apply();
            UsageManager.setPromotionTattoosUpdateNeeded(context, true);
        }
    }

    public static boolean isPromotionActive(Context context) {
        PromotionData promotion = getPromotion(context);
        // A missing stored SKU is null, which never equals the promotion's SKU, so nothing is
        // active before the first start.
        return promotion != null && promotion.getSku().equals(getPrefs(context).getString(STARTED_SKU_KEY, null));
    }

    public static boolean shouldShowPromotionNotification(Context context) {
        // The SKU already notified is compared with the current one, so each SKU triggers one
        // notification.
        return isPromotionActive(context) && !getPromotion(context).getSku().equals(getPrefs(context).getString(NOTIFIED_SKU_KEY, null));
    }

    public static void showPromotionNotification(Context context) {
        PromotionConfig.PromotionListener settings = ((TattooLibraryApp) context.getApplicationContext()).getPromotionSettings();
        if (settings == null) {
            // Without settings nothing is shown and no notified SKU is stored, so a later call can
            // still notify.
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the current action's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, settings.action, ViewUtils.getPendingIntentFlags(true) | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(settings.smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), settings.iconRes))
                .setContentTitle(context.getString(settings.titleRes))
                .setContentText(context.getString(R.string.promotion_notification_text, settings.value))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating a channel whose ID already exists does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed ID 22 makes a later promotion notification replace an earlier one still shown.
        nm.notify(NOTIFICATION_ID, builder.build());
        getPrefs(context).edit().putString(NOTIFIED_SKU_KEY, getPromotion(context).getSku()).apply();
    }
}
