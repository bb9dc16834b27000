package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import com.mobile.bizo.common.ObjectPool;

/**
 * Pool of ARGB_8888 bitmaps that all share one size.
 */
public class ReusableBitmapItem extends ObjectPool<Bitmap> {
	protected int width;
	protected int height;

	public ReusableBitmapItem(int width, int height){
		this(width, height, 0);
	}

	public int getSizeInBytes(){
		// Four bytes per ARGB_8888 pixel, e.g. 1024x1024 gives 4,194,304 bytes.
		return width * height * 4;
	}

	@Override
	protected Bitmap createObject() {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * prealloc creates that many bitmaps up front. Zero or less creates none.
	 */
	public ReusableBitmapItem(int width, int height, int prealloc){
		super(0);
		this.width = width;
		this.height = height;

		if(prealloc > 0){
			preallocate(prealloc);
		}
	}
}
