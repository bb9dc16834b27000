package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J13-J15: START opens the built-in catalogue (3 categories x 3 tattoos); search narrows it, a heart makes a favourite. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CatalogueTest {

    @Test
    public void catalogueSearchAndFavourite() throws Exception {
        Activity activity = AppDriver.launchToMenu().get();
        AppDriver.tap(activity.getWindow().getDecorView(), "START");
        AppDriver.idle(1000);
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
        assertNotNull(chooser);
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
}
