package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

/**
 * Callback of one show at a named placement ("menu", "save", ...). A shown ad is logged as the
 * analytics event "ad_shown_" + placement.
 */
public abstract class AdCallback extends AdListener2 {

    protected final Context context;
    protected final String placement;

    public AdCallback(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    public abstract void onAdRewarded(AdInstance ad);

    /**
     * The shown ad was closed (or could not be displayed after all).
     */
    public void onAdFinished(AdSource ad) {
    }

    @Override
    public void onAdShown(AdProvider ad) {
        logShown(context, placement);
    }

    @Override
    public void onAdClosed(AdProvider ad) {
        onAdFinished(ad);
    }

    @Override
    public void onRewarded(AdProvider ad) {
        onAdRewarded(ad);
    }

    static void logShown(Context context, String placement) {
        Context app = context.getApplicationContext();
        if (app instanceof AppLibraryApp) {
            ((AppLibraryApp) app).logEvent("ad_shown_" + placement);
        }
    }
}
