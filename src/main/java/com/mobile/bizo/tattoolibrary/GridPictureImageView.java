package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tattoo thumbnail cell that draws a lock icon and a "new" label over the image, at the rects the
 * size obtainers compute.
 */
public class GridPictureImageView extends ImageView {

    public interface SizeObtainer {
        /**
         * drawableRect: where the image is drawn in the view; origWidth/origHeight: size of the
         * overlay bitmap; currentWidth/currentHeight: size of the view.
         */
        RectF obtainRect(RectF drawableRect, int origWidth, int origHeight, int currentWidth, int currentHeight);
    }

    private Bitmap bitmap;
    private Bitmap lockBitmap;
    private Bitmap newLabelBitmap;
    private SizeObtainer lockSizeObtainer;
    private SizeObtainer newLabelSizeObtainer;
    private final Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GridPictureImageView(Context context) {
        super(context);
    }

    public GridPictureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the thumbnail and its overlays (either may be null). displayMatrix, when not null, is
     * applied to the thumbnail instead of the scale type.
     */
    public void setBitmaps(Bitmap image, Bitmap lock, Bitmap newLabel, Matrix displayMatrix) {
        this.bitmap = image;
        this.lockBitmap = lock;
        this.newLabelBitmap = newLabel;
        setImageBitmap(image);
        if (displayMatrix != null) {
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(displayMatrix);
        }
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setLockSizeObtainer(SizeObtainer obtainer) {
        this.lockSizeObtainer = obtainer;
    }

    public void setNewLabelSizeObtainer(SizeObtainer obtainer) {
        this.newLabelSizeObtainer = obtainer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        RectF drawableRect = new RectF(0, 0, getWidth(), getHeight());
        if (drawable != null) {
            drawableRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(drawableRect);
            drawableRect.offset(getPaddingLeft(), getPaddingTop());
        }
        drawOverlay(canvas, lockBitmap, lockSizeObtainer, drawableRect);
        drawOverlay(canvas, newLabelBitmap, newLabelSizeObtainer, drawableRect);
    }

    private void drawOverlay(Canvas canvas, Bitmap overlay, SizeObtainer obtainer, RectF drawableRect) {
        if (overlay != null && obtainer != null && !overlay.isRecycled()) {
            RectF rect = obtainer.obtainRect(drawableRect, overlay.getWidth(), overlay.getHeight(), getWidth(), getHeight());
            canvas.drawBitmap(overlay, null, rect, overlayPaint);
        }
    }
}
