// Stand-in for the AppLovin SDK AppLovinAdDisplayListener; not served by Maven Central.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
