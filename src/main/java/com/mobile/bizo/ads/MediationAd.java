package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

/**
 * Rewarded ad whose requests carry network extras for mediation adapters (adapter class to its
 * extras).
 */
public class MediationAd extends RewardedAd {

    public MediationAd(Activity activity, String adUnitId, Map<Class, Bundle> extras) {
        super(activity, adUnitId, extras);
    }

    public void setEventListener(AdEventListener listener) {
        setAdListener(listener);
    }
}
