// Stand-in for Google Mobile Ads SDK (play-services-ads) OnInitializationCompleteListener; not served by Maven Central.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
