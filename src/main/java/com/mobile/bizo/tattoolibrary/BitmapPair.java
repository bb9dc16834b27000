/*
 * Keeps a source bitmap together with a second mutable bitmap of swapped dimensions, so a rotation
 * can draw into one of them instead of allocating a new one. getBitmapFor hands out whichever of
 * the two has the requested size and is not the bitmap being read. clear wipes both for reuse, and
 * recycle releases both.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Utility class that might hold scaled and original size of a given bitmap.
 * mainly used to get bitmap without allocations
 */
public class BitmapPair {
    /**
     * Owned by this pair; recycle frees it and sets it to null.
     */
    private Bitmap original;
    /**
     * Has the original's width and height swapped, for example 300x400 for a 400x300 original.
     */
    private Bitmap scaled;

    public BitmapPair(Bitmap original) {
        this.original = original;
        // Height is passed as the width argument and width as the height argument, which is how
        // scaled gets its swapped size. A square bitmap takes the copy branch.
        scaled = scaleTo(original, original.getHeight(), original.getWidth());
    }

    protected Bitmap scaleTo(Bitmap bitmap, int scaledWidth, int scaledHeight) {
        // When the size already matches, a mutable copy is made so that scaled never shares pixels
        // with the bitmap it came from.
        if(scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight()) {
            // getConfig can return null for some formats, so ARGB_8888 is used in that case.
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            return bitmap.copy(config, true);
        }
        // The last argument turns filtering off, so pixels are stretched without smoothing.
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
    }

    public Bitmap getOriginal() {
        return original;
    }

    public Bitmap getScaled() {
        return scaled;
    }

    /**
     * Example: with original at 400x300, a 90-degree rotation of original asks for 300x400 and
     * gets scaled. Rotating scaled by 90 degrees asks for 400x300 and gets original. A 180-degree
     * rotation of original asks for 400x300, but that is current, so the result is null. Must not
     * be called after recycle, because both fields are dereferenced.
     */
    public Bitmap getBitmapFor(int width, int height, Bitmap current) {
        // The identity check against current stops a caller from being given its own source as the
        // destination.
        if(width == original.getWidth() && height == original.getHeight() && original != current) {
            return original;
        }
        else if(width == scaled.getWidth() && height == scaled.getHeight() && scaled != current) {
            return scaled;
        }

        // Null means neither bitmap fits, and the caller must allocate one.
        return null;
    }

    /**
     * Erases both bitmaps to transparent; they stay allocated for reuse.
     */
    public void clear() {
        if(original != null) {
            original.eraseColor(Color.TRANSPARENT);
        }
        if(scaled != null) {
            scaled.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * After this call both getters return null.
     */
    public void recycle() {
        if(original != null) {
            original.recycle();
            original = null;
        }
        if(scaled != null) {
            scaled.recycle();
            scaled = null;
        }
    }
}
