/*
 * Rotates bitmaps by multiples of 90 degrees. It maps the source bounds through a rotation matrix
 * and shifts the canvas so that the rotated image starts at the destination's top-left corner. The
 * static rotate call allocates a new destination. The background task first tries to reuse a
 * bitmap from a BitmapPair of the rotated size, and puts the rotated bitmap into the task result's
 * payload.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Internal model for task responsible for rotation of a bitmap.
 */
public class RotateBitmapTask extends ImageLoadTask {

    public enum RotationAngle {
        ANGLE_0(0), ANGLE_90(90), ANGLE_180(180), ANGLE_270(270);

        public final int degrees;

        RotationAngle(int degrees) {
            this.degrees = degrees;
        }

        /**
         * Only multiples of 90 match. For example, 450 gives 90. -90 gives -90 after %, which
         * matches no angle, and 45 does not match either, so both return null.
         */
        public static RotationAngle fromDegrees(int degree) {
            int trueDegrees = degree % 360;
            for(RotationAngle object : RotationAngle.values()) {
                if(object.degrees == trueDegrees)
                    return object;
            }

            return null;
        }
    }

    private Bitmap source;
    private RotationAngle angle;
    private BitmapPair bitmapCache;

    public RotateBitmapTask(Context context, Bitmap source, RotationAngle angle, BitmapPair bitmapCache) {
        super(context, context.getString(R.string.loading_wait));
        this.source = source;
        this.angle = angle;
        this.bitmapCache = bitmapCache;
    }

    public static void rotateInto(Bitmap srcBitmap, Bitmap dstBitmap, RotationAngle angle) {
        if(angle == null) {
            throw new NullPointerException("RotationAngle cannot be null");
        }

        // Drawing a bitmap into itself through its own canvas would read pixels it is overwriting.
        if(srcBitmap == dstBitmap) {
            throw new IllegalArgumentException("srcBitmap should be different than dstBitmap");
        }

        Matrix matrix = new Matrix();
        // The rotation is about the origin, which moves the image into negative coordinates.
        // drawRotated shifts it back.
        matrix.postRotate(angle.degrees);

        drawRotated(srcBitmap, dstBitmap, matrix);
    }

    private static Point getRotatedSize(Bitmap bitmap, RotationAngle rotationAngle) {
        // Width and height are swapped for every angle except ANGLE_180, and this includes
        // ANGLE_0.
        return new Point(rotationAngle == RotationAngle.ANGLE_180 ? bitmap.getWidth() : bitmap.getHeight(),
                rotationAngle == RotationAngle.ANGLE_180 ? bitmap.getHeight() : bitmap.getWidth());
    }

    public static Bitmap rotate(Bitmap src, RotationAngle angle) {
        if(angle == null) {
            throw new NullPointerException("RotationAngle cannot be null");
        }

        // Returns the same instance, not a copy, so the caller must not recycle src separately
        // from the result.
        if(angle == RotationAngle.ANGLE_0) {
            return src;
        }

        Point size = getRotatedSize(src, angle);

        // getConfig can return null, so ARGB_8888 is used in that case.
        Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;

        Bitmap b = Bitmap.createBitmap(size.x, size.y, config);
        rotateInto(src, b, angle);

        return b;
    }

    public static void drawRotated(Bitmap srcBitmap, Bitmap dstBitmap, Matrix matrix) {
        Rect src = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF srcF = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF dstF = new RectF();
        // Example: a 400x300 source rotated by 90 degrees maps to the rectangle from x -300 to 0
        // and from y 0 to 400.
        matrix.mapRect(dstF, srcF);

        Canvas canvas = new Canvas(dstBitmap);
        // The clear matters for reused destinations, whose old pixels would otherwise show through
        // transparent areas of the source.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The translation is applied before concat so that it takes effect after the rotation. In
        // the example it moves x from -300..0 to 0..300.
        canvas.translate(-dstF.left, -dstF.top);
        canvas.concat(matrix);
        canvas.drawBitmap(srcBitmap, src, srcF, null);

        try {
            // Detaches the destination from the canvas, and ignores any NullPointerException this
            // throws.
            canvas.setBitmap(null);
        }
        catch(NullPointerException e) {
            // ignored
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Point size = getRotatedSize(source, angle);

        // Passing source excludes it from reuse. If neither cached bitmap has the rotated size, a
        // new one is allocated with the source's config.
        Bitmap destBitmap = bitmapCache.getBitmapFor(size.x, size.y, source);
        if(destBitmap == null) {
            destBitmap = Bitmap.createBitmap(size.x, size.y,
                    source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        }

        rotateInto(source, destBitmap, angle);

        result = new TaskResult(true, true, null);
        // The rotated bitmap is handed to whoever reads the task result, which may be one of
        // bitmapCache's bitmaps.
        result.setPayload(destBitmap);

        return null;
    }
}
