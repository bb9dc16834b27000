// Stand-in for the AppLovin SDK AppLovinInterstitialAdDialog; not served by Maven Central.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    /** Shows nothing; the ad counts as hidden at once. */
    public void showAndRender(AppLovinAd ad) {
        if (displayListener != null) {
            displayListener.adHidden(ad);
        }
    }
}
