/*
 * Builds full-screen tutorial overlays. Each create method inflates one shared layout and fills it
 * with a two-frame looping animation and one or two texts. It places a highlight window at a point
 * given as a fraction of the screen, then lays out the image and texts as fractions of that
 * window. buildDialog wraps the views in a translucent dialog that starts the animation when shown
 * and recycles the frame bitmaps on dismissal. Frames reuse two shared bitmaps from MainActivity
 * when present, and those two are never recycled here.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.CommonLoadException;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.IOException;
import java.io.InputStream;

public class TutorialFactory {

	public enum TutorialPhase {
		FIRST, SECOND;
	}

	/**
	 * Each of the two frames stays 500 ms, so one full loop takes a second.
	 */
	private static final int FRAME_DURATION_MS = 500;

	/**
	 * Views of one inflated tutorial layout, filled by createWindow and positioned by layoutViews.
	 */
	public static class TutorialViews {
		public final RelativeLayout layout;
		public final TutorialWindowImageView window;
		public final ImageView image;
		public final TextFitTextView primaryText;
		public final TextFitTextView secondaryText;

		public TutorialViews(RelativeLayout layout,
				TutorialWindowImageView window, ImageView image,
				TextFitTextView primaryText,
				TextFitTextView secondaryText) {
			this.layout = layout;
			this.window = window;
			this.image = image;
			this.primaryText = primaryText;
			this.secondaryText = secondaryText;
		}
	}

	/**
	 * The point is a fraction of the display size and becomes the top-left corner; the size
	 * depends only on the style and the display width. Example: on a 1080x1920 display, point
	 * (0.15, 0.62) with WINDOW gives origin (162, 1190) and size 810x360, so Rect(162, 1190, 972,
	 * 1550).
	 */
	private static Rect computeHighlightRect(Context context, PointF point,
			TutorialWindowImageView.WindowStyle style) {
		final int totalWidth = context.getResources().getDisplayMetrics().widthPixels;
		final int totalHeight = context.getResources().getDisplayMetrics().heightPixels;
		Point origin = new Point((int) (point.x * totalWidth),
				(int) (point.y * totalHeight));
		Point size = style.scaledSize(totalWidth);
		return new Rect(origin.x, origin.y, origin.x + size.x, origin.y
				+ size.y);
	}

	public static TutorialViews createAddTattooTutorial(Context context) {
		final AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_add_image0,
				AppResources.DrawableIds.tutorial_add_image1);
		TutorialViews views = createWindow(context,
				TutorialWindowImageView.WindowStyle.WINDOW, animation,
				AppResources.StringRes.tutorial_add, 0);
		Rect r = computeHighlightRect(context, new PointF(0.15f, 0.62f),
				views.window.getStyle());
		// Image, primary and secondary rects are fractions of the window rect; the all-zero rect
		// gives the secondary text zero size.
		layoutViews(views, r, new RectF(0.61f, 0.23f, 0.88f, 0.77f),
				new RectF(0.04f, 0.20f, 0.48f, 0.80f), new RectF(0.00f, 0.0f,
						0f, 0.0f));
		return views;
	}

	private static AnimationDrawable createAnimation(final Context context,
			Integer id0, Integer id1) {
		return buildAnimation(FRAME_DURATION_MS, context, id0, id1);
	}

	/**
	 * Frame i shows resource ids[i]. When MainActivity holds a bitmap for that slot (thumb for the
	 * first frame, side for the second), the resource is decoded into it. Without such a bitmap,
	 * or after any decoding failure, a new bitmap is decoded instead.
	 */
	private static AnimationDrawable buildAnimation(int frameDuration,
			final Context context, Integer id0, Integer id1) {
		AnimationDrawable animation = new AnimationDrawable();
		Integer[] ids = new Integer[] { id0, id1 };
		Bitmap[] defaultImages = new Bitmap[] { MainActivity.getThumbBitmap(),
				MainActivity.getSideBitmap() };
		for (int i = 0; i < ids.length; i++) {
			final Integer id = ids[i];
			Bitmap bitmap = defaultImages[i];
			if (bitmap != null) {
				// reuse the preallocated bitmap for this frame
				try {
					BitmapUtils.decodeInto(
							new BitmapUtils.InputStreamSource() {

								@Override
								public InputStream openStream()
										throws CommonLoadException, IOException {
									return context.getResources()
											.openRawResource(id);
								}
							}, bitmap);
				} catch (Exception e) {
					Logger.debug("test", "tutorial animation loading failed", e);
					// Dropping the shared bitmap sends this frame to the plain decode below.
					bitmap = null;
				}
			}
			if (bitmap == null) {
				bitmap = BitmapFactory
						.decodeResource(context.getResources(), id);
			}
			Drawable drawable = new BitmapDrawable(context.getResources(),
					bitmap);
			animation.addFrame(drawable, frameDuration);
		}
		// Loops until stopped; buildDialog starts it and its dismiss listener takes it off the
		// view.
		animation.setOneShot(false);
		return animation;
	}

	public static TutorialViews createEffectsTutorial(Context context) {
		final AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_effects_image0,
				AppResources.DrawableIds.tutorial_effects_image1);
		TutorialViews views = createWindow(context,
				TutorialWindowImageView.WindowStyle.SMALL_WINDOW, animation,
				AppResources.StringRes.tutorial_effects,
				AppResources.StringRes.tutorial_menu);
		Rect r = computeHighlightRect(context, new PointF(0.125f, 0.15f),
				views.window.getStyle());
		layoutViews(views, r, new RectF(0.055f, 0.40f, 0.885f, 0.92f),
				new RectF(0.15f, 0.10f, 0.85f, 0.42f), new RectF(0.12f, 0.70f,
						0.34f, 0.86f));
		// Only the effects and rotate tutorials recolour the secondary text, both to black.
		views.secondaryText.setTextColor(Color.BLACK);
		return views;
	}

	public static TutorialViews createLayer0Tutorial(Context context) {
		final AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_layer0_image0,
				AppResources.DrawableIds.tutorial_layer0_image1);
		TutorialViews views = createWindow(context,
				TutorialWindowImageView.WindowStyle.LAYER_WINDOW, animation,
				AppResources.StringRes.tutorial_layer0, 0);
		// Layer0 and Layer1 differ only in animation, text and the window's vertical position:
		// 0.33 versus 0.13 of the screen height.
		Rect r = computeHighlightRect(context, new PointF(0.02f, 0.33f),
				views.window.getStyle());
		layoutViews(views, r, new RectF(0.565f, 0.04f, 0.985f, 0.96f),
				new RectF(0.07f, 0.20f, 0.50f, 0.80f), new RectF(0.00f, 0.0f,
						0f, 0.0f));
		// Left-aligned, vertically centred primary text is used by the layer, layers and
		// resize-tattoo tutorials.
		views.primaryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return views;
	}

	public static TutorialViews createLayer1Tutorial(Context context) {
		final AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_layer1_image0,
				AppResources.DrawableIds.tutorial_layer1_image1);
		TutorialViews views = createWindow(context,
				TutorialWindowImageView.WindowStyle.LAYER_WINDOW, animation,
				AppResources.StringRes.tutorial_layer1, 0);
		Rect r = computeHighlightRect(context, new PointF(0.02f, 0.13f),
				views.window.getStyle());
		layoutViews(views, r, new RectF(0.565f, 0.04f, 0.985f, 0.96f),
				new RectF(0.07f, 0.20f, 0.50f, 0.80f), new RectF(0.00f, 0.0f,
						0f, 0.0f));
		views.primaryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return views;
	}

	public static TutorialViews createLayersTutorial(Context context) {
		AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_layers_image0,
				AppResources.DrawableIds.tutorial_layers_image1);
		TutorialViews views = createWindow(
				context,
				TutorialWindowImageView.WindowStyle.WINDOW,
				animation,
				AppResources.StringRes.tutorial_morelayers,
				AppResources.StringRes.tutorial_layers);
		// Unlike the single-text tutorials, this one gives both texts space, the secondary one in
		// a small strip near the window's top right.
		Rect windowRect = computeHighlightRect(context,
				new PointF(0.20f, 0.60f), views.window.getStyle());
		RectF imageRect = new RectF(0.56f, 0.08f, 0.96f, 0.90f);
		RectF primaryTextRect = new RectF(0.08f, 0.15f, 0.46f, 0.85f);
		RectF secondaryTextRect = new RectF(0.73f, 0.13f, 0.89f, 0.225f);
		layoutViews(views, windowRect, imageRect, primaryTextRect,
				secondaryTextRect);
		views.primaryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return views;
	}

	public static TutorialViews createResizeTutorial(Context context) {
		AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_resize_image0,
				AppResources.DrawableIds.tutorial_resize_image1);
		TutorialViews views = createWindow(
				context,
				TutorialWindowImageView.WindowStyle.WINDOW,
				animation,
				AppResources.StringRes.tutorial_resize, 0);
		Rect windowRect = computeHighlightRect(context,
				new PointF(0.125f, 0.35f), views.window.getStyle());
		RectF imageRect = new RectF(0.65f, 0.25f, 0.84f, 0.75f);
		RectF primaryTextRect = new RectF(0.04f, 0.20f, 0.48f, 0.80f);
		RectF secondaryTextRect = new RectF(0.00f, 0.0f, 0f, 0.0f);
		layoutViews(views, windowRect, imageRect, primaryTextRect,
				secondaryTextRect);
		return views;
	}

	public static TutorialViews createResizeTattooTutorial(Context context) {
		AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_resizetattoo_image0,
				AppResources.DrawableIds.tutorial_resizetattoo_image1);
		TutorialViews views = createWindow(
				context,
				TutorialWindowImageView.WindowStyle.WINDOW,
				animation,
				AppResources.StringRes.tutorial_resize_tattoo, 0);
		Rect windowRect = computeHighlightRect(context,
				new PointF(0.125f, 0.35f), views.window.getStyle());
		RectF imageRect = new RectF(0.55f, 0.05f, 0.98f, 0.95f);
		RectF primaryTextRect = new RectF(0.08f, 0.15f, 0.46f, 0.85f);
		RectF secondaryTextRect = new RectF(0.00f, 0.0f, 0f, 0.0f);
		views.primaryText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		layoutViews(views, windowRect, imageRect, primaryTextRect,
				secondaryTextRect);
		return views;
	}

	public static TutorialViews createRotateTutorial(Context context) {
		final AnimationDrawable animation = createAnimation(
				context,
				AppResources.DrawableIds.tutorial_rotate_image0,
				AppResources.DrawableIds.tutorial_rotate_image1);
		TutorialViews views = createWindow(context,
				TutorialWindowImageView.WindowStyle.SMALL_WINDOW, animation,
				AppResources.StringRes.tutorial_rotate,
				AppResources.StringRes.tutorial_menu);
		Rect r = computeHighlightRect(context, new PointF(0.125f, 0.15f),
				views.window.getStyle());
		layoutViews(views, r, new RectF(0.055f, 0.40f, 0.885f, 0.92f),
				new RectF(0.15f, 0.10f, 0.85f, 0.42f), new RectF(0.16f, 0.72f,
						0.44f, 0.88f));
		views.secondaryText.setTextColor(Color.BLACK);
		return views;
	}

	/**
	 * Tapping anywhere on the layout dismisses the dialog. After dismissal the views' bitmaps are
	 * recycled, so a TutorialViews must not be shown again; build a new one instead.
	 */
	public static Dialog buildDialog(Context context,
			final TutorialViews views, final DialogInterface.OnDismissListener dismissListener) {
		final Dialog dialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(views.layout);
		views.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The animation is started only once the dialog is on screen, and only if the image still
		// holds an AnimationDrawable.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				if (views.image.getDrawable() instanceof AnimationDrawable) {
					((AnimationDrawable) views.image.getDrawable()).start();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				if (views.image.getDrawable() instanceof AnimationDrawable) {
					AnimationDrawable animation = (AnimationDrawable) views.image
							.getDrawable();
					// The drawable is detached before its bitmaps are recycled so the view never
					// draws a recycled bitmap.
					views.image.setImageDrawable(null);
					for (int i = 0; i < animation.getNumberOfFrames(); i++) {
						Drawable drawable = animation.getFrame(i);
						if (drawable instanceof BitmapDrawable) {
							Bitmap bitmap = ((BitmapDrawable) drawable)
									.getBitmap();
							// The two shared MainActivity bitmaps are skipped because
							// buildAnimation decodes into them again for later tutorials.
							if (bitmap != MainActivity.getThumbBitmap()
									&& bitmap != MainActivity.getSideBitmap()) {
								bitmap.recycle();
							}
						}
					}
				}
				// This also clears an image that is not an animation; that drawable's bitmap is
				// not recycled.
				views.image.setImageDrawable(null);
				Drawable windowDrawable = views.window.getDrawable();
				views.window.setImageDrawable(null);
				if (windowDrawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) windowDrawable)
							.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}

				// The caller's listener runs last, after the bitmaps are released.
				if (dismissListener != null) {
					dismissListener.onDismiss(di);
				}
			}
		});
		return dialog;
	}

	/**
	 * A text resource of 0 leaves that text as the layout defines it. The application context must
	 * be a TattooLibraryApp, or the cast throws ClassCastException.
	 */
	private static TutorialViews createWindow(Context context,
			TutorialWindowImageView.WindowStyle style, Drawable image,
			int primaryTextResource, int secondaryTextResource) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context)
				.inflate(AppResources.LayoutRes.tutorial_generic, null);
		TutorialViews views = new TutorialViews(layout,
				(TutorialWindowImageView) layout
						.findViewById(AppResources.IdRes.tutorial_window),
				(ImageView) layout
						.findViewById(AppResources.IdRes.tutorial_image0),
				(TextFitTextView) layout
						.findViewById(AppResources.IdRes.tutorial_text0),
				(TextFitTextView) layout
						.findViewById(AppResources.IdRes.tutorial_text1));
		views.window.setStyle(style);
		views.image.setImageDrawable(image);
		if (primaryTextResource != 0) {
			views.primaryText.setText(primaryTextResource);
		}
		if (secondaryTextResource != 0) {
			views.secondaryText.setText(secondaryTextResource);
		}
		TattooLibraryApp app = (TattooLibraryApp)context.getApplicationContext();
		app.getAppLogger().e("tutorialCreated, text=" + views.primaryText.getText());
		return views;
	}

	/**
	 * The window gets absolute margins from windowRect, and layoutView then places the other three
	 * views inside it. All four views must have RelativeLayout.LayoutParams, or the casts fail.
	 */
	private static void layoutViews(TutorialViews views, Rect windowRect,
			RectF imageRect, RectF primaryTextRect, RectF secondaryTextRect) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) views.window
				.getLayoutParams();
		lp.topMargin = windowRect.top;
		lp.leftMargin = windowRect.left;
		lp.width = windowRect.width();
		lp.height = windowRect.height();
		views.window.setLayoutParams(lp);
		layoutView(views.image, imageRect, windowRect);
		layoutView(views.primaryText, primaryTextRect, windowRect);
		layoutView(views.secondaryText, secondaryTextRect, windowRect);
	}

	private static void layoutView(View view, RectF proportionalMargins,
			Rect windowRect) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		// Example: window Rect(162, 1190, 972, 1550), which is 810x360, and image fractions (0.61,
		// 0.23, 0.88, 0.77) give top 1190 + 82 = 1272, left 162 + 494 = 656, width 218 and height
		// 194, each product truncated by the int cast.
		lp.topMargin = windowRect.top
				+ (int) (proportionalMargins.top * windowRect.height());
		lp.leftMargin = windowRect.left
				+ (int) (proportionalMargins.left * windowRect.width());
		lp.width = (int) (proportionalMargins.width() * windowRect.width());
		lp.height = (int) (proportionalMargins.height() * windowRect.height());
		view.setLayoutParams(lp);
	}
}
