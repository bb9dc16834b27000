package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

/**
 * The "extra" interstitial: a unit of the second ad network (Unity), tried after the AdMob unit.
 * Callers override canShow (e.g. no ads for pro users).
 */
public class ExtraInterstitialAd extends UnityInterstitialAd {

    public ExtraInterstitialAd(Activity activity, String placementId) {
        super(activity, placementId);
    }
}
