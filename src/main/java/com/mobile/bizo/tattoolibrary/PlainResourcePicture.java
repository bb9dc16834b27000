package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * A control tile of the catalog shown as a plain image (e.g. "Generate with AI"): drawn full-bleed,
 * never saved and not a tattoo to report.
 */
public class PlainResourcePicture extends Picture {

    private final int drawableId;

    public PlainResourcePicture(int drawableId, String name, String label) {
        super(name, true, 0, false);
        this.drawableId = drawableId;
        setLabel(label);
    }

    @Override
    public boolean isSaveable() {
        return false;
    }

    @Override
    public InputStream openStream(Context context) {
        return context.getResources().openRawResource(drawableId);
    }

    @Override
    public Bitmap createThumbnail(Context context) {
        return loadResourceBitmap(context, drawableId);
    }
}
