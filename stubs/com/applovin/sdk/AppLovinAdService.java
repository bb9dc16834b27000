// Stand-in for the AppLovin SDK AppLovinAdService; not served by Maven Central.
package com.applovin.sdk;

public class AppLovinAdService {
    public static final int NO_FILL = 204;

    /** There are never ads: the listener is told at once. */
    public void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener listener) {
        listener.failedToReceiveAd(NO_FILL);
    }
}
