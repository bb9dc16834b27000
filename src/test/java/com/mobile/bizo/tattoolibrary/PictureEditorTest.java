package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Undo of a tattoo layer as EffectFragment drives it: an entry is recorded before each change (drag start, flip,
 * transparency slider start) and the undo button pops the last one into the TattooView.
 */
@RunWith(AppTestRunner.class)
public class PictureEditorTest {

    private static final String LION = "tattoos/01_animals/free/10_lion_black_animal.png";

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private static TattooView newView(Activity activity, PictureEditor layer) {
        TattooView view = new TattooView(activity);
        view.layout(0, 0, 400, 400);
        view.appendTattoo(layer, true);
        return view;
    }

    private static PictureEditor newLayer(Activity activity) {
        AssetPicture picture = new AssetPicture(activity.getAssets(), LION, "lion", true, 10, false, false);
        picture.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), true);
        return new PictureEditor(activity, 1, picture);
    }

    @Test
    public void undoRestoresTransparencyFlipAndPositionInReverseOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureEditor layer = newLayer(activity);
        TattooView view = newView(activity, layer);
        float[] placed = values(layer.getTransform());

        layer.addTransformOperation();
        layer.getTransform().postTranslate(30, 20);
        float[] moved = values(layer.getTransform());
        view.flipHorizontal();
        layer.addFillOperation();
        assertEquals("mirrored", -moved[Matrix.MSCALE_X], values(layer.getTransform())[Matrix.MSCALE_X], 0.001f);
        layer.addHardnessOperation();
        view.setTattooTransparency(0.3f);

        view.runCurrentTattooAction();
        assertEquals(PictureEditor.DEFAULT_HARDNESS, layer.getHardness(), 0);
        view.runCurrentTattooAction();
        assertArrayEquals("the flip is undone", moved, values(layer.getTransform()), 0.001f);
        view.runCurrentTattooAction();
        assertArrayEquals("the move is undone", placed, values(layer.getTransform()), 0.001f);
    }

    @Test
    public void undoEntriesSurviveRestoringTheLayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PictureEditor layer = newLayer(activity);
        newView(activity, layer);
        float[] placed = values(layer.getTransform());
        layer.addTransformOperation();
        layer.getTransform().postTranslate(30, 20);
        layer.addHardnessOperation();
        layer.setHardness(0.3f);
        layer.saveState();

        PictureEditor restored = new PictureEditor(activity, 1);
        TattooView view = newView(activity, restored);
        assertEquals(0.3f, restored.getHardness(), 0);

        view.runCurrentTattooAction();
        assertEquals(PictureEditor.DEFAULT_HARDNESS, restored.getHardness(), 0);
        view.runCurrentTattooAction();
        assertArrayEquals(placed, values(restored.getTransform()), 0.001f);
    }
}
