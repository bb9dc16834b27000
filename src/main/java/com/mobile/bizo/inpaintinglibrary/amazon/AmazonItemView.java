/*
 * Draws a product image with an optional badge and a press tint. onDraw layers four things in
 * order: the background colour, the image drawn by ImageView, the badge pinned to the top right
 * corner, and the tint while the view is pressed. Each setter calls invalidate so a change shows
 * on the next frame.
 */
package com.mobile.bizo.inpaintinglibrary.amazon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Product image on a background colour, with an "ad" badge drawn in the top right corner and a
 * tint over it while pressed.
 */
public class AmazonItemView extends ImageView {
    private Bitmap adBitmap;
    /**
     * Zero is transparent, so an unset colour leaves the background and press tint invisible under
     * the canvas's default blending.
     */
    private int bgColor;
    private int pressedTintColor;

    public AmazonItemView(Context context) {
        super(context);
    }

    public AmazonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdBitmap(Bitmap adBitmap) {
        this.adBitmap = adBitmap;
        invalidate();
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    public void setPressedTintColor(int pressedTintColor) {
        this.pressedTintColor = pressedTintColor;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Press changes arrive here, so redrawing is what makes the tint appear and disappear with
        // the touch.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        // The image is drawn after the background fill so the fill shows only where the image
        // leaves gaps.
        super.onDraw(canvas);
        if (adBitmap != null) {
            // The badge's left edge sits at the view width minus the badge width. For a 300 px
            // view and a 40 px badge it is drawn at x 260, y 0.
            canvas.drawBitmap(adBitmap, getWidth() - adBitmap.getWidth(), 0, null);
        }
        if (isPressed()) {
            // The tint goes on last so it covers the image and the badge alike.
            canvas.drawColor(pressedTintColor);
        }
    }
}
