package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Undo of a tattoo layer as EffectFragment drives it (an entry recorded before each change, the undo button popping
 * the last one into the TattooView) across the layer's saved state, as a restored session has it.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PictureEditorTest {

    private static final String LION = "tattoos/01_animals/free/10_lion_black_animal.png";

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** A TattooView as an activity's content, laid out by its window, showing the layer. */
    private static TattooView newView(Activity activity, PictureEditor layer) throws InterruptedException {
        TattooView view = new TattooView(activity);
        activity.setContentView(view);
        AppDriver.idle(100);
        view.appendTattoo(layer, true);
        return view;
    }

    private static PictureEditor newLayer(Activity activity) {
        AssetPicture picture = new AssetPicture(activity.getAssets(), LION, "lion", true, 10, false, false);
        picture.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), true);
        return new PictureEditor(activity, 1, picture);
    }

    @Test
    public void undoEntriesSurviveRestoringTheLayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureEditor layer = newLayer(activity);
        newView(activity, layer);
        float[] placed = values(layer.getTransform());
        layer.addTransformOperation();
        layer.getTransform().postTranslate(30, 20);
        layer.addTransparencyOperation();
        layer.setTransparency(0.3f);
        layer.saveState();

        PictureEditor restored = new PictureEditor(activity, 1);
        TattooView view = newView(activity, restored);
        assertEquals(0.3f, restored.getTransparency(), 0);

        view.undoCurrentTattooOperation();
        assertEquals(PictureEditor.DEFAULT_TRANSPARENCY, restored.getTransparency(), 0);
        view.undoCurrentTattooOperation();
        assertArrayEquals(placed, values(restored.getTransform()), 0.001f);
    }

    @Test
    public void restoredLayerHasTheBlurItShowed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureEditor layer = newLayer(activity);
        newView(activity, layer);
        // A step of the blur slider smaller than PictureEditor.BLUR_THRESHOLD leaves the layer's blur as it was.
        layer.setBlurRadius(PictureEditor.DEFAULT_BLUR_RADIUS + 0.2f);

        PictureEditor restored = new PictureEditor(activity, 1);
        assertEquals(layer.getBlurRadius(), restored.getBlurRadius(), 0);
    }
}
