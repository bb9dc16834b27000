/*
 * Checks that JobInput.toJson builds a request whose only top-level key is "input", holding the
 * prompts, sizes, output count, iteration count and scheduler as given. It also checks that the
 * image and mask are Base64 text that decodes back to bitmaps of the source 16×8 size.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.mobile.bizo.tattoolibrary.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobInputTest {

    @Test
    public void requestNestsTheFieldsUnderInputWithBase64Images() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Width and height differ, so decoded images with swapped sides would fail the size checks
        // at the end.
        Bitmap image = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        JobInput input = new JobInput(image, mask, "red rose", "blurry", 512, 256, 2, 2, 7.5f, 25, 0.5f, "UniPCMultistep", false, 1);

        JSONObject json = input.toJson(context);

        // One key at the top level means every field sits under "input", none beside it.
        assertEquals(1, json.length());
        JSONObject fields = json.getJSONObject("input");
        assertEquals("red rose", fields.getString("prompt"));
        assertEquals("blurry", fields.getString("neg_prompt"));
        assertEquals(512, fields.getInt("width"));
        assertEquals(256, fields.getInt("height"));
        assertEquals(2, fields.getInt("num_outputs"));
        assertEquals(25, fields.getInt("inference_iterations"));
        assertEquals("0", fields.getString("upscale"));
        assertEquals("UniPCMultistep", fields.getString("scheduler"));
        for (String key : new String[] { "image", "mask" }) {
            // Decoding to a bitmap of the same 16×8 size shows the text holds a whole encoded
            // image file, not just some bytes.
            byte[] bytes = Base64.decode(fields.getString(key), Base64.DEFAULT);
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(key, 16, decoded.getWidth());
            assertEquals(key, 8, decoded.getHeight());
        }
    }
}
