// Stand-in for Google Mobile Ads SDK (play-services-ads) InterstitialAdLoadCallback; not served by Maven Central.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
