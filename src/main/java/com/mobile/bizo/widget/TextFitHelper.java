package com.mobile.bizo.widget;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a group of text views at one common text size: the largest size at which the text of every
 * member fits its view. The group is fitted again whenever a member is laid out.
 */
public class TextFitHelper {

    /** Padding given as fractions of the view's width (left, right) and height (top, bottom). */
    public static class RelPadding {
        public final float left, top, right, bottom;

        public RelPadding(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    protected final List<TextView> views = new ArrayList<TextView>();
    protected float maxTextSize;

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                fitAll();
            }
        }
    };

    public TextFitHelper() {
        this(0f);
    }

    /** @param maxTextSize upper bound of the common size in pixels; 0 = bounded by the views only */
    public TextFitHelper(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        fitAll();
    }

    public void addView(TextView view) {
        if (view == null || views.contains(view)) {
            return;
        }
        views.add(view);
        if (view instanceof TextFitTextView) {
            ((TextFitTextView) view).setFitHelper(this);
        }
        view.addOnLayoutChangeListener(layoutListener);
        fitAll();
    }

    public void addViews(TextView... views) {
        for (TextView view : views) {
            addView(view);
        }
    }

    /** Fits the view on its own, outside the group. */
    public void addSingleTextView(TextView view) {
        TextFitHelper single = new TextFitHelper(maxTextSize);
        single.addView(view);
    }

    public void unregister(TextView view) {
        if (views.remove(view)) {
            view.removeOnLayoutChangeListener(layoutListener);
            if (view instanceof TextFitTextView) {
                ((TextFitTextView) view).setFitHelper(null);
            }
            fitAll();
        }
    }

    /** Sets every laid-out member to the smallest of their fitting sizes. */
    public void fitAll() {
        float size = Float.MAX_VALUE;
        for (TextView view : views) {
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                size = Math.min(size, getFitSize(view, maxTextSize));
            }
        }
        if (size == Float.MAX_VALUE) {
            return;
        }
        for (TextView view : views) {
            if (view.getTextSize() != size) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    /**
     * Largest text size in pixels (at most maxSize, if above 0) at which the view's text fits inside
     * its padded bounds and its max lines.
     */
    public static float getFitSize(TextView view, float maxSize) {
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
        boolean onlyHeight = view instanceof TextFitTextView && ((TextFitTextView) view).isFitOnlyHeight();
        if (width <= 0 || height <= 0) {
            return view.getTextSize();
        }
        float high = maxSize > 0 ? maxSize : height;
        if (view instanceof TextFitTextView && ((TextFitTextView) view).getMaxSize() > 0) {
            high = Math.min(high, ((TextFitTextView) view).getMaxSize());
        }
        CharSequence text = view.getText();
        TextPaint paint = new TextPaint(view.getPaint());
        float low = 1f;
        if (fits(text, paint, high, width, height, view.getMaxLines(), onlyHeight)) {
            return high;
        }
        while (high - low > 0.5f) {
            float mid = (low + high) / 2f;
            if (fits(text, paint, mid, width, height, view.getMaxLines(), onlyHeight)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private static boolean fits(CharSequence text, TextPaint paint, float size, int width, int height, int maxLines, boolean onlyHeight) {
        paint.setTextSize(size);
        if (onlyHeight) {
            return paint.getFontMetrics(null) <= height;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        if (layout.getLineCount() > maxLines || layout.getHeight() > height) {
            return false;
        }
        // a word wider than the view is broken by the layout: that does not fit either
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        return true;
    }
}
