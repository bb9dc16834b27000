package com.mobile.bizo.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * AdMob banner for an activity: loading starts as soon as it is constructed and the first banner
 * that arrives is placed at the bottom of the activity's content. A banner is never shown on
 * request, so it never counts as loaded for show calls.
 */
public class BannerAd extends AdProvider {

    protected Activity activity;
    protected AdView adView;
    protected boolean loading;

    public BannerAd(Activity activity, String adUnitId) {
        this.activity = activity;
        adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                if (adView != null && adView.getParent() == null) {
                    BannerAd.this.activity.addContentView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                }
                notifyAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loading = false;
            }
        });
        loadAd();
    }

    /**
     * The view keeps refreshing itself once it has a banner, so only the first request is made
     * here.
     */
    @Override
    public boolean loadAd() {
        if (loading || adView == null || adView.getParent() != null) {
            return false;
        }
        loading = true;
        adView.loadAd(BaseAd.createRequest(activity, null));
        return true;
    }

    @Override
    public String getProviderName() {
        return "admob_banner";
    }

    @Override
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        activity = null;
        super.destroy();
    }
}
