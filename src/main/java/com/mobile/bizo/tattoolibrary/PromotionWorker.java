/*
 * Performs the same promotion start as the intent service, but as a WorkManager job whose input
 * data replaces the intent extra. All the work runs synchronously inside startWork. The returned
 * future is already completed with success on each return path, whether or not a promotion
 * started.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.Logger;

public class PromotionWorker extends ListenableWorker {
    protected Data inputData;

    public PromotionWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);

        inputData = params.getInputData();
    }

    /**
     * Missing input data or a failed read counts as not disabled; the failure is only logged.
     */
    protected boolean isNotificationDisabled(Context context) {
        boolean res = false;

        Data d = inputData;
        if (d != null) {
            try {
                res = d.getBoolean(
                        PromotionService.EXTRA_DISABLE_NOTIFICATION, false);
            } catch (RuntimeException e) {
                Logger.debug("PromotionWorder", "isNotificationDisabled exception", e);
            }
        }

        return res;
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // Application context; it is cast to TattooLibraryApp below to reach the store.
        Context ctx = getApplicationContext();

        SettableFuture<ListenableWorker.Result> work = SettableFuture.create();

        if (!ProUtils.shouldStartPromotion(ctx)) {
            work.set(ListenableWorker.Result.success());
            return work;
        }

        UsageManager.setPromotionActive(ctx, true);

        ProUtils.startPromotion(ctx);
        if (ProUtils.isPromotionActive(ctx)) {
            ((TattooLibraryApp) ctx).getTattooStore().refreshCategories();

            boolean isNotificationDisabled = isNotificationDisabled(ctx);
            boolean isAllowed = SettingsFragment.isPromotionEnabled(ctx);

            if (ProUtils.shouldShowPromotionNotification(ctx) && !isNotificationDisabled && isAllowed) {
                ProUtils.showPromotionNotification(ctx);
            }
        }

        work.set(ListenableWorker.Result.success());

        return work;
    }
}
