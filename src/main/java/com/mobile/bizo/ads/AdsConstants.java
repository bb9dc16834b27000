package com.mobile.bizo.ads;

public class AdsConstants {

    /** Packages of the maker's own apps promoted in house ads; none are configured. */
    public static final String[] PROMO_APP_PACKAGES = new String[0];
}
