package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Base of the app's dialog fragments: access to the host activity and the app, the pro-state
 * callbacks MainActivity fans out, a one-shot "initialized" hook (after the ads init) and banner
 * slots.
 */
public abstract class BaseTattooFragment extends DialogFragment {
    protected boolean initialized;
    protected AdView bannerView;
    protected AdSize adSize = AdSize.BANNER;

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected TattooLibraryApp getTattooApp() {
        MainActivity activity = getMainActivity();
        return activity != null ? activity.getApp() : null;
    }

    protected Context getAppContext() {
        return getActivity() != null ? getActivity().getApplicationContext() : null;
    }

    /**
     * Called when the pro status changed (restored = found again in the purchases).
     */
    public void onStateChanged(boolean premium, boolean restored) {
    }

    public void onProDialogClosed(ProDialogFragment dialog) {
    }

    /**
     * Called once the app-wide init (ads) is done.
     */
    protected void markInitialized() {
        initialized = true;
    }

    protected boolean isPremiumActive() {
        MainActivity activity = getMainActivity();
        return activity != null && activity.hasUnlocked();
    }

    /**
     * Applies the app's typeface to the text views of the content.
     */
    protected void setupBaseViews(View content, Bundle savedInstanceState) {
        MainActivity activity = getMainActivity();
        if (activity == null || content == null) {
            return;
        }
        if (content instanceof TextView) {
            activity.applyLocalizedTypeface((TextView) content);
        } else if (content instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) content;
            for (int i = 0; i < group.getChildCount(); ++i) {
                setupBaseViews(group.getChildAt(i), savedInstanceState);
            }
        }
    }

    /**
     * Shows a banner of the ad unit in the container (pro users get none). With hideOnFailure the
     * container is hidden when no ad comes. placementId names the slot on the secondary ad
     * network, which shows no banners here.
     */
    protected void showAdPlacement(String adUnitId, String placementId, final ViewGroup container, final boolean hideOnFailure) {
        if (container == null || getActivity() == null || TextUtils.isEmpty(adUnitId) || isPremiumActive()) {
            return;
        }
        if (bannerView != null) {
            bannerView.destroy();
        }
        bannerView = new AdView(getActivity());
        bannerView.setAdSize(adSize);
        bannerView.setAdUnitId(adUnitId);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (hideOnFailure) {
                    container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }
        });
        container.removeAllViews();
        container.addView(bannerView);
        bannerView.loadAd(new AdRequest.Builder().build());
    }

    protected void showBannerAd(String adUnitId, ViewGroup container, boolean hideOnFailure) {
        showAdPlacement(adUnitId, null, container, hideOnFailure);
    }

    /**
     * Makes sure the tattoo catalog is (re)loaded in the background.
     */
    protected void reloadTattooStoreOrStartService() {
        TattooLibraryApp app = getTattooApp();
        if (app != null) {
            app.getTattooStore().refreshCategories();
        }
    }

    @Override
    public void onPause() {
        if (bannerView != null) {
            bannerView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerView != null) {
            bannerView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroyView();
    }
}
