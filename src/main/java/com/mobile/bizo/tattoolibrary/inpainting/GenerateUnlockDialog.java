/*
 * Wraps a platform Dialog built from a fixed layout into a prompt with a title, a message, a close
 * control and three action buttons. The constructor sets the layout, looks up the views and then
 * applies colors, text and typefaces. findViews must run before any setter, because every setter
 * writes into those views. Each action stores its text and listener, and show hides the row of any
 * action whose text is empty, so actions that were never set stay invisible. The nested builder
 * collects the same settings and passes them to the constructor and the three action setters.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mobile.bizo.tattoolibrary.AppResources;

public class GenerateUnlockDialog {

	private LinearLayout container;

	private TextView titleView;

	private TextView messageView;

	private TextView okButton;

	private TextView neutralButton;

	private TextView negativeButton;

	private View closeButton;

	protected CharSequence negativeText;

	protected CharSequence neutralText;

	protected CharSequence okText;

	private Dialog dialog;

	private GenerateUnlockDialogListener negativeListener;

	private GenerateUnlockDialogListener neutralListener;

	private GenerateUnlockDialogListener okListener;

	public GenerateUnlockDialog(Context context,
			int backgroundColor_,
			String title_, 
			String message_, 
			Typeface titleTypeface_, 
			Typeface bodyTypeface_,
			boolean cancelable_,
			int titleColor_,
			int messageColor_ ) {
		dialog = new Dialog(context);
		dialog.setContentView(AppResources.LayoutRes.inpainting_generate_unlock_dialog);
		dialog.setCancelable(cancelable_);

		// Clears the window background so that only the container's own background is drawn.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		
		findViews();
		
		setBackgroundColor(context, backgroundColor_);
		setTitle(title_);
		setMessage(message_);
		setBodyTypeface(bodyTypeface_);
		setTitleTypeface(titleTypeface_);
		bindClickListeners();
		
		setTitleColor(titleColor_);
		setMessageColor(messageColor_);
	}

	/**
	 * Listeners go on each button's parent view, so the whole row takes the tap. Each action calls
	 * its listener if one is set and then dismisses; the close control only dismisses.
	 */
	private void bindClickListeners() {
		((View) okButton.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(okListener != null) {
					okListener.onClick2(GenerateUnlockDialog.this);
				}
				GenerateUnlockDialog.this.dismiss();
			}
		});
		
		((View) negativeButton.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(negativeListener != null) {
					negativeListener.onClick2(GenerateUnlockDialog.this);
				}
				GenerateUnlockDialog.this.dismiss();
			}
		});
		
		((View) neutralButton.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(neutralListener != null) {
					neutralListener.onClick2(GenerateUnlockDialog.this);
				}
				GenerateUnlockDialog.this.dismiss();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GenerateUnlockDialog.this.dismiss();
			}
		});
	}

	private void findViews() {
		container = (LinearLayout) this.dialog.findViewById(AppResources.IdRes.container);
		titleView = (TextView) this.dialog.findViewById(AppResources.IdRes.generate_unlock_title);
		messageView = (TextView) this.dialog.findViewById(AppResources.IdRes.generate_unlock_text);
		okButton = (TextView) this.dialog.findViewById(AppResources.IdRes.generate_unlock_ok_text);
		negativeButton = (TextView) this.dialog.findViewById(AppResources.IdRes.generate_unlock_negative_text);
		neutralButton = (TextView) this.dialog.findViewById(AppResources.IdRes.generate_unlock_neutral_text);
		closeButton = dialog.findViewById(AppResources.IdRes.generate_unlock_close);
	}
	
	private void setMessageColor(int color) {
		messageView.setTextColor(color);
	}
	
	private void setTitleColor(int color) {
		titleView.setTextColor(color);
	}
	
	private void setNegativeButtonText(String text) {
		negativeButton.setText(text);
	}
	
	private void setNeutralButtonText(String text) {
		neutralButton.setText(text);
	}
	
	private void setOkButtonText(String text) {
		okButton.setText(text);
	}
	
	/**
	 * A null typeface leaves the layout's fonts unchanged; the body typeface also applies to all
	 * three button labels.
	 */
	private void setBodyTypeface(Typeface typeface_) {
		if(typeface_ != null) {
			messageView.setTypeface(typeface_);
			okButton.setTypeface(typeface_);
			neutralButton.setTypeface(typeface_);
			negativeButton.setTypeface(typeface_);
		}
	}
	
	private void setTitleTypeface(Typeface typeface_) {
		if(typeface_ != null) {
			titleView.setTypeface(typeface_);
		}
	}
	
	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * backgroundColor is a color resource id, resolved through ContextCompat, not a color value.
	 * It is applied only when the container already has a background, which is cast to
	 * GradientDrawable and recoloured in place.
	 */
	public void setBackgroundColor(Context context_, int backgroundColor) {
		Drawable d = container.getBackground();
		
		if(d != null) {
			GradientDrawable drawable = (GradientDrawable) d;
			drawable.setColor(ContextCompat.getColor(context_, backgroundColor));
		}
	}

	/**
	 * The stored text decides visibility in show: null or empty text hides this row. A null
	 * listener still lets a tap dismiss the dialog.
	 */
	public void setNegativeAction(String negativeText_, GenerateUnlockDialogListener negativeListener_) {
		this.negativeText = negativeText_;
		this.negativeListener = negativeListener_;
		
		dismiss();
		setNegativeButtonText(negativeText_);
	}

	public void setNeutralAction(String neutralText_, GenerateUnlockDialogListener neutralListener_) {
		this.neutralText = neutralText_;
		this.neutralListener = neutralListener_;
		
		dismiss();
		setNeutralButtonText(neutralText_);
	}

	public void setOkAction(String okText_, GenerateUnlockDialogListener okListener_) {
		this.okText = okText_;
		this.okListener = okListener_;

		dismiss();
		setOkButtonText(okText_);
	}

	public void setMessage(String message_) {
		messageView.setText(message_);
	}

	public void setTitle(String title_) {
		titleView.setText(title_);
	}

	/**
	 * Visibility is worked out here from the stored texts, so an action set after build takes
	 * effect on the next show.
	 */
	public void show() {
		((View) negativeButton.getParent()).setVisibility(TextUtils.isEmpty(negativeText) ? View.GONE : View.VISIBLE);
		((View) neutralButton.getParent()).setVisibility(TextUtils.isEmpty(neutralText) ? View.GONE : View.VISIBLE);
		((View) okButton.getParent()).setVisibility(TextUtils.isEmpty(okText) ? View.GONE : View.VISIBLE);
		dialog.show();
	}

	/**
	 * Called for a button tap with the dialog itself; the dialog dismisses right after the call
	 * returns.
	 */
	public interface GenerateUnlockDialogListener {

		void onClick2(GenerateUnlockDialog dialog);

	}

	/**
	 * Collects settings through chainable setters. Texts that are never set stay null, which hides
	 * those buttons.
	 */
	public static class GenerateUnlockDialogBuilder {

		/**
		 * A color resource id rather than a color value, since the dialog resolves it through
		 * ContextCompat.
		 */
		private int backgroundColor = android.R.color.white;

		private String message;

		/**
		 * Defaults to false, so the back key does not cancel the dialog unless setCancelable(true)
		 * is called.
		 */
		private boolean cancelable;

		private GenerateUnlockDialogListener okListener;

		private GenerateUnlockDialogListener negativeListener;

		private GenerateUnlockDialogListener neutralListener;

		private String negativeText;

		private String neutralText;

		private String okText;

		private Context context;

		private String title;

		private Typeface titleTypeface;

		private Typeface bodyTypeface;
		
		/**
		 * Title and message colors are plain color values passed straight to setTextColor, unlike
		 * the background.
		 */
		private int titleColor = Color.BLACK;

		private int messageColor = Color.BLACK;

		public GenerateUnlockDialogBuilder(Context context_) {
			context = context_;
		}

		/**
		 * Each build creates a new Dialog. The action setters run after construction so that their
		 * texts are stored before show reads them.
		 */
		public GenerateUnlockDialog build() {
			GenerateUnlockDialog d = new GenerateUnlockDialog(context, 
					backgroundColor, title, message, titleTypeface, bodyTypeface, cancelable, titleColor, messageColor);
			d.setNegativeAction(negativeText, negativeListener);
			d.setOkAction(okText, okListener);
			d.setNeutralAction(neutralText, neutralListener);

			return d;
		}

		public GenerateUnlockDialogBuilder setBackgroundColor(int backgroundColor_) {
			backgroundColor = backgroundColor_;
			return this;
		}

		public GenerateUnlockDialogBuilder setCancelable(boolean cancelable_) {
			cancelable = cancelable_;
			return this;
		}

		public GenerateUnlockDialogBuilder setNegativeAction(String negativeText_, GenerateUnlockDialogListener negativeListener_) {
			negativeListener = negativeListener_;
			negativeText = negativeText_;
			return this;
		}

		public GenerateUnlockDialogBuilder setNeutralAction(String neutralText_, GenerateUnlockDialogListener neutralListener_) {
			neutralListener = neutralListener_;
			neutralText = neutralText_;
			return this;
		}

		public GenerateUnlockDialogBuilder setOkAction(String okText_, GenerateUnlockDialogListener okListener_) {
			okListener = okListener_;
			okText = okText_;
			return this;
		}

		public GenerateUnlockDialogBuilder setMessage(String message_) {
			this.message = message_;
			return this;
		}

		public GenerateUnlockDialogBuilder setMessageColor(int messageColor_) {
			this.messageColor = messageColor_;
			return this;
		}
		
		public GenerateUnlockDialogBuilder setBodyTypeface(Typeface typeface_) {
			this.bodyTypeface = typeface_;
			return this;
		}
		
		public GenerateUnlockDialogBuilder setTitle(String title_) {
			this.title = title_;
			return this;
		}
		
		public GenerateUnlockDialogBuilder setTitleColor(int titleColor_) {
			this.titleColor = titleColor_;
			return this;
		}
		
		public GenerateUnlockDialogBuilder setTitleTypeface(Typeface typeface_) {
			this.titleTypeface = typeface_;
			return this;
		}
	}

}
