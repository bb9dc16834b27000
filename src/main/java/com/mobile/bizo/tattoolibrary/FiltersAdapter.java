/*
 * Turns each PhotoFilter into a recycled row holding a preview and a name. The name view of every
 * newly inflated row is registered with the shared TextFitHelper.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitHelper;

/**
 * Rows of the filters list: a preview image tinted with the filter's matrix and the filter name.
 */
public class FiltersAdapter extends ArrayAdapter<PhotoFilter> {
    protected final TextFitHelper textFitHelper;

    public FiltersAdapter(Context context, TextFitHelper textFitHelper, PhotoFilter[] filters) {
        // Passing 0 as the resource works because getView inflates its own layout.
        super(context, 0, filters);
        this.textFitHelper = textFitHelper;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflating and registering happen only for new rows, so a recycled row is never added to
        // the TextFitHelper twice.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.right_drawer_item, parent, false);
            textFitHelper.addView((TextView) view.findViewById(R.id.right_drawer_item_name));
        }
        PhotoFilter filter = getItem(position);
        ImageView imageView = (ImageView) view.findViewById(R.id.right_drawer_item_image);
        // The same preview image is reset on every bind and then tinted with this filter's color
        // matrix.
        imageView.setImageResource(R.drawable.filter_preview);
        imageView.setColorFilter(new ColorMatrixColorFilter(filter.getMatrix()));
        ((TextView) view.findViewById(R.id.right_drawer_item_name)).setText(filter.getName(getContext()));
        return view;
    }
}
