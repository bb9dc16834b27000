package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.PlayerView;
import com.mobile.bizo.inpaintinglibrary.InpaintingEffectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The editor this app opens on a picked photo (the AI editor, an EffectFragment): tutorial, zoom, erase, undo, leave. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorTest {

    /** From the launcher: START, a prompt, a photo from the gallery; returns the editor showing it. */
    static InpaintingEffectFragment openEditor(ActivityController<? extends Activity> controller) throws Exception {
        AppDriver.startNewDesign(controller.get(), "rose");
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("1", 300, 200)));
        return (InpaintingEffectFragment) ((FragmentActivity) controller.get()).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
    }

    /** The tutorial video (R.raw.tutorial through ExoPlayer) shows first; Close turns it off, Help shows it again,
     * and Menu while it shows only closes it. */
    @Test
    public void tutorialVideoShowsAndCloses() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        InpaintingEffectFragment editor = openEditor(controller);
        View root = editor.getView();
        View tutorial = root.findViewById(R.id.effect_tutorialContainer);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        PlayerView video = root.findViewById(R.id.effect_tutorialVideo);
        assertTrue(String.valueOf(video.getPlayer().getCurrentMediaItem().localConfiguration.uri),
                video.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString().startsWith("rawresource:"));

        root.findViewById(R.id.effect_tutorialClose).performClick();
        AppDriver.idle(300);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertFalse(SettingsFragment.isTutorialEnabled(controller.get()));
        root.findViewById(R.id.effect_help_container).performClick();
        AppDriver.idle(300);
        assertEquals(View.VISIBLE, tutorial.getVisibility());

        // While the tutorial shows, Menu only closes it and the editor stays.
        root.findViewById(R.id.effect_menu_container).performClick();
        AppDriver.idle(300);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(editor.isResumed());
    }


    private static float[] values(android.graphics.Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /** The scale the photo is drawn with (its fit times the view's zoom). */
    private static float scale(TattooView image) {
        float[] values = new float[9];
        image.getBaseCurrentMatrix().getValues(values);
        return values[0];
    }

    /** Zoom in/out scales the view; a move drag pans the photo; an erase stroke marks an area;
     * with the stroke on top, undo is dimmed and keeps it. */
    @Test
    public void zoomMoveEraseAndUndo() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        InpaintingEffectFragment editor = openEditor(controller);
        View root = editor.getView();
        root.findViewById(R.id.effect_tutorialClose).performClick();
        AppDriver.idle(300);
        TattooView image = root.findViewById(R.id.effect_image);

        float zoom = scale(image);
        root.findViewById(R.id.effect_zoom_in).performClick();
        AppDriver.idle(300);
        assertEquals(zoom * 1.5f, scale(image), zoom * 0.01f);
        root.findViewById(R.id.effect_zoom_out).performClick();
        AppDriver.idle(300);
        assertEquals(zoom, scale(image), zoom * 0.01f);

        // Move drags the photo (with the mask over it) in this editor.
        root.findViewById(R.id.effect_move).performClick();
        AppDriver.idle(300);
        float[] before = values(image.getBaseCurrentMatrix());
        AppDriver.drag(image, image.getWidth() * 0.5f, image.getHeight() * 0.5f, image.getWidth() * 0.5f + 20, image.getHeight() * 0.5f + 30);
        float[] moved = values(image.getBaseCurrentMatrix());
        assertEquals(before[2] + 20, moved[2], 1f);
        assertEquals(before[5] + 30, moved[5], 1f);

        // An erase stroke leaves a ClearOperation on top: undo is dimmed and does nothing.
        root.findViewById(R.id.effect_erase).performClick();
        AppDriver.idle(300);
        AppDriver.drag(image, image.getWidth() * 0.3f, image.getHeight() * 0.5f, image.getWidth() * 0.7f, image.getHeight() * 0.5f);
        Object stroke = image.getCurrentTattoo().peekOperation();
        assertTrue(stroke instanceof ClearOperation);
        assertTrue(((com.mobile.bizo.inpaintinglibrary.InpaintingEffectView) image).hasSelection());
        assertEquals(0.5f, root.findViewById(R.id.effect_undo).getAlpha(), 0.01f);
        root.findViewById(R.id.effect_undo).performClick();
        AppDriver.idle(300);
        assertSame(stroke, image.getCurrentTattoo().peekOperation());
    }

    /**
     * Robolectric's ShadowActivity.showDialog(int, Bundle) calls only onCreateDialog(int), so the app's
     * onCreateDialog(int, Bundle) is never asked; this runs Android's own Activity.showDialog instead.
     */
    @Implements(Activity.class)
    public static class FrameworkShowDialogShadow extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityShowDialog.class, realActivity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityShowDialog {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    /** With the tutorial closed and a layer over the photo, Menu asks whether to leave (the plain question: the
     * remote exit ad never loads); "No" keeps the editor, "Yes" goes back to the menu. The next photo gets
     * the same half-transparent red mask over it. */
    @Test
    @Config(shadows = FrameworkShowDialogShadow.class)
    public void menuAsksThenLeavesEditor() throws Exception {
        AppHost.remote("exit_ad_unit_id", "exit-unit");
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        FragmentActivity activity = (FragmentActivity) controller.get();
        InpaintingEffectFragment editor = openEditor(controller);
        View root = editor.getView();
        int mask = maskColor(editor);
        assertEquals(128, Color.alpha(mask), 2);
        root.findViewById(R.id.effect_tutorialClose).performClick();
        AppDriver.idle(300);

        root.findViewById(R.id.effect_menu_container).performClick();
        AppDriver.idle(300);
        Dialog dialog = AppDriver.topDialog();
        assertEquals(activity.getString(R.string.effect_menu_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button2).performClick();
        AppDriver.idle(300);
        assertFalse(dialog.isShowing());
        assertTrue(editor.isResumed());

        root.findViewById(R.id.effect_menu_container).performClick();
        AppDriver.idle(300);
        dialog = AppDriver.topDialog();
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag()));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag()).isResumed());
        assertEquals(Integer.toHexString(mask), Integer.toHexString(maskColor(openEditor(controller))));
    }

    /** The colour at the centre of the mask layer over the photo. */
    private static int maskColor(InpaintingEffectFragment editor) {
        android.graphics.Bitmap mask = editor.effectImage.getCurrentTattoo().getBitmap();
        return mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2);
    }
}
