/*
 * Draws the tutorial highlight frame as nested rectangles after the image view's own drawing. From
 * the outside in, these are a translucent dark band, a thin white ring, a grey interior and, for
 * styles with halfHighlight, a white right half. Its WindowStyle also gives the size that
 * tutorials use to place this view.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TutorialWindowImageView extends ImageView {

	public static final int WHITE = Color.WHITE;
	public static final int OVERLAY_COLOR = Color.argb(164, 0, 0, 0);
	public static final int BORDER_COLOR = Color.argb(255, 153, 153, 153);
	public static final int BRIGHT = Color.WHITE;

	protected WindowStyle style;

	public TutorialWindowImageView(Context context) {
		super(context);
	}

	public TutorialWindowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TutorialWindowImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public WindowStyle getStyle() {
		return style;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int totalWidth = getWidth();
		final int totalHeight = getHeight();

		if (totalWidth <= 0 || totalHeight <= 0) {
			return;
		}

		canvas.drawColor(OVERLAY_COLOR, PorterDuff.Mode.SRC);

		canvas.save();
		final int whiteMargin = Math.max(1, totalWidth / 100);
		canvas.clipRect(whiteMargin, whiteMargin, totalWidth - whiteMargin,
				totalHeight - whiteMargin);
		canvas.drawColor(WHITE, PorterDuff.Mode.SRC);

		final int borderMargin = Math.max(3, totalWidth / 50);
		canvas.clipRect(borderMargin, borderMargin, totalWidth - borderMargin,
				totalHeight - borderMargin);
		canvas.drawColor(BORDER_COLOR, PorterDuff.Mode.SRC);

		if (style.halfHighlight) {
			canvas.clipRect(totalWidth / 2, borderMargin, totalWidth
					- borderMargin, totalHeight - borderMargin);
			canvas.drawColor(BRIGHT, PorterDuff.Mode.SRC);
		}
		canvas.restore();
	}

	public void setStyle(WindowStyle style) {
		this.style = style;
	}

	public enum WindowStyle {
		WINDOW(0.75f, 2.245f, true), SMALL_WINDOW(0.75f, 3.311f, false), LAYER_WINDOW(
				0.66f, 2.439f, false);
		protected float widthRatio;
		protected float heightRatio;
		protected boolean halfHighlight;

		WindowStyle(float widthRatio, float heightRatio, boolean halfHighlight) {
			this.widthRatio = widthRatio;
			this.heightRatio = heightRatio;
			this.halfHighlight = halfHighlight;
		}

		/**
		 * heightRatio divides the scaled width, so it is width over height. Example: SMALL_WINDOW
		 * at 1080 gives 810x244.
		 */
		public Point scaledSize(int baseWidth) {
			int scaledWidth = (int) (baseWidth * widthRatio);
			int scaledHeight = (int) (scaledWidth / heightRatio);
			return new Point(scaledWidth, scaledHeight);
		}
	}
}
