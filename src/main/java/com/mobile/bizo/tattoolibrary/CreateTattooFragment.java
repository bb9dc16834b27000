/*
 * Lets the user paint a mask over a photo and hands the result to the host activity. setImages may
 * be called before or after the view exists; onCreateView wraps a MaskView in the layout and gives
 * it the stored bitmaps. The draw and erase buttons switch MaskView's erase flag. Touches paint
 * straight into the mask bitmap, and draw strokes grow paintedBounds in mask pixels. confirm turns
 * those bounds into fractions of the mask size, clips them to the unit square, and passes the
 * photo, the mask and the area to Callback.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Lets the user cut a custom tattoo out of a photo: the wanted area is painted (or erased) onto an
 * empty mask of the photo's size, and confirm hands the photo, the mask and the painted bounds (as
 * fractions of the photo) to the host's Callback.
 */
public class CreateTattooFragment extends BaseTattooFragment2 {

    /**
     * Must be implemented by the host activity, because onAttach casts the activity to it; a host
     * without it fails with ClassCastException on attach.
     */
    public interface Callback {
        void onTattooCreated(CreateTattooFragment fragment, Bitmap tattoo, Bitmap mask, RectF bounds);

        void onCreateTattooError(CreateTattooFragment fragment, Exception error);
    }

    protected Callback callback;
    protected Bitmap original;
    protected Bitmap mask;
    protected RectF bounds;
    protected MaskView maskView;
    protected View drawButton;
    protected View eraseButton;

    /**
     * original is the photo, scaled the empty mask of the same size; bounds is the area to start
     * from (fractions of the photo), may be null.
     */
    public void setImages(Bitmap original, Bitmap scaled, RectF bounds) {
        this.original = original;
        this.mask = scaled;
        this.bounds = bounds;
        // With no view yet, the fields are kept and onCreateView hands them to the new MaskView.
        if (maskView != null) {
            maskView.setImages(original, scaled);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_tattoo, container, false);
        maskView = new MaskView(inflater.getContext());
        ((ViewGroup) view.findViewById(R.id.createTattoo_container)).addView(maskView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        maskView.setImages(original, mask);

        drawButton = view.findViewById(R.id.createTattoo_draw);
        eraseButton = view.findViewById(R.id.createTattoo_erase);
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setErase(false);
            }
        });
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setErase(true);
            }
        });
        view.findViewById(R.id.createTattoo_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // Starts in draw mode and syncs the button selection to that mode.
        setErase(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // After this, setImages only stores the bitmaps until the view is created again.
        maskView = null;
        super.onDestroyView();
    }

    /**
     * Needs the view created, since maskView and both buttons are used without null checks.
     */
    protected void setErase(boolean erase) {
        maskView.erase = erase;
        drawButton.setSelected(!erase);
        eraseButton.setSelected(erase);
    }

    protected void confirm() {
        if (callback == null) {
            return;
        }
        if (original == null || mask == null || original.isRecycled() || mask.isRecycled()) {
            callback.onCreateTattooError(this, new IllegalStateException("No image to create the tattoo from"));
            return;
        }
        // Given in mask pixels. It only grows with draw strokes; erasing never shrinks it, so
        // erased areas still count.
        RectF painted = maskView.paintedBounds;
        if (painted.isEmpty()) {
            Toast.makeText(getContext(), R.string.create_tattoo_draw_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: a 1000x800 mask with painted (100,200,600,500) gives (0.1,0.25,0.6,0.625).
        // Stroke bounds include the brush radius and can reach past the edges; the clip below cuts
        // them back to 0..1.
        RectF area = new RectF(painted.left / mask.getWidth(), painted.top / mask.getHeight(),
                painted.right / mask.getWidth(), painted.bottom / mask.getHeight());
        if (!area.intersect(0, 0, 1, 1)) {
            // RectF.intersect leaves the rect unchanged and returns false when there is no
            // overlap. The bounds from setImages are used then, or else the whole photo.
            area = bounds != null ? bounds : new RectF(0, 0, 1, 1);
        }
        // The mask passed on is the same bitmap MaskView painted into in place.
        callback.onTattooCreated(this, original, mask, area);
    }

    /**
     * Draws the photo fitted into the view with the painted mask over it, and paints into the mask
     * under the finger.
     */
    protected static class MaskView extends View {
        protected boolean erase;
        /**
         * Covers the draw strokes only, in mask pixels. It is reset whenever setImages runs.
         */
        protected final RectF paintedBounds = new RectF();
        private Bitmap photo;
        private Bitmap maskBitmap;
        private Canvas maskCanvas;
        private final Matrix matrix = new Matrix();
        /**
         * Maps view touches back into mask pixels; onDraw recomputes it from matrix.
         */
        private final Matrix inverse = new Matrix();
        private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint overlayPaint = new Paint();
        private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A reused buffer for mapping one touch point.
         */
        private final float[] point = new float[2];
        private float lastX, lastY;

        public MaskView(Context context) {
            super(context);
            // SRC_IN with red tints every painted mask pixel red, and alpha 128 makes the tint
            // about half see-through over the photo.
            overlayPaint.setAlpha(128);
            overlayPaint.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            // SRC_IN replaces the color with red, so only the brush's coverage shows.
            brushPaint.setColor(Color.BLACK);
        }

        public void setImages(Bitmap photo, Bitmap mask) {
            this.photo = photo;
            this.maskBitmap = mask;
            // The canvas draws straight into the mask bitmap. A Canvas on an immutable bitmap
            // throws IllegalStateException, so the mask must be mutable.
            maskCanvas = mask != null ? new Canvas(mask) : null;
            paintedBounds.setEmpty();
            if (mask != null) {
                // The brush is 5% of the shorter photo side.
                brushPaint.setStrokeWidth(Math.min(mask.getWidth(), mask.getHeight()) * 0.05f);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (photo == null || photo.isRecycled()) {
                return;
            }
            // Recomputed on every draw, so size changes are picked up. CENTER keeps the aspect
            // ratio: a 2000x1000 photo in a 1000x1000 view is drawn at 0.5 scale, 1000x500, with
            // 250px above and below. The mask uses the same matrix, so it must match the photo's
            // size.
            matrix.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            matrix.invert(inverse);
            canvas.drawBitmap(photo, matrix, photoPaint);
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                canvas.drawBitmap(maskBitmap, matrix, overlayPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (maskCanvas == null) {
                return false;
            }
            point[0] = event.getX();
            point[1] = event.getY();
            // In the example above, a touch at (500,500) maps to mask pixel (1000,500).
            inverse.mapPoints(point);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = point[0];
                    lastY = point[1];
                    // falls through: the touch point itself is painted too
                case MotionEvent.ACTION_MOVE:
                    // CLEAR turns the stroke into transparent pixels, and null restores normal
                    // drawing.
                    brushPaint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                    // On ACTION_DOWN the line has zero length, and the round cap draws it as a
                    // dot.
                    maskCanvas.drawLine(lastX, lastY, point[0], point[1], brushPaint);
                    if (!erase) {
                        // Adding half the stroke width covers the brush's thickness: a 45px brush
                        // from (100,100) to (200,100) adds (77.5,77.5,222.5,122.5).
                        float r = brushPaint.getStrokeWidth() / 2;
                        RectF stroke = new RectF(Math.min(lastX, point[0]) - r, Math.min(lastY, point[1]) - r,
                                Math.max(lastX, point[0]) + r, Math.max(lastY, point[1]) + r);
                        if (paintedBounds.isEmpty()) {
                            paintedBounds.set(stroke);
                        } else {
                            paintedBounds.union(stroke);
                        }
                    }
                    lastX = point[0];
                    lastY = point[1];
                    invalidate();
                    return true;
            }
            // All other actions, such as UP or CANCEL, are consumed without painting, which ends
            // the stroke.
            return true;
        }
    }
}
