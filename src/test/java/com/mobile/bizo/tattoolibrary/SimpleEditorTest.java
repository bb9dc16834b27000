package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The classic simple editor (EffectSimpleFragment) on a picked photo with the prompt flow's tattoo layer. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SimpleEditorTest {

    private ActivityController<? extends Activity> controller;
    private EffectSimpleFragment editor;
    private View root;
    private TattooView image;

    /** From the launcher to the simple editor on a 300 x 200 photo, its tutorial skipped. */
    private void open() throws Exception {
        controller = AppDriver.launchToMenu();
        editor = AppDriver.openSimpleEditor(controller, 300, 200);
        root = editor.getView();
        image = root.findViewById(R.id.effect_image);
    }

    /** Taps the option with this name in the editor's lower list, scrolling the list to it. */
    private void option(String name) throws InterruptedException {
        AppDriver.listItem((RecyclerView) root.findViewById(R.id.effect_simple_options_list), name).performClick();
        AppDriver.idle(300);
    }

    private void click(int id) throws InterruptedException {
        root.findViewById(id).performClick();
        AppDriver.idle(300);
    }



    /** Drags the detail panel's slider to fraction (0..1) of its track, as a finger does. */
    private SeekBar slide(float fraction) throws InterruptedException {
        SeekBar bar = root.findViewById(R.id.effect_simple_options_details_seekbar);
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        AppDriver.drag(bar, fraction > 0.5f ? 0 : bar.getWidth(), bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        return bar;
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** Where the centre of the layer's picture shows in the view. */
    private float[] centre(PictureEditor layer) {
        Matrix toView = new Matrix(layer.getTransform());
        Matrix photo = new Matrix();
        image.getBaseMatrix().invert(photo);
        toView.postConcat(photo);
        toView.postConcat(image.getBaseCurrentMatrix());
        float[] point = {layer.getBitmap().getWidth() / 2f, layer.getBitmap().getHeight() / 2f};
        toView.mapPoints(point);
        return point;
    }

    /** The colour the editor shows at (x, y). */
    private int pixel(float x, float y) {
        Bitmap shot = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shot));
        return shot.getPixel((int) x, (int) y);
    }

    /** The Zoom slider scales the tattoo between its limits (the least 0.025 of its fit); Reset restores it. */
    @Test
    public void zoomOptionScalesTattoo() throws Exception {
        open();
        PictureEditor tattoo = image.getCurrentTattoo();
        float start = values(tattoo.getTransform())[0];
        option("Zoom");

        slide(1f);
        assertEquals(image.getMaxZoom(), values(tattoo.getTransform())[0], 0.01f);
        slide(0f);
        assertEquals(0.025f * start / 0.85f, values(tattoo.getTransform())[0], 0.001f);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(start, values(tattoo.getTransform())[0], 0.001f);
        assertTrue(tattoo.peekOperation() instanceof PositionUndoState);
    }

    /** Each look slider sets its value on the tattoo (one undo entry per session) and Reset restores the
     * default. */
    @Test
    public void lookSlidersAdjustAndReset() throws Exception {
        open();
        PictureEditor tattoo = image.getCurrentTattoo();
        option("Opacity");
        slide(0.3f);
        assertEquals(0.3f, tattoo.getTransparency(), 0.02f);
        assertTrue(tattoo.peekOperation() instanceof TransparencyEffect);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(0.8f, tattoo.getTransparency(), 0.001f);

        float scaleX = values(tattoo.getTransform())[0];
        float scaleY = values(tattoo.getTransform())[4];
        option("Width");
        slide(1f);
        assertEquals(scaleX * 3, values(tattoo.getTransform())[0], 0.001f);
        assertTrue(tattoo.peekOperation() instanceof WidthEffect);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(scaleX, values(tattoo.getTransform())[0], 0.001f);

        option("Height");
        slide(1f);
        assertEquals(scaleY * 3, values(tattoo.getTransform())[4], 0.001f);
        assertTrue(tattoo.peekOperation() instanceof HeightEffect);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(scaleY, values(tattoo.getTransform())[4], 0.001f);

        option("Color");
        SeekBar bar = slide(0.3f);
        assertEquals(editor.getMainActivity().getRightDrawer().getColorMapper().map(bar.getProgress(), bar.getMax()),
                (Integer) tattoo.getMulColor());
        assertTrue(tattoo.peekOperation() instanceof ColorEffect);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(Color.WHITE, tattoo.getMulColor());

        option("Contrast");
        slide(1f);
        assertEquals(5f, tattoo.getContrast(), 0.001f);
        assertTrue(tattoo.peekOperation() instanceof ContrastEffect);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(1f, tattoo.getContrast(), 0.001f);

        option("Brightness");
        slide(0f);
        assertEquals(-255f, tattoo.getBrightness(), 0.001f);
        assertTrue(tattoo.peekOperation() instanceof BrightnessAdjustment);
        click(R.id.effect_simple_options_details_reset);
        assertEquals(0f, tattoo.getBrightness(), 0.001f);
    }

    /** The flip panel mirrors the tattoo in place horizontally and vertically; Undo takes the last flip
     * back. */
    @Test
    public void flipMirrorsAndUndoTakesItBack() throws Exception {
        open();
        PictureEditor tattoo = image.getCurrentTattoo();
        float[] before = values(tattoo.getTransform());
        float[] centre = centre(tattoo);
        option("Flip");
        click(R.id.effect_simple_options_details_flip_hor);
        assertEquals(-before[0], values(tattoo.getTransform())[0], 0.001f);
        assertEquals(centre[0], centre(tattoo)[0], 0.5f);
        assertTrue(tattoo.peekOperation() instanceof FlipHorizontalEffect);

        click(R.id.effect_simple_options_details_flip_ver);
        assertEquals(-before[4], values(tattoo.getTransform())[4], 0.001f);
        assertTrue(tattoo.peekOperation() instanceof FlipVerticalEffect);

        click(R.id.simple_effect_undo_container);
        assertEquals(before[4], values(tattoo.getTransform())[4], 0.001f);
        assertEquals(-before[0], values(tattoo.getTransform())[0], 0.001f);
    }

    /** The erase panel switches to erasing; a stroke over the tattoo cuts it away (the photo shows there), Reset
     * gives the whole tattoo back (undoably), Close returns to moving. */
    @Test
    public void erasePanelStrokeResetAndClose() throws Exception {
        open();
        PictureEditor tattoo = image.getCurrentTattoo();
        option("Erase");
        assertEquals(View.VISIBLE, root.findViewById(R.id.effect_simple_options_details_erase_container).getVisibility());
        assertEquals(EffectFragment.EditMode.ERASE, tattoo.getMode());

        // The bare photo shows at its right edge, beside the tattoo.
        float[] edge = {image.getBaseBitmap().getWidth() - 2, image.getBaseBitmap().getHeight() / 2f};
        image.getBaseCurrentMatrix().mapPoints(edge);
        int photo = pixel(edge[0], edge[1]);
        float[] c = centre(tattoo);
        assertNotEquals(photo, pixel(c[0], c[1]));
        AppDriver.drag(image, c[0] - 30, c[1], c[0] + 30, c[1]);
        assertEquals(photo, pixel(c[0], c[1]));
        assertNotEquals(photo, pixel(c[0], c[1] + 60));
        assertTrue(tattoo.peekOperation() instanceof ClearOperation);

        click(R.id.effect_simple_options_details_eraser_reset);
        assertNotEquals(photo, pixel(c[0], c[1]));
        click(R.id.simple_effect_undo_container);
        assertEquals(photo, pixel(c[0], c[1]));

        click(R.id.effect_simple_options_details_eraser_close);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.effect_simple_options_details_erase_container).getVisibility());
        assertEquals(EffectFragment.EditMode.MOVE, tattoo.getMode());
    }

    /** A drag moves the tattoo and Undo puts it back where it was; with nothing left to undo the button
     * shows disabled and a tap changes nothing. */
    @Test
    public void undoRestoresPositionAfterMove() throws Exception {
        open();
        PictureEditor tattoo = image.getCurrentTattoo();
        ImageView undo = root.findViewById(R.id.effect_undo);
        float[] before = values(tattoo.getTransform());
        float[] c = centre(tattoo);
        AppDriver.drag(image, c[0], c[1], c[0] + 20, c[1] + 30);
        assertNotEquals(before[2], values(tattoo.getTransform())[2], 1f);
        assertNotEquals(before[5], values(tattoo.getTransform())[5], 1f);
        assertEquals(R.drawable.simple_effect_undo_selector, shadowOf(undo.getDrawable()).getCreatedFromResId());

        click(R.id.simple_effect_undo_container);
        assertEquals(before[2], values(tattoo.getTransform())[2], 0.01f);
        assertEquals(before[5], values(tattoo.getTransform())[5], 0.01f);

        // The layer's bottom entry (its reset) goes last; then Undo is disabled and does nothing.
        click(R.id.simple_effect_undo_container);
        assertEquals(R.drawable.simple_effect_undo_disabled, shadowOf(undo.getDrawable()).getCreatedFromResId());
        click(R.id.simple_effect_undo_container);
        assertEquals(before[2], values(tattoo.getTransform())[2], 0.01f);
    }

    /** In the chooser the editor opened: finds a catalogue tattoo by search, taps it and Generate in its example. */
    private void pickTattoo(String search, String name) throws InterruptedException {
        FragmentActivity activity = (FragmentActivity) controller.get();
        View chooser = activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag()).getView();
        chooser.findViewById(R.id.tattooChooser_searchButton).performClick();
        AppDriver.idle(300);
        ((TextView) chooser.findViewById(R.id.tattooChooser_search)).setText(search);
        AppDriver.idle(300);
        RecyclerView grid = chooser.findViewById(R.id.tattooChooser_grid);
        View item = AppDriver.find(grid, name);
        while (item.getParent() != grid) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppDriver.idle(300);
        androidx.fragment.app.DialogFragment example = (androidx.fragment.app.DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EXAMPLE_DIALOG.getTag());
        example.getDialog().findViewById(R.id.exampleDialog_generate).performClick();
        for (int i = 0; i < 50 && (i < 2 || editor.operationInProgress); i++) {
            AppDriver.idle(100);
        }
    }

    /** "+ Tattoo" adds a layer from the chooser (which then closes); touching a tattoo selects its layer,
     * touching the photo selects the photo (where Edit is refused); Edit swaps the tattoo's picture, keeping its
     * settings; past 11 layers "+ Tattoo" is refused. */
    @Test
    public void addSelectAndReplaceTattoo() throws Exception {
        open();
        PictureEditor first = image.getCurrentTattoo();
        click(R.id.simple_effect_add_tattoo);
        pickTattoo("wolf", "howling wolf, black ink tattoo");
        assertEquals(3, image.getTattoosCount());
        assertEquals(2, image.getActiveTattooIndex());
        PictureEditor second = image.getCurrentTattoo();
        assertEquals("wolf", second.getPictureName());
        assertNull(((FragmentActivity) controller.get()).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag()));

        // Move the new tattoo off the first, then touch the first: its layer is selected.
        float[] c = centre(second);
        AppDriver.drag(image, c[0], c[1], c[0] + 120, c[1] + 120);
        c = centre(first);
        AppDriver.drag(image, c[0] - 60, c[1] - 40, c[0] - 60, c[1] - 40);
        assertEquals(1, image.getActiveTattooIndex());

        // The photo outside the tattoos: photo mode, where a drag moves the photo, not a tattoo, and Edit shows a toast.
        AppDriver.drag(image, 3, 3, 3, 3);
        assertTrue(editor.isPhotoMode());
        float[] photo = values(image.getBaseCurrentMatrix());
        float[] tattoo = values(first.getTransform());
        AppDriver.drag(image, 10, 10, 40, 50);
        assertEquals(photo[2] + 30, values(image.getBaseCurrentMatrix())[2], 1f);
        assertEquals(photo[5] + 40, values(image.getBaseCurrentMatrix())[5], 1f);
        assertEquals(tattoo[2], values(first.getTransform())[2], 0.001f);
        option("Tattoo");
        click(R.id.effect_simple_options_details_tattoo_edit);
        assertEquals(controller.get().getString(R.string.effect_photo_action_unavailable), ShadowToast.getTextOfLatestToast());

        AppDriver.drag(image, c[0] - 60, c[1] - 40, c[0] - 60, c[1] - 40);
        option("Opacity");
        slide(0.3f);
        float transparency = first.getTransparency();
        Matrix transform = new Matrix(first.getTransform());
        option("Tattoo");
        click(R.id.effect_simple_options_details_tattoo_edit);
        pickTattoo("rose", "red rose with leaves, color tattoo");
        assertEquals(3, image.getTattoosCount());
        PictureEditor replaced = image.getTattoos().get(1);
        assertEquals(first.getPictureId(), replaced.getPictureId());
        assertEquals(transparency, replaced.getTransparency(), 0.001f);
        assertEquals(transform, replaced.getTransform());
        assertEquals("rose", replaced.getPictureName());

        // Layers up to 11 (the photo's entry included); the next "+ Tattoo" is refused with a toast.
        while (image.getTattoosCount() < 11) {
            click(R.id.simple_effect_add_tattoo);
            pickTattoo("wolf", "howling wolf, black ink tattoo");
        }
        click(R.id.simple_effect_add_tattoo);
        assertEquals("You can't add more tattoos", ShadowToast.getTextOfLatestToast());
    }

    /** The undo bar with this message at the bottom of the activity's content, or null if none shows. */
    private View undoBar(int message) {
        android.view.ViewGroup content = controller.get().findViewById(android.R.id.content);
        View bar = content.getChildAt(content.getChildCount() - 1);
        return AppDriver.find(bar, controller.get().getString(message)) != null ? bar : null;
    }

    /** With the only tattoo deleted, Reset in the tattoo panel keeps the editor on the photo's entry. */
    @Test
    public void resetAfterDeletingOnlyTattoo() throws Exception {
        open();
        option("Tattoo");
        click(R.id.effect_simple_options_details_tattoo_delete);
        assertEquals(1, image.getTattoosCount());
        option("Tattoo");
        click(R.id.effect_simple_options_details_tattoo_reset);
        assertEquals(1, image.getTattoosCount());
        assertTrue(editor.isResumed());
    }

    /** In photo mode a drag moves the photo and the tattoo over it as one picture. */
    @Test
    public void photoDragCarriesTattoo() throws Exception {
        open();
        float[] c = centre(image.getCurrentTattoo());
        AppDriver.drag(image, 3, 3, 3, 3);
        assertTrue(editor.isPhotoMode());
        int[] before = new int[image.getWidth() / 20];
        for (int i = 0; i < before.length; i++) {
            before[i] = pixel(i * 20, c[1]);
        }
        AppDriver.drag(image, 10, 10, 50, 10);
        for (int i = 0; i < before.length - 2; i++) {
            assertEquals("x " + i * 20, Integer.toHexString(before[i]), Integer.toHexString(pixel(i * 20 + 40, c[1])));
        }
    }

    /** Delete removes the tattoo layer with an undo bar whose UNDO brings it back; Reset puts a fresh layer in
     * its place and UNDO returns the adjusted one; on the photo layer Delete only shows a toast. */
    @Test
    public void deleteAndResetWithUndoBar() throws Exception {
        open();
        PictureEditor tattoo = image.getCurrentTattoo();
        option("Tattoo");
        click(R.id.effect_simple_options_details_tattoo_delete);
        assertEquals(1, image.getTattoosCount());
        assertTrue(editor.isPhotoMode());
        AppDriver.tap(undoBar(R.string.effect_layer_deleted), "UNDO");
        assertEquals(2, image.getTattoosCount());
        assertSame(tattoo, image.getTattoos().get(1));
        assertTrue(editor.isTattooMode());

        option("Opacity");
        slide(0.3f);
        float transparency = tattoo.getTransparency();
        option("Tattoo");
        click(R.id.effect_simple_options_details_tattoo_reset);
        assertNotSame(tattoo, image.getTattoos().get(1));
        assertEquals(0.8f, image.getTattoos().get(1).getTransparency(), 0.001f);
        AppDriver.tap(undoBar(R.string.effect_layer_reseted), "UNDO");
        assertSame(tattoo, image.getTattoos().get(1));
        assertEquals(transparency, tattoo.getTransparency(), 0.001f);
        assertNull(undoBar(R.string.effect_layer_reseted));

        AppDriver.drag(image, 3, 3, 3, 3);
        assertTrue(editor.isPhotoMode());
        click(R.id.simple_effect_delete_tattoo_container);
        assertEquals(controller.get().getString(R.string.effect_photo_action_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(2, image.getTattoosCount());
    }
}
