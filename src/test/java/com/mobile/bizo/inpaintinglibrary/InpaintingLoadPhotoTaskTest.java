package com.mobile.bizo.inpaintinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.mobile.bizo.tattoolibrary.AppTestRunner;
import com.mobile.bizo.tattoolibrary.AssetPicture;
import com.mobile.bizo.tattoolibrary.FilePicture;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.ReusableBitmapBuffer;
import com.mobile.bizo.tattoolibrary.TaskManager;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.TattooLoadListener;
import com.mobile.bizo.tattoolibrary.TattooLoadSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The photo load of the AI flow reads the TaskResult of its base task to turn the pending prompt picture into a mask. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InpaintingLoadPhotoTaskTest {

    @After
    public void clearStatics() {
        MainActivity.setPendingTattoo(null);
        InpaintingMainActivity.sharedBitmap = null;
    }

    @Test
    public void loadedPhotoReplacesThePendingPictureWithAMaskKeepingItsPrompts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As InpaintingMainActivity.initBitmapCaches leaves it.
        InpaintingMainActivity.sharedBitmap = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri photo = Uri.parse("content://photos/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        Picture prompt = new AssetPicture(activity.getAssets(), "tattoos/01_animals/free/10_lion_black_animal.png", "lion", true, 10, false, false);
        prompt.setKey2("lion head");
        prompt.setLabel("blurry");
        MainActivity.setPendingTattoo(prompt);
        final List<TaskResult> results = new ArrayList<TaskResult>();
        TaskManager manager = new TaskManager(activity, new TattooLoadListener() {
            @Override
            public void onLoaded(TattooLoadSource source, TaskResult result, Object data) {
                results.add(result);
            }

            @Override
            public void onError(String message, Integer progress) {
            }
        });

        manager.execute(new InpaintingLoadPhotoTask(photo, activity, new ReusableBitmapBuffer(512, 512)), null);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(results.get(0).isSuccess());
        Picture mask = MainActivity.getPendingTattoo();
        assertTrue(mask instanceof FilePicture);
        assertEquals("lion head", mask.getKey2());
        assertEquals("blurry", mask.getLabel());
        assertEquals(300, InpaintingMainActivity.getSharedBitmap().getWidth());
        assertEquals(Color.argb(128, 255, 0, 0), InpaintingMainActivity.getSharedBitmap().getPixel(10, 10));
    }
}
