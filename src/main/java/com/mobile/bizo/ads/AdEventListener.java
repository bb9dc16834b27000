package com.mobile.bizo.ads;

/**
 * Listener in terms of AdUnit: onAdCompleted is the earned reward.
 */
public class AdEventListener extends AdListener2 {

    public void onAdCompleted(AdUnit adUnit) {
    }

    @Override
    public void onRewarded(AdProvider ad) {
        onAdCompleted(ad);
    }
}
