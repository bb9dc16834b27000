/*
 * Draws a photo through its own matrix and lets the user pan, pinch-zoom and double-tap back to
 * the fit. photoMatrix is fixed when the photo is first fitted to a laid-out view; baseMatrix
 * starts as its copy and collects every zoom and pan, kept by clampFactor between the fit and
 * eight times it. Gestures, zoomAt and double tap push the prior baseMatrix onto a bounded undo
 * list, and a matrix saved in instance state waits until fitBase can apply it.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.LinkedList;

/**
 * Zoomable view of the base photo. photoMatrix is the fit of the photo taken when it was set (the
 * space the layers of a subclass are stored in); the current matrix adds the user's zoom and pan.
 * Zoom/pan gestures go on an undo stack, and a crop ratio darkens the photo outside its crop.
 */
public class BaseImageView extends ImageView {

    public interface BaseActionListener {
        void onAction();
    }

    protected enum TouchMode {
        NONE, DRAG, ZOOM
    }

    private static final String SUPER_STATE_KEY = "baseImageView_super";
    private static final String MATRIX_KEY = "baseImageView_matrix";
    /**
     * Cap on undo entries; pushUndo drops the oldest first, so at most 20 previous matrices are
     * kept.
     */
    private static final int MAX_UNDO = 20;
    /**
     * Upper zoom bound as a multiple of the fit scale: with a fit of 0.5 the photo can reach scale
     * 4.
     */
    private static final float MAX_ZOOM_MULT = 8f;

    /**
     * Null until the view has a size and a photo; also the lower zoom bound and the target of
     * double tap.
     */
    protected Matrix photoMatrix;
    protected Bitmap photoBitmap;
    protected Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Set through setSaveState and cleared when a touch gesture ends with a changed matrix; zoomAt
     * and double tap leave it as it is.
     */
    protected boolean saved;
    protected Bitmap mask;
    protected Path maskPath;

    private Matrix baseMatrix;
    /**
     * Matrix values read back in onRestoreInstanceState, kept until fitBase can create the fit and
     * then set back to null.
     */
    private float[] restoredValues;
    private final LinkedList<Matrix> undoMatrices = new LinkedList<Matrix>();
    private boolean baseTouchEnabled = true;
    private BaseActionListener baseActionListener;
    private TutorialRatio cropType;
    private final Paint cropPaint = new Paint();
    private final GestureDetector gestureDetector;

    private TouchMode baseTouchMode = TouchMode.NONE;
    private final Matrix gestureStartMatrix = new Matrix();
    private final PointF gestureStart = new PointF();
    private final PointF gestureMid = new PointF();
    private float gestureStartSpacing;
    private final float[] values = new float[9];

    public BaseImageView(Context context) {
        this(context, null);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Alpha 160 of 255 leaves the area outside the crop about 63% opaque black.
        cropPaint.setColor(Color.argb(160, 0, 0, 0));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap brings the photo back to its fitted position.
                if (baseMatrix != null && photoMatrix != null) {
                    // Saving the matrix first makes the reset itself undoable.
                    pushUndo();
                    baseMatrix.set(photoMatrix);
                    invalidate();
                    notifyAction();
                }
                return true;
            }
        });
    }

    /**
     * Sets the photo. recycleOld recycles the previous photo when it is a different bitmap; reset
     * drops the zoom history and fits the new photo again (otherwise the current zoom is kept).
     */
    public void setBaseBitmap(Bitmap bitmap, boolean recycleOld, boolean reset) {
        // Skipping the same bitmap and an already recycled one keeps the call from freeing the
        // photo it is about to show or recycling twice.
        if (recycleOld && photoBitmap != null && photoBitmap != bitmap && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
        photoBitmap = bitmap;
        // Without reset the fit stays non-null, so fitBase below does nothing and the new photo is
        // drawn with the old zoom.
        if (bitmap == null || reset) {
            undoMatrices.clear();
            photoMatrix = null;
            baseMatrix = null;
        }
        // If the view has no size yet the fit stays null, and onLayout calls fitBase again.
        fitBase();
        invalidate();
    }

    public Bitmap getBaseBitmap() {
        return photoBitmap;
    }

    /**
     * The photo's fit matrix, which maps photo pixels into the layers' space.
     */
    public Matrix getBaseMatrix() {
        return photoMatrix;
    }

    /**
     * The matrix the photo is currently drawn with (fit plus the user's zoom and pan).
     */
    protected Matrix getBaseCurrentMatrix() {
        return baseMatrix;
    }

    public boolean canUndo() {
        return !undoMatrices.isEmpty();
    }

    public void undoPhoto() {
        if (!undoMatrices.isEmpty() && baseMatrix != null) {
            baseMatrix.set(undoMatrices.removeLast());
            invalidate();
        }
    }

    public void setBaseTouchEnabled(boolean enabled) {
        baseTouchEnabled = enabled;
    }

    public void setBaseActionListener(BaseActionListener listener) {
        baseActionListener = listener;
    }

    public void setCropType(TutorialRatio cropType) {
        this.cropType = cropType;
        invalidate();
    }

    public void setSaveState(boolean saved) {
        this.saved = saved;
    }

    /**
     * Zooms the photo by the factor around the view centre.
     */
    public void zoomTo(float factor) {
        zoomAt(factor, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Zooms the photo by the factor around (x, y) in view pixels, within getMinZoom..getMaxZoom.
     */
    protected void zoomAt(float factor, float x, float y) {
        if (baseMatrix == null) {
            return;
        }
        pushUndo();
        // Example: fit 0.5, current scale 3.5, factor 2 gives target min(4, 7) = 4, so the factor
        // becomes 4 / 3.5 ≈ 1.14 and the zoom stops at eight times the fit.
        baseMatrix.postScale(clampFactor(baseMatrix, factor), clampFactor(baseMatrix, factor), x, y);
        invalidate();
        notifyAction();
    }

    public float getCurrentZoom() {
        return baseMatrix != null ? scaleOf(baseMatrix) : 1f;
    }

    public float getOrgZoom() {
        return photoMatrix != null ? scaleOf(photoMatrix) : 1f;
    }

    public float getMinZoom() {
        return photoMatrix != null ? scaleOf(photoMatrix) : 1f;
    }

    public float getMaxZoom() {
        return getMinZoom() * MAX_ZOOM_MULT;
    }

    /**
     * Matrix that fits the bitmap centred inside the view; null while the view has no size.
     */
    protected Matrix createFitMatrix(Bitmap bitmap) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        // CENTER scales uniformly and centres: a 2000x1000 photo in a 1000x1000 view gets scale
        // 0.5 and a 250 px top offset.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    protected float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    protected void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    protected float spacing(MotionEvent event) {
        return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    protected void detectGestures(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The drawable is not drawn by ImageView (onDraw draws the photo itself); it is kept only
        // for the ImageView state.
        super.setImageBitmap(bm);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitBase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a live photo has been fitted.
        if (photoBitmap == null || photoBitmap.isRecycled() || baseMatrix == null) {
            return;
        }
        canvas.drawBitmap(photoBitmap, baseMatrix, photoPaint);
        if (cropType != null) {
            // The crop comes in photo pixels; both rectangles are mapped through baseMatrix so the
            // shade follows the current zoom and pan.
            Rect crop = cropType.fitRect(photoBitmap.getWidth(), photoBitmap.getHeight());
            RectF photoRect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
            RectF cropRect = new RectF(crop);
            baseMatrix.mapRect(photoRect);
            baseMatrix.mapRect(cropRect);
            // Top and bottom bands span the full photo width and the side bands only the crop's
            // height, so no area is shaded twice.
            canvas.drawRect(photoRect.left, photoRect.top, photoRect.right, cropRect.top, cropPaint);
            canvas.drawRect(photoRect.left, cropRect.bottom, photoRect.right, photoRect.bottom, cropPaint);
            canvas.drawRect(photoRect.left, cropRect.top, cropRect.left, cropRect.bottom, cropPaint);
            canvas.drawRect(cropRect.right, cropRect.top, photoRect.right, cropRect.bottom, cropPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!baseTouchEnabled || baseMatrix == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first so a double tap is recognised alongside the drag and
        // zoom handling.
        detectGestures(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each move is computed from this snapshot, so offsets do not accumulate across
                // move events.
                gestureStartMatrix.set(baseMatrix);
                gestureStart.set(event.getX(), event.getY());
                baseTouchMode = TouchMode.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureStartSpacing = spacing(event);
                // Pinch factors are spacing divided by this start spacing; starting below 10 px
                // would turn tiny finger jitter into huge zoom jumps.
                if (gestureStartSpacing > 10f) {
                    // A drag or earlier pinch that already moved the photo is saved as its own
                    // undo step before the new pinch replaces the snapshot.
                    if (baseTouchMode != TouchMode.NONE && !gestureStartMatrix.equals(baseMatrix)) {
                        pushUndo(new Matrix(gestureStartMatrix));
                        saved = false;
                        notifyAction();
                    }
                    gestureStartMatrix.set(baseMatrix);
                    midPoint(gestureMid, event);
                    baseTouchMode = TouchMode.ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (baseTouchMode == TouchMode.DRAG) {
                    baseMatrix.set(gestureStartMatrix);
                    // Translation is the finger's offset from where it went down, added to the
                    // snapshot.
                    baseMatrix.postTranslate(event.getX() - gestureStart.x, event.getY() - gestureStart.y);
                } else if (baseTouchMode == TouchMode.ZOOM && event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    if (spacing > 10f) {
                        PointF mid = new PointF();
                        midPoint(mid, event);
                        baseMatrix.set(gestureStartMatrix);
                        // Example: fingers start 100 px apart and are now 250 px apart, so the raw
                        // factor 2.5 is clamped against the snapshot's scale.
                        float factor = clampFactor(gestureStartMatrix, spacing / gestureStartSpacing);
                        baseMatrix.postScale(factor, factor, gestureMid.x, gestureMid.y);
                        // Scaling about the starting midpoint and then moving by the midpoint's
                        // drift lets a pinch pan the photo too.
                        baseMatrix.postTranslate(mid.x - gestureMid.x, mid.y - gestureMid.y);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that changed the matrix adds an undo step, so plain taps leave
                // the list alone.
                if (baseTouchMode != TouchMode.NONE && !gestureStartMatrix.equals(baseMatrix)) {
                    pushUndo(new Matrix(gestureStartMatrix));
                    saved = false;
                    notifyAction();
                }
                // Lifting any finger ends the gesture; a finger still down does not drag again
                // until a new ACTION_DOWN.
                baseTouchMode = TouchMode.NONE;
                break;
        }
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The super state is nested inside the bundle, so onRestoreInstanceState unwraps it under
        // the same key.
        bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
        if (baseMatrix != null) {
            float[] matrixValues = new float[9];
            baseMatrix.getValues(matrixValues);
            bundle.putFloatArray(MATRIX_KEY, matrixValues);
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The values are not applied here, since the fit may not exist yet; fitBase applies
            // them at the next fit.
            restoredValues = bundle.getFloatArray(MATRIX_KEY);
            super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE_KEY));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Fits the photo once the view has a size; a zoom restored from the saved state is applied
     * then.
     */
    private void fitBase() {
        // Runs from setBaseBitmap and onLayout; once photoMatrix is set it does nothing until a
        // reset or a null bitmap clears it.
        if (photoMatrix == null && photoBitmap != null) {
            photoMatrix = createFitMatrix(photoBitmap);
            if (photoMatrix != null) {
                baseMatrix = new Matrix(photoMatrix);
                if (restoredValues != null) {
                    baseMatrix.setValues(restoredValues);
                    restoredValues = null;
                }
            }
        }
    }

    /**
     * Photo zoom stays between the fit and MAX_ZOOM_MULT times the fit (subclasses report other
     * zooms through the getters).
     */
    private float clampFactor(Matrix from, float factor) {
        float scale = scaleOf(from);
        float fit = scaleOf(photoMatrix);
        // Clamps the resulting scale to the range fit to fit times 8 and returns the factor that
        // reaches it from the current scale.
        float target = Math.max(fit, Math.min(fit * MAX_ZOOM_MULT, scale * factor));
        return target / scale;
    }

    private float scaleOf(Matrix matrix) {
        matrix.getValues(values);
        // For a matrix rotated by 90 degrees the scale sits in the skew entry, so the larger of
        // the two absolute values is taken.
        return Math.max(Math.abs(values[Matrix.MSCALE_X]), Math.abs(values[Matrix.MSKEW_X]));
    }

    private void pushUndo() {
        pushUndo(new Matrix(baseMatrix));
    }

    private void pushUndo(Matrix matrix) {
        // Trimming to below MAX_UNDO before adding keeps the list at most MAX_UNDO long.
        while (undoMatrices.size() >= MAX_UNDO) {
            undoMatrices.removeFirst();
        }
        undoMatrices.addLast(matrix);
    }

    private void notifyAction() {
        if (baseActionListener != null) {
            baseActionListener.onAction();
        }
    }
}
