package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.mobile.bizo.common.ProStatus;

import java.util.Map;

/**
 * Full-screen AdMob ad holding at most one loaded ad. Each loaded ad is shown once; after it is
 * closed the next one is requested. A failed load is not retried until the next show attempt.
 */
public abstract class BaseAd extends AdProvider {

    protected Activity activity;
    protected final String adUnitId;
    protected final Map<Class, Bundle> extras;
    protected Object loadedAd;
    protected boolean loading;
    /** Hears every show that passes no listener of its own. */
    protected AdListener2 adListener;
    protected AdListener2 showListener;

    public BaseAd(Activity activity, String adUnitId, Map<Class, Bundle> extras) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.extras = extras;
    }

    /**
     * Loads the network's ad and reports it to onLoaded or onLoadFailed.
     */
    protected abstract void requestAd(AdRequest request);

    protected abstract void showAd(Object ad, FullScreenContentCallback callback);

    public void setAdListener(AdListener2 listener) {
        adListener = listener;
    }

    protected AdListener2 getListener() {
        return showListener != null ? showListener : adListener;
    }

    @Override
    public String getProviderName() {
        return "admob";
    }

    /**
     * No request while one is pending, an ad is held, after destroy, or while the ad may not be
     * shown (e.g. to a pro user).
     */
    @Override
    public boolean loadAd() {
        if (loading || loadedAd != null || activity == null || !isShowAllowed()) {
            return false;
        }
        loading = true;
        requestAd(createRequest(activity, extras));
        return true;
    }

    protected void onLoaded(Object ad) {
        loading = false;
        loadedAd = ad;
        notifyAdLoaded();
    }

    protected void onLoadFailed() {
        loading = false;
        loadedAd = null;
        AdListener2 listener = getListener();
        if (listener != null) {
            listener.onAdFailedToLoad(this);
        }
    }

    @Override
    public boolean isAdLoaded() {
        return loadedAd != null;
    }

    @Override
    public boolean show(AdListener2 listener) {
        if (!isShowAllowed()) {
            if (listener != null) {
                listener.onAdShowNotAllowed(this);
            }
            return false;
        }
        if (loadedAd == null || activity == null) {
            if (listener != null) {
                listener.onAdNotReady(this);
            }
            loadAd();
            return false;
        }
        Object ad = loadedAd;
        loadedAd = null;
        showListener = listener;
        showAd(ad, new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                AdListener2 current = getListener();
                if (current != null) {
                    current.onAdShown(BaseAd.this);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onClosed();
            }

            // Reported as closed so that callers waiting for the close go on.
            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                onClosed();
            }
        });
        return true;
    }

    protected void onRewarded() {
        AdListener2 listener = getListener();
        if (listener != null) {
            listener.onRewarded(this);
        }
    }

    protected void onClosed() {
        AdListener2 listener = getListener();
        showListener = null;
        if (listener != null) {
            listener.onAdClosed(this);
        }
        loadAd();
    }

    /**
     * The held ad was requested under the old consent, so it is dropped and requested again.
     */
    @Override
    public void refreshConsent() {
        loadedAd = null;
        loadAd();
    }

    @Override
    public void destroy() {
        activity = null;
        loadedAd = null;
        adListener = null;
        showListener = null;
        super.destroy();
    }

    /**
     * "npa" = "1" asks for non-personalized ads when GDPR applies and the user has not allowed
     * personalized ones.
     */
    static AdRequest createRequest(Context context, Map<Class, Bundle> extras) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (extras != null) {
            for (Map.Entry<Class, Bundle> entry : extras.entrySet()) {
                builder.addNetworkExtrasBundle(entry.getKey(), entry.getValue());
            }
        }
        if (ProStatus.isGdprApplicable(context) && !ProStatus.isPersonalizedAdsAllowed(context)) {
            Bundle npa = new Bundle();
            npa.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, npa);
        }
        return builder.build();
    }
}
