/*
 * A view whose content comes from its owner. onDraw does the base View drawing, such as the
 * background, then passes the canvas to the DrawCallback; with no callback, only the base drawing
 * shows.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Magnifier shown while erasing. The owner draws into it through the DrawCallback.
 */
public class EraseImagePreview extends View {

    public interface DrawCallback {
        void draw(Canvas canvas);
    }

    private DrawCallback drawCallback;

    public EraseImagePreview(Context context) {
        super(context);
    }

    public EraseImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EraseImagePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
        // Redraws so the new callback is used on the next frame. When the owner's content changes,
        // the owner must call invalidate itself.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawCallback != null) {
            drawCallback.draw(canvas);
        }
    }
}
