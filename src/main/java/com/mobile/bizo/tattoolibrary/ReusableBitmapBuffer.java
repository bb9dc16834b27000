package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Two preallocated ARGB_8888 buffers, reused for every loaded photo and for rotations, so no
 * bitmap is allocated per photo. Each buffer is reconfigured to the size it has to hold.
 */
public class ReusableBitmapBuffer extends BitmapPair {

    /**
     * Each buffer holds maxWidth x rows pixels (e.g. 2048 x 1365 is 11 MB).
     */
    public ReusableBitmapBuffer(int maxWidth, int rows) {
        super(Bitmap.createBitmap(maxWidth, rows, Bitmap.Config.ARGB_8888));
    }

    public Bitmap getPrimary() {
        return getOriginal();
    }

    public Bitmap getSecondary() {
        return getScaled();
    }

    /**
     * The buffer that is not current, reconfigured to width x height; null when it cannot hold
     * that many pixels.
     */
    @Override
    public Bitmap getBitmapFor(int width, int height, Bitmap current) {
        Bitmap target = current == getPrimary() ? getSecondary() : getPrimary();
        if ((long) width * height * 4 > target.getAllocationByteCount()) {
            return null;
        }
        target.reconfigure(width, height, Bitmap.Config.ARGB_8888);
        return target;
    }

    /**
     * Clears both buffers; they stay allocated for the next photo.
     */
    public void clear() {
        getPrimary().eraseColor(Color.TRANSPARENT);
        getSecondary().eraseColor(Color.TRANSPARENT);
    }
}
