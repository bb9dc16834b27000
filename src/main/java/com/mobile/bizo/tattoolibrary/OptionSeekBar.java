package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slider of the simple editor's option panel. It keeps its touches from the parents (drawers,
 * the editor canvas) while it is dragged.
 */
public class OptionSeekBar extends SeekBar {

    public OptionSeekBar(Context context) {
        super(context);
    }

    public OptionSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
