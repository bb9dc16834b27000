// Stand-in for the AppLovin SDK AppLovinAdSize; not served by Maven Central.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
