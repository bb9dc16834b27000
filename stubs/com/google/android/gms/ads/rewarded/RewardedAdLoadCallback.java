// Stand-in for Google Mobile Ads SDK (play-services-ads) RewardedAdLoadCallback; not served by Maven Central.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
