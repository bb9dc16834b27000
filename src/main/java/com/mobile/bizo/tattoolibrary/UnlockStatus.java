package com.mobile.bizo.tattoolibrary;

import android.content.Context;

/**
 * Whether the full version is unlocked: by the one-time purchase or by one of the subscriptions.
 */
public final class UnlockStatus {

    private UnlockStatus() {
    }

    public static boolean isUnlocked(Context context) {
        return AppConsts.isProVersion(context) || UsageManager.isFullVersionFromSubscription(context)
                || UsageManager.isFullVersionFromAltSubscription(context);
    }

    public static void setSubscriptionUnlocked(Context context, boolean unlocked) {
        AppConsts.setProVersion(context, unlocked);
    }

    public static void setPurchaseUnlocked(Context context, boolean unlocked) {
        AppConsts.setProVersion(context, unlocked);
    }
}
