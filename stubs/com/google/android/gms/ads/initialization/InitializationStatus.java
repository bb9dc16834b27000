// Stand-in for Google Mobile Ads SDK (play-services-ads) InitializationStatus; not served by Maven Central.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
