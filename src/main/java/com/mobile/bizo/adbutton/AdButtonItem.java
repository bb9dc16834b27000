package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;

/**
 * One cross-promotion button: target app, title and banner image (a file of the ad button cache).
 */
public class AdButtonItem {
    private final String packageName;
    private final String title;
    private final String bannerPath;

    public AdButtonItem(String packageName, String title, String bannerPath) {
        this.packageName = packageName;
        this.title = title;
        this.bannerPath = bannerPath;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The banner image, or null when it cannot be read. */
    public Bitmap loadBanner(Context context) {
        return BitmapFactory.decodeFile(bannerPath);
    }

    public String getTitle(Context context, boolean upperCase) {
        return upperCase ? title.toUpperCase(Locale.getDefault()) : title;
    }
}
