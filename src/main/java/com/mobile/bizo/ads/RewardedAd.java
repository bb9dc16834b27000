/*
 * Rewarded ad built on AdMob's own rewarded type, which is named in full because it shares this
 * class's simple name. BaseAd decides when to request and when to show. This class only makes the
 * network call and the display, and it passes each earned reward to onRewarded, which BaseAd sends
 * to the current listener.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

/**
 * AdMob rewarded ad. Loading starts as soon as it is constructed. The reward goes to the show's
 * listener, or to the one given to setAdListener when the show passed none.
 */
public class RewardedAd extends BaseAd {

    public RewardedAd(Activity activity, String adUnitId) {
        this(activity, adUnitId, null);
    }

    /**
     * Protected so that subclasses such as MediationAd can pass network extras; the public
     * constructor passes none.
     */
    protected RewardedAd(Activity activity, String adUnitId, Map<Class, Bundle> extras) {
        super(activity, adUnitId, extras);
        loadAd();
    }

    @Override
    protected void requestAd(AdRequest request) {
        com.google.android.gms.ads.rewarded.RewardedAd.load(activity, adUnitId, request, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd ad) {
                onLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onLoadFailed();
            }
        });
    }

    @Override
    protected void showAd(Object ad, FullScreenContentCallback callback) {
        com.google.android.gms.ads.rewarded.RewardedAd rewarded = (com.google.android.gms.ads.rewarded.RewardedAd) ad;
        rewarded.setFullScreenContentCallback(callback);
        // The reward and the close come through separate callbacks. onClosed clears the show
        // listener, so a reward reported after the close goes to the listener given to
        // setAdListener.
        rewarded.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem reward) {
                onRewarded();
            }
        });
    }
}
