/*
 * Adapts a list of chooser items to rows. Each row is inflated from a layout, set to 50 dp high,
 * and filled with the item's icon and a single-line label fitted only by height.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class TattooChooserAdapter extends ArrayAdapter<TattooChooserItem> {
    public TattooChooserAdapter(Context context, List<TattooChooserItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call. Inflating with the parent but without attaching
        // gives the row layout params that fit that parent.
        view = inflater.inflate(R.layout.create_tattoo_chooser_item, viewGroup, false);

        ImageView iconView = (ImageView)view.findViewById(R.id.createTattooChooserItem_icon);
        TextFitTextView textView = (TextFitTextView)view.findViewById(R.id.createTattooChooserItem_name);

        TattooChooserItem item = getItem(i);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The params are null when there is no parent to derive them from, and then the height is
        // not changed.
        if(lp != null) {
            // 50 dp becomes pixels, for example 150 px at a density of 3.0.
            lp.height = (int)ViewUtils.dpToPx(getContext(), 50f);
            view.setLayoutParams(lp);
        }

        iconView.setImageDrawable(item.getIcon());
        textView.setMaxLines(1);
        textView.setFitOnlyHeight(true);
        textView.setText(item.getLabel());

        return view;
    }
}
