/*
 * Passes the listener to each unit in turn until one shows.
 */
package com.mobile.bizo.ads;

public class AdPresenter {

    public static boolean show(AdEventListener listener, AdUnit... adUnits) {
        return AdHelper.showFirstAvailable(listener, adUnits);
    }
}
