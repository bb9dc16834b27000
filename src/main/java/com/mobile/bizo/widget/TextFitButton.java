package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Fitting-text button that also draws a bitmap in a rectangle given relative to its size:
 * relRect holds the left and top position and the right and bottom margins as fractions of the
 * width and height. Text padding can be given the same way (TextFitHelper.RelPadding).
 */
public class TextFitButton extends TextFitTextView {

    protected Bitmap image;
    protected RectF relRect;
    protected Matrix.ScaleToFit scaleToFit;
    protected TextFitHelper.RelPadding relPadding;
    protected boolean recycled;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public TextFitButton(Context context) {
        super(context);
        setClickable(true);
    }

    public TextFitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setImage(Bitmap image, RectF relRect, Matrix.ScaleToFit scaleToFit) {
        this.image = image;
        this.relRect = relRect;
        this.scaleToFit = scaleToFit;
        this.recycled = false;
        invalidate();
    }

    /** Drops the image, recycling it when asked. */
    public void releaseImage(boolean recycle) {
        if (recycle && image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        invalidate();
    }

    /** Marks the image as recycled elsewhere, so it is no longer drawn. */
    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
        invalidate();
    }

    public void setRelPadding(TextFitHelper.RelPadding relPadding) {
        this.relPadding = relPadding;
        applyRelPadding(getWidth(), getHeight());
    }

    private void applyRelPadding(int w, int h) {
        if (relPadding != null && w > 0 && h > 0) {
            setPadding((int) (w * relPadding.left), (int) (h * relPadding.top), (int) (w * relPadding.right), (int) (h * relPadding.bottom));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyRelPadding(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null && !recycled && !image.isRecycled()) {
            int w = getWidth();
            int h = getHeight();
            RectF dst = new RectF(w * relRect.left, h * relRect.top, w * (1f - relRect.right), h * (1f - relRect.bottom));
            matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), dst, scaleToFit);
            canvas.drawBitmap(image, matrix, paint);
        }
    }
}
