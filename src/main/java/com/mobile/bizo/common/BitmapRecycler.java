package com.mobile.bizo.common;

import android.graphics.Bitmap;

/**
 * Takes back a bitmap that is no longer shown, for reuse.
 */
public interface BitmapRecycler {
    void release(Bitmap bitmap);
}
