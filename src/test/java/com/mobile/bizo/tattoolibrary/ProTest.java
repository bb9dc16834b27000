package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.common.ProStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J44 (from the settings version entry), J63, J64 and B7: the billing stand-in answers unpaid; only the tests below
 * deliver a paid answer (the billing callback a paid Play purchase ends in) to show what it unlocks.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProTest {

    private static ProDialogFragment openProOfferFromSettings(FragmentActivity activity) throws Exception {
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        assertTrue(SettingsTest.tapPref(activity, "settings_version"));
        AppDriver.idle(1500);
        ProDialogFragment dialog = (ProDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PRO_DIALOG");
        assertNotNull("pro offer shown", dialog);
        return dialog;
    }

    /** Waits for the pro dialog's content (inflated in the background) and taps the view with the label. */
    private static void tapInProDialog(ProDialogFragment dialog, String label) throws Exception {
        View root = dialog.getDialog().getWindow().getDecorView();
        for (int i = 0; i < 100 && AppDriver.find(root, label) == null; i++) {
            AppDriver.idle(100);
            Thread.sleep(20);
        }
        AppDriver.tap(root, label);
    }

    @Test
    public void buyingProEndsUnpaidWithTheStandIn() throws Exception {
        FragmentActivity activity = SettingsTest.openMenu();
        ProDialogFragment dialog = openProOfferFromSettings(activity);
        tapInProDialog(dialog, "Subscribe");
        AppDriver.idle(500);

        assertFalse(UnlockStatus.isUnlocked(activity));
        assertFalse(ProStatus.isPro(activity));
        assertTrue("offer still open", dialog.isAdded());
    }

    @Test
    public void paidSubscriptionUnlocksPro() throws Exception {
        MainActivity activity = (MainActivity) SettingsTest.openMenu();
        assertFalse(activity.isPro());

        activity.onPurchaseUpdated(activity.getApp().getMonthlySku(), false);
        AppDriver.idle(300);

        assertTrue(UnlockStatus.isUnlocked(activity));
        assertTrue(ProStatus.isPro(activity));
        assertFalse(activity.shouldShowAds());
        assertTrue(activity.isPro());
    }

    @Test
    public void restoreAppliesWhatTheStoreAnswers() throws Exception {
        MainActivity activity = (MainActivity) SettingsTest.openMenu();
        activity.onPurchaseUpdated(activity.getApp().getMonthlySku(), false);
        AppDriver.idle(300);
        assertTrue(UnlockStatus.isUnlocked(activity));

        ProDialogFragment dialog = openProOfferFromSettings(activity);
        tapInProDialog(dialog, "RESTORE");
        AppDriver.idle(500);
        assertFalse("the stand-in store has no purchase to restore", UnlockStatus.isUnlocked(activity));
        assertFalse(ProStatus.isPro(activity));
    }

    @Test
    public void startRefreshClearsASubscriptionTheStoreNoLongerHas() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UnlockStatus.setSubscriptionUnlocked(ctx, true);
        assertTrue(ProStatus.isPro(ctx));

        SettingsTest.openMenu();
        assertFalse(UsageManager.isFullVersionFromSubscription(ctx));
        assertFalse(UnlockStatus.isUnlocked(ctx));
        assertFalse(ProStatus.isPro(ctx));
    }

    /** Starts the app with a partner app on offer (remote config) and goes through onboarding to the offer. */
    private static AlertDialog startWithPartnerAppOffer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_install_reward_enabled", true)
                .putString("pro_unlock_app", "{\"package\": \"com.partner.app\", \"name\": \"Partner\"}").commit();
        SettingsTest.controller = AppDriver.launch(null);
        for (int i = 0; i < 50 && AppDriver.find(AppDriver.topDialog().getWindow().getDecorView(), "Install") == null; i++) {
            View ok = AppDriver.find(AppDriver.topDialog().getWindow().getDecorView(), "OK");
            if (ok != null) {
                ok.performClick();
            }
            AppDriver.idle(200);
        }
        return (AlertDialog) AppDriver.topDialog();
    }

    @Test
    public void installingThePartnerAppUnlocksPro() throws Exception {
        AlertDialog offer = startWithPartnerAppOffer();
        Activity activity = SettingsTest.controller.get();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(200);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.partner.app", store.getDataString());
        assertFalse(AppConsts.isProVersion(activity));

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.partner.app";
        shadowOf(activity.getPackageManager()).installPackage(partner);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.partner.app")));
        AppDriver.idle(200);
        assertTrue(AppConsts.isProVersion(activity));
        assertTrue(ProStatus.isPro(activity));
    }

    @Test
    public void cancellingThePartnerAppOfferOpensTheProOffer() throws Exception {
        AlertDialog offer = startWithPartnerAppOffer();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(500);
        assertNotNull(((FragmentActivity) SettingsTest.controller.get()).getSupportFragmentManager().findFragmentByTag("PRO_DIALOG"));
        assertFalse(AppConsts.isProVersion(RuntimeEnvironment.getApplication()));
    }
}
