package com.mobile.bizo.ads;

/**
 * Events of one AdProvider. Every method does nothing unless overridden.
 */
public abstract class AdListener2 {

    public void onAdFailedToLoad(AdProvider ad) {
    }

    public void onAdNotReady(AdProvider ad) {
    }

    public void onAdShowNotAllowed(AdProvider ad) {
    }

    public void onAdDisabled(AdProvider ad) {
    }

    public void onAdShown(AdProvider ad) {
    }

    public void onAdClicked(AdProvider ad) {
    }

    public void onAdClosed(AdProvider ad) {
    }

    /**
     * The ad was watched to the end, so its reward is earned.
     */
    public void onRewarded(AdProvider ad) {
    }
}
