/*
 * Handles the dialog's watch-ad button by asking AdHelper to show the first available provider
 * from the manager's current list.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.widget.Toast;

import com.mobile.bizo.ads.Ad;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

class AdUnlockListener implements GenerateUnlockDialog.GenerateUnlockDialogListener {
    final GenerateUnlockManager manager;
    final TattooLibraryApp app;

    AdUnlockListener(GenerateUnlockManager manager, TattooLibraryApp app) {
        this.manager = manager;
        this.app = app;
    }

    @Override
    public void onClick2(GenerateUnlockDialog dialog) {
        // The result becomes adShowing, which the manager's saveState writes to the bundle so an
        // ad in progress is known after recreation.
        manager.adShowing = AdHelper.showFirstAvailable(
                new AdUnlockAdListener(this, manager.activity, "generate"),
                manager.adProviders.toArray(new Ad[0])
        );
        if (manager.adShowing) {
            TattooLibraryApp.tracer.start("GenerateUnlockManager_adShowing");
        }
        if (!manager.adShowing) {
            Toast.makeText(manager.activity, AppResources.StringRes.generate_unlock_ad_not_available, Toast.LENGTH_SHORT).show();
            // The toast shows on every failed tap, but the not-available event is logged only once
            // per manager.
            if (!manager.unavailableReported) {
                app.logEvent("generate_ad_not_available");
                manager.unavailableReported = true;
            }
        }
    }
}
