/*
 * Wraps a resource ID for Picture. openStream reads the resource's bytes, and createThumbnail
 * decodes it through Picture's loadResourceBitmap. The name, editable, priority, colored and isNew
 * values are passed unchanged to Picture's constructor.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * A Picture backed by an app resource (drawable or raw image).
 */
public class ResourcePicture extends Picture {

    private final int resourceId;

    public ResourcePicture(int resourceId, String name, boolean editable, int priority, boolean colored, boolean isNew) {
        super(name, editable, priority, colored, isNew);
        this.resourceId = resourceId;
    }

    /**
     * The resource holding the image.
     */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public InputStream openStream(Context context) {
        return context.getResources().openRawResource(resourceId);
    }

    @Override
    public Bitmap createThumbnail(Context context) {
        return loadResourceBitmap(context, resourceId);
    }
}
