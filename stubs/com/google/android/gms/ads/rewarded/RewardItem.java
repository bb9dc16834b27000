// Stand-in for Google Mobile Ads SDK (play-services-ads) RewardItem; not served by Maven Central.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
