package com.mobile.bizo.ads;

import android.content.Context;

/**
 * AdCallback for ads that give no reward, e.g. interstitials.
 */
public class SimpleAdCallback extends AdCallback {

    public SimpleAdCallback(Context context, String placement) {
        super(context, placement);
    }

    @Override
    public void onAdRewarded(AdInstance ad) {
    }
}
