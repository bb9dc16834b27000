package com.mobile.bizo.ads;

import android.content.Context;

/**
 * AdListener of one show at a named placement; a shown ad is logged like AdCallback does.
 */
public class PlacementAdListener extends AdListener {

    protected final Context context;
    protected final String placement;

    public PlacementAdListener(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    @Override
    public void onAdShown(AdProvider ad) {
        AdCallback.logShown(context, placement);
    }
}
