/*
 * Checks BitmapUtils' sample-size rule and its two decode-into-bitmap paths on a generated
 * two-colour PNG, reading exact pixels back. PNG is lossless, so each half can be compared exactly
 * with Color.RED and Color.BLUE.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.mobile.bizo.tattoolibrary.AppTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric really draw and encode, so the pixels read back are the
 * ones that were drawn.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    /** A 400x200 PNG, red on the left half and blue on the right. */
    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the blue fill to x 200 to 399.
        canvas.clipRect(200, 0, 400, 200);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void sampleSizeIsTheSmallestPowerOfTwoThatFits() {
        // 4000x3000 is 12M pixels. At sample size 2 it is 2000x1500, or 3M, still too many. At 4
        // it is 1000x750, or 750k, under the 1M limit.
        assertEquals(4, BitmapUtils.calculateSampleSize(4000, 3000, 1000000));
        // Exactly 1M pixels passes at sample size 1, so the limit is inclusive; one more column
        // needs size 2.
        assertEquals(1, BitmapUtils.calculateSampleSize(1000, 1000, 1000000));
        assertEquals(2, BitmapUtils.calculateSampleSize(1001, 1000, 1000000));
    }

    @Test
    public void decodeIntoDrawsTheImageFittedAndCentred() throws Exception {
        final byte[] png = photo();
        Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        target.eraseColor(Color.GREEN);

        BitmapUtils.decodeInto(new BitmapUtils.InputStreamSource() {
            @Override
            public InputStream openStream() {
                return new ByteArrayInputStream(png);
            }
        }, target);

        // 400x200 fitted into 100x100 becomes 100x50, centred on rows 25 to 75. Rows 10 and 90 lie
        // outside it and come back transparent, so the green fill does not survive outside the
        // image.
        assertEquals(Color.TRANSPARENT, target.getPixel(50, 10));
        assertEquals(Color.RED, target.getPixel(25, 50));
        assertEquals(Color.BLUE, target.getPixel(75, 50));
        assertEquals(Color.TRANSPARENT, target.getPixel(50, 90));
    }

    @Test
    public void decodeUriIntoSamplesThePhotoIntoTheGivenBitmap() throws Exception {
        final byte[] png = photo();
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        // Room for 14,400 pixels: 400x200 needs a sample size of 4 (100x50).
        Bitmap source = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Bitmap target = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        target.eraseColor(Color.GREEN);

        BitmapUtils.decodeUriInto(context, uri, source, target);

        // The given source bitmap itself comes back 100x50, so the decode lands in that object;
        // its 120x120 size only set the pixel budget.
        assertEquals(100, source.getWidth());
        assertEquals(50, source.getHeight());
        assertEquals(Color.RED, source.getPixel(10, 25));
        assertEquals(Color.BLUE, source.getPixel(90, 25));
        assertEquals(Color.TRANSPARENT, target.getPixel(25, 25));
    }
}
