/*
 * Tests the rating dialog reached from the home screen's RATE button. rateFromHome waits for the
 * dialog, sets the stars on the first RatingBar in its view tree and presses the positive button.
 * Five stars lead to the store page and mark the app as rated. With the remote filter on, one star
 * shows a toast, leaves the app unrated and opens a text form, whose send goes through a chooser
 * to the support address.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.rating.RatingPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rate the app from the home screen's RATE button; a low rating (remote filtering on) opens the feedback form. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsRatingTest {

    private static AlertDialog rateFromHome(FragmentActivity activity, int stars) throws Exception {
        AppDriver.tap(activity.getWindow().getDecorView(), "RATE");
        // Waits 2100 before reading the latest alert dialog, giving it time to appear after the
        // tap.
        AppDriver.idle(2100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("rating dialog shown", dialog);
        assertEquals(activity.getString(R.string.rate_message), shadowOf(dialog).getMessage().toString());
        // The test knows no id for the RatingBar, so it searches the dialog's views for it.
        findRatingBar(dialog.getWindow().getDecorView()).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        return dialog;
    }

    /**
     * Depth-first search that returns the first RatingBar in child order, or null when the tree
     * holds none.
     */
    private static RatingBar findRatingBar(View view) {
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RatingBar found = findRatingBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rateButtonLeadsToTheStorePage() throws Exception {
        FragmentActivity activity = SettingsTest.openMenu();
        rateFromHome(activity, 5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(RatingPreferences.wasRated(activity));
    }

    @Test
    public void lowRatingOpensTheFeedbackForm() throws Exception {
        AppHost.remote("rate_dialog_filtering_enabled", true);
        FragmentActivity activity = SettingsTest.openMenu();
        AlertDialog rating = rateFromHome(activity, 1);
        assertEquals(activity.getString(R.string.rate_low), ShadowToast.getTextOfLatestToast());
        assertFalse(RatingPreferences.wasRated(activity));

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form is a separate alert dialog, told apart from the rating dialog by identity.
        assertTrue("feedback form shown", form != rating && form.isShowing());
        EditText text = (EditText) shadowOf(form).getView();
        text.setText("Too few tattoos");
        // Registers a handler for text/plain ACTION_SEND, so the form's send intent has an app to
        // resolve to.
        AppDriver.installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(200);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The message itself is the EXTRA_INTENT inside the started chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Too few tattoos", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("support@" + AppLibraryApp.serverHost, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
