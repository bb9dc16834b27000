package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/**
 * One row of the layers list in the right drawer: the photo layer or one tattoo layer.
 */
public class LayerItem {
    public final String name;
    public final Bitmap bitmap;
    public final boolean isTattoo;
    public final int tattooIndex;

    public LayerItem(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
        this.isTattoo = false;
        this.tattooIndex = -1;
    }

    public LayerItem(String name, Bitmap bitmap, int tattooIndex) {
        this.name = name;
        this.bitmap = bitmap;
        this.isTattoo = true;
        this.tattooIndex = tattooIndex;
    }
}
