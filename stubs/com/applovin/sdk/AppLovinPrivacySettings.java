// Stand-in for the AppLovin SDK AppLovinPrivacySettings; not served by Maven Central.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
