package com.mobile.bizo.moreapps;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.mobile.bizo.common.AppLibraryApp;

/**
 * Refreshes the "more apps" list (the app's more-apps config) after a delay.
 */
public class MoreApps {

    private MoreApps() {
    }

    /** @param onLoaded run on the main thread once the refresh was started; may be null */
    public static void init(final Application application, final Runnable onLoaded, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((AppLibraryApp) application).getMoreAppsManager().update(false);
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }
        }, delayMs);
    }
}
