package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The classic simple editor's photo actions and its result: rotate, filter, crop, save, share, watermark. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SimpleEditorSaveTest {

    /** The photo AppDriver registers, and the half-transparent red mask over it. */
    private static final int PHOTO = Color.rgb(200, 150, 120);
    private static final int MASKED = Color.rgb(221, 90, 72);

    private FragmentActivity activity;
    private EffectSimpleFragment editor;
    private View root;
    private ContentResolver resolver;

    /** From the launcher to the simple editor on a width x height photo, its tutorial skipped. */
    private void open(int width, int height) throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        activity = (FragmentActivity) controller.get();
        resolver = activity.getContentResolver();
        editor = AppDriver.openSimpleEditor(controller, width, height);
        root = editor.getView();
    }

    private static void option(RecyclerView list, String name) throws InterruptedException {
        AppDriver.listItem(list, name).performClick();
        AppDriver.idle(300);
    }

    private void option(String name) throws InterruptedException {
        option((RecyclerView) root.findViewById(R.id.effect_simple_options_list), name);
    }

    private androidx.fragment.app.Fragment fragment(MainActivity.FragmentTag tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag.getTag());
    }

    private ShareDialogFragment shareDialog() {
        return (ShareDialogFragment) fragment(MainActivity.FragmentTag.SHARE);
    }

    /** Taps Save and waits until the save ends (the share dialog or a toast shows). */
    private void tapSave() throws Exception {
        ShadowToast.reset();
        root.findViewById(R.id.simple_effect_share_container).performClick();
        for (int i = 0; i < 100 && shareDialog() == null && ShadowToast.getLatestToast() == null; i++) {
            AppDriver.idle(100);
            Thread.sleep(20);
        }
        AppDriver.idle(300);
    }

    /** The media store's first new picture takes its bytes into out (Robolectric has no media provider). */
    private Uri acceptIntoMediaStore(OutputStream out) {
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(resolver).registerOutputStream(uri, out);
        return uri;
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }


    /** With the tattoo moved right, Save writes a JPEG into the media store (Pictures/<app>) whose pixels show
     * the tattoo composited where it was moved to, and opens the share dialog on it; a second tap within 1 s is
     * ignored; when the picture can't be written anywhere, a toast tells so. */
    @Test
    public void saveComposesTattooIntoMediaStoreAndOpensShare() throws Exception {
        open(600, 400);
        View image = root.findViewById(R.id.effect_image);
        AppDriver.drag(image, image.getWidth() / 2f, image.getHeight() / 2f, image.getWidth() / 2f + 60, image.getHeight() / 2f);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri uri = acceptIntoMediaStore(saved);

        tapSave();
        String folderName = ((TattooLibraryApp) activity.getApplication()).getPictureFolderName();
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        ContentValues row = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/" + folderName, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap picture = decode(saved.toByteArray());
        assertEquals(600, picture.getWidth());
        assertEquals(400, picture.getHeight());
        // Before the move the tattoo spanned about x 50..550; now it starts near 150 and reaches the right edge.
        assertTrue(near(PHOTO, picture.getPixel(100, 200)));
        assertTrue(near(MASKED, picture.getPixel(300, 200)));
        assertTrue(near(MASKED, picture.getPixel(590, 200)));
        assertNotNull(shareDialog());
        assertEquals(uri, shareDialog().photoUri);

        // A second tap right after the save is ignored.
        root.findViewById(R.id.simple_effect_share_container).performClick();
        AppDriver.idle(300);
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());

        // The app's pictures folder is taken by a file: nothing can be written, the save fails with a toast.
        File folder = new File(activity.getFilesDir(), folderName);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
        AppDriver.idle(1000);
        tapSave();
        assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
    }

    /** With the tattoo layer deleted the photo layer is selected; Rotate right, tapped twice at once, turns the
     * photo once (the second tap comes while the rotation runs) and keeps the angle for reloads. */
    @Test
    public void rotatePhotoOnce() throws Exception {
        open(600, 400);
        root.findViewById(R.id.simple_effect_delete_tattoo_container).performClick();
        AppDriver.idle(300);
        assertTrue(editor.isPhotoMode());
        assertEquals(1, editor.effectImage.getTattoosCount());

        View rotate = AppDriver.listItem((RecyclerView) root.findViewById(R.id.effect_simple_options_list),
                activity.getString(R.string.option_rotate_cw));
        rotate.performClick();
        rotate.performClick();
        AppDriver.idle(1000);
        ImageItem photo = ((MainActivity) activity).getCurrentBitmapInfo();
        assertEquals(400, photo.getBitmap().getWidth());
        assertEquals(600, photo.getBitmap().getHeight());
        assertEquals(90, photo.getRotation());
        assertEquals(400, editor.effectImage.getBaseBitmap().getWidth());
    }

    /** The Grayscale filter and the 1:1 crop chosen in their strips shape the saved picture: a grey
     * 400 x 400 middle of the 600 x 400 photo, the tattoo greyed too. */
    @Test
    public void filterAndCropShapeSavedPicture() throws Exception {
        open(600, 400);
        option(activity.getString(R.string.option_filters));
        option((RecyclerView) root.findViewById(R.id.effect_simple_options_details_filters),
                activity.getString(R.string.effect_filter_grayscale));
        option(activity.getString(R.string.option_crops));
        option((RecyclerView) root.findViewById(R.id.effect_simple_options_details_crops),
                activity.getString(R.string.crop_type_1_1));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        acceptIntoMediaStore(saved);

        tapSave();
        Bitmap picture = decode(saved.toByteArray());
        assertEquals(400, picture.getWidth());
        assertEquals(400, picture.getHeight());
        int grey = Color.rgb(158, 158, 158);
        assertTrue(Integer.toHexString(picture.getPixel(2, 2)), near(grey, picture.getPixel(2, 2)));
        int middle = picture.getPixel(200, 200);
        assertTrue(Integer.toHexString(middle), near(Color.rgb(Color.red(middle), Color.red(middle), Color.red(middle)), middle));
        assertFalse(near(grey, middle));
    }

    /** The share dialog's option sends the saved picture (ACTION_SEND, its file through the app's
     * FileProvider) to the app that takes it; with no such app a toast says so. */
    @Test
    public void shareSavedPicture() throws Exception {
        open(300, 200);
        // The media store refuses the writes of both saves, so the app keeps each picture in its own file.
        for (int id = 1; id <= 2; id++) {
            shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id),
                    new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            throw new IOException("refused");
                        }
                    });
        }

        tapSave();
        shadowOf(activity).clearNextStartedActivities();
        shareDialog().getView().findViewById(R.id.share_upper_option_second).performClick();
        assertEquals(activity.getString(R.string.share_app_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        AppDriver.installHandler(send);
        shareDialog().getView().findViewById(R.id.share_back_container).performClick();
        AppDriver.idle(1000);
        tapSave();
        shareDialog().getView().findViewById(R.id.share_upper_option_second).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        Uri stream = started.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".shareprovider", stream.getAuthority());
        Bitmap picture = BitmapFactory.decodeStream(resolver.openInputStream(stream));
        assertEquals(300, picture.getWidth());
        assertTrue(near(PHOTO, picture.getPixel(2, 2)));
    }

    /** Unpaid, tapping the watermark opens the pro offer; closing it offers no ad removal (the rewarded ad has
     * no fill), so the watermark stays and the saved picture carries it (white text in its corner box). */
    @Test
    public void watermarkStaysWithoutPurchase() throws Exception {
        open(600, 400);
        View watermark = root.findViewById(R.id.effect_watermark_container);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        root.findViewById(R.id.effect_watermark).performClick();
        AppDriver.idle(300);
        ProDialogFragment pro = AppDriver.awaitProDialog(activity);
        assertNotNull(pro);
        pro.getView().findViewById(R.id.menu_pro_back).performClick();
        AppDriver.idle(300);
        assertNull(AppDriver.topDialog());
        assertFalse(UsageManager.isRemoveWatermarkAdUnlocked(activity));
        assertEquals(View.VISIBLE, watermark.getVisibility());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        acceptIntoMediaStore(saved);
        tapSave();
        Bitmap picture = decode(saved.toByteArray());
        int white = 0;
        for (int x = 420; x < 588; x++) {
            for (int y = 376; y < 396; y++) {
                white += near(Color.WHITE, picture.getPixel(x, y)) ? 1 : 0;
            }
        }
        assertTrue("white pixels " + white, white > 50);
    }
}
