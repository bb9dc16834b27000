package com.mobile.bizo.ads;

/**
 * Base of every ad shown on request. A subclass overrides isLoaded or isAdLoaded, and
 * show(AdListener2) or showWithListener; the library only calls isLoaded and showWithListener, which
 * fall back to the other form.
 */
public abstract class AdProvider implements AdUnit, AdInstance, AdSource {

    protected boolean destroyed;

    /**
     * Starts a request; returns false when none was started.
     */
    public abstract boolean loadAd();

    public abstract String getProviderName();

    @Override
    public boolean isLoaded() {
        return isAdLoaded();
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return showWithListener(null);
    }

    @Override
    public boolean showWithListener(AdListener2 listener) {
        return show(listener);
    }

    public boolean show(AdListener2 listener) {
        if (listener != null) {
            listener.onAdNotReady(this);
        }
        return false;
    }

    @Override
    public boolean show(AdCallback callback) {
        return showWithListener(callback);
    }

    @Override
    public void refreshConsent() {
    }

    /**
     * False once destroyed.
     */
    public boolean isEnabled() {
        return !destroyed;
    }

    public boolean isShowAllowed() {
        return isEnabled() && canShow();
    }

    /**
     * Overridden by the app, e.g. to show no ads to pro users.
     */
    protected boolean canShow() {
        return true;
    }

    /**
     * Called by subclasses when an ad has arrived.
     */
    protected void notifyAdLoaded() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }

    public void onPause() {
        pause();
    }

    public void onResume() {
        resume();
    }

    public void onDestroy() {
        destroy();
    }
}
