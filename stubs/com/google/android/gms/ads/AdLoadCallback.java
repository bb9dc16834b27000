// Stand-in for Google Mobile Ads SDK (play-services-ads) AdLoadCallback; not served by Maven Central.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
