/*
 * For each received intent, runs one promotion check on the service's worker thread. If a
 * promotion should start, it is marked active and started. Only if it then reports active are the
 * store categories refreshed and a notification shown, subject to ProUtils, the settings and the
 * intent extra.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class PromotionService extends IntentService {
    /**
     * Boolean extra where true suppresses the notification; the worker also reads this key from
     * its input data.
     */
    public static final String EXTRA_DISABLE_NOTIFICATION = "disableNotification";

    public PromotionService() {
        super("PromotionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        if (!ProUtils.shouldStartPromotion(ctx)) {
            return;
        }

        UsageManager.setPromotionActive(ctx, true);

        ProUtils.startPromotion(ctx);
        if (!ProUtils.isPromotionActive(ctx)) {
            return;
        }

        ((TattooLibraryApp) getApplication()).getTattooStore().refreshCategories();

        boolean isNotificationDisabled =
                intent.getBooleanExtra(EXTRA_DISABLE_NOTIFICATION, false);
        boolean isAllowed = SettingsFragment.isPromotionEnabled(ctx);
        if (ProUtils.shouldShowPromotionNotification(ctx) && !isNotificationDisabled && isAllowed) {
            ProUtils.showPromotionNotification(ctx);
        }
    }
}
