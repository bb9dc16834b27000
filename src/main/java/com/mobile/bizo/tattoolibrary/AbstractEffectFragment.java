package com.mobile.bizo.tattoolibrary;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Contract between MainActivity and an editor screen (advanced, simple, inpainting): ad views,
 * pro-state refresh, drawers, "bitmap ready" after a reload or rotation, back and exit handling.
 */
public abstract class AbstractEffectFragment extends BaseTattooFragment2 {
    /** Banner of the editor; created by setupAdBanner, placed by loadAdBanner. */
    protected AdView adManager;

    /**
     * Whether the editor uses the side drawers (MainActivity unlocks them only then).
     */
    public boolean hasDrawers() {
        return true;
    }

    /**
     * The activity's photo was reloaded or rotated.
     */
    public void onBitmapReady() {
        onPhotoRotated();
    }

    public void onPhotoRotated() {
    }

    public void handleBackPressed() {
        onMenuClicked();
    }

    public void onMenuClicked() {
        onExitRequested();
    }

    public void exitToMenu() {
        onExitRequested();
    }

    public abstract void onExitRequested();

    /**
     * Called on resume (onResume true) and when the pro status changed.
     */
    protected void onStateChanged(boolean onResume) {
    }

    public boolean isPromoHidden() {
        return true;
    }

    public boolean isOptionEnabled(ToolbarOption option) {
        return true;
    }

    protected void initAdViews() {
        setupAdBanner();
    }

    protected void setupAdBanner() {
        if (adManager == null && getActivity() != null) {
            adManager = new AdView(getActivity());
            adManager.setAdUnitId(getTattooApp().getBannerAdId());
        }
    }

    protected AdRequest.Builder getAdRequestBuilder() {
        return new AdRequest.Builder();
    }

    /**
     * Puts the banner into the container and loads it; pro users get none. Without showEmpty the
     * container stays hidden until an ad arrives.
     */
    protected void loadAdBanner(final AdListener listener, AdRequest request, final ViewGroup container, boolean showEmpty) {
        if (adManager == null || isPurchased()) {
            return;
        }
        container.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        adManager.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
        if (adManager.getParent() instanceof ViewGroup) {
            ((ViewGroup) adManager.getParent()).removeView(adManager);
        }
        container.addView(adManager);
        adManager.loadAd(request);
    }

    protected void log(String message) {
        logMessage(message);
    }

    protected void logThrowable(Throwable e) {
        logException(e);
    }

    protected void applyTextViewStyle(TextView textView) {
        applyLocalizedTypeface(textView);
    }

    @Override
    public void updateLoading(boolean pro, boolean restored) {
        super.updateLoading(pro, restored);
        onStateChanged(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAdViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
        onStateChanged(true);
    }

    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        super.onDestroyView();
    }
}
