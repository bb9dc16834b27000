/*
 * Promotes an app with a banner and title read from the app's own resources. It overrides the two
 * methods that would otherwise use a downloaded title and banner file.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.StoreLink;

import java.util.Locale;

/**
 * Ad button built from the app's own resources, pointing at a store page.
 */
public class MarketAdButton extends AdButtonItem {
    private final int bannerRes;
    private final int titleRes;

    public MarketAdButton(int id, StoreLink.StoreType storeType, String marketUri, int bannerRes, int iconRes, int titleRes, String packageName) {
        // Passing a null title and path is fine because both methods that would read them are
        // overridden below.
        super(packageName, null, null);
        this.bannerRes = bannerRes;
        this.titleRes = titleRes;
    }

    @Override
    public Bitmap loadBanner(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), bannerRes);
    }

    @Override
    public String getTitle(Context context, boolean upperCase) {
        // The string is looked up on each call, so the text follows the resources of the current
        // locale.
        String title = context.getString(titleRes);
        return upperCase ? title.toUpperCase(Locale.getDefault()) : title;
    }
}
