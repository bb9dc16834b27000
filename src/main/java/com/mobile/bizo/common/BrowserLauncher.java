package com.mobile.bizo.common;

import android.content.Context;

/**
 * Same as {@link BrowserUtils#openUrl}.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openUrl(Context context, String url) { BrowserUtils.openUrl(context, url); }
}
