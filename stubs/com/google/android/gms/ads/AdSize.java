// Stand-in for Google Mobile Ads SDK (play-services-ads) AdSize; not served by Maven Central. No ad is ever drawn, so sizes carry no dimensions.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
