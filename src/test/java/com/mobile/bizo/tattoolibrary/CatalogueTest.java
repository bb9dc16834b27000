package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.tattoolibrary.social.UsersContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * START opens the built-in catalogue (3 categories x 3 tattoos); sorting and search reorder and narrow it,
 * a heart makes a favourite; a tattoo is reported, a custom one created from a photo, a locked one unlocked.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CatalogueTest {

    @Test
    public void catalogueSortSearchAndFavourite() throws Exception {
        AppHost.remote("custom_category_first", true);
        Activity activity = AppDriver.launchToMenu().get();
        TattooChooserDialogFragment chooser = openChooser(activity);
        assertNotNull(chooser);
        // Sorting: by popularity the remote "custom first" puts the custom category on top, by newest it does not.
        assertEquals("custom", ((TattooItem) chooser.adapter.visibleItems.get(0)).getId());
        chooser.getView().findViewById(R.id.tattooChooser_sortNew).performClick();
        AppDriver.idle(300);
        assertEquals("animals", ((TattooItem) chooser.adapter.visibleItems.get(0)).getId());
        RecyclerView grid = chooser.getView().findViewById(R.id.tattooChooser_grid);
        assertNotNull(AppDriver.find(grid, "Animals"));
        assertNotNull(AppDriver.find(grid, "Flowers"));
        int all = grid.getAdapter().getItemCount();
        assertTrue("items " + all, all >= 9);

        chooser.getView().findViewById(R.id.tattooChooser_searchButton).performClick();
        AppDriver.idle(300);
        ((TextView) chooser.getView().findViewById(R.id.tattooChooser_search)).setText("wolf");
        AppDriver.idle(500);
        int found = grid.getAdapter().getItemCount();
        assertTrue("items " + found, found > 0 && found < all);
        assertNotNull(AppDriver.find(grid, "howling wolf, black ink tattoo"));

        grid.findViewById(R.id.tattooChooser_tattooFav).performClick();
        AppDriver.idle(300);
        assertEquals(1, UsageManager.getFavTattoos(activity).size());
        assertTrue(String.valueOf(UsageManager.getFavTattoos(activity)),
                UsageManager.getFavTattoos(activity).iterator().next().contains("wolf"));
    }

    static TattooChooserDialogFragment openChooser(Activity activity) throws InterruptedException {
        AppDriver.tap(activity.getWindow().getDecorView(), "START");
        AppDriver.idle(1000);
        return (TattooChooserDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
    }

    static int indexOf(TattooChooserDialogFragment chooser, String name) {
        for (int i = 0; i < chooser.adapter.visibleItems.size(); i++) {
            Object item = chooser.adapter.visibleItems.get(i);
            if (item instanceof Picture && name.equals(((Picture) item).getName())) {
                return i;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The grid tile of the picture with that name, scrolled into view. */
    static View tile(TattooChooserDialogFragment chooser, String name) throws InterruptedException {
        RecyclerView grid = chooser.getView().findViewById(R.id.tattooChooser_grid);
        int position = indexOf(chooser, name);
        grid.scrollToPosition(position);
        AppDriver.idle(300);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A tile's report button asks for a reason (none chosen: a hint, the dialog stays), then marks the
     * tattoo reported and sends the analytics event; reporting it again only says so. */
    @Test
    public void reportTattoo() throws Exception {
        Activity activity = AppDriver.launchToMenu().get();
        TattooChooserDialogFragment chooser = openChooser(activity);
        View report = tile(chooser, "wolf").findViewById(R.id.tattooChooser_tattooReport);
        report.performClick();
        AppDriver.idle(300);
        AlertDialog dialog = (AlertDialog) AppDriver.topDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals(activity.getString(R.string.users_content_viewer_report_select_issue), toast());
        assertTrue(dialog.isShowing());
        assertFalse(UsageManager.isTattooReported(activity, "wolf"));

        ListView reasons = (ListView) AppDriver.find(dialog.getWindow().getDecorView(),
                activity.getString(UsersContentItem.ReportReason.values()[0].messageRes)).getParent();
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertFalse(dialog.isShowing());
        assertTrue(UsageManager.isTattooReported(activity, "wolf"));
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            sent |= item.msg.startsWith("event TattooReport_wolf_" + UsersContentItem.ReportReason.values()[0]);
        }
        assertTrue(sent);

        report.performClick();
        AppDriver.idle(300);
        assertEquals(activity.getString(R.string.tattoo_already_reported), toast());
    }

    /** The custom tab's "create tattoo" item offers the camera apps; a pick that returns no image says so,
     * a picked photo opens the create screen, a painted area is saved as a PNG shown first in the custom tab. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createTattooFromPhoto() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        FragmentActivity activity = (FragmentActivity) controller.get();
        // A camera app is installed (the chooser resolves each camera app's activity by name).
        AppDriver.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ComponentName cameraApp = new ComponentName("com.example.handler", "com.example.handler.HandlerActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cameraApp,
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));

        pickCameraApp(activity);
        AppDriver.returnWithResult(controller, null);
        assertEquals(activity.getString(R.string.loading_error), toast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.CREATE_TATTOO.getTag()));

        pickCameraApp(activity);
        AppDriver.returnWithResult(controller, new Intent().setData(AppDriver.registerPhoto("create", 300, 400)));
        CreateTattooFragment create = (CreateTattooFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.CREATE_TATTOO.getTag());
        assertNotNull(create);
        AppDriver.drag(create.maskView, 100, 100, 200, 250);
        create.getView().findViewById(R.id.createTattoo_confirm).performClick();
        AppDriver.idle(2000);

        File[] files = PicturesManager.getCustomTattoosDir(activity).listFiles();
        assertEquals(1, files.length);
        // The painted stroke, cut out of the photo: smaller than the photo, clear outside the stroke.
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertTrue(saved.getWidth() < 300 && saved.getHeight() < 400);
        assertEquals(0, Color.alpha(saved.getPixel(0, saved.getHeight() - 1)));
        assertEquals(255, Color.alpha(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
        assertEquals(indexOf(chooser, "custom") + 1, indexOf(chooser, files[0].getName()));
    }

    private static void pickCameraApp(Activity activity) throws Exception {
        TattooChooserDialogFragment chooser = openChooser(activity);
        tile(chooser, "custom").performClick();
        AppDriver.idle(300);
        AlertDialog apps = (AlertDialog) AppDriver.topDialog();
        ListView list = apps.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.idle(300);
    }

    /** A pro-only category's tile opens the pro offer. A locked tile opens the buy dialog; with no rewarded
     * ad filled and sharing off it offers no unlock and the tattoo stays locked; with the remote share unlock on,
     * sharing the app unlocks it (once per install: the next locked one offers nothing), and it then opens like a
     * free one. */
    @Test
    @Config(shadows = EditorTest.FrameworkShowDialogShadow.class)
    public void unlockLockedTattoo() throws Exception {
        // A downloaded extra category for pro users only.
        ActivityController<? extends Activity> controller = AppDriver.launchWithExtraTattoos(
                "category|pro_only_picks|0|en=Pro picks\ntattoo|pro1|pro_only_picks|0\n");
        FragmentActivity activity = (FragmentActivity) controller.get();
        TattooChooserDialogFragment chooser = openChooser(activity);
        RecyclerView grid = chooser.getView().findViewById(R.id.tattooChooser_grid);
        for (int i = 0; i < chooser.adapter.visibleItems.size(); i++) {
            if (chooser.adapter.visibleItems.get(i) instanceof TattooChooserDialogFragment.ProOnlyItem) {
                grid.scrollToPosition(i);
            }
        }
        AppDriver.idle(300);
        grid.findViewById(R.id.tattooChooser_proOnlyUnlock).performClick();
        ProDialogFragment pro = AppDriver.awaitProDialog(activity);
        assertNotNull(pro);
        pro.getView().findViewById(R.id.menu_pro_back).performClick();
        AppDriver.idle(300);

        AlertDialog buy = tapLocked(chooser, "eagle");
        assertEquals(View.GONE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);
        assertFalse(UsageManager.isTattooUnlocked(activity, "eagle"));

        AppHost.remote("tattoo_unlock_share_enabled", true);
        AppDriver.installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        buy = tapLocked(chooser, "eagle");
        assertEquals(View.VISIBLE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        buy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent share = AppDriver.returnWithResult(controller, null);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.pics_element_unlocked), toast());
        assertTrue(UsageManager.isTattooUnlocked(activity, "eagle"));

        buy = tapLocked(chooser, "tulip");
        assertEquals(View.GONE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);

        tile(chooser, "eagle").performClick();
        AppDriver.idle(300);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EXAMPLE_DIALOG.getTag()));
    }

    private static AlertDialog tapLocked(TattooChooserDialogFragment chooser, String name) throws Exception {
        tile(chooser, name).performClick();
        AppDriver.idle(300);
        AlertDialog buy = (AlertDialog) AppDriver.topDialog();
        assertTrue(((TextView) buy.findViewById(android.R.id.message)).getText().toString()
                .startsWith(chooser.getString(R.string.pics_buy_dialog_message_buy)));
        return buy;
    }
}
