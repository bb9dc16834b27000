// Stand-in for Google Mobile Ads SDK (play-services-ads) AdMobAdapter; only its class is used, as a key for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
