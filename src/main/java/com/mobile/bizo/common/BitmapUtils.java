package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding images into bitmaps allocated up front, so loading does not allocate new ones.
 */
public class BitmapUtils {

    /**
     * Opens a new stream on each call (decoding reads the image twice). Callers override one of the
     * three names; the other two lead to it.
     */
    public interface InputStreamSource {
        default InputStream openStream() throws IOException { return open(); }

        default InputStream open() throws IOException { return getInputStream(); }

        default InputStream getInputStream() throws IOException { return openStream(); }
    }

    private BitmapUtils() {
    }

    /**
     * Smallest power-of-two inSampleSize with which the decoded image has at most maxPixels pixels,
     * e.g. 4000x3000 with 1,000,000 gives 4 (1000x750).
     */
    public static int calculateSampleSize(int width, int height, long maxPixels) {
        int sampleSize = 1;
        while ((long) ((width + sampleSize - 1) / sampleSize) * ((height + sampleSize - 1) / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap decode(InputStreamSource source, BitmapFactory.Options options) throws IOException {
        InputStream in = source.openStream();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the image sampled down to at most maxPixels pixels; into reuse (as inBitmap) when it
     * is not null.
     */
    private static Bitmap decodeSampled(InputStreamSource source, long maxPixels, Bitmap reuse) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new CommonLoadException("Cannot read image bounds");
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxPixels);
        options.inMutable = true;
        if (reuse != null) {
            options.inBitmap = reuse;
            options.inPreferredConfig = reuse.getConfig();
        }
        Bitmap result = decode(source, options);
        if (result == null) {
            throw new CommonLoadException("Cannot decode image");
        }
        return result;
    }

    /** Clears target and draws source into it scaled to fit, keeping its aspect ratio, centred. */
    private static void drawFitted(Bitmap source, Bitmap target) {
        float scale = Math.min(target.getWidth() / (float) source.getWidth(), target.getHeight() / (float) source.getHeight());
        int width = Math.round(source.getWidth() * scale);
        int height = Math.round(source.getHeight() * scale);
        int left = (target.getWidth() - width) / 2;
        int top = (target.getHeight() - height) / 2;
        target.eraseColor(Color.TRANSPARENT);
        new Canvas(target).drawBitmap(source, null, new Rect(left, top, left + width, top + height), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Draws the image into the mutable target, scaled to fit; the image is decoded at most about
     * twice the target's size first.
     */
    public static void decodeInto(InputStreamSource source, Bitmap target) throws IOException {
        Bitmap decoded = decodeSampled(source, 4L * target.getWidth() * target.getHeight(), null);
        drawFitted(decoded, target);
        decoded.recycle();
    }

    /**
     * Like decodeInto, but decodes into reuseBuffer (as inBitmap, sampled to fit its memory) rather
     * than into a new bitmap.
     */
    public static void decodeReusing(InputStreamSource source, Bitmap target, Bitmap reuseBuffer) throws IOException {
        drawFitted(decodeSampled(source, reuseBuffer.getAllocationByteCount() / 4, reuseBuffer), target);
    }

    /**
     * Decodes the Uri's image into source (as inBitmap, sampled to fit its memory), which takes
     * the image's size, and clears target. Throws when the image could not go into source.
     */
    public static void decodeUriInto(final Context context, final Uri uri, Bitmap source, Bitmap target) throws IOException {
        Bitmap decoded = decodeSampled(new InputStreamSource() {
            @Override
            public InputStream openStream() throws IOException {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new CommonLoadException("Cannot open " + uri);
                }
                return in;
            }
        }, source.getAllocationByteCount() / 4, source);
        if (decoded != source) {
            throw new CommonLoadException("Image not decoded into the given bitmap");
        }
        target.eraseColor(Color.TRANSPARENT);
    }
}
