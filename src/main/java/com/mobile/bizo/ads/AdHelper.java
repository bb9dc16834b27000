package com.mobile.bizo.ads;

public class AdHelper {

    /**
     * Tries the ads in order and stops at the first one that shows. Ads not ready report it to
     * the listener and start loading for next time.
     */
    public static boolean showFirstAvailable(AdListener2 listener, Ad... ads) {
        for (Ad ad : ads) {
            if (ad.showWithListener(listener)) {
                return true;
            }
        }
        return false;
    }
}
