/*
 * A SeekBar that measures, lays out and draws itself a quarter turn rotated, so it runs vertically
 * with the minimum at the bottom. onMeasure and onSizeChanged swap width and height before handing
 * them to SeekBar, and onDraw rotates the canvas to match. onTouchEvent maps the vertical touch
 * position to progress itself and raises the start and stop tracking callbacks through the
 * listener copy it keeps.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn rotated by 270 degrees, so the minimum is at the bottom.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here as well as in SeekBar because onTouchEvent calls onStartTrackingTouch and
     * onStopTrackingTouch itself.
     */
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    public Drawable getThumbDrawable() {
        return getThumb();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sizes swapped makes the base class lay out the track and thumb along the
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class measures as if horizontal with the specs swapped, and its result is then
        // swapped back for the real view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The base class draws into a strip as wide as the view is high. After the -90° turn that
        // strip lies above the view, and shifting it by -getHeight() along the rotated axis moves
        // it back on, with drawing x 0 (progress 0) landing at the bottom edge.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The rotated thumb is positioned in onSizeChanged only.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves a touch on a disabled bar unconsumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                // falls through: the touch point sets the progress too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                // The distance from the bottom padding edge, as a share of the padded height. For
                // height 200, no padding and y 50: (200 - 0 - 50) / 200 = 0.75, so max 100 gives
                // progress 75. Math.max(1, ...) avoids a division by zero when padding fills the
                // view, and the clamp on the next line handles touches past either end.
                float fraction = (getHeight() - getPaddingBottom() - event.getY()) / Math.max(1, height);
                setProgress(Math.max(0, Math.min(getMax(), Math.round(fraction * getMax()))));
                setPressed(event.getAction() != MotionEvent.ACTION_UP);
                if (event.getAction() == MotionEvent.ACTION_UP && changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                return true;
            // A cancelled gesture keeps its last progress and only ends tracking.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }
}
