/*
 * Drives the app from its menu through a new design with the prompt "lion head" and a 300x200
 * gallery photo. It then checks that a maskPicture file is written, the effect fragment keeps the
 * prompt, and the shared bitmap has the photo's width with a half-transparent red pixel.
 */
package com.mobile.bizo.inpaintinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.tattoolibrary.AppDriver;
import com.mobile.bizo.tattoolibrary.AppTestRunner;
import com.mobile.bizo.tattoolibrary.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The photo load of the AI flow turns the pending prompt picture into a mask file of the photo's size. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class InpaintingLoadPhotoTaskTest {

    @Test
    public void loadedPhotoReplacesThePendingPictureWithAMaskKeepingItsPrompt() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        FragmentActivity activity = (FragmentActivity) controller.get();
        AppDriver.startNewDesign(activity, "lion head");
        // registerPhoto serves a one-colour 300x200 PNG; decoding it needs the NATIVE graphics
        // mode set on the class.
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("1", 300, 200)));

        assertTrue(new File(activity.getFilesDir(), "maskPicture").exists());
        InpaintingEffectFragment editor = (InpaintingEffectFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
        assertEquals("lion head", editor.getPrompt());
        assertEquals(300, InpaintingMainActivity.getSharedBitmap().getWidth());
        // The photo itself is rgb(200,150,120), so finding red at alpha 128 at (10,10) shows the
        // shared bitmap now holds the mask, not the picked photo.
        assertEquals(Color.argb(128, 255, 0, 0), InpaintingMainActivity.getSharedBitmap().getPixel(10, 10));
    }
}
