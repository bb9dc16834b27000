/*
 * Builds a row of up to five tappable filter tags from the category_filter layout and adds that
 * row to a container. Each Filter fills one fixed tag slot in array order, and unused slots are
 * hidden along with their separators. Tapping a tag, or calling selectFilter directly, marks the
 * matching tag as selected, clears the others and then notifies the listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CategoryFilter {
	protected Filter[] filters;
	protected List<TextFitTextView> filterViews;

	public static class Filter {
		public final String text;
		/**
		 * Passed to TextView.setText(int), so it is read as a string resource id. equals and
		 * hashCode ignore it and compare only text.
		 */
		final int index;

		public Filter(String text, int index) {
			this.text = text;
			this.index = index;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Filter filter = (Filter)o;
			return text.equals(filter.text);
		}

		@Override
		public int hashCode() {
			return Objects.hash(text);
		}
	}

	public interface OnFilterSelectedListener {
		void onFilterSelected(CategoryFilter sender, Filter filter);
	}

	protected OnFilterSelectedListener listener;

	public CategoryFilter(ViewGroup container, Filter[] filters) {
		// The layout has exactly five tag slots, so a sixth filter would have nowhere to appear.
		if (filters.length > 5) {
			throw new IllegalArgumentException("Only up to 5 filters supported!");
		}
		bindFilters(container, filters);
	}

	protected void bindFilters(ViewGroup container, Filter[] filters) {
		this.filters = filters;

		LayoutInflater inflater = LayoutInflater.from(container.getContext());

		View rootLayout = inflater.inflate(R.layout.category_filter, null);
		TextFitHelper textFitHelper = new TextFitHelper();

		// Always receives five entries, one per slot, including hidden ones, so list positions
		// line up with indexes in the filters array.
		filterViews = new ArrayList<TextFitTextView>();
		// The first slot is given 0 instead of a separator id.
		filterViews.add(bindFilterTag(rootLayout, R.id.categoryFilter_tag0, 0, filters.length > 0 ? filters[0] : null, textFitHelper));
		filterViews.add(bindFilterTag(rootLayout, R.id.categoryFilter_tag1, R.id.categoryFilter_sep1, filters.length > 1 ? filters[1] : null, textFitHelper));
		filterViews.add(bindFilterTag(rootLayout, R.id.categoryFilter_tag2, R.id.categoryFilter_sep2, filters.length > 2 ? filters[2] : null, textFitHelper));
		filterViews.add(bindFilterTag(rootLayout, R.id.categoryFilter_tag3, R.id.categoryFilter_sep3, filters.length > 3 ? filters[3] : null, textFitHelper));
		filterViews.add(bindFilterTag(rootLayout, R.id.categoryFilter_tag4, R.id.categoryFilter_sep4, filters.length > 4 ? filters[4] : null, textFitHelper));

		container.addView(rootLayout);
	}

	protected TextFitTextView bindFilterTag(View parent, int tagId, int separatorId, final Filter filter, TextFitHelper textFitHelper) {
		final TextFitTextView tag = (TextFitTextView) parent.findViewById(tagId);
		View separator = parent.findViewById(separatorId);
		if (filter == null) {
			tag.setVisibility(View.GONE);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
		} else {
			ViewGroup.LayoutParams params = tag.getLayoutParams();
			Resources resources = parent.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// Each tag is 17% of the screen width. For example, a 1080 px screen gives (int) 183.6
			// = 183 px.
			int width = (int) (metrics.widthPixels * 0.17f);
			params.width = width;
			tag.setLayoutParams(params);
			tag.setMaxLines(1);
			tag.setText(filter.index);
			textFitHelper.addView(tag);
			tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectFilter(filter);
				}
			});
		}
		return tag;
	}

	public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
		this.listener = listener;
	}

	public void selectFilter(CategoryFilter.Filter selected) {
		// Bounded by both sizes, so only slots that hold a filter are touched. A value equal to no
		// filter, including null, deselects every tag, and equality is by text only.
		for (int i = 0; i < Math.min(filters.length, filterViews.size()); i++) {
			filterViews.get(i).setSelected(filters[i].equals(selected));
		}

		// Called after the view states change, with the value passed in even when it matched no
		// tag.
		if (listener != null) {
			listener.onFilterSelected(this, selected);
		}
	}
}
