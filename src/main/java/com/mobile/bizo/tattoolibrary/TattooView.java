/*
 * Shows a photo with a stack of overlay layers (PictureEditor objects) on top, lets the user move,
 * pinch-scale, rotate, flip, delete or erase the active layer by touch, and renders the result
 * into a bitmap. The tattoos list holds the layers in draw order, and activeTattooIndex picks the
 * active one. currentMatrix holds the active layer's transform and is what touch gestures change.
 * Touch positions reach image space through viewToImageMatrix, which updateInverseMatrix must
 * refresh first. Choosing a layer calls setImageBitmap, which clears currentMatrix and refits it
 * through fitImageToView, so callers read the layer's transform before that call and put it back
 * after. The static render and drawTattoosOnto build the output bitmap with the same clipping and
 * colour maths as onDraw.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import com.mobile.bizo.tattoolibrary.EffectFragment.EditMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The view keeps two coordinate spaces apart: view pixels, where touches and the delete icon live,
 * and image space, where layer transforms and erase paths live; the matrices below convert between
 * them.
 */
public class TattooView extends BaseImageView
{
    /**
     * Indicates no value (invalid value)
     */
    public static final int NO_INDEX = -1;

    /**
     * Returned by getDefaultScaleMult. fitImageToView scales a newly fitted layer by it, and
     * getOrgZoom multiplies orgZoom by it.
     */
    private static final float DEFAULT_SCALE_MULT = 0.85f;

    /**
     * minZoom is this fraction of orgZoom. For example, orgZoom 2 gives a minimum scale of 0.05.
     */
    public static final float DEFAULT_MIN_SCALE_MULT = 0.025f;


    /**
     * Bundle keys written by onSaveInstanceState; onRestoreInstanceState reads the org scale, the
     * active index and the nested base-class state.
     */
    private static final String MATRIX_SAVE_KEY = "matrix_save";
    private static final String ORG_SCALE_SAVE_KEY = "org_scale_save";
    private static final String ACTIVE_TATTOO_INDEX_KEY = "activeTattooIndex";
    private static final String EFFECT_VIEW_SAVE_KEY = "EffectView_save";

    /**
     * Rebuilt in each onDraw as the inverse of photoMatrix followed by the base current matrix, so
     * it maps image space onto view pixels.
     */
    private Matrix canvasMatrix = new Matrix();
    /**
     * Transform of the active layer. It is null until fitImageToView succeeds, and onTouchEvent
     * ignores gestures while it is null.
     */
    protected Matrix currentMatrix;
    /**
     * Maps view pixels into image space. Callers run updateInverseMatrix before relying on it,
     * because zoomAtCenter overwrites it in place.
     */
    private Matrix viewToImageMatrix = new Matrix();
    /**
     * Inverse of viewToImageMatrix, recomputed just before use to map layer points back onto the
     * view.
     */
    private Matrix imageToViewMatrix = new Matrix();

    /**
     * Scale of the fit matrix for the current bitmap. setOrgScale derives the zoom limits from it.
     */
    protected float orgZoom = 1.0f;

    protected float minScaleMult = DEFAULT_MIN_SCALE_MULT;
    protected float minZoom;
    protected float maxZoom;

    /**
     * Called from handleMoveTouch only when a touch both starts and ends on the delete icon.
     */
    public static interface DeleteTattooCallback
    {
        void onDelete(PictureEditor tattoo);
    }

    /**
     * Called on ACTION_DOWN in MOVE mode when first-move layer selection is on. It receives the
     * layer under the finger, or null, together with the current layer.
     */
    public static interface FirstMoveTouchCallback
    {
        void onFirstMove(PictureEditor tattoo, PictureEditor currentTattoo);
    }

    /**
     * Same as insertTattoo with no modifier, so nothing is erased from the layer on insertion.
     */
    public void addTattoo(PictureEditor pictureEditor, int index, boolean applySavedState)
    {
        insertTattoo(pictureEditor, index, null, applySavedState);
    }

    /**
     * Copies the current pointer data into the previous fields before updatePointers overwrites
     * them.
     */
    private void savePointers() {
        previousFirstPoint.set(firstPointer);
        previousSecondPoint.set(secondPointer);
        previousVector.set(currentVector);
    }

    protected float getDefaultScaleMult() {
        return DEFAULT_SCALE_MULT;
    }

    /**
     * insertTattoo applies a modifier while the layer is in ERASE mode, right after pushPath.
     */
    public static abstract class TattooModifier {
        public abstract void apply(PictureEditor pictureEditor);
    }

    /**
     * Each polygon is given in coordinates normalised to 0..1 of the layer bitmap's size.
     */
    public static class PathModifier extends TattooModifier {
        List<PointF[]> paths;

        public PathModifier(List<PointF[]> paths) {
            this.paths = paths;
        }

        @Override
        public void apply(PictureEditor pictureEditor) {
            for (PointF[] path : paths) {
                // Points are packed as x,y pairs for Matrix.mapPoints. For example, (0.5, 0.25) on
                // a 200x100 bitmap becomes (100, 25), and the layer transform then moves it into
                // image space.
                float[] pts = new float[path.length * 2];

                for(int i = 0; i < path.length; ++i) {
                    pts[2*i] = path[i].x * pictureEditor.getBitmap().getWidth();
                    pts[2*i+1] = path[i].y * pictureEditor.getBitmap().getHeight();
                }

                pictureEditor.getTransform().mapPoints(pts);
                pictureEditor.addPolygon(pts);
            }
        }
    }

    /**
     * Covers each normalised rectangle with a row of overlapping circles along its longer side.
     * inset is a fraction of the rectangle's shorter side.
     */
    public static class RectModifier extends TattooModifier {
        List<RectF> rects;
        float inset;

        public RectModifier(List<RectF> rects, float inset) {
            this.rects = rects;
            this.inset = inset;
        }

        @Override
        public void apply(PictureEditor pictureEditor) {
            RectF rect = new RectF();

            for(RectF r : rects) {
                rect.set(r.left * pictureEditor.getBitmap().getWidth(),
                        r.top * pictureEditor.getBitmap().getHeight(),
                        r.right * pictureEditor.getBitmap().getWidth(),
                        r.bottom * pictureEditor.getBitmap().getHeight());
                // mapRect stores the bounding box of the transformed rectangle, so a rotated layer
                // gets an axis-aligned box.
                pictureEditor.getTransform().mapRect(rect);

                // The inset is negated, so the rectangle grows. For example, inset 0.1 on a 100x40
                // box gives -4, and the box becomes 108x48.
                float inset = -this.inset * Math.min(rect.width(), rect.height());
                rect.inset(inset, inset);

                float spacing;
                float radius;
                float startX;
                float startY;
                float nc;
                float inc;

                // Wide boxes take circles whose diameter is the box height and step them to the
                // right. Tall boxes use the width and step them downward.
                if(rect.width() > rect.height()) {
                    radius = rect.height()/2.0f;
                    startX = rect.left + radius;
                    startY = rect.centerY();
                    // The step is an eighth of the radius, but at least 1. For a 108x48 box,
                    // radius 24 and step 3 give (108-48)/3 = 20 circles.
                    spacing = Math.max(1.0f, radius/8.0f);
                    nc = Math.max(1, (rect.width() - 2*radius) / spacing );
                    inc = 0.0f;
                } else {
                    radius = rect.width()/2.0f;
                    startX = rect.centerX();
                    startY = rect.top + radius;
                    spacing = 0.0f;
                    // inc is assigned inside the expression, and spacing 0 keeps every circle on
                    // the centre column.
                    nc = Math.max(1, (rect.height() - 2*radius)/(inc = Math.max(1.0f, radius/8.0f)) );
                }

                // nc is a float, so a fractional count rounds up. For example, 2.5 yields circles
                // for i = 0, 1 and 2.
                for(int i = 0; i < nc; ++i) {
                    pictureEditor.addCircle(startX+i*spacing, startY+i*inc, radius, false);
                }
            }
        }
    }


    /**
     * Callbacks from touch handling. onEditRequested is the only one a subclass must implement,
     * and notifyEditRequested calls it.
     */
    public static abstract class ActionListener
    {
        /**
         * eraseAt passes the touch position as fractions of the view size. For example, x 200 in a
         * 400-wide view gives 0.5.
         */
        public void onMove(float x, float y) {}

        public void onUp() {}
        public void onDown() {}
        public void onEnd() {}

        /**
         * Called when drag gesture begins
         */
        public void onDragStart() {}

        /**
         * Called when zoom (with two fingers) gesture begins
         */
        public void onZoomStart() {}

        /**
         * Called when zoom update is performed
         */
        public void onZoomUpdate() {}

        public void onScaleEnd() {}

        public abstract void onEditRequested();
    }

    /**
     * Each constructor runs init after the super constructor, so the border and eraser paints are
     * set up before the first draw.
     */
    public TattooView(Context context)
    {
        super(context);
        init();
    }

    public TattooView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TattooView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Allocates an ARGB_8888 bitmap the size of the background and draws everything into it. The
     * result can be smaller than the background if drawTattoosOnto crops it.
     */
    public static Bitmap render(Bitmap backgrond, Matrix matrix, List<PictureEditor> layers, PhotoFilter filter, TutorialRatio ratio, TattooRegion region)
    {
        Bitmap b = Bitmap.createBitmap(backgrond.getWidth(), backgrond.getHeight(), Bitmap.Config.ARGB_8888);
        drawTattoosOnto(backgrond, b, matrix, layers, filter, ratio, region);

        return b;
    }

    /**
     * Draws the filtered background, then each layer clipped by its path and coloured, then crops
     * to the ratio, then draws the region label. The canvas is detached at the end.
     */
    public static void drawTattoosOnto(Bitmap backgrond, Bitmap target, Matrix m, List<PictureEditor> layers, PhotoFilter filter, TutorialRatio ratio, TattooRegion region) {
        Paint paint = new Paint();
        ColorMatrix filterCM = toColorMatrix(filter);
        // The background goes through the global photo filter alone. Layers get their own combined
        // filter further down.
        paint.setColorFilter(new ColorMatrixColorFilter(filterCM));

        Matrix inverseMatrix = new Matrix();

        // initCrop is the ratio's fit rectangle, or the whole background. finalCrop has the same
        // size at the origin, so cropping only happens when initCrop is offset. For example, a fit
        // of (0,50)-(400,350) gives needCrop true and a 400x300 result.
        Rect initCrop = ratio != null ? ratio.fitRect(backgrond.getWidth(), backgrond.getHeight()) : new Rect(0, 0, backgrond.getWidth(), backgrond.getHeight());
        Rect finalCrop = new Rect(0, 0, initCrop.width(), initCrop.height());

        boolean needCrop = !initCrop.equals(finalCrop);

        Canvas tempCanvas = new Canvas(target);
        tempCanvas.drawBitmap(backgrond, new Matrix(), paint);

        for (PictureEditor layer : layers) {
            Bitmap layerBitmap = layer.getBitmap();
            Matrix imageMatrix = layer.getTransform();

            if (layerBitmap != null && imageMatrix != null) {
                tempCanvas.save();

                Matrix tattooMatrix = new Matrix();
                // The layer transform is applied first, then the inverse of m. This brings layer
                // pixels into the target bitmap's coordinates.
                m.invert(tattooMatrix);

                tattooMatrix.preConcat(imageMatrix);

                // The path is copied so that transforming it leaves the layer's stored path
                // untouched.
                Path path = new Path(layer.getCurrentPath());

                // In ERASE mode the stored path is in transformed coordinates, not bitmap
                // coordinates. Mapping it back through the inverse lets both modes share the
                // tattooMatrix step below.
                if(layer.getMode() == EditMode.ERASE) {
                    imageMatrix.invert(inverseMatrix);
                    path.transform(inverseMatrix);
                }

                path.transform(tattooMatrix);

                // DIFFERENCE leaves the path's area out, so regions the user erased are not drawn.
                tempCanvas.clipPath(path, Region.Op.DIFFERENCE);

                // Transparency is taken as a 0..1 fraction. For example, 0.5 gives alpha 127, and
                // values outside 0..1 are clamped to 0 or 255.
                paint.setAlpha((int) Math.max(0, Math.min(255, 255 * layer.getTransparency())));
                // buildColorFilter allocates new matrices, which lets this static method run
                // without a view.
                paint.setColorFilter(buildColorFilter(layer, filterCM));

                tempCanvas.drawBitmap(layerBitmap, tattooMatrix, paint);

                // Restoring drops this layer's clip, so the next layer starts unclipped.
                tempCanvas.restore();
            }
        }

        if(needCrop) {
            // Rows are copied out first because reconfigure changes the bitmap's size and layout.
            // With initCrop starting at y 50, original row 50 becomes row 0.
            List<int[]> rows = new ArrayList<int[]>();

            for (int y = initCrop.top; y < initCrop.bottom; ++y) {
                int[] row = new int[initCrop.width()];
                target.getPixels(row, 0, row.length, initCrop.left, y, row.length, 1);
                rows.add(row);
            }

            // detach the bitmap before reconfiguring it
            try {
                tempCanvas.setBitmap(null);
            } catch(NullPointerException ex) {}

            // reconfigure only shrinks the bitmap here, because finalCrop is never larger than the
            // background.
            target.reconfigure(finalCrop.width(), finalCrop.height(), Config.ARGB_8888);

            for(int y = 0; y < rows.size(); ++y) {
                int[] row = rows.get(y);
                target.setPixels(row, 0, row.length, 0, y, row.length, 1);
            }

            // Reattached so that drawLabel draws into the cropped bitmap.
            tempCanvas.setBitmap(target);
        }

        // The label is drawn only for a valid region with a non-empty name.
        if(region != null && region.isValid() && region.name.length() > 0) {
            drawLabel(tempCanvas, region);
        }

        try {
            tempCanvas.setBitmap(null);
        } catch(NullPointerException ex) {}
    }

    /**
     * Measures the text at size 20 and scales it to fit the region. It then shifts the text by the
     * region's gravity bits, fills it with the variant colour and outlines it with the level
     * colour.
     */
    private static void drawLabel(Canvas tempCanvas, TattooRegion region) {
        Rect bounds = new Rect();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20);

        paint.getTextBounds(region.name, 0, region.name.length(), bounds);

        // region.bounds is taken as fractions of the canvas size.
        Rect zone = new Rect(
                (int)(region.bounds.left * tempCanvas.getWidth()),
                (int)(region.bounds.top * tempCanvas.getHeight()),
                (int)(region.bounds.right * tempCanvas.getWidth()),
                (int)(region.bounds.bottom * tempCanvas.getHeight()));

        // scale text so that it fits the zone
        paint.setTextSize(20 * Math.min(1.0f * zone.width() / bounds.width(), 1.0f * zone.height() / bounds.height()));
        // Measured again at the new size. For example, text 100x20 at size 20 in a 300x90 zone
        // uses min(3, 4.5) = 3, giving size 60.
        paint.getTextBounds(region.name, 0, region.name.length(), bounds);

        // The baseline sits half the text height below the zone centre and is lifted by the
        // descent, which roughly centres the glyphs vertically.
        Point center = new Point(zone.centerX(), (int)(zone.centerY() - paint.descent() + bounds.height()/2));

        if((region.kind & Gravity.TOP) == Gravity.TOP) {
            // TOP and BOTTOM move the text by half the spare height. For example, a 90 px zone
            // with 60 px text moves it 15 px.
            center.y -= (zone.height()-bounds.height())/2;
        } else if((region.kind & Gravity.BOTTOM) == Gravity.BOTTOM) {
            center.y += (zone.height()-bounds.height())/2;
        }

        if((region.kind & Gravity.LEFT) == Gravity.LEFT || (region.kind & Gravity.START) == Gravity.START) {
            center.x -= (zone.width()-bounds.width())/2;
        } else if ((region.kind & Gravity.RIGHT) == Gravity.RIGHT || (region.kind & Gravity.END) == Gravity.END) {
            center.x += (zone.width()-bounds.width())/2;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(region.variant);
        tempCanvas.drawText(region.name, center.x, center.y, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The outline width is 3% of the measured text height.
        paint.setStrokeWidth(0.03f*bounds.height());
        paint.setColor(region.level);
        tempCanvas.drawText(region.name, center.x, center.y, paint);
    }

    /**
     * Uses only the scale terms of viewToImageMatrix (indices 0 and 4), so rotation in that matrix
     * is ignored. For example, scale 0.5 and a 40 px finger move give 20 image units.
     */
    private void translateMatrix(Matrix m, float x, float y) {
        // drag offset from view space scaled into image space
        viewToImageMatrix.getValues(translationValues);
        m.postTranslate(translationValues[0] * (x - dragStartPoint.x), translationValues[4] * (y - dragStartPoint.y));
    }

    /**
     * Requires an active layer. The touch is mapped to image space, and the erase radius, in view
     * pixels, is converted with mapRadius.
     */
    private void eraseAt(int x, int y) {
        // from screen space -> overlay image space
        touchPoint[0] = x;
        touchPoint[1] = y;

        viewToImageMatrix.mapPoints(touchPoint);

        // Kept so that drawEraserPreview can draw the brush under the finger.
        lastTouchX = x;
        lastTouchY = y;

        getCurrentTattoo().addCircle(touchPoint[0], touchPoint[1], viewToImageMatrix.mapRadius(eraseRadius), isEraseInverse());

        invalidate();

        if(actionListener != null) {
            actionListener.onMove(x * 1.0f / getWidth(), y * 1.0f / getHeight());
        }
    }

    /**
     * Reads pointers 0 and 1, so the event must carry at least two pointers.
     */
    private void updatePointers(MotionEvent event) {
        firstPointer.set(event.getX(0), event.getY(0));
        secondPointer.set(event.getX(1), event.getY(1));

        currentVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    /**
     * pinchCenter is the midpoint of the two fingers when the pinch starts, and every zoom step
     * scales around it.
     */
    private PointF pinchCenter = new PointF();
    private PointF lastPinchCenter = new PointF();
    /**
     * Finger-to-finger vector at the start of the pinch. rotateTattoo measures the angle against
     * it.
     */
    private PointF startVector = new PointF();
    private PointF previousVector = new PointF();
    private PointF currentVector = new PointF();
    private PointF previousFirstPoint = new PointF();
    private PointF previousSecondPoint = new PointF();
    private PointF firstPointer = new PointF();
    private PointF secondPointer = new PointF();
    private PointF dragStartPoint = new PointF();

    private TouchMode touchMode = TouchMode.NONE;

    /**
     * Finger spacing at the start of the pinch. The zoom ratio is the current spacing divided by
     * this value.
     */
    private float startDistance = 1.0f;

    /**
     * Set by setEffectFilter and applied to the photo paint in onDraw. It stays null until then.
     */
    private ColorFilter filterColorFilter;

    /**
     * Mirrors the active layer about its bitmap centre, mapped through currentMatrix. It returns
     * false when there is no layer or bitmap. The change is made in MOVE mode, where the layer's
     * path stays in bitmap coordinates and follows the matrix, and the old mode is restored
     * afterwards.
     */
    private boolean flipTattoo(boolean horizontal, boolean vertical) {
        PictureEditor pe = getCurrentTattoo();
        if(pe != null && baseBitmap != null) {
            EditMode oldMode = pe.getMode();
            pe.setMode(EditMode.MOVE);

            flipPoint[0] = baseBitmap.getWidth()/2.0f;
            flipPoint[1] = baseBitmap.getHeight()/2.0f;
            currentMatrix.mapPoints(flipPoint);

            // A scale of -1 on the chosen axis about flipPoint mirrors the layer without moving
            // its centre.
            currentMatrix.postScale(horizontal ? -1 : 1, vertical ? -1 : 1, flipPoint[0], flipPoint[1]);
            pe.setMode(oldMode);

            invalidate();
            saved = false;

            return true;
        }

        return false;
    }

    /**
     * Converts filter to color matrix
     */
    protected static ColorMatrix toColorMatrix(PhotoFilter filter)
    {
        // A null filter gives an identity matrix, which leaves colours unchanged.
        return filter != null ? new ColorMatrix(filter.getMatrix()) : new ColorMatrix();
    }

    /**
     * Uses fresh scratch matrices so the static render path shares no state with the view.
     * buildTattooColorFilter reuses field matrices instead.
     */
    protected static ColorFilter buildColorFilter(PictureEditor layer, ColorMatrix filter) {
        return combineColorFilter(layer, new ColorMatrix(), new ColorMatrix(), new ColorMatrix(), filter, new ColorMatrix());
    }

    public void setDeleteTattooCallback(DeleteTattooCallback deleteTattooCallback)
    {
        this.deleteCallback = deleteTattooCallback;
    }

    /**
     * Shifts m so the mapped bitmap centre stays inside 0..width and 0..height. For example, a
     * centre at x -30 is moved right by 30.
     */
    private void constrainTranslation(Matrix m) {
        imageCenter[0] = baseBitmap.getWidth()/2.0f;
        imageCenter[1] = baseBitmap.getHeight()/2.0f;

        m.mapPoints(imageCenter);

        if(imageCenter[0] > getWidth()) {
            m.postTranslate(getWidth() - imageCenter[0], 0.0f);
        } else if(imageCenter[0] < 0.0f){
            m.postTranslate(0.0f - imageCenter[0], 0.0f);
        }

        if(imageCenter[1] > getHeight()) {
            m.postTranslate(0.0f, getHeight() - imageCenter[1]);
        } else if(imageCenter[1] < 0.0f){
            m.postTranslate(0.0f, 0.0f - imageCenter[1]);
        }
    }

    /**
     * The four matrix arguments are scratch space and get overwritten. The result applies
     * brightness first, then contrast, then tint, then the filter. setConcat(cc, cb) applies cb
     * before cc, and each postConcat adds a later step.
     */
    protected static ColorFilter combineColorFilter(PictureEditor layer, ColorMatrix tintCM, ColorMatrix cc, ColorMatrix cb, ColorMatrix filterCM, ColorMatrix cmr)
    {
        tintCM.reset();

        float[] tintMatrix = tintCM.getArray();

        // ColorMatrix arrays are 4 x 5, row-major, so row r, column c is at index r * 5 + c. The
        // diagonal scales R, G and B by the multiply colour's components (0..1).
        tintMatrix[0] = Color.red(layer.getMulColor()) / 255.0f;
        tintMatrix[1 * 5 + 1] = Color.green(layer.getMulColor()) / 255.0f;
        tintMatrix[2 * 5 + 2] = Color.blue(layer.getMulColor()) / 255.0f;
        // Alpha is passed through unchanged. Layer opacity comes from the paint alpha instead.
        tintMatrix[3 * 5 + 3] = 1.0f;

        // Column 4 holds offsets in 0..255 units, so the add colour is added to each channel.
        // Alpha gets no offset.
        tintMatrix[0 * 5 + 4] = Color.red(layer.getAddColor());
        tintMatrix[1 * 5 + 4] = Color.green(layer.getAddColor());
        tintMatrix[2 * 5 + 4] = Color.blue(layer.getAddColor());
        tintMatrix[3 * 5 + 4] = 0.0f;

        float contrast = layer.getContrast();
        // The offset keeps mid-grey fixed. For example, contrast 1.5 gives -63.75, and 127.5*1.5 -
        // 63.75 = 127.5. Indices 0, 6 and 12 are the R, G and B diagonal.
        float translate = (.5f - .5f * contrast) * 255.f;

        cc.reset();

        float[] mat = cc.getArray();

        mat[0] = contrast;
        mat[6] = contrast;
        mat[12] = contrast;

        mat[0 * 5 + 4] = translate;
        mat[1 * 5 + 4] = translate;
        mat[2 * 5 + 4] = translate;

        float brightness = layer.getBrightness();

        // getArray returns the backing array, so the reset on the next line still clears what mat
        // refers to.
        mat = cb.getArray();

        cb.reset();

        // Brightness is added to R, G and B in 0..255 units.
        mat[0 * 5 + 4] = brightness;
        mat[1 * 5 + 4] = brightness;
        mat[2 * 5 + 4] = brightness;

        cmr.setConcat(cc, cb);
        cmr.postConcat(tintCM);

        if(filterCM != null) {
            cmr.postConcat(filterCM);
        }

        return new ColorMatrixColorFilter(cmr);
    }

    /**
     * Rotates m about the base bitmap centre by the angle between the current finger vector and
     * the one at pinch start. The angle is wrapped into -π..π and multiplied by 1.5, so a 20°
     * finger turn rotates the layer 30°.
     */
    private boolean rotateTattoo(Matrix m, MotionEvent event) {
        // These use integer division, so width 101 gives 50.
        rotatePoint[0] = baseBitmap.getWidth()/2;
        rotatePoint[1] = baseBitmap.getHeight()/2;
        m.mapPoints(rotatePoint);

        // Only events whose action index is 0 or 1 are handled. Other events return false and
        // leave m alone.
        if(event.getActionIndex() < 2) {
            savePointers();
            updatePointers(event);

            double startAngle = Math.atan2(currentVector.y, currentVector.x);
            double endAngle = Math.atan2(startVector.y, startVector.x);
            double angleDelta = startAngle - endAngle;
            // Wrapping avoids a jump across ±180°. For example, 170° against -170° gives 340°,
            // which becomes -20°, or -30° after the 1.5 factor.
            if (angleDelta > Math.PI) {
                angleDelta -= 2 * Math.PI;
            } else if (angleDelta < -Math.PI) {
                angleDelta += 2 * Math.PI;
            }
            float diff = (float) (angleDelta * 1.5 * 180.0 / Math.PI);

            m.postRotate(diff, rotatePoint[0], rotatePoint[1]);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a new path on the active layer, which must exist, before a new erase stroke adds
     * circles.
     */
    private void pushCurrentTattooPath() {
        getCurrentTattoo().pushPath();
    }

    private void setTattooSize(Float width, Float height) {
        PictureEditor pe = getCurrentTattoo();
        if(pe != null && baseBitmap != null) {
            EditMode oldMode = pe.getMode();
            pe.setMode(EditMode.MOVE);

            scalePoint[0] = baseBitmap.getWidth()/2.0f;
            scalePoint[1] = baseBitmap.getHeight()/2.0f;
            currentMatrix.mapPoints(scalePoint);

            // The scale is relative to the stored width and height. For example, width 100 set to
            // 150 gives scaleX 1.5. A null side is left at 1, and the stored value must be
            // non-zero.
            float scaleX = width != null ? width/pe.getWidth() : 1.0f;
            float scaleY = height != null ? height/pe.getHeight() : 1.0f;

            currentMatrix.postScale(scaleX, scaleY, scalePoint[0], scalePoint[1]);

            if(width != null) {
                pe.setWidth(width);
            }

            if(height != null) {
                pe.setHeight(height);
            }

            pe.setMode(oldMode);

            invalidate();
            saved = false;
        }
    }

    /**
     * Scratch space for Matrix.getValues, shared by several methods. Nothing keeps values in it
     * between calls.
     */
    private float[] matrixValues = new float[9];

    /**
     * Inverts the base current matrix and then applies photoMatrix. When photoMatrix is null the
     * old mapping is kept.
     */
    private void updateInverseMatrix() {
        // view space to image space
        if(photoMatrix != null) {
            Matrix m = getBaseCurrentMatrix();
            m.invert(viewToImageMatrix);
            viewToImageMatrix.postConcat(photoMatrix);
        }
    }

    /**
     * For example, orgScale 0.5 gives minZoom 0.0125 with the default multiplier and maxZoom
     * max(1, 5) = 5, while orgScale 4 gives maxZoom 8.
     */
    private void setOrgScale(float orgScale) {
        orgZoom = orgScale;
        minZoom = minScaleMult * orgZoom;
        maxZoom = Math.max(2*orgZoom, 5);
    }

    /**
     * Scales m by scaleFactor about a view point, capped so the resulting scale stays within
     * minZoom..maxZoom. The pivot is mapped with viewToImageMatrix as last set.
     */
    private void clampScale(Matrix m, float scaleFactor, float x, float y) {
        m.getValues(matrixValues);
        // For scale s and rotation θ this is s·max(|cosθ|, |sinθ|), so it lies between about 0.71s
        // and s.
        float girthScale = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
        float intendedScale = girthScale * scaleFactor;

        if(intendedScale < minZoom) {
            // For example, a current scale of 2 with factor 3 and maxZoom 5 would reach 6, so the
            // factor becomes 2.5.
            scaleFactor = minZoom/girthScale;
        } else if(intendedScale > maxZoom) {
            scaleFactor = maxZoom/girthScale;
        }

        zoomPoint[0] = x;
        zoomPoint[1] = y;
        viewToImageMatrix.mapPoints(zoomPoint);

        m.postScale(scaleFactor, scaleFactor, zoomPoint[0], zoomPoint[1]);
        m.getValues(matrixValues);

        float k = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
    }

    /**
     * Appends a tattoo to the end of layers stack
     * @param layer
     */
    public void appendTattoo(PictureEditor layer, boolean applySavedState) {
        // Using the list size as the index puts the layer on top and makes it active.
        addTattoo(layer, tattoos.size(), applySavedState);
    }

    /**
     * Gets the default erase radius
     */
    protected float getDefaultEraseRadius()
    {
        // For example, a view 800 px wide gives a radius of 100.
        return getWidth() / 8.0f;
    }

    /**
     * Reusable two-value point buffers, except translationValues, which holds the 9 values of a
     * matrix.
     */
    private float[] touchPoint = new float[2];
    private float[] imageCenter = new float[2];
    private float[] translationValues = new float[9];
    private float[] zoomPoint = new float[2];
    private float[] rotatePoint = new float[2];
    private float[] scalePoint = new float[2];
    private float[] flipPoint = new float[2];
    private float[] tempPoint = new float[2];
    private float[] deleteCenter = new float[2];

    /**
     * Calculates if layer is at given point when transformed.
     * @param layer
     * @param x
     * @param y
     * @return calculated distance to layer center and boolean indicating if layer is at given point
     */
    protected Pair<Float, Boolean> tattooDistanceAt(PictureEditor layer, float x, float y)
    {
        // Returns null when the layer has no usable bitmap or transform. The touch is mapped into
        // the layer's bitmap space to test containment, and the layer centre is mapped back into
        // view pixels to measure distance.
        Bitmap tattooBitmap = layer.getBitmap();
        Matrix imageMatrix = layer.getTransform();
        if(tattooBitmap == null || tattooBitmap.isRecycled() || imageMatrix == null)
            return null;

        updateInverseMatrix();
        // Inverted only after updateInverseMatrix has refreshed viewToImageMatrix, so both
        // directions agree.
        viewToImageMatrix.invert(imageToViewMatrix);

        tempPoint[0] = x;
        tempPoint[1] = y;

        viewToImageMatrix.mapPoints(tempPoint);
        layer.getInverseTransform().mapPoints(tempPoint);

        // Bounds are half-open: x equal to the bitmap width counts as outside.
        boolean tattooContained =  tempPoint[0] >= 0 && tempPoint[0] < tattooBitmap.getWidth() && tempPoint[1] >= 0 && tempPoint[1] < tattooBitmap.getHeight();

        tempPoint[0] = tattooBitmap.getWidth()/2;
        tempPoint[1] = tattooBitmap.getHeight()/2;

        imageMatrix.mapPoints(tempPoint);
        imageToViewMatrix.mapPoints(tempPoint);

        float distance = distance(x, y, tempPoint[0], tempPoint[1]);
        return new Pair<Float, Boolean>(distance, tattooContained);
    }

    /**
     * Removes current tattoo, appends new tattoo and returns the removed one
     * @param layer
     * @param applySavedState
     */
    public PictureEditor replaceTattoo(PictureEditor layer, boolean applySavedState) {
        // Returns the removed layer, or null when there was no active index. The new layer goes on
        // top and becomes active.
        PictureEditor currentTattoo = removeCurrentTattoo();
        appendTattoo(layer, applySavedState);
        return currentTattoo;
    }

    /**
     * Finishes the current tattoo path and redraws
     */
    public void updateCurrentTattoo() {
        // Requires an active layer.
        getCurrentTattoo().finishPath();
        invalidate();
    }

    private Paint tattooPaint = new Paint();
    private Paint borderPaint = new Paint();

    private Path borderPath = new Path();

    /**
     * Scratch matrices reused by buildTattooColorFilter on every draw, so nothing is allocated
     * while drawing.
     */
    private ColorMatrix colorMatrix = new ColorMatrix();
    private ColorMatrix contrastMatrix = new ColorMatrix();
    private ColorMatrix brightnessMatrix = new ColorMatrix();
    private ColorMatrix filterMatrix = new ColorMatrix();
    private ColorMatrix resultMatrix = new ColorMatrix();

    protected void drawTattoo(Canvas canvas, PictureEditor layer, boolean drawOutline) {
        drawTattooClipped(canvas, layer, drawOutline, Op.DIFFERENCE);
    }

    /**
     * Expects a canvas already in image space. In MOVE mode the stored path is in bitmap
     * coordinates and is moved by the layer transform; in other modes it is used as is.
     */
    protected void drawTattooClipped(Canvas canvas, PictureEditor layer, boolean drawOutline, Op clipOp) {
        Bitmap tattooBitmap = layer.getBitmap();
        Matrix imageMatrix = layer.getTransform();

        if (tattooBitmap != null && !tattooBitmap.isRecycled() && imageMatrix != null) {
            canvas.save();
            tattooPath.set(layer.getCurrentPath());

            if(layer.getMode() == EditMode.MOVE) {
                tattooPath.transform(imageMatrix);
            }

            tattooPaint.setAlpha((int) Math.max(0, Math.min(255, 255 * layer.getTransparency())));
            canvas.clipPath(tattooPath, clipOp);
            tattooPaint.setColorFilter(buildTattooColorFilter(layer));
            canvas.drawBitmap(tattooBitmap, imageMatrix, tattooPaint);
            tattooPaint.setColorFilter(null);

            // Restored before drawing the outline, so the erase clip does not cut the dashed
            // border.
            canvas.restore();

            if (drawOutline) {
                // The border extends 2.5% beyond each side and is drawn under the layer transform.
                // For a 200x100 bitmap it runs from (-5, -2.5) to (205, 102.5).
                float offsetY = tattooBitmap.getHeight() * 0.025f;
                float offsetX = tattooBitmap.getWidth() * 0.025f;

                borderPath.reset();
                borderPath.addRect(-offsetX, -offsetY, tattooBitmap.getWidth() + offsetX, tattooBitmap.getHeight() + offsetY, Direction.CW);

                canvas.save();
                canvas.concat(imageMatrix);
                canvas.drawPath(borderPath, borderPaint);
                canvas.restore();
            }
        }
    }

    public boolean flipHorizontal()
    {
        return flipTattoo(true, false);
    }

    public boolean flipVertical()
    {
        return flipTattoo(false, true);
    }

    protected void init()
    {
        // onInit runs first. Field initialisers have already run, so eraserPaint exists here
        // although it is declared at the end of the class.
        onInit();

        borderPaint.setColor(Color.parseColor("#282828"));
        borderPaint.setStyle(Style.STROKE);

        // Dashes and gaps are each 10dp, converted to pixels for the current display.
        float d1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.f, getResources().getDisplayMetrics());

        borderPaint.setPathEffect(new DashPathEffect(new float[] { d1, d1 }, 0));

        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics()));

        eraserPaint.setAntiAlias(true);
    }

    /**
     * Empty hook that init calls.
     */
    protected void onInit()
    {
    }

    /**
     * Copy of currentMatrix taken when a drag or pinch starts. Each move restarts from it, so
     * offsets and ratios are totals since the gesture began.
     */
    protected Matrix savedMatrix = new Matrix();
    protected Matrix invertMatrix = new Matrix();

    /**
     * Reused by getDeleteTattooPos, so the rectangle it returns is overwritten by the next call.
     */
    private Rect deleteRect = new Rect();

    /**
     * When true, the brush preview is drawn at the canvas centre even with no finger down.
     */
    private boolean showEraserPreview;

    /**
     * Bitmap of the active layer, set through setImageBitmap.
     */
    protected Bitmap baseBitmap;
    private ActionListener actionListener;
    private Bitmap deleteIcon;
    private Bitmap deleteIconActive;
    /**
     * Starts at 0. getCurrentTattoo still returns null for an empty list because of its bounds
     * check.
     */
    private int activeTattooIndex;

    private FirstMoveTouchCallback firstMoveCallback;
    private DeleteTattooCallback deleteCallback;

    protected ColorMatrix getFilterColorMatrix()
    {
        return filterMatrix;
    }

    protected ColorFilter getFilterColorFilter()
    {
        return filterColorFilter;
    }

    public boolean isEraseInverse()
    {
        return eraseInverse;
    }

    public boolean isCurrentTattooReady()
    {
        PictureEditor currentTattoo = getCurrentTattoo();

        // Ready only when an active layer exists and has at least one operation.
        return currentTattoo != null && currentTattoo.hasOperations();
    }

    public boolean isTouchEnabled()
    {
        return touchEnabled;
    }

    protected void handleEraseTouch(MotionEvent event)
    {
        // Only the primary pointer erases. ACTION_POINTER_DOWN is not handled here.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:

                pointerDown = true;

                // The order matters: a new path must exist and viewToImageMatrix must be fresh
                // before the first circle is added.
                pushCurrentTattooPath();
                updateInverseMatrix();
                eraseAt((int) event.getX(), (int) event.getY());

                if (actionListener != null)
                {
                    actionListener.onDown();
                }

                saved = false;

                break;

            case MotionEvent.ACTION_MOVE:

                eraseAt((int) event.getX(), (int) event.getY());

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                pointerDown = false;

                if (actionListener != null)
                {
                    actionListener.onUp();
                }

                break;
        }
    }

    protected void handleMoveTouch(MotionEvent event)
    {
        Rect deleteTattooPos = getDeleteTattooPos();
        // Computed once for the event, before the switch, so every branch sees the same hit test.
        boolean deleteHit = deleteTattooPos != null && deleteTattooPos.contains((int) event.getX(), (int) event.getY());

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:

                // Start delete gesture
                if (deleteHit)
                {
                    deletePressed = true;
                    deleteHighlighted = true;
                }
                // Start drag gesture
                else
                {
                    pointerDown = true;
                    // updateInverseMatrix is needed here because translateMatrix reads its scale
                    // on every move.
                    savedMatrix.set(currentMatrix);
                    dragStartPoint.set(event.getX(), event.getY());
                    updateInverseMatrix();
                    touchMode = TouchMode.DRAG;

                    if (actionListener != null)
                    {
                        actionListener.onDragStart();
                    }

                    saved = false;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // Start pinch (pan + rotation) gesture
                if (!deletePressed)
                {
                    // The pinch starts only when the value from spacing exceeds 10. Otherwise
                    // touchMode stays as it was.
                    startDistance = spacing(event);

                    if (startDistance > 10f)
                    {
                        // Re-saving here lets a pinch continue from wherever the drag left the
                        // layer.
                        savedMatrix.set(currentMatrix);

                        // Start pinch at center
                        midPoint(pinchCenter, event);
                        // Pinch last center for pan
                        midPoint(lastPinchCenter, event);
                        // Start scale vector used to calculate rotation
                        startVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));

                        updatePointers(event);

                        touchMode = TouchMode.ZOOM;

                        if (actionListener != null)
                        {
                            actionListener.onZoomStart();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Move tattoo with finger (delete gesture)
                if (deletePressed)
                {
                    // The icon stays highlighted only while the finger is still over it.
                    deleteHighlighted = deleteHit;
                }
                // Move tattoo with single finger (drag gesture)
                else if (touchMode == TouchMode.DRAG)
                {
                    // Restarting from savedMatrix turns the distance from dragStartPoint into an
                    // absolute offset.
                    currentMatrix.set(savedMatrix);

                    translateMatrix(currentMatrix, event.getX(), event.getY());
                }
                // Move tattoo with two fingers (pinch gesture)
                else if (touchMode == TouchMode.ZOOM)
                {
                    float newDist = spacing(event);

                    // Zoom (pinch gesture)
                    if (newDist > 10f)
                    {
                        currentMatrix.set(savedMatrix);

                        // For example, fingers moving from 200 px apart to 300 px apart give a
                        // ratio of 1.5, before clampScale limits it.
                        float ratio = newDist / startDistance;

                        // Scale using start position as center
                        clampScale(currentMatrix, ratio, pinchCenter.x, pinchCenter.y);

                        if (actionListener != null)
                        {
                            actionListener.onZoomUpdate();
                        }
                    }

                    // Rotate
                    rotateTattoo(currentMatrix, event);
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the gesture, so the remaining finger moves
                // nothing until the next ACTION_DOWN.
                touchMode = TouchMode.NONE;

                if (actionListener != null)
                {
                    actionListener.onEnd();
                }

                break;

            case MotionEvent.ACTION_UP:

                // Finish delete gesture
                if (deletePressed)
                {
                    // The delete callback fires only if the touch both started and ended on the
                    // icon.
                    if (deleteHit && deleteCallback != null)
                    {
                        deleteCallback.onDelete(getCurrentTattoo());
                    }

                    deletePressed = false;
                }
                // Finish drag gesture
                else
                {
                    pointerDown = false;

                    touchMode = TouchMode.NONE;

                    if (actionListener != null)
                    {
                        actionListener.onEnd();
                    }
                }

                // The highlight is cleared in both branches, so the normal icon returns after any
                // touch.
                deleteHighlighted = false;

                break;
        }
    }

    /**
     * Uses the view's field matrices and the filter matrix from setEffectFilter.
     */
    protected ColorFilter buildTattooColorFilter(PictureEditor layer) {
        return combineColorFilter(layer, colorMatrix, contrastMatrix, brightnessMatrix, filterMatrix, resultMatrix);
    }

    public PictureEditor removeCurrentTattoo()
    {
        return removeTattoo(activeTattooIndex);
    }

    /**
     * Removes the top layer whatever the active index is, then reloads the layer at the unchanged
     * index. With 3 layers and index 2, the index falls out of range and no layer stays selected.
     * The transform is read before setImageBitmap and restored after it, because setImageBitmap
     * clears currentMatrix.
     */
    public PictureEditor undoTattoo() {
        if(tattoos.isEmpty()) {
            return null;
        }

        PictureEditor result = tattoos.removeLast();

        PictureEditor current = getCurrentTattoo();
        if(current != null) {
            current.setMode(editMode);
            Matrix matrix = current.getTransform();
            setImageBitmap(current.getBitmap());
            current.setTransform(matrix);
            currentMatrix = matrix;
        }

        invalidate();
        saved = false;

        return result;
    }

    public PictureEditor removeTattoo(int index) {
        PictureEditor result = null;

        // An out-of-range index removes nothing, but the top layer is still made active below.
        if(index >= 0 && index < tattoos.size()) {
            result = tattoos.remove(index);
        }

        if (getTattoosCount() > 0) {
            setActiveTattooIndex(getTattoosCount()-1);
        } else {
            activeTattooIndex = NO_INDEX;
            invalidate();
        }

        return result;
    }

    public ActionListener getActionListener()
    {
        return actionListener;
    }

    public int getActiveTattooIndex()
    {
        return activeTattooIndex;
    }

    public int getAndClearRestoredActiveTattooIndex()
    {
        // The restored index is returned once and then reset. Values at or beyond the list size
        // become NO_INDEX.
        if (tattoos == null || restoredActiveTattooIndex >= tattoos.size())
        {
            restoredActiveTattooIndex = NO_INDEX;
        }

        int result = restoredActiveTattooIndex;

        restoredActiveTattooIndex = NO_INDEX;

        return result;
    }

    public PictureEditor getCurrentTattoo() {
        if(activeTattooIndex >= 0 && activeTattooIndex < tattoos.size()) {
            return tattoos.get(activeTattooIndex);
        } else {
            return null;
        }
    }

    @Override
    public float getCurrentZoom()
    {
        // Uses the same scale measure as clampScale. It returns 1 when no matrix exists yet.
        if (isTouchEnabled())
        {
            if (currentMatrix != null)
            {
                currentMatrix.getValues(matrixValues);
                float currentScale = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
                return currentScale;
            }

            return 1.0f;
        }
        else
        {
            return super.getCurrentZoom();
        }
    }

    protected Rect getDeleteTattooPos()
    {
        PictureEditor layer = getCurrentTattoo();

        // The icon is only shown in MOVE mode with touch enabled, an active layer and both icon
        // bitmaps set.
        if (layer == null || !isTouchEnabled() || editMode != EditMode.MOVE || deleteIcon == null || deleteIconActive == null)
        {
            return null;
        }

        Matrix tattooMatrix = layer.getTransform();
        Bitmap tattooBitmap = layer.getBitmap();

        if (tattooBitmap == null || tattooBitmap.isRecycled() || tattooMatrix == null)
            return null;

        // The icon is centred on the bitmap's top-right corner, which is mapped from layer space
        // to image space and then to view pixels.
        deleteCenter[0] = tattooBitmap.getWidth();
        deleteCenter[1] = 0.0f;

        tattooMatrix.mapPoints(deleteCenter);

        updateInverseMatrix();
        viewToImageMatrix.invert(imageToViewMatrix);
        imageToViewMatrix.mapPoints(deleteCenter);

        // Half the icon side is 6% of the view width. For example, a width of 1000 gives 60 and a
        // 120x120 rectangle.
        int k = (int) (getWidth() * 0.06f);

        deleteRect.set((int) deleteCenter[0] - k, (int) deleteCenter[1] - k, (int) deleteCenter[0] + k, (int) deleteCenter[1] + k);

        return deleteRect;
    }

    public float getEraseRadius()
    {
        return eraseRadius;
    }

    protected Matrix getInvertMatrix()
    {
        // Requires a non-null currentMatrix. The returned matrix is a shared field.
        currentMatrix.invert(invertMatrix);

        return invertMatrix;
    }

    @Override
    public float getMaxZoom()
    {
        // With touch enabled the maximum zoom is at least 2.
        return isTouchEnabled() ? Math.max(maxZoom, 2.0f) : super.getMaxZoom();
    }

    @Override
    public float getMinZoom()
    {
        return isTouchEnabled() ? minZoom : super.getMinZoom();
    }

    @Override
    public float getOrgZoom()
    {
        return isTouchEnabled() ? orgZoom * getDefaultScaleMult() : super.getOrgZoom();
    }

    public Bitmap getFinalBitmap()
    {
        // Uses no filter, no crop and no label.
        return render(photoBitmap, photoMatrix, tattoos, PhotoFilter.NONE, null, null);
    }

    public String getTattooUndoLabel() {
        PictureEditor currentTattoo = getCurrentTattoo();
        String result = currentTattoo != null ? currentTattoo.getLastOperationName(getContext()) : "";

        return result;
    }

    public LinkedList<PictureEditor> getTattoos() {
        // Returns the live list, so changes made through it affect what this view draws.
        return tattoos;
    }

    public int getTattoosCount()
    {
        return tattoos.size();
    }

    protected void fitImageToView()
    {
        // Runs only while currentMatrix is null. setImageBitmap clears it, and onLayout calls this
        // again, so a bitmap set before layout is fitted once the view has a size.
        if (baseBitmap != null && currentMatrix == null)
        {
            currentMatrix = createFitMatrix(baseBitmap);

            if (currentMatrix != null)
            {
                currentMatrix.getValues(matrixValues);

                // The fit matrix's x scale becomes orgZoom, from which the zoom limits are
                // derived.
                setOrgScale(matrixValues[0]);

                if(photoMatrix != null) {
                    Matrix initial = new Matrix();
                    // Appends the same view-to-image mapping that updateInverseMatrix builds, so
                    // currentMatrix maps the layer bitmap into image space. The layer is then
                    // scaled by the default multiplier about the view centre.
                    Matrix centering = getBaseCurrentMatrix();
                    centering.invert(initial);
                    initial.postConcat(photoMatrix);
                    currentMatrix.postConcat(initial);

                    clampScale(currentMatrix, getDefaultScaleMult(), getWidth() / 2, getHeight() / 2);
                }

                invalidate();
            }
        }
    }

    /**
     * Sets delete icons
     *
     * @param deleteIcon
     * @param deleteIconActive
     */
    public void setDeleteIcons(Bitmap deleteIcon, Bitmap deleteIconActive)
    {
        this.deleteIcon = deleteIcon;
        this.deleteIconActive = deleteIconActive;
    }

    /**
     * Set current tattoo's multiply and add colours
     *
     * @param mulColor
     * @param addColor
     */
    public void setCurrentTattooColors(int mulColor, int addColor)
    {
        PictureEditor layer = getCurrentTattoo();

        // The layer is changed only when both an active layer and a base bitmap exist.
        if (layer != null && baseBitmap != null)
        {
            layer.setColors(mulColor, addColor);

            invalidate();

            saved = false;
        }
    }

    public boolean undoCurrentTattooOperation() {
        PictureEditor tattoo = getCurrentTattoo();

        if (tattoo == null)
            return false;

        // The popped state applies itself back to this view through accept. The method returns
        // false when there is nothing to undo.
        EffectState op = tattoo.popOperation();
        if(op == null) {
            return false;
        } else {
            op.accept(this);
        }

        return true;
    }

    public void setMatrixFromState(PositionUndoState op) {
        PictureEditor tattoo = getCurrentTattoo();
        if (tattoo != null) {
            EditMode oldMode = tattoo.getMode();

            // As in flipTattoo, the matrix is swapped while the layer is in MOVE mode, and the old
            // mode is restored after. It requires a non-null currentMatrix.
            tattoo.setMode(EditMode.MOVE);
            currentMatrix.set(op.getMatrix());
            tattoo.setMode(oldMode);

            invalidate();
            saved = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Set before super.onDraw so that the photo is drawn with the current filter.
        photoPaint.setColorFilter(filterColorFilter);

        super.onDraw(canvas);

        if (photoBitmap == null || photoMatrix == null)
        {
            return;
        }

        boolean touchEnabled = isTouchEnabled();

        // canvasMatrix maps image space to view pixels. imageBoundsPath is the photo outline in
        // view pixels and is used as the clip.
        photoMatrix.invert(canvasMatrix);
        canvasMatrix.postConcat(getBaseCurrentMatrix());

        canvas.save();

        imageBoundsPath.reset();
        imageBoundsPath.addRect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), Path.Direction.CW);

        imageBoundsPath.transform(getBaseCurrentMatrix());
        canvas.clipPath(imageBoundsPath, Op.INTERSECT);
        canvas.concat(canvasMatrix);

        // Each layer is drawn inside its own save/restore pair, and the canvas is then reset to
        // the photo clip in image space for the next layer. Later entries in the list are drawn on
        // top.
        for (int i = 0; i < tattoos.size(); ++i)   {
            if(i == activeTattooIndex && touchEnabled) {
                // The active layer is drawn without the photo clip and with its outline while
                // editing, so it stays visible when dragged past the photo edge.
                canvas.restore();
                canvas.save();

                canvas.concat(canvasMatrix);
                drawTattoo(canvas, tattoos.get(i), isTouchEnabled());
                canvas.restore();
                canvas.save();

                canvas.clipPath(imageBoundsPath, Op.INTERSECT);
                canvas.concat(canvasMatrix);
            } else {
                canvas.restore();
                canvas.save();

                // Other layers are clipped by maskPath when a mask exists, and by the photo bounds
                // otherwise.
                if(mask != null) {
                    canvas.clipPath(maskPath, Op.INTERSECT);
                } else {
                    canvas.clipPath(imageBoundsPath, Op.INTERSECT);
                }
                canvas.concat(canvasMatrix);

                drawTattoo(canvas, tattoos.get(i), false);
                canvas.restore();
                canvas.save();

                canvas.clipPath(imageBoundsPath, Op.INTERSECT);
                canvas.concat(canvasMatrix);
            }
        }

        // The delete icon and the preview are drawn after this restore, so they are in plain view
        // pixels.
        canvas.restore();

        // Draw remove tattoo icon
        Rect deleteTattooPos = getDeleteTattooPos();
        if (deleteTattooPos != null)
        {
            // A null source rectangle scales the whole icon bitmap into the rectangle.
            canvas.drawBitmap(deleteHighlighted ? deleteIconActive : deleteIcon, null, deleteTattooPos, null);
        }

        drawEraserPreview(canvas);
    }

    private boolean drawEraserPreview(Canvas canvas) {
        // The preview follows the finger while erasing, or sits at the canvas centre when forced
        // by showEraserPreview. The radius is in view pixels. It returns whether anything was
        // drawn.
        boolean isVisible = editMode == EditMode.ERASE && isTouchEnabled() && pointerDown;
        if(isVisible || showEraserPreview) {
            float cx = isVisible ? lastTouchX : canvas.getWidth()/2;
            float cy = isVisible ? lastTouchY : canvas.getHeight() /2;

            eraserPaint.setStyle(Style.FILL);
            eraserPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, eraseRadius, eraserPaint);

            eraserPaint.setStyle(Style.STROKE);
            eraserPaint.setStrokeWidth(3.0f);
            eraserPaint.setColor(Color.BLACK);
            canvas.drawCircle(cx, cy, eraseRadius, eraserPaint);

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Fits the layer only if setImageBitmap has cleared currentMatrix.
        fitImageToView();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // States that are not a Bundle are ignored entirely. The active index is kept for
        // getAndClearRestoredActiveTattooIndex, and getInt gives 0 when the key is missing.
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;

            if (bundle.containsKey(ORG_SCALE_SAVE_KEY))
            {
                setOrgScale(bundle.getFloat(ORG_SCALE_SAVE_KEY));
            }

            restoredActiveTattooIndex = bundle.getInt(ACTIVE_TATTOO_INDEX_KEY);

            super.onRestoreInstanceState(bundle.getParcelable(EFFECT_VIEW_SAVE_KEY));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EFFECT_VIEW_SAVE_KEY, super.onSaveInstanceState());

        // The matrix and org scale are saved only once a layer has been fitted. Each layer also
        // saves its own state.
        if (currentMatrix != null)
        {
            currentMatrix.getValues(matrixValues);
            bundle.putFloatArray(MATRIX_SAVE_KEY, matrixValues);
            bundle.putFloat(ORG_SCALE_SAVE_KEY, orgZoom);
        }

        for (PictureEditor tattoo : tattoos) {
            tattoo.saveState();
        }

        bundle.putInt(ACTIVE_TATTOO_INDEX_KEY, activeTattooIndex);

        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Rect deleteTattooPos = getDeleteTattooPos();
        boolean deleteHit = deleteTattooPos != null && deleteTattooPos.contains((int) event.getX(), (int) event.getY());

        // This pass only reports a selection through firstMoveCallback and changes nothing itself.
        // The touch is still handled below.
        if (!deleteHit &&
            firstMoveLayerSelect &&
            editMode == EditMode.MOVE &&
            tattoos != null &&
            (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN )
        {
            // find closest matching layer (or current)
            PictureEditor closestTattoo = null;
            Float matchingDistance = null;

            for (PictureEditor tattoo: tattoos) {
                Pair<Float, Boolean> distance = tattooDistanceAt(tattoo, event.getX(), event.getY());

                // A hit replaces the choice when it is the first hit, is closer, or is the current
                // layer. A closer hit later in the list can still replace the current layer.
                if(distance != null && distance.second && (closestTattoo == null || distance.first < matchingDistance || tattoo == getCurrentTattoo())) {
                    matchingDistance = distance.first;
                    closestTattoo = tattoo;
                }
            }

            if(firstMoveCallback != null) {
                firstMoveCallback.onFirstMove(closestTattoo, getCurrentTattoo());
            }
        }

        // Ignore touch while there is nothing to touch
        if (baseBitmap == null || currentMatrix == null || !touchEnabled)
        {
            return super.onTouchEvent(event);
        }

        if (editMode == EditMode.MOVE) {
            handleMoveTouch(event);
            // MOVE-mode events also go to detectGestures. The event is always consumed from here
            // on.
            detectGestures(event);
        } else if (editMode == EditMode.ERASE) {
            handleEraseTouch(event);
        }

        invalidate();

        return true;
    }

    public void undoCurrentTattooPath()
    {
        PictureEditor currentTattoo = getCurrentTattoo();

        if (currentTattoo != null)
        {
            currentTattoo.undoPath();
            invalidate();
        }

        // Marked unsaved even when there is no active layer.
        saved = false;
    }

    public void notifyEditRequested()
    {
        if (getCurrentTattoo() != null && baseBitmap != null && actionListener != null)
        {
            actionListener.onEditRequested();
        }
    }

    public void zoomAtCenter(float by)
    {
        // Defaults to the view centre and switches to the layer's centre when a layer is fitted.
        PointF center = new PointF(getWidth() / 2, getHeight() / 2);

        if (currentMatrix != null && baseBitmap != null)
        {
            zoomPoint[0] = baseBitmap.getWidth() / 2.0f;
            zoomPoint[1] = baseBitmap.getHeight() / 2.0f;

            updateInverseMatrix();

            // Inverting in place makes the matrix map image space to view pixels, and preConcat
            // puts the layer transform first. viewToImageMatrix stays overwritten until the next
            // updateInverseMatrix.
            viewToImageMatrix.invert(viewToImageMatrix);
            viewToImageMatrix.preConcat(currentMatrix);
            viewToImageMatrix.mapPoints(zoomPoint);

            center.set(zoomPoint[0], zoomPoint[1]);
        }

        zoomAt(by, center.x, center.y);
    }

    public void setActionListener(ActionListener actionListener)
    {
        this.actionListener = actionListener;
    }

    public void setActiveTattooIndex(int activeTattooIndex)
    {
        this.activeTattooIndex = activeTattooIndex;
        // The index must be valid, because LinkedList.get throws otherwise. The transform is read
        // before setImageBitmap refits currentMatrix and is restored after it.
        PictureEditor tattoo = tattoos.get(activeTattooIndex);

        tattoo.setMode(editMode);

        Matrix imageMatrix = tattoo.getTransform();
        setImageBitmap(tattoo.getBitmap());

        // A layer without a transform leaves the newly fitted matrix as currentMatrix.
        if (imageMatrix != null) {
            tattoo.setTransform(imageMatrix);
            currentMatrix = imageMatrix;
        }

        invalidate();
        saved = false;
    }

    public void setCurrentZoom(float zoom)
    {
        if (isTouchEnabled())
        {
            PictureEditor current = getCurrentTattoo();
            Matrix tattooMatrix = current != null ? current.getTransform() : null;
            Bitmap tattooBitmap = current != null ? current.getBitmap() : null;

            if (tattooMatrix != null && tattooBitmap != null)
            {
                tattooMatrix.getValues(matrixValues);
                float currentScale = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
                // For example, a current scale of 2 and a target of 3 give ratio 1.5, still
                // limited by clampScale. The pivot is the layer centre in view pixels.
                float ratio = zoom / currentScale;

                updateInverseMatrix();
                viewToImageMatrix.invert(imageToViewMatrix);

                zoomPoint[0] = tattooBitmap.getWidth()/2;
                zoomPoint[1] = tattooBitmap.getHeight()/2;
                tattooMatrix.mapPoints(zoomPoint);
                imageToViewMatrix.mapPoints(zoomPoint);

                clampScale(tattooMatrix, ratio, zoomPoint[0], zoomPoint[1]);

                invalidate();
            }
        }
    }

    public void setEffectFilter(PhotoFilter filter)
    {
        // The same matrix feeds the photo paint and every layer's combined colour filter.
        filterMatrix = toColorMatrix(filter);
        filterColorFilter = new ColorMatrixColorFilter(filterMatrix);

        invalidate();
    }

    public void setEraseInverse(boolean eraseInverse)
    {
        this.eraseInverse = eraseInverse;
    }

    public void setEraseRadius(float eraseRadius)
    {
        this.eraseRadius = eraseRadius;

        invalidate();
    }

    public void setFirstMoveTouchCallback(FirstMoveTouchCallback firstMoveCallback) {
        this.firstMoveCallback = firstMoveCallback;
    }

    public void setFirstMoveTouchLayerSelect(boolean firstMoveLayerSelect)
    {
        this.firstMoveLayerSelect = firstMoveLayerSelect;
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);

        this.baseBitmap = bm;
        this.currentMatrix = null;

        fitImageToView();
    }

    @Override
    public void setImageResource(int resId)
    {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setMinScaleMult(float minScaleMult)
    {
        this.minScaleMult = minScaleMult;

        // Recomputes minZoom and maxZoom from the current orgZoom.
        setOrgScale(orgZoom); // update zooms
    }

    public void setMode(EditMode editMode)
    {
        PictureEditor current = getCurrentTattoo();

        if (current != null)
        {
            current.setMode(editMode);
        }

        // Stored so that layers added or selected later take the same mode.
        this.editMode = editMode;

        invalidate();
    }

    public void setShowEraserPreview(boolean show) {
        showEraserPreview = show;

        invalidate();
    }

    public void setTattooBlur(float blur) {
        PictureEditor layer = getCurrentTattoo();

        if (layer != null && baseBitmap != null) {
            layer.setBlurRadius(blur);

            invalidate();

            saved = false;
        }
    }

    public void setTattooBrightness(float brightness) {
        PictureEditor layer = getCurrentTattoo();

        if (layer != null && baseBitmap != null) {
            layer.setBrightness(brightness);

            invalidate();

            saved = false;
        }
    }

    public void setTattooContrast(float contrast) {
        PictureEditor layer = getCurrentTattoo();

        if (layer != null && baseBitmap != null) {
            layer.setContrast(contrast);

            invalidate();

            saved = false;
        }
    }

    public void setTattooHeight(float height)
    {
        setTattooSize(null, height);
    }

    public void setTattooTransparency(float transparency)
    {
        PictureEditor layer = getCurrentTattoo();

        // Unlike the other setters, this one does not require a base bitmap.
        if (layer != null)
        {
            layer.setTransparency(transparency);

            invalidate();

            saved = false;
        }
    }

    public void setTattooWidth(float width)
    {
        setTattooSize(width, null);
    }

    public void setTattoos(LinkedList<PictureEditor> tattoos) {
        // Replaced only when a different list is passed. activeTattooIndex is kept, so it may now
        // point past the end.
        if(this.tattoos != tattoos) {
            this.tattoos = tattoos;
            invalidate();

            saved = false;
        }
    }

    public void setTouchEnabled(boolean touchEnabled)
    {
        this.touchEnabled = touchEnabled;

        invalidate();
    }

    /**
     * Inserts a tattoo into the layers stack at given position and makes it active,
     * optionally applying an erase modifier to it
     */
    public void insertTattoo(PictureEditor layer, int index, TattooModifier modifier, boolean applySavedState)
    {
        // index must be within 0..size, as LinkedList.add requires.
        tattoos.add(index, layer);
        layer.setMode(editMode);

        Matrix imageMatrix = layer.getTransform();
        // setImageBitmap refits currentMatrix for the new bitmap. The layer's saved transform
        // replaces it only when applySavedState is set.
        setImageBitmap(layer.getBitmap());

        if (imageMatrix != null && applySavedState) {
            layer.setTransform(imageMatrix);
            currentMatrix = imageMatrix;
        }

        // A layer with no transform adopts the fitted matrix.
        if (layer.getTransform() == null) {
            layer.setTransform(currentMatrix);
        }

        activeTattooIndex = index;

        // The modifier draws its shapes in ERASE mode onto a freshly pushed path, and the layer
        // then returns to the view's mode.
        if (modifier != null && layer.getBitmap() != null) {
            layer.setMode(EditMode.ERASE);
            layer.pushPath();
            modifier.apply(layer);
            layer.setMode(editMode);
        }

        invalidate();
        saved = false;
    }

    /**
     * Layers in draw order: index 0 is drawn first, at the bottom.
     */
    private LinkedList<PictureEditor> tattoos = new LinkedList<PictureEditor>();

    private Path tattooPath = new Path(); // path used to draw overlay (clip)
    /**
     * Photo bounds in view pixels, rebuilt on every onDraw.
     */
    private Path imageBoundsPath = new Path();

    private boolean touchEnabled = true;

    /**
     * True while a finger is down in a drag or an erase stroke. drawEraserPreview uses it.
     */
    private boolean pointerDown = false;

    private boolean firstMoveLayerSelect = false;

    /**
     * deletePressed marks a touch that began on the delete icon. deleteHighlighted selects the
     * active icon bitmap.
     */
    private boolean deletePressed = false;
    private boolean deleteHighlighted = false;

    private float lastTouchY; // last erase touch point
    private float lastTouchX;
    /**
     * eraseAt converts this view-pixel radius into image space with mapRadius.
     */
    private float eraseRadius = 75; // erase radius in pixels
    private boolean eraseInverse = false;

    private EditMode editMode = EditMode.MOVE;

    private Paint eraserPaint = new Paint();

    /**
     * Set from saved state and returned once by getAndClearRestoredActiveTattooIndex.
     */
    private int restoredActiveTattooIndex = NO_INDEX;

}
