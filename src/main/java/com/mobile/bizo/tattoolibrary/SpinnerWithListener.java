/*
 * A Spinner that keeps its item-selected listener to itself and calls it from setSelection. The
 * listener is called whenever the requested position is the selected one after the call, even when
 * that position was already selected.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerWithListener extends Spinner {

    protected OnItemSelectedListener itemSelectedListener;

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Checks that the selection took effect, so a position the spinner did not select does not
        // produce a callback.
        if (position == this.getSelectedItemPosition()) {
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        // The listener is not passed to super, so it is called only from this class's setSelection
        // override.
        itemSelectedListener = l;
    }


    public SpinnerWithListener(Context context) {
        super(context);
    }

    public SpinnerWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerWithListener(Context context, int mode) {
        super(context, mode);
    }

}
