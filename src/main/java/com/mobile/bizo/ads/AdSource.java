package com.mobile.bizo.ads;

/**
 * Anything AdsHelper.showFirst can try: an ad unit or an activity with its own interstitial.
 */
public interface AdSource {

    /**
     * Returns true when the ad is being shown; the callback's onAdFinished(this) is then called
     * once it is closed. Returns false, without calling onAdFinished, when nothing was shown.
     */
    boolean show(AdCallback callback);

    /**
     * Called after the user changed the ads consent, so ads requested before it are dropped.
     */
    void refreshConsent();
}
