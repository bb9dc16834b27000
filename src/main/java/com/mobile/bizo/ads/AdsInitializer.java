package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Starts the Mobile Ads SDK once per process, delayMillis after the first call, so that it does not
 * slow down the launch.
 */
public class AdsInitializer {

    protected static boolean started;

    public static void initialize(Context context, final OnInitializationCompleteListener listener, long delayMillis) {
        if (started) {
            return;
        }
        started = true;
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(appContext, listener);
            }
        }, delayMillis);
    }
}
