package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.inpaintinglibrary.InpaintingProV3Dialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Screens the app reaches only under a remote setting: the V3 pro offer, the legacy pics dialog, the catalogue's
 * "load more" tile. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ScreensTest {


    /** With an alternate plan on (remote alt_plan_id, pro_v3_enabled): the first-start offer is the V3 dialog;
     * choosing the yearly plan turns its button into the yearly buy, which ends unpaid with the stand-in; a paid
     * yearly answer makes the user pro through the alternate subscription. */
    @Test
    @Config(shadows = EditorTest.FrameworkShowDialogShadow.class)
    public void proV3OfferSellsTheYearlyPlan() throws Exception {
        AppHost.remote("alt_plan_id", "year_plan");
        AppHost.remote("pro_v3_enabled", true);
        MainActivity activity = (MainActivity) AppDriver.launch(null).get();
        while (AppDriver.topDialog() instanceof OnboardingDialog) {
            AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
        }
        ProDialogFragment offer = AppDriver.awaitProDialog(activity);
        assertTrue(String.valueOf(offer), offer instanceof InpaintingProV3Dialog);
        // This dialog swaps the plans: the tile under prov3_plan_pro_click is the yearly one.
        offer.getView().findViewById(R.id.prov3_plan_pro_click).performClick();
        AppDriver.idle(100);
        assertEquals(activity.getString(R.string.prov3_window_buy_short_pay), offer.buyButton.getText().toString());
        offer.buyButton.performClick();
        AppDriver.idle(300);
        assertFalse(ProStatus.isPro(activity));
        assertTrue("offer still open", offer.isAdded());

        activity.onPurchaseUpdated(activity.getApp().getYearlySku(), false);
        AppDriver.idle(300);
        assertTrue(UsageManager.isFullVersionFromAltSubscription(activity));
        assertTrue(AppConsts.isProVersion(activity));
    }

    /** Robolectric's ShadowTabHost keeps tabs in lists of its own and finds the TabWidget only in the activity's own window; Android's TabHost finds
     * it in its own views (this dialog's). */
    @Implements(TabHost.class)
    public static class FrameworkTabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpecShadow {
    }

    /** With Android's showDialog (EditorTest's shadow), Android's dismissDialog must close what it showed. */
    @Implements(Activity.class)
    public static class FrameworkDialogsShadow extends EditorTest.FrameworkShowDialogShadow {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDismissDialog.class, realActivity).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface ActivityDismissDialog {
            @Direct
            void dismissDialog(int id);
        }
    }

    /** The legacy pics dialog (remote tattoo_chooser_enabled off): START opens it with a tab per category; a free
     * tile closes it and waits for a photo with the tattoo; a locked tile opens the buy dialog. */
    @Test
    @Config(shadows = {FrameworkDialogsShadow.class, FrameworkTabHostShadow.class, FrameworkTabSpecShadow.class})
    public void legacyPicsDialogPicksATattoo() throws Exception {
        AppHost.remote("tattoo_chooser_enabled", false);
        MainActivity activity = (MainActivity) AppDriver.launchToMenu().get();
        AppDriver.tap(activity.getWindow().getDecorView(), "START");
        AppDriver.idle(500);
        Dialog pics = AppDriver.topDialog();
        assertNotNull(pics.findViewById(R.id.tabhost));
        assertTrue(activity.tabHost.getTabWidget().getTabCount() >= 3);
        activity.tabHost.setCurrentTabByTag("animals");
        AppDriver.idle(300);
        GridView grid = activity.tabGrids.get("animals");

        grid.performItemClick(null, position(grid, "eagle"), 0);
        AppDriver.idle(300);
        AlertDialog buy = (AlertDialog) AppDriver.topDialog();
        assertTrue(((TextView) buy.findViewById(android.R.id.message)).getText().toString()
                .startsWith(activity.getString(R.string.pics_buy_dialog_message_buy)));
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);

        grid.performItemClick(null, position(grid, "lion"), 0);
        AppDriver.idle(500);
        assertFalse(pics.isShowing());
        assertEquals("lion", MainActivity.getPendingTattoo().getName());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.PHOTO_SOURCE.getTag()));
    }

    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((Picture) grid.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** With expandable categories (remote unlimited_ads_custom_tattoo): a category longer than a block of rows
     * shows its first tattoos and a "load more" tile, which opens the rest. */
    @Test
    public void loadMoreOpensTheWholeCategory() throws Exception {
        StringBuilder config = new StringBuilder("category|big|0|en=Big\n");
        for (int i = 1; i <= 13; i++) {
            config.append("tattoo|big").append(i).append("|big|").append(i).append('\n');
        }
        AppHost.remote("unlimited_ads_custom_tattoo", true);
        FragmentActivity activity = (FragmentActivity) AppDriver.launchWithExtraTattoos(config.toString()).get();
        AppDriver.tap(activity.getWindow().getDecorView(), "START");
        AppDriver.idle(1000);
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
        int more = -1;
        for (int i = 0; i < chooser.adapter.visibleItems.size(); i++) {
            if (chooser.adapter.visibleItems.get(i) instanceof TattooChooserDialogFragment.LoadMoreItem) {
                more = i;
            }
        }
        assertTrue("a load-more tile", more >= 0);
        TattooItem big = ((TattooChooserDialogFragment.LoadMoreItem) chooser.adapter.visibleItems.get(more)).category;
        assertEquals("big", big.getId());
        assertTrue(shown(chooser, big) < 13);

        RecyclerView grid = chooser.getView().findViewById(R.id.tattooChooser_grid);
        grid.scrollToPosition(more);
        AppDriver.idle(300);
        grid.findViewHolderForAdapterPosition(more).itemView.performClick();
        AppDriver.idle(300);
        assertEquals(13, shown(chooser, big));
        for (Object item : chooser.adapter.visibleItems) {
            assertFalse(item instanceof TattooChooserDialogFragment.LoadMoreItem);
        }
    }

    private static int shown(TattooChooserDialogFragment chooser, TattooItem category) {
        int count = 0;
        for (Object item : chooser.adapter.visibleItems) {
            if (category.getChildren().contains(item)) {
                count++;
            }
        }
        return count;
    }
}
