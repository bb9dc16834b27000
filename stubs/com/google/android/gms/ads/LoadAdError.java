// Stand-in for Google Mobile Ads SDK (play-services-ads) LoadAdError; not served by Maven Central.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
