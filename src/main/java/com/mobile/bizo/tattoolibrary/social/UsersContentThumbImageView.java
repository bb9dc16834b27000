package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of a gallery cell: the image fills the cell, cropped to it.
 */
public class UsersContentThumbImageView extends ImageView {

	public UsersContentThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
