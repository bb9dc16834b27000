package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal filter strip of the simple editor. It keeps its touches from the parents (drawers,
 * the editor canvas) so sideways scrolling always moves the strip.
 */
public class FilterSimpleList extends RecyclerView {

    public FilterSimpleList(Context context) {
        super(context);
    }

    public FilterSimpleList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterSimpleList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }
}
