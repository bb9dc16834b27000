/*
 * Fills the crop-ratio list using the right drawer row layout with its image hidden. Each row
 * shows the TutorialRatio's label, resolved through the adapter's context.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitHelper;

import java.util.List;

/**
 * Rows of the crops list: the crop ratio label only.
 */
public class CropsAdapter extends ArrayAdapter<TutorialRatio> {
    protected final TextFitHelper textFitHelper;

    public CropsAdapter(Context context, TextFitHelper textFitHelper, List<TutorialRatio> ratios) {
        super(context, 0, ratios);
        this.textFitHelper = textFitHelper;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.right_drawer_item, parent, false);
            // Done only when a row is inflated, so recycled rows keep the hidden image and join
            // textFitHelper just once.
            view.findViewById(R.id.right_drawer_item_image).setVisibility(View.GONE);
            textFitHelper.addView((TextView) view.findViewById(R.id.right_drawer_item_name));
        }
        ((TextView) view.findViewById(R.id.right_drawer_item_name)).setText(getItem(position).resolveLabel(getContext()));
        return view;
    }
}
