/*
 * Shrinks its own text to fit whenever its size or text changes, using TextFitHelper.getFitSize
 * with maxSize as the cap (0 means no cap of its own). Once a TextFitHelper adopts it, every refit
 * goes to the helper's fitAll, so the whole group shares one size.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text until it fits its bounds (or only its height), capped by a
 * maximum size. When it belongs to a TextFitHelper, the helper sets one size for the whole group.
 */
public class TextFitTextView extends TextView {

    protected float maxSize;
    protected boolean fitOnlyHeight;
    protected TextFitHelper fitHelper;

    public TextFitTextView(Context context) {
        super(context);
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSize(float maxSize) {
        this.maxSize = maxSize;
        refit();
    }

    public float getMaxSize() {
        return maxSize;
    }

    public void setFitOnlyHeight(boolean fitOnlyHeight) {
        this.fitOnlyHeight = fitOnlyHeight;
        refit();
    }

    public boolean isFitOnlyHeight() {
        return fitOnlyHeight;
    }

    /**
     * Package-private: TextFitHelper sets it when it adds the view and clears it when it
     * unregisters the view.
     */
    void setFitHelper(TextFitHelper fitHelper) {
        this.fitHelper = fitHelper;
    }

    protected void refit() {
        if (fitHelper != null) {
            fitHelper.fitAll();
        } else if (getWidth() > 0 && getHeight() > 0) {
            float size = TextFitHelper.getFitSize(this, maxSize);
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With a helper, the helper's own layout-change listener already refits the group, so this
        // branch only covers a view on its own.
        if (changed && fitHelper == null) {
            refit();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit();
    }
}
