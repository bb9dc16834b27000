package com.mobile.bizo.ads;

public class AdsHelper {

    /**
     * Tries the sources in order and stops at the first one that shows. Returns false when none
     * did; the callback then gets no onAdFinished.
     */
    public static boolean showFirst(AdCallback callback, AdSource... sources) {
        for (AdSource source : sources) {
            if (source.show(callback)) {
                return true;
            }
        }
        return false;
    }
}
