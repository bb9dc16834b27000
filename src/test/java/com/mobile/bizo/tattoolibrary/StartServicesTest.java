package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.mobile.bizo.common.AppLibraryApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Start-up services and the home screen's outside links, from the launcher. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartServicesTest {

    /** Lets the app's background work run until done says so (at most ~5 s). */
    private static boolean await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(50);
            AppDriver.idle(200);
        }
        return done.call();
    }

    private static AlertDialog blockDialog(Activity activity) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && AppDriver.find(dialog.getWindow().getDecorView(), activity.getString(R.string.block_message)) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }


    /** The promotion content is fetched from the content server at start and gives the running promotion. */
    @Test
    public void startUpFetchesPromotionContent() throws Exception {
        final MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        final AppLibraryApp app = (AppLibraryApp) activity.getApplication();
        AppDriver.idle(AppLibraryApp.interstitialDelayMillis);
        assertTrue(await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return app.getPromotionManager().getContent() != null;
            }
        }));
        String served = new String(Files.readAllBytes(Paths.get("src/test/resources/content/InpaintingTattoo/promotionConfig.txt")),
                StandardCharsets.UTF_8);
        assertEquals(served, app.getPromotionManager().getContent());
        assertEquals("pro_promo_50", app.getPromotionInfo().getSku());
    }

    /**
     * The ad SDKs start through the stand-ins, the block config comes from the content server, and its ad
     * actions at "menu" (all "no ad" here) leave a new design usable.
     */
    @Test
    public void adsStartAndBlockConfigWithoutAdsKeepsAppUsable() throws Exception {
        final MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        assertTrue(await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.startupDone && activity.blockManager != null && !activity.blockManager.isDisabled();
            }
        }));
        assertEquals(TattooBaseActivity.InitState.INIT_DONE, TattooBaseActivity.initState);
        assertEquals(java.util.Arrays.asList("admob", "fb", "applovin"), activity.blockManager.getActions("menu"));
        AppDriver.startNewDesign(activity, "rose");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.PHOTO_SOURCE.getTag()));
        assertFalse(activity.isFinishing());
    }

    /** A config whose "menu" place says "block" shows the block dialog when the photo source opens; its OK closes the app. */
    @Test
    public void blockConfigBlocksAtMenu() throws Exception {
        AppHost.remote("block_config_id", "tattoo_blocked");
        final MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        assertTrue(await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.blockManager != null && !activity.blockManager.isDisabled();
            }
        }));
        AppDriver.startNewDesign(activity, "rose");
        AlertDialog block = blockDialog(activity);
        assertNotNull(block);
        block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(activity.isFinishing());
    }

    /** A switched-off block config blocks nothing. */
    @Test
    public void disabledBlockConfigBlocksNothing() throws Exception {
        AppHost.remote("block_config_id", "tattoo_off");
        final MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        AppDriver.idle(1000);
        assertTrue(await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.blockManager != null && activity.blockManager.getActions("menu") != null;
            }
        }));
        assertTrue(activity.blockManager.isDisabled());
        AppDriver.startNewDesign(activity, "rose");
        assertNull(blockDialog(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.PHOTO_SOURCE.getTag()));
    }

    /** A configured social page opens in the browser, share then replaces like and opens the store; no URL, no button. */
    @Test
    public void socialPagesAndShareOpenTheirLinks() throws Exception {
        AppHost.remote("instagram_url", "https://instagram.example/tattoo");
        MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        View menu = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag()).getView();
        assertEquals(View.GONE, menu.findViewById(R.id.menu_social_tiktok).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_tiktok_separator).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_like).getVisibility());

        menu.findViewById(R.id.menu_social_instagram).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://instagram.example/tattoo"), page.getData());

        menu.findViewById(R.id.menu_social_share).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains(activity.getPackageName()));
    }

    /** "more apps" in the options menu lists the apps of the served Remote Config template; a row opens its store page. */
    @Test
    public void moreAppsListsServedAppsAndOpensTheirStorePages() throws Exception {
        final MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        assertTrue(await(() -> ((AppLibraryApp) activity.getApplication()).getMoreAppsManager().getConfig() != null));
        assertTrue(shadowOf(activity).clickMenuItem(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TattooMoreAppsActivity.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(TattooMoreAppsActivity.class, next).setup().get();
        assertNotNull(AppDriver.find(list.getWindow().getDecorView(), "Henna Sketchbook"));
        AppDriver.tap(list.getWindow().getDecorView(), "Stencil Studio");
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.stencilstudio"), store.getData());
    }

    /** The gallery button shows once a saved picture is there and storage permission is granted. */
    @Test
    public void savedPicturesRefreshShowsGallery() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        View menu = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag()).getView();
        View gallery = menu.findViewById(R.id.menu_gallery);
        assertEquals(View.GONE, gallery.getVisibility());

        // An outside condition: a picture put there while the menu shows, not by the app (its saves show when the menu comes back).
        File dir = new File(activity.getFilesDir(), ((TattooLibraryApp) activity.getApplication()).getPictureFolderName());
        dir.mkdirs();
        Files.write(new File(dir, "photo_saved.jpg").toPath(), new byte[] {1, 2, 3});
        activity.onRequestPermissionsResult(1, new String[] {activity.getStoragePermission()},
                new int[] {PackageManager.PERMISSION_GRANTED});
        final View shown = gallery;
        assertTrue(await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return shown.getVisibility() == View.VISIBLE;
            }
        }));
    }
}
