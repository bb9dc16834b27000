/*
 * Defines toolbar options as serializable values whose fields are fixed at construction, together
 * with the action, target and row enums they refer to.
 */
package com.mobile.bizo.tattoolibrary;

import java.io.Serializable;

/**
 * Immutable description of one toolbar entry: its name, icon, action, target and row.
 */
public class ToolbarOption implements Serializable {

	public final int nameRes;
	public final int iconRes;
	public final OptionAction action;
	public final TargetType target;
	public final OptionRow row;
	public final boolean highlighted;

	/**
	 * Leaves highlighted false.
	 */
	public ToolbarOption(int nameRes, int iconRes, OptionAction action, TargetType target, OptionRow row) {
		this(nameRes, iconRes, action, target, row, false);
	}
	
	public ToolbarOption(int nameRes, int iconRes, OptionAction action, TargetType target, OptionRow row, boolean highlighted) {
		super();
		this.nameRes = nameRes;
		this.iconRes = iconRes;
		this.action = action;
		this.target = target;
		this.row = row;
		this.highlighted = highlighted;
	}

	public enum OptionAction {
		LAYERS,
		ADD_TATTOO,
		OPACITY,
		HEIGHT,
		WIDTH,
		FLIP_HORIZONTAL,
		FLIP_VERTICAL,
		COLOR,
		BLUR,
		CONTRAST,
		BRIGHTNESS,
		SKEW_HORIZONTAL,
		SKEW_VERTICAL,
		RESET,
		ROTATE_CW,
		ROTATE_CCW,
		SEPARATOR,
		MENU,
		RATE,
		SHARE,
		FILTERS,
		CHANGE_BG,
		TATTOO,
		FLIP,
		ERASE,
		ZOOM,
		CROP;
	}

	public enum TargetType {
		TATTOO,
		PHOTO,
		BOTH;
		
		/**
		 * BOTH matches every type, and any other value matches only itself. So
		 * TATTOO.appliesTo(BOTH) is false while BOTH.appliesTo(PHOTO) is true.
		 */
		public boolean appliesTo(TargetType otherType) {
			return this == BOTH || this == otherType;
		}
	}

	public enum OptionRow {
		UPPER_ROW(0, AppResources.LayoutRes.options_upper_row),
		LOWER_ROW(1, AppResources.LayoutRes.options_lower_row),
		SEPARATOR(2, AppResources.LayoutRes.options_separator_row);
		/**
		 * Each row pairs a view type with a layout resource, and the three view types are
		 * distinct.
		 */
		public final int viewType;
		public final int layoutRes;

		/**
		 * viewType numbers the rows: upper, then lower, then separator.
		 */
		OptionRow(int viewType, int layoutRes) {
			this.viewType = viewType;
			this.layoutRes = layoutRes;
		}
	}
}
