package com.mobile.bizo.ads;

/**
 * Listener in terms of Ad: onAdFinished is the earned reward, onAdClosed the close.
 */
public class AdListener extends AdListener2 {

    public void onAdFinished(Ad ad) {
    }

    public void onAdClosed(Ad ad) {
    }

    @Override
    public void onAdClosed(AdProvider ad) {
        onAdClosed((Ad) ad);
    }

    @Override
    public void onRewarded(AdProvider ad) {
        onAdFinished((Ad) ad);
    }
}
