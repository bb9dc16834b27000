/*
 * Interstitial ad that a caller can wait for, with a time limit. waitForLoad stores one
 * LoadListener and arms a timeout on the main thread. The first of these events takes the listener
 * through takeLoadListener, so the listener hears only once: a load, a load failure, the close of
 * an ad shown meanwhile, or the timeout. While a listener waits, each show asks it first and may
 * be vetoed.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * AdMob interstitial. Loading starts as soon as it is constructed.
 */
public class InterstitialAdUnit extends BaseAd {

    public interface LoadListener {
        void onLoaded(AdSource ad);

        void onFailedToLoad(AdSource ad);

        void onClosed(AdSource ad);

        /**
         * Asked when a show is requested while waiting; true keeps the ad from being shown.
         */
        boolean onShowRequested(AdSource ad);
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected LoadListener loadListener;
    /**
     * Runs only if nothing else took the listener first, since every taker also removes this
     * callback.
     */
    protected final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            LoadListener listener = takeLoadListener();
            if (listener != null) {
                listener.onFailedToLoad(InterstitialAdUnit.this);
            }
        }
    };

    public InterstitialAdUnit(Activity activity, String adUnitId) {
        super(activity, adUnitId, null);
        loadAd();
    }

    @Override
    protected void requestAd(AdRequest request) {
        InterstitialAd.load(activity, adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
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
        InterstitialAd interstitial = (InterstitialAd) ad;
        interstitial.setFullScreenContentCallback(callback);
        interstitial.show(activity);
    }

    /**
     * The listener hears once: onLoaded when an ad is or becomes ready, onClosed when an ad shown
     * meanwhile is closed, onFailedToLoad when loading fails, cannot start, or takes longer than
     * timeoutMillis. A later call replaces an earlier listener.
     */
    public void waitForLoad(long timeoutMillis, LoadListener listener) {
        // Drops any earlier waiter without telling it and cancels its timeout.
        takeLoadListener();
        if (isAdLoaded()) {
            listener.onLoaded(this);
            return;
        }
        loadListener = listener;
        // loadAd returns false both when a request is already pending and when none can start;
        // only the second case, where loading stays false, fails at once. Example: when
        // isShowAllowed is false, loadAd refuses and loading stays false, so onFailedToLoad
        // follows.
        if (!loadAd() && !loading) {
            takeLoadListener();
            listener.onFailedToLoad(this);
        } else if (loadListener == listener) {
            handler.postDelayed(loadTimeout, timeoutMillis);
        }
    }

    protected LoadListener takeLoadListener() {
        LoadListener listener = loadListener;
        loadListener = null;
        handler.removeCallbacks(loadTimeout);
        return listener;
    }

    @Override
    protected void notifyAdLoaded() {
        super.notifyAdLoaded();
        LoadListener listener = takeLoadListener();
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    protected void onLoadFailed() {
        super.onLoadFailed();
        LoadListener listener = takeLoadListener();
        if (listener != null) {
            listener.onFailedToLoad(this);
        }
    }

    @Override
    public boolean show(AdListener2 listener) {
        LoadListener waiting = loadListener;
        // Returning true skips the base show entirely, so the show's own listener hears nothing.
        if (waiting != null && waiting.onShowRequested(this)) {
            return false;
        }
        return super.show(listener);
    }

    @Override
    protected void onClosed() {
        // The waiter is taken before the base requests the next ad, so that ad's load cannot reach
        // it as well.
        LoadListener listener = takeLoadListener();
        if (listener != null) {
            listener.onClosed(this);
        }
        super.onClosed();
    }

    @Override
    public void destroy() {
        takeLoadListener();
        super.destroy();
    }
}
