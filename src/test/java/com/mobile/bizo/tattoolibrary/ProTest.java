/*
 * Drives the pro offer end to end. Helpers open it from the settings version entry and wait for
 * its content, which inflates in the background. Tests then call MainActivity's billing callbacks
 * onPurchaseUpdated and onInventoryLoaded directly, to check what a paid or restored subscription
 * unlocks and what a later launch clears. A second path sets a partner-app reward through
 * AppHost.remote and clicks through onboarding until the offer shows Install. It then registers
 * the package and sends the install broadcast. SettingsTest.controller is set by both openMenu and
 * startWithPartnerAppOffer, and the partner tests read the activity from it, so they must call one
 * of those first.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pro offer, opened from the settings version entry: the billing stand-in answers unpaid; only the tests below
 * deliver a paid answer (the billing callback a paid Play purchase ends in) to show what it unlocks.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProTest {

    /**
     * Expects the home screen that SettingsTest.openMenu leaves. It taps SETTINGS, then the
     * version row, waits 1500, and looks the offer up by its PRO_DIALOG tag. If the row or the
     * dialog is missing, an assertion fails the test rather than returning null.
     */
    private static ProDialogFragment openProOfferFromSettings(FragmentActivity activity) throws Exception {
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        assertTrue(SettingsTest.tapPref(activity, "settings_version"));
        AppDriver.idle(1500);
        ProDialogFragment dialog = (ProDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PRO_DIALOG");
        assertNotNull("pro offer shown", dialog);
        return dialog;
    }

    /** Waits for the pro dialog's content (inflated in the background) to show the view with the label. */
    private static View awaitInProDialog(ProDialogFragment dialog, String label) throws Exception {
        View root = dialog.getDialog().getWindow().getDecorView();
        // Polls for up to 100 rounds of idle(100) plus a 20 ms sleep. The sleep gives the
        // background inflation real time between idles, and the loop ends as soon as the label is
        // found.
        for (int i = 0; i < 100 && AppDriver.find(root, label) == null; i++) {
            AppDriver.idle(100);
            Thread.sleep(20);
        }
        // Returns null if the label never appeared within the rounds.
        return AppDriver.find(root, label);
    }

    private static void tapInProDialog(ProDialogFragment dialog, String label) throws Exception {
        // Waits first, so the tap below only searches for the label once the content is in or the
        // wait has run out.
        awaitInProDialog(dialog, label);
        AppDriver.tap(dialog.getDialog().getWindow().getDecorView(), label);
    }

    @Test
    public void buyingProEndsUnpaidWithTheStandIn() throws Exception {
        FragmentActivity activity = SettingsTest.openMenu();
        ProDialogFragment dialog = openProOfferFromSettings(activity);
        tapInProDialog(dialog, "Subscribe");
        AppDriver.idle(500);

        // Without a paid billing answer, the Subscribe tap must leave both flags off and the offer
        // still added, so the user can try again.
        assertFalse(UnlockStatus.isUnlocked(activity));
        assertFalse(ProStatus.isPro(activity));
        assertTrue("offer still open", dialog.isAdded());
    }

    /** The unlock confirmation: Robolectric's showDialog(int) would skip onCreateDialog. */
    private static boolean confirmationShown(Activity activity) {
        // Looks only at the topmost dialog, so any dialog shown above the confirmation makes this
        // false.
        Dialog top = AppDriver.topDialog();
        return top != null && AppDriver.find(top.getWindow().getDecorView(), activity.getString(R.string.unlock_confirmation)) != null;
    }

    @Test
    @Config(shadows = EditorTest.FrameworkShowDialogShadow.class)
    public void paidSubscriptionUnlocksProAndTheOfferManagesIt() throws Exception {
        MainActivity activity = (MainActivity) SettingsTest.openMenu();
        ProDialogFragment dialog = openProOfferFromSettings(activity);
        // The purchase is delivered only after the content is in, because the test later taps the
        // offer's Manage subscription button.
        assertNotNull(awaitInProDialog(dialog, "Subscribe"));
        String sku = activity.getApp().getMonthlySku();
        // false marks a fresh purchase; the restore test passes true and expects no confirmation.
        activity.onPurchaseUpdated(sku, false);
        AppDriver.idle(300);

        assertTrue(UnlockStatus.isUnlocked(activity));
        assertTrue("a subscription marks pro", AppConsts.isProVersion(activity));
        assertTrue(ProStatus.isPro(activity));
        assertFalse(activity.shouldShowAds());
        assertTrue(confirmationShown(activity));
        // Closes the confirmation so the pro dialog is on top again for the next tap.
        AppDriver.topDialog().dismiss();
        tapInProDialog(dialog, "Manage subscription");
        // The manage link carries both the monthly SKU and this app's package name as query
        // values.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = EditorTest.FrameworkShowDialogShadow.class)
    public void restoreAppliesWhatTheStoreAnswers() throws Exception {
        MainActivity activity = (MainActivity) SettingsTest.openMenu();
        ProDialogFragment dialog = openProOfferFromSettings(activity);
        tapInProDialog(dialog, "RESTORE");
        AppDriver.idle(500);
        // Before any inventory arrives, tapping RESTORE finds nothing, so nothing unlocks.
        assertFalse("the stand-in store has no purchase to restore", UnlockStatus.isUnlocked(activity));

        // A store holding the subscription answers the query with it and its price; the restore loop then restores it.
        String sku = activity.getApp().getMonthlySku();
        // Builds an inventory with one purchase of the monthly SKU (order id and purchase time in
        // milliseconds) plus its details. The details hold a formatted price and a price in
        // micros: 4990000 / 1000000 = 4.99.
        activity.onInventoryLoaded(new Inventory(Collections.singletonList(new Purchase(sku, "GPA.3301-7", 1700000000000L)),
                Collections.singletonMap(sku, new SkuDetails("$4.99", 4990000L))));
        // true marks a restore. The price, order id and time checked below come from the inventory
        // loaded just before, so it must arrive first.
        activity.onPurchaseUpdated(sku, true);
        AppDriver.idle(300);
        assertTrue(ProStatus.isPro(activity));
        assertFalse("no confirmation for a restore", confirmationShown(activity));
        assertEquals("$4.99", UsageManager.getSubscriptionPrice(activity));
        assertEquals("GPA.3301-7", InpaintingPrefs.getCurrentPurchaseId(activity));
        assertEquals(1700000000000L, (long) InpaintingPrefs.getCurrentPurchaseTime(activity));
    }

    @Test
    public void startRefreshClearsASubscriptionTheStoreNoLongerHas() throws Exception {
        MainActivity activity = (MainActivity) SettingsTest.openMenu();
        activity.onPurchaseUpdated(activity.getApp().getMonthlySku(), false);
        AppDriver.idle(300);
        // Reads status through the application context, because the relaunch below replaces the
        // activity.
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(ProStatus.isPro(ctx));

        // The relaunch runs the start-up refresh. No subscription comes back, so the flags that
        // the callback set above are all cleared.
        AppDriver.launch(null);
        assertFalse(UsageManager.isFullVersionFromSubscription(ctx));
        assertFalse(UnlockStatus.isUnlocked(ctx));
        assertFalse(ProStatus.isPro(ctx));
    }

    /** Starts the app with a partner app on offer (remote config) and goes through onboarding to the offer. */
    static AlertDialog startWithPartnerAppOffer() throws Exception {
        // Both values are set before launch so the app reads them at start. The package named here
        // is the one installPartnerApp later installs.
        AppHost.remote("app_install_reward_enabled", true);
        AppHost.remote("pro_unlock_app", "{\"package\": \"com.partner.app\", \"name\": \"Partner\"}");
        SettingsTest.controller = AppDriver.launch(null);
        // Clicks any OK on the top dialog, in up to 50 rounds of idle(200), and stops once a top
        // dialog shows Install.
        for (int i = 0; i < 50 && AppDriver.find(AppDriver.topDialog().getWindow().getDecorView(), "Install") == null; i++) {
            View ok = AppDriver.find(AppDriver.topDialog().getWindow().getDecorView(), "OK");
            if (ok != null) {
                ok.performClick();
            }
            AppDriver.idle(200);
        }
        // Returns whatever dialog is on top after the loop, whether or not Install appeared.
        return (AlertDialog) AppDriver.topDialog();
    }

    /** The partner app gets installed (from the store page the offer opened) and Android announces it. */
    static void installPartnerApp(Activity activity) throws InterruptedException {
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.partner.app";
        // Registers the package with the shadow package manager before the broadcast, so a package
        // lookup made in response to it finds the app.
        shadowOf(activity.getPackageManager()).installPackage(partner);
        // Uses the package: data URI form that Android sends with ACTION_PACKAGE_ADDED.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.partner.app")));
        AppDriver.idle(200);
    }

    @Test
    public void installingThePartnerAppUnlocksPro() throws Exception {
        AlertDialog offer = startWithPartnerAppOffer();
        Activity activity = SettingsTest.controller.get();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(200);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.partner.app", store.getDataString());
        // Opening the store page alone unlocks nothing; the reward waits for the install.
        assertFalse(AppConsts.isProVersion(activity));

        installPartnerApp(activity);
        assertTrue(AppConsts.isProVersion(activity));
        assertTrue(ProStatus.isPro(activity));

        // Unlike the subscription, which the start-up refresh clears, the install reward must
        // survive a relaunch.
        AppDriver.launch(null);
        AppDriver.idle(500);
        assertTrue("the start-up billing refresh keeps the reward", ProStatus.isPro(activity));
    }

    @Test
    public void cancellingThePartnerAppOfferOpensTheProOffer() throws Exception {
        AlertDialog offer = startWithPartnerAppOffer();
        // Declining the partner offer falls through to the regular pro offer, and it grants
        // nothing.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(500);
        assertNotNull(((FragmentActivity) SettingsTest.controller.get()).getSupportFragmentManager().findFragmentByTag("PRO_DIALOG"));
        assertFalse(AppConsts.isProVersion(RuntimeEnvironment.getApplication()));
    }
}
