// Stand-in for the AppLovin SDK AppLovinAd; not served by Maven Central.
package com.applovin.sdk;

public interface AppLovinAd {
}
