/*
 * Describes a labelled aspect ratio and computes the largest centred rectangle of that ratio
 * inside a given area; FullScreenRatio returns the whole area instead.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Rect;

import java.io.Serializable;
import java.util.Objects;

public class TutorialRatio implements Serializable {
	protected int labelRes;
	protected float aspectRatio;

	public TutorialRatio(int labelRes, float aspectRatio) {
		this.labelRes = labelRes;
		this.aspectRatio = aspectRatio;
	}

	/**
	 * aspectRatio is width over height. Example: 0.75 in 1080x1920 would need a width of 1440,
	 * which is too wide, so the height becomes 1440 and the result is Rect(0, 240, 1080, 1680).
	 */
	public Rect fitRect(int totalWidth, int totalHeight) {
		Rect r = new Rect();
		if (aspectRatio * totalHeight <= totalWidth) {
			int resultWidth = (int) (aspectRatio * totalHeight);
			r.set((totalWidth - resultWidth) / 2, 0,
					(totalWidth + resultWidth) / 2, totalHeight);
		} else {
			int resultHeight = (int) (totalWidth / aspectRatio);
			r.set(0, (totalHeight - resultHeight) / 2, totalWidth,
					(totalHeight + resultHeight) / 2);
		}
		return r;
	}
	
	public String resolveLabel(Context context) {
		return context.getString(labelRes);
	}
	
	public static class FullScreenRatio extends TutorialRatio implements Serializable {
		public FullScreenRatio(int labelRes) {
			super(labelRes, -1f);
		}
		
		@Override
		public Rect fitRect(int totalWidth, int totalHeight) {
			return new Rect(0, 0, totalWidth, totalHeight);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TutorialRatio)) {
			return false;
		}
		TutorialRatio tr = (TutorialRatio) o;
		return labelRes == tr.labelRes;
	}

	@Override
	public int hashCode() {
		return Objects.hash(labelRes);
	}
}
