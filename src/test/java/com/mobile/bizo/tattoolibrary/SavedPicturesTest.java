/*
 * Covers the saved-pictures gallery. Pictures get there either as files written straight into the
 * folder the app saves to, or through real saves in the editor followed by a fresh launch. The
 * gallery is opened from the home screen and a grid cell is clicked to open the viewer. The tests
 * check deleting from the viewer, the error toast and return for a file that is not an image, and
 * the share dialog's bad-feedback path to a mail chooser. The deletion test pairs grid position 0
 * with the first entry of PictureFilesManager.getPictureFiles.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.common.AppLibraryApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Browse my saved pictures from the home screen's gallery button, open one and delete it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SavedPicturesTest {

    /**
     * A picture where the app keeps its saved photos, there from outside the test's run of the app (garbage bytes
     * when broken: a damaged file on the device).
     */
    static File savePicture(String name, long time, boolean broken) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // createJpgFile is used only for its parent folder, so the picture lands where the app
        // lists its saves.
        File file = new File(PictureFilesManager.createJpgFile(ctx).getParentFile(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (broken) {
                // Plain text bytes, so decoding fails the way it would for a damaged file.
                out.write("not a picture".getBytes("UTF-8"));
            } else {
                // A 40x30 bitmap filled with solid red, compressed at quality 90, gives a small
                // valid JPEG.
                Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The modification time is set only after the stream is closed, because writing would
        // update it again.
        file.setLastModified(time);
        return file;
    }

    /** The app saves count pictures in its editor (AppDriver.savePictures) and is started again to its menu. */
    private static FragmentActivity savedInTheEditor(int count) throws Exception {
        // The first launch saves through the editor and is fully destroyed before openMenu
        // launches again. The gallery therefore reads the pictures from storage, not from the
        // first run's live state.
        ActivityController<? extends Activity> first = AppDriver.launchToMenu();
        AppDriver.savePictures(first, count);
        first.pause().stop().destroy();
        return SettingsTest.openMenu();
    }

    private static GridView openGallery(FragmentActivity activity) throws Exception {
        AppDriver.tap(activity.getWindow().getDecorView(), "Gallery");
        AppDriver.idle(500);
        // The gallery is found by its GALLERY tag; the assertion fails the test if the tap did not
        // open it.
        GalleryFragment gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("GALLERY");
        assertNotNull("gallery shown", gallery);
        return (GridView) gallery.getView().findViewById(R.id.gallery_grid);
    }

    private static void openPhoto(FragmentActivity activity, GridView grid, int position) throws Exception {
        ListAdapter adapter = grid.getAdapter();
        // Builds the cell view from the adapter and clicks it with its position and id, as a tap
        // on the grid would. The idle gives the viewer time to load the picture.
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
        AppDriver.idle(1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openASavedPictureAndDeleteIt() throws Exception {
        // Two saves give two files, and the test names them newer and older after their first and
        // second places in the manager's list.
        FragmentActivity activity = savedInTheEditor(2);
        List<PictureFilesManager.PictureItem> saved = PictureFilesManager.getPictureFiles(activity);
        File newer = new File(saved.get(0).uri.getPath());
        File older = new File(saved.get(1).uri.getPath());
        GridView grid = openGallery(activity);
        assertEquals(2, grid.getAdapter().getCount());

        openPhoto(activity, grid, 0);
        ResultPhotoFragment viewer = (ResultPhotoFragment) activity.getSupportFragmentManager().findFragmentByTag("RESULT_PHOTO");
        assertNotNull("viewer shown", viewer);
        // A loaded bitmap shows the viewer read the file before the delete is tried.
        assertNotNull("picture loaded", viewer.getBitmap());
        viewer.getView().findViewById(R.id.result_delete).performClick();
        AppDriver.idle(500);

        // Only the opened file is removed. The grid count dropping to 1 shows the adapter was
        // refreshed, and the gallery is visible again.
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("GALLERY").isVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureShowsAnErrorAndGoesBack() throws Exception {
        // The broken file is the only picture, so it is the cell at position 0.
        savePicture("photo20260103T100000.jpg", 1200000000000L, true);
        FragmentActivity activity = SettingsTest.openMenu();
        GridView grid = openGallery(activity);
        openPhoto(activity, grid, 0);
        // The extra idle gives the failed load time to show its toast and go back to the gallery.
        AppDriver.idle(1000);
        assertEquals(activity.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("GALLERY").isVisible());
    }

    /** The share dialog of a saved picture asks for feedback; a bad mark (remote filtering on) leads to mail. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void badFeedbackFromTheShareDialogOpensMail() throws Exception {
        // Set before launching, so the share dialog shows feedback with filtering on.
        AppHost.remote("rate_share_filtering_enabled", true);
        // after the share screens of two saves, the next one asks for feedback again (every 2nd does)
        FragmentActivity activity = savedInTheEditor(2);
        openPhoto(activity, openGallery(activity), 0);
        ResultPhotoFragment viewer = (ResultPhotoFragment) activity.getSupportFragmentManager().findFragmentByTag("RESULT_PHOTO");
        viewer.getView().findViewById(R.id.result_share).performClick();
        AppDriver.idle(500);
        ShareDialogFragment share = (ShareDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SHARE");
        assertNotNull("share dialog shown", share);
        View root = share.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.share_feedback_bad).performClick();
        AppDriver.idle(200);
        // After a bad mark, the dialog offers an action, looked up here by its string, that leads
        // to mail.
        AppDriver.tap(root, activity.getString(R.string.share_feedback_bad_action));

        // The app starts a chooser, and the mail intent is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@" + AppLibraryApp.serverHost, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only the end of the subject is checked, the text after a closing bracket, so any
        // bracketed prefix before it can vary.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("] " + activity.getString(R.string.feedback_title)));
    }
}
