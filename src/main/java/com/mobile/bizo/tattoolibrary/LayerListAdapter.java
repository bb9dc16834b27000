/*
 * Binds LayerItems into recycled rows showing a thumbnail bitmap and a name.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitHelper;

import java.util.List;

/**
 * Rows of the layers list: layer thumbnail and name. The names are sized together by the shared
 * TextFitHelper.
 */
public class LayerListAdapter extends ArrayAdapter<LayerItem> {
    protected final TextFitHelper textFitHelper;

    public LayerListAdapter(Context context, TextFitHelper textFitHelper, List<LayerItem> items) {
        // Passing 0 as the resource works because getView inflates its own layout.
        super(context, 0, items);
        this.textFitHelper = textFitHelper;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only new rows register their name view, so recycled rows are not added to the
        // TextFitHelper twice.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.right_drawer_item, parent, false);
            textFitHelper.addView((TextView) view.findViewById(R.id.right_drawer_item_name));
        }
        // Every bind sets both the bitmap and the name, so a recycled row shows nothing from its
        // previous item.
        LayerItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.right_drawer_item_image)).setImageBitmap(item.bitmap);
        ((TextView) view.findViewById(R.id.right_drawer_item_name)).setText(item.name);
        return view;
    }
}
