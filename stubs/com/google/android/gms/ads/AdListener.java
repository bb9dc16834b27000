// Stand-in for Google Mobile Ads SDK (play-services-ads) AdListener; not served by Maven Central.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
