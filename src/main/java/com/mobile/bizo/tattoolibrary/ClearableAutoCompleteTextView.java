/*
 * Adds a clear icon at the end of a multi-token autocomplete field. The icon shows only while the
 * field has text, and tapping it empties the field. setClearBitmap builds and sizes the icon.
 * Every text change re-runs updateIcon, so the right compound drawable follows whether the text is
 * empty. onTouchEvent checks for a tap on the icon strip at the right edge before the base class
 * gets the touch.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tag search field with a clear icon at its end; tapping the icon empties the field.
 */
public class ClearableAutoCompleteTextView extends MultiAutoCompleteTextView {
    private Drawable clearDrawable;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The icon, sized to the text height; null removes it.
     */
    public void setClearBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            clearDrawable = new BitmapDrawable(getResources(), bitmap);
            // The size comes from the text size in pixels, truncated, so 42.7px text gives 42x42
            // bounds. setCompoundDrawables draws with these bounds as set, so they must be set
            // here.
            int size = (int) getTextSize();
            clearDrawable.setBounds(0, 0, size, size);
        } else {
            clearDrawable = null;
        }
        updateIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is taken; down and move events still reach the base class. The hit test
        // checks x only: with width 600, right padding 20 and a 40px icon, taps with x above 540
        // clear the field.
        if (clearDrawable != null && !TextUtils.isEmpty(getText()) && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateIcon() {
        // The array is left, top, right, bottom; only the right slot is replaced, and the other
        // three are kept.
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = clearDrawable != null && !TextUtils.isEmpty(getText()) ? clearDrawable : null;
        setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
    }
}
