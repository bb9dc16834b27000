package com.mobile.bizo.ads;

public class AdManager {

    /**
     * Returns the first loaded ad, or null when none is.
     */
    public static AdInstance findAvailable(AdInstance... ads) {
        for (AdInstance ad : ads) {
            if (ad.isLoaded()) {
                return ad;
            }
        }
        return null;
    }

    public static boolean show(AdCallback callback, AdInstance... ads) {
        return AdHelper.showFirstAvailable(callback, ads);
    }
}
