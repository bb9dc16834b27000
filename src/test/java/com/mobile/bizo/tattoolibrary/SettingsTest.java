/*
 * Holds launch helpers that other tests share, plus the settings screen's tests. openMenu launches
 * the app, clears the first-start dialogs and keeps the controller in a static field that other
 * helpers and test classes read. tapPref clicks a preference row by key in the settings fragment's
 * ListView. The tests flip toggles and read them back through their static readers, check how
 * extra-tattoo downloading and display behave across relaunches, and cover the policy, terms and
 * consent entries and the data-deletion request. One test uses ten taps to switch on a test mode
 * that downloads a config through WorkManager.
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
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ProStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings screen opened from the home screen's SETTINGS button. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsTest {

    /** The app's launcher activity as started by the last openMenu(). */
    static ActivityController<? extends Activity> controller;

    /** Starts the app and goes through the first-start onboarding and pro offer (when shown) to the home screen. */
    static FragmentActivity openMenu() throws Exception {
        controller = AppDriver.launch(null);
        // Runs up to 50 rounds of idle(200). A dialog offering Not now is declined and ends the
        // loop, and one offering OK is accepted while the loop goes on. With no dialog, the loop
        // stops only after round 10, which gives late dialogs time to show.
        for (int i = 0; i < 50; i++) {
            Dialog dialog = AppDriver.topDialog();
            if (dialog == null && i > 10) {
                break;
            } else if (dialog != null && AppDriver.find(dialog.getWindow().getDecorView(), "Not now") != null) {
                AppDriver.tap(dialog.getWindow().getDecorView(), "Not now");
                break;
            } else if (dialog != null && AppDriver.find(dialog.getWindow().getDecorView(), "OK") != null) {
                AppDriver.find(dialog.getWindow().getDecorView(), "OK").performClick();
            }
            AppDriver.idle(200);
        }
        return (FragmentActivity) controller.get();
    }

    /**
     * WorkManager keeps its instance in a static field, which outlives the test's Application; this gives the
     * test's Application its own one, running work on the calling thread.
     */
    static void freshWorkManager() {
        // Runs each task at once on the calling thread, so enqueued work finishes inside the call
        // that enqueues it.
        Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        // Installs the new instance as WorkManager's static one, with the direct executor used
        // both for its configuration and its task executor.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(direct).build(), new WorkManagerTaskExecutor(direct), true));
    }

    static FragmentActivity openSettings() throws Exception {
        FragmentActivity activity = openMenu();
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        return activity;
    }

    static SettingsFragment settings(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SETTINGS");
        assertNotNull("settings shown", fragment);
        return (SettingsFragment) fragment;
    }

    /** Taps the row of the preference with the given key in the settings list; false if it is not listed. */
    static boolean tapPref(FragmentActivity activity, String key) throws InterruptedException {
        // Casts the fragment's root view to ListView, so this works only while the settings
        // screen's root is its list.
        ListView list = (ListView) settings(activity).getView();
        ListAdapter adapter = list.getAdapter();
        // Skips rows that are not Preference objects, and clicks only the first row whose key
        // matches.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppDriver.idle(200);
                return true;
            }
        }
        return false;
    }

    @Test
    public void togglesAreStoredAndReadByTheirUsers() throws Exception {
        FragmentActivity activity = openSettings();
        Context ctx = RuntimeEnvironment.getApplication();
        // All five settings start on at a fresh start, and each tap below flips one of them off.
        assertTrue(SettingsFragment.isTutorialEnabled(ctx) && SettingsFragment.isDownloadEnabled(ctx)
                && SettingsFragment.isExtraTattoosEnabled(ctx) && SettingsFragment.isPromotionEnabled(ctx)
                && RateNotificationManager.isRatingEnabled(ctx));
        for (String key : new String[] {"settings_tutorial", "settings_download", "settings_extratattoos",
                "settings_promotion", "settings_rate"}) {
            assertTrue(key, tapPref(activity, key));
        }
        assertFalse(SettingsFragment.isTutorialEnabled(ctx));
        assertFalse(SettingsFragment.isDownloadEnabled(ctx));
        assertFalse(SettingsFragment.isExtraTattoosEnabled(ctx));
        assertFalse(SettingsFragment.isPromotionEnabled(ctx));
        assertFalse(RateNotificationManager.isRatingEnabled(ctx));
        // A second tap on rate turns it back on, so the row toggles rather than only switching
        // off.
        tapPref(activity, "settings_rate");
        assertTrue(RateNotificationManager.isRatingEnabled(ctx));
    }

    private static String extraConfig() throws Exception {
        return new String(Files.readAllBytes(new File(AppConsts.getExtraTattoosDir(RuntimeEnvironment.getApplication()),
                ExtraTattoosLoader.CONFIG_FILE).toPath()), "UTF-8");
    }

    /**
     * One category and one tattoo in the pipe-separated lines that launchWithExtraTattoos is given
     * as the extra config.
     */
    static final String EXTRA = "category|extra|0|en=Extra picks\ntattoo|extra1|extra|0\n";

    /** The start-up update fetches the extra tattoos' config until the "Download new tattoos" setting is turned
     * off; a later start then keeps the config it has. */
    @Test
    public void startUpdateDownloadsOnlyWhileDownloadsAreOn() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppDriver.launchWithExtraTattoos(EXTRA).get();
        // The first launch must have written exactly this config into the extra tattoos folder.
        assertEquals("downloaded at start", EXTRA, extraConfig());
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        assertTrue(tapPref(activity, "settings_download"));

        // The second launch offers a different config. An unchanged file shows nothing was
        // downloaded with the setting off.
        AppDriver.launchWithExtraTattoos("category|other|0|en=Other\n");
        assertEquals(EXTRA, extraConfig());
    }

    /** With "Show extra tattoos" turned off, a downloaded extra category stays out of the catalogue START opens
     * at the next start. */
    @Test
    public void extraTattoosStayOutOfTheCatalogueWhenTurnedOff() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppDriver.launchWithExtraTattoos(EXTRA).get();
        AppDriver.tap(activity.getWindow().getDecorView(), "SETTINGS");
        assertTrue(tapPref(activity, "settings_extratattoos"));
        activity = (FragmentActivity) AppDriver.launchWithExtraTattoos(EXTRA).get();
        AppDriver.tap(activity.getWindow().getDecorView(), "START");
        AppDriver.idle(1000);
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
        List<String> shown = new ArrayList<String>();
        for (TattooItem category : chooser.adapter.getCategories()) {
            shown.add(category.getLocalizedName(activity));
        }
        // Compares localized names, so it expects the English ones; the message lists what was
        // shown if the check fails.
        assertTrue(shown.toString(), shown.contains("Animals") && !shown.contains("Extra picks"));
    }

    @Test
    public void promotionAndConsentEntriesAreRemovedWhereTheyDoNotApply() throws Exception {
        AppHost.remote("promotion_notification_enabled", false);
        FragmentActivity activity = openSettings();
        // false here means the row is not in the list at all, since tapPref returns false only
        // when no row has the key.
        assertFalse(tapPref(activity, "settings_promotion"));
        assertTrue(tapPref(activity, "settings_rate"));
        assertFalse("no GDPR entry outside the GDPR area", tapPref(activity, "settings_gdpr"));
    }

    @Test
    public void policyOpensTheBrowserAndTermsAreAccepted() throws Exception {
        FragmentActivity activity = openSettings();
        assertTrue(tapPref(activity, "settings_policy"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://" + AppLibraryApp.serverHost + "/public/privacy-policy_tattoo.html",
                browser.getDataString());

        assertTrue(tapPref(activity, "settings_tos"));
        AlertDialog terms = (AlertDialog) AppDriver.topDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(200);
        assertTrue(UsageManager.isTermsOfUseAgreed(activity));
        assertTrue(ProStatus.isPersonalizedAdsAllowed(activity));
    }

    @Test
    public void personalisedAdsConsentWhereGdprApplies() throws Exception {
        // Sets the consent geography for the app to read. The finally block clears it so later
        // tests run outside the GDPR area.
        System.setProperty("consent.geography", "EEA");
        try {
            FragmentActivity activity = openSettings(); // accepts the age/terms dialog of the first start
            assertTrue(tapPref(activity, "settings_gdpr"));
            // The first tap records consent as obtained with personalised ads off, and the second
            // tap allows them.
            assertFalse(ProStatus.isPersonalizedAdsAllowed(activity));
            assertEquals(ProStatus.ConsentState.OBTAINED, ProStatus.getConsentState(activity));
            assertTrue(tapPref(activity, "settings_gdpr"));
            assertTrue(ProStatus.isPersonalizedAdsAllowed(activity));
        } finally {
            System.clearProperty("consent.geography");
        }
    }

    @Test
    public void dataDeletionRequestIsConfirmed() throws Exception {
        FragmentActivity activity = openSettings();
        assertTrue(tapPref(activity, "settings_delete_data"));
        AlertDialog dialog = (AlertDialog) AppDriver.topDialog();
        // The negative button is the one that leads to the confirmation toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(200);
        assertEquals(activity.getString(R.string.settings_delete_data_confirmation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tenQuickTapsOnTutorialToggleContentTestMode() throws Exception {
        freshWorkManager();
        FragmentActivity activity = openSettings();
        // Each tapPref idles only 200 after its click, so the ten taps follow each other closely.
        for (int i = 0; i < 10; i++) {
            tapPref(activity, "settings_tutorial");
        }
        assertTrue(UsageManager.isExtraTattoosTestModeEnabled(activity));
        assertEquals("Test mode is ON. Downloading config.", ShadowToast.getTextOfLatestToast());
        File config = new File(AppConsts.getExtraTattoosDir(activity), ExtraTattoosLoader.CONFIG_FILE);
        // Polls for up to 100 rounds of idle(100) plus a 40 ms sleep, until the download has
        // written the config file.
        for (int i = 0; i < 100 && !config.exists(); i++) {
            AppDriver.idle(100);
            Thread.sleep(40);
        }
        // Checks the config's second line, the first tattoo line after the category line.
        assertEquals("tattoo|testmode1|testmode|0", new String(Files.readAllBytes(config.toPath()), "UTF-8").split("\n")[1]);
    }
}
