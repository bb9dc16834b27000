/*
 * Wraps a Unity Ads placement as an AdProvider that requests an ad on construction and shows it as
 * an interstitial. The loading and loaded flags, set by the load callbacks, keep a second request
 * from starting while one is pending or an ad is ready. Showing passes Unity's callbacks on to an
 * optional AdListener2, clears loaded when the ad ends or fails, and requests the next ad. destroy
 * drops the activity, after which loading and showing both refuse.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.AdProvider;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class UnityInterstitialAd extends AdProvider {

    protected Activity activity;
    protected String placementId;

    private boolean loading;
    private boolean loaded;

    public UnityInterstitialAd(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;

        loadAd();
    }

    @Override
    public boolean loadAd() {
		// A request starts only when none is pending, no ad is ready, the provider is enabled, an
		// activity is held and the Unity Ads SDK is initialized; otherwise the call returns false
		// and does nothing.
		if (!loading && !isAdLoaded() && isEnabled() && activity != null && UnityAds.isInitialized()) {
			loading = true;

			try {
                UnityAds.load(placementId, new IUnityAdsLoadListener() {

					@Override
					public void onUnityAdsAdLoaded(String placement) {
						loaded = true;
						loading = false;
                        notifyAdLoaded();
                    }

					@Override
					public void onUnityAdsFailedToLoad(String placement, UnityAds.UnityAdsLoadError error, String message) {
                        loaded = false;
                        loading = false;
                    }

                });

				// True means the request was sent, not that an ad arrived; an arrival is reported
				// later through notifyAdLoaded.
				return true;

			} catch (Throwable throwable) {
				loading = false;
                return false;
            }
		}

		return false;
    }

    @Override
    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public String getProviderName() {
        return "unity";
    }

    @Override
    public boolean show() {
        return showWithListener(null);
    }

    @Override
    public void destroy() {
        activity = null;
        super.destroy();
    }

    @Override
    public boolean showWithListener(AdListener2 listener) {
        if(!isEnabled()) {
            if (listener != null) {
                listener.onAdDisabled(this);
            }

            return false;
        }


        if (isAdLoaded() && activity != null) {

            UnityAds.show(activity, placementId, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError error, String message) {
                    loaded = false;

                    if (listener != null) {
                        listener.onAdClosed(UnityInterstitialAd.this);
                    }

                    loadAd();
                }

                @Override
                public void onUnityAdsShowStart(String placement) {
                    if (listener != null) {
                        listener.onAdShown(UnityInterstitialAd.this);
                    }
                }

                @Override
                public void onUnityAdsShowClick(String placement) {
                    if (listener != null) {
                        listener.onAdClicked(UnityInterstitialAd.this);
                    }
                }

                @Override
                public void onUnityAdsShowComplete(String placement, UnityAds.UnityAdsShowCompletionState state) {
                    loaded = false;

                    if(listener != null) {
                        listener.onAdClosed(UnityInterstitialAd.this);

                        // onRewarded follows onAdClosed only when Unity reports that the ad was
                        // watched to completion; otherwise the listener only learns that the ad
                        // closed.
                        if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                            listener.onRewarded(UnityInterstitialAd.this);
                        }
                    }

                    loadAd();
                }

            });

            return true;
        }


        // With no ready ad, a load is requested (ignored if one is already pending) and the
        // listener is told the ad was not ready.
        loadAd();

        if(listener != null) {
            listener.onAdNotReady(this);
        }

        return false;
    }
}
