package com.mobile.bizo.ads;

/**
 * An ad that can be shown on request. AdUnit and AdInstance are the same thing under the names
 * the helpers AdPresenter and AdManager take.
 */
public interface Ad {

    boolean isLoaded();

    /**
     * Returns true when the ad is being shown; the listener then hears when it is closed.
     */
    boolean showWithListener(AdListener2 listener);
}
