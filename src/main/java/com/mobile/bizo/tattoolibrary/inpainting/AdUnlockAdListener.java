/*
 * Bridges ad callbacks for the "generate" placement back to the unlock manager: closing an ad
 * clears the manager's showing flag and stops its trace, and finishing one records the unlock and
 * starts generation.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;

import com.mobile.bizo.ads.Ad;
import com.mobile.bizo.ads.PlacementAdListener;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

class AdUnlockAdListener extends PlacementAdListener {
    final AdUnlockListener listener;

    AdUnlockAdListener(AdUnlockListener _listener, Context context, String name) {
        super(context, name);
        listener = _listener;
    }

    @Override
    public void onAdClosed(Ad ad) {
        super.onAdClosed(ad);
        listener.manager.adShowing = false;
        TattooLibraryApp.tracer.stop("GenerateUnlockManager_adShowing");
    }

    @Override
    public void onAdFinished(Ad ad) {
        listener.manager.onAdWatched(listener.app);
    }
}
