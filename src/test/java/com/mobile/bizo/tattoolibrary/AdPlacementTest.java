package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.AdProvider;
import com.mobile.bizo.ads.AdSource;
import com.mobile.bizo.ads.InterstitialAdUnit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Where MainActivity tries its interstitials (menu after a picked photo, every 2nd save, every 4th gallery open,
 * every 3rd users'-viewer close) and that pro users get none. The ad stand-ins never fill, so a try shows as a load
 * request of the placement's ad unit (reported back to the unit's listener as a failed load).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AdPlacementTest {

    /** Remote ad unit ids for the menu, save, gallery and users'-viewer placements; menu flag as given (null: default). */
    private static void remoteAdIds(Boolean menuInterstitialEnabled) {
        for (String placement : new String[]{"menu", "save", "gallery", "users_content"}) {
            AppHost.remote(placement + "_interstitial_id", placement + "-unit");
        }
        if (menuInterstitialEnabled != null) {
            AppHost.remote("menu_interstitial_enabled", menuInterstitialEnabled);
        }
    }

    /** Counts the load requests of the placement's network interstitial from now on. */
    private static int[] loads(List<AdSource> placementAds) {
        final int[] count = new int[1];
        ((InterstitialAdUnit) placementAds.get(0)).setAdListener(new AdListener2() {
            @Override
            public void onAdFailedToLoad(AdProvider ad) {
                count[0]++;
            }
        });
        return count;
    }

    /** The app answers the ad activity it started for a save (REQUEST_SAVE_AD). */
    private static void saveAdReturns(MainActivity activity) throws Exception {
        shadowOf(activity).callOnActivityResult(MainActivity.REQUEST_SAVE_AD, Activity.RESULT_OK, null);
        AppDriver.idle(100);
    }

    /**
     * Rates the app in the share dialog's feedback row (GOOD, then its action): the feedback is done with, so it no
     * longer takes the save ad's turn.
     */
    private static void feedbackDone(ShareDialogFragment share) throws Exception {
        android.view.View root = share.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.share_feedback_good).performClick();
        AppDriver.tap(root, share.getString(R.string.share_feedback_good_action));
    }

    private static void pickPhotoFromMenu(ActivityController<? extends Activity> controller) throws Exception {
        AppDriver.startNewDesign(controller.get(), "rose");
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("1", 300, 200)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void interstitialsAreTriedOnTheirTurns() throws Exception {
        remoteAdIds(null);
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        feedbackDone(AppDriver.savePictures(controller, 1));
        controller.pause().stop().destroy();
        controller = AppDriver.launchToMenu();
        MainActivity activity = (MainActivity) controller.get();
        int[] save = loads(activity.saveAds);
        int[] gallery = loads(activity.galleryAds);
        int[] menu = loads(activity.menuAds);

        int turn = MainActivity.saveAdCounter % 2 == 0 ? 1 : 0;
        int[] saveTries = new int[3];
        for (int i = 0; i < 3; i++) {
            saveAdReturns(activity);
            saveTries[i] = save[0];
        }
        assertArrayEquals("tried on every 2nd save", new int[]{turn, 1, 1 + turn}, saveTries);

        AppDriver.tap(activity.getWindow().getDecorView(), "Gallery");
        AppDriver.idle(500);
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("GALLERY").getView()
                .findViewById(R.id.gallery_grid);
        int[] galleryTries = new int[4];
        for (int i = 0; i < 4; i++) {
            ListAdapter adapter = grid.getAdapter();
            grid.performItemClick(adapter.getView(0, null, grid), 0, adapter.getItemId(0));
            AppDriver.idle(500);
            assertNotNull("opened", activity.getSupportFragmentManager().findFragmentByTag("RESULT_PHOTO"));
            activity.onBackPressed();
            AppDriver.idle(300);
            galleryTries[i] = gallery[0];
        }
        assertArrayEquals("tried on the 4th open", new int[]{0, 0, 0, 1}, galleryTries);
        activity.onBackPressed();
        AppDriver.idle(300);

        assertEquals(0, menu[0]);
        pickPhotoFromMenu(controller);
        assertEquals("tried after the picked photo", 1, menu[0]);
    }

    @Test
    public void menuInterstitialStaysOffWhenRemoteFlagIsOff() throws Exception {
        remoteAdIds(false);
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        int[] menu = loads(((MainActivity) controller.get()).menuAds);
        pickPhotoFromMenu(controller);
        assertEquals(0, menu[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void proUserIsOfferedNoNetworkInterstitial() throws Exception {
        remoteAdIds(null);
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        MainActivity activity = (MainActivity) controller.get();
        activity.onPurchaseUpdated(activity.getApp().getMonthlySku(), false);
        AppDriver.idle(300);
        int[] save = loads(activity.saveAds);
        int[] menu = loads(activity.menuAds);

        // the editor is opened by a photo picked from the menu; then saves, one of them on the save ad's turn
        feedbackDone(AppDriver.savePictures(controller, 1));
        saveAdReturns(activity);
        saveAdReturns(activity);
        assertEquals(0, save[0]);
        assertEquals(0, menu[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usersViewerInterstitialIsTriedOnEvery3rdClose() throws Exception {
        UsersContentGalleryTest users = new UsersContentGalleryTest();
        users.publishPhotos();
        try {
            remoteAdIds(null);
            MainActivity activity = users.start();
            int[] viewer = loads(activity.usersAds);
            UsersContentGalleryTest.openCommunity(activity);
            int[] tries = new int[3];
            for (int i = 0; i < 3; i++) {
                UsersContentGalleryTest.openPhoto(activity, 0);
                activity.onBackPressed();
                AppDriver.idle(300);
                tries[i] = viewer[0];
            }
            assertArrayEquals("tried on the 3rd close", new int[]{0, 0, 1}, tries);
        } finally {
            users.releaseWorkManager();
        }
    }
}
