/*
 * Feeds a list of toolbar options into rows whose layout is picked per item by its OptionRow:
 * upper and lower rows show a name, an icon and an optional new badge, while separator rows show
 * only a divider. getView dispatches on the row to bindOption or bindSeparator. Both reuse a
 * recycled view only when the ViewHolder in its tag was built for the same row kind, and otherwise
 * inflate that row's own layout. Row heights are set from the parent's current width, so rows
 * scale with the list.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.tattoolibrary.ToolbarOption.OptionRow;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class OptionsAdapter extends ArrayAdapter<ToolbarOption> {
	private LayoutInflater inflater;

	private int layoutId;
	private TextFitHelper fitter;

	public OptionsAdapter(Context context, TextFitHelper fitter, List<ToolbarOption> objects) {
		this(context, R.layout.options_upper_row, fitter, objects);
	}

	private OptionsAdapter(Context context, int layoutId, TextFitHelper fitter, List<ToolbarOption> objects) {
		super(context, layoutId, objects);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		this.fitter = fitter;
	}

	@Override
	public int getItemViewType(int position) {
		// Each row's viewType must lie between 0 and getViewTypeCount() minus one, as Android
		// adapters require for view recycling.
		return getItem(position).row.viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the three OptionRow values that getView handles, so a new row kind means raising
		// this count.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ToolbarOption curr = getItem(position);
		OptionRow row = curr.row;

		if(row == OptionRow.LOWER_ROW || row == OptionRow.UPPER_ROW) {
			return bindOption(curr, convertView, parent);
		}
		if(row == OptionRow.SEPARATOR) {
			return bindSeparator(curr, convertView, parent);
		}
		throw new IllegalArgumentException("LayoutType " + curr.row + " is unsupported");
	}

	/**
	 * Holds view subviews, so they don't have to be reloaded for every list item
	 */
	private static class ViewHolder {
		public final TextFitTextView nameView;
        public final ImageView iconView;
        public final View separator;
        public final ImageView newBadge;

        /**
         * Records which row kind the view was inflated for, so the bind methods can tell whether a
         * recycled view fits the item.
         */
        public final OptionRow layoutType;

        public ViewHolder(View separator) {
            this(null, null, null, separator, OptionRow.SEPARATOR);
        }

        public ViewHolder(TextFitTextView nameView, ImageView iconView, ImageView newBadge, OptionRow layoutType) {
            this(nameView, iconView, newBadge, null, layoutType);
        }

        private ViewHolder(TextFitTextView nameView, ImageView iconView, ImageView newBadge, View separator, OptionRow layoutType) {
            this.nameView = nameView;
            this.iconView = iconView;
            this.separator = separator;
            this.newBadge = newBadge;
            this.layoutType = layoutType;
        }
    }

	private View bindOption(ToolbarOption item, View view, ViewGroup parent) {
		TextFitTextView nameView;
		ImageView iconView;
        ImageView newBadge;

		// reuse view if exists or inflate view and create subviews references holder
		if(view == null || ((ViewHolder) view.getTag()).layoutType != item.row) {
			view = inflater.inflate(item.row.layoutRes, parent, false);
			nameView = (TextFitTextView) view.findViewById(R.id.option_name);
			iconView = (ImageView) view.findViewById(R.id.option_icon);
            newBadge = (ImageView) view.findViewById(R.id.option_new);
			view.setTag(new ViewHolder(nameView, iconView, newBadge, item.row));
		}
		else {
			ViewHolder tag = (ViewHolder) view.getTag();
			nameView =  tag.nameView;
			iconView = tag.iconView;
            newBadge = tag.newBadge;
		}

		int width = parent.getWidth();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Option rows take 40% of the parent width, e.g. a 500 px wide list gives 200 px rows;
		// before layout the width is 0, and so is the height.
		params.height = (int) (width * 0.4f);
		view.setLayoutParams(params);

		nameView.setText(item.nameRes);
		nameView.setMaxLines(2);

		fitter.addView(nameView);

        // The badge shows only for highlighted options whose left-drawer usage count is still
        // zero, so it disappears once a use has been recorded.
        boolean newAction = item.highlighted && UsageManager.getLeftDrawerOptionUsageCount(getContext(), item.action) == 0;

        // A row layout without the option_new view leaves newBadge null, and the badge step is
        // skipped.
        if(newBadge != null) {
			newBadge.setVisibility(newAction ? View.VISIBLE : View.GONE);
		}

		iconView.setImageResource(item.iconRes);

		return view;
	}

	private View bindSeparator(ToolbarOption item, View view, ViewGroup parent) {
		// reuse view if exists or inflate view and create subviews references holder
		if(view == null || ((ViewHolder) view.getTag()).layoutType != item.row) {
			view = inflater.inflate(item.row.layoutRes, parent, false);
			View separator = view.findViewById(R.id.option_separator);
			view.setTag(new ViewHolder(separator));
		}
		else {
			View separator = ((ViewHolder) view.getTag()).separator;
		}

		int width = parent.getWidth();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Separators take 10% of the parent width, e.g. 50 px for a 500 px wide list.
		params.height = (int) (width * 0.1f);
		view.setLayoutParams(params);

		return view;
	}
}
