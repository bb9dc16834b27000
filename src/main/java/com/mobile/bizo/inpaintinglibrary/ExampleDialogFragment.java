/*
 * Shows a full-screen dialog previewing one example picture with its prompt text, a Generate
 * button that hands the picture to the host activity, and either up to three Amazon product tiles
 * or a banner ad. onCreateView first resolves the picture, either as set by newInstance or looked
 * up by name from saved state, and then sets up the image, buttons, prompt and ads in turn. The
 * image is decoded into the canvas bitmap from MainActivity.getCanvasBitmap() and resized once
 * layout gives its parent a size. Banner loading is tried from setupAds and again from
 * markInitialized, because it only proceeds once the fragment is initialized and an ad id is set.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.common.CommonLoadException;
import com.mobile.bizo.inpaintinglibrary.amazon.AmazonItem;
import com.mobile.bizo.inpaintinglibrary.amazon.AmazonItemView;
import com.mobile.bizo.tattoolibrary.BaseTattooFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.Thumbnail;
import com.mobile.bizo.tattoolibrary.TattooItem;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ExampleDialogFragment extends BaseTattooFragment {
	
	/**
	 * The host activity must implement this; onAttach casts the activity to it and fails
	 * otherwise.
	 */
	public static interface ExampleDialogCallback {
		void onGenerate(ExampleDialogFragment dialog, Picture picture);
	}	
	
	/**
	 * The picture is kept only in a field, not in arguments, so after recreation it is null and
	 * onCreateView restores it by name from saved state.
	 */
	public static ExampleDialogFragment newInstance(Picture picture) {
		ExampleDialogFragment fragment = new ExampleDialogFragment();
		fragment.picture = picture;
		return fragment;		
	}
	
	/**
	 * Bundle key under which onSaveInstanceState stores the picture name for restorePicture.
	 */
	protected static final String PICTURE_NAME_KEY = "examplePictureName";
	
	protected ViewGroup adContainer;
	protected ViewGroup amazonContainer;
	
	/**
	 * Kept so onDestroyView can clear their bitmaps; they stay null unless the Amazon branch of
	 * setupAds ran.
	 */
	protected AmazonItemView amazonItem0;
	protected AmazonItemView amazonItem1;
	protected AmazonItemView amazonItem2;
	
	protected ImageView imageView;
		
	protected Picture picture;
	
	/**
	 * Decoded only in the Amazon branch of setupAds and recycled in onDestroyView.
	 */
	protected Bitmap adBitmap;
	protected BitmapDrawable defaultAmazonDrawable;
	
	/**
	 * Ad id for loadBannerAd; stays null unless setupAds chose the banner branch, so the retry
	 * from markInitialized does nothing otherwise.
	 */
	protected String adText;
	
	protected Dialog dialog;
	
	protected ExampleDialogCallback callback;
	
	/**
	 * A null item hides the view and returns it with no image or click listener. Otherwise the
	 * image URL is loaded with a loading animation as placeholder and the default drawable on
	 * error, and a click opens the item's link.
	 */
	protected AmazonItemView loadAmazonItem(View view, int id, final AmazonItem amazonItem, Bitmap adBitmap, Drawable defaultAmazonDrawable) {
		AmazonItemView amazonItemView = (AmazonItemView)view.findViewById(id);
		if(amazonItem == null) {
			amazonItemView.setVisibility(View.GONE);
			return amazonItemView;
		} else {
			amazonItemView.setVisibility(View.VISIBLE);
		}
	
		Picasso.get().load(Uri.parse(amazonItem.getImageUrl())).placeholder(com.mobile.bizo.inpaintinglibrary.R.drawable.example_dialog_amazon_loading_animation).error(this.defaultAmazonDrawable).into(amazonItemView);
		amazonItemView.setAdBitmap(adBitmap);
		amazonItemView.setBgColor(Color.argb(255, 255, 255, 255));
		amazonItemView.setPressedTintColor(Color.argb(32, 0, 0, 0));
		amazonItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowserUtils.openUrl(getContext(), amazonItem.getLink());
			}
		});
					
		return amazonItemView;
	}
	
	protected void setupBackButton(View view) {
		view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_backContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ExampleDialogFragment.this.dismiss();
			}
		});
		
	}
	
	protected void setupAds(View view) {
		View bannerContainer = view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_bannerContainer);
		adContainer = (ViewGroup)view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_adContainer);
		amazonContainer = (ViewGroup)view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_amazonContainer);
		
		// disable/enable amazon/ad banner
		adContainer.setVisibility(View.GONE);
		amazonContainer.setVisibility(View.GONE);
		
		// Pro users get no ads, so the whole banner area is hidden.
		if(AppConsts.isProVersion(getContext())) {
			bannerContainer.setVisibility(View.GONE);
			return;
		}
		
		// select items for Amazon
		List<AmazonItem> amazonItems = ((InpaintingBaseActivity)getTattooApp()).getAmazonItems().getItemsFor(picture.getKey2());
		String fallbackText = ((InpaintingBaseActivity)getTattooApp()).getExampleAdId();
		
		// initialize Amazon
		if(((InpaintingBaseActivity)getTattooApp()).isAmazonBannerEnabled() && !amazonItems.isEmpty()) {
			amazonContainer.setVisibility(View.VISIBLE);

			adBitmap = BitmapFactory.decodeResource(getResources(), com.mobile.bizo.inpaintinglibrary.R.drawable.example_dialog_ad);
			defaultAmazonDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), com.mobile.bizo.inpaintinglibrary.R.drawable.example_dialog_amazon_default));
			
			// Only the first three items are used. With two items, slots 0 and 1 are filled and
			// slot 2 stays null, so the third tile is hidden by loadAmazonItem.
			AmazonItem amazonItem0 = null, amazonItem1 = null, amazonItem2 = null;
			if(amazonItems.size() > 0) {
				amazonItem0 = amazonItems.get(0);
			}
			if(amazonItems.size() > 1) {
				amazonItem1 = amazonItems.get(1);
			}
			if(amazonItems.size() > 2) {
				amazonItem2 = amazonItems.get(2);
			}

			this.amazonItem0 = loadAmazonItem(view, com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_amazonItem0, amazonItem0, adBitmap, defaultAmazonDrawable);
			this.amazonItem1 = loadAmazonItem(view, com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_amazonItem1, amazonItem1, adBitmap, defaultAmazonDrawable);
			this.amazonItem2 = loadAmazonItem(view, com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_amazonItem2, amazonItem2, adBitmap, defaultAmazonDrawable);
		} else if(!TextUtils.isEmpty(fallbackText)) {
			// otherwise use banner ad
			adContainer.setVisibility(View.VISIBLE);

			// The banner size must be set before loadBannerAd shows the ad.
			adSize = AdSize.LARGE_BANNER;
			
			// load banner ad
			this.adText = fallbackText;
			// Returns false if the fragment is not initialized yet; markInitialized then calls it
			// again.
			loadBannerAd();
		} else {
			// Neither Amazon items nor an ad id exist, so the empty banner area is hidden.
			bannerContainer.setVisibility(View.GONE);
		}		
	}
	
	protected void setupGenerateButton(View view) {
		view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_generate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// callback is set in onAttach; the check guards clicks before that.
				if(callback != null) {
					callback.onGenerate(ExampleDialogFragment.this, picture);
				}
			}
		});
	}
	
	protected void setupImage(View view) {
		imageView = (ImageView)view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_image);
		
		reloadTattooStoreOrStartService();
		
		final Bitmap canvasBitmap = MainActivity.getCanvasBitmap();
		
		try {
			// The picture is decoded into the existing canvas bitmap rather than into a new one.
			BitmapUtils.decodeInto(new BitmapUtils.InputStreamSource() {
				@Override
				public InputStream getInputStream() throws CommonLoadException, IOException {
					return picture.openStream(getContext());
				}
			}, canvasBitmap);		
		} catch(IOException e) {
			// the canvas would still hold a previous picture, so clear it
			canvasBitmap.eraseColor(Color.TRANSPARENT);
		}
		
		// Sizing waits for a layout pass in which the parent has a nonzero size, then removes the
		// listener so it runs once.
		if(canvasBitmap != null && canvasBitmap.getHeight() > 0 && canvasBitmap.getWidth() > 0) {
			final View parent = (View)imageView.getParent();
			parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {					
					if(parent.getWidth() > 0 && parent.getHeight() > 0) {
						// Upscaling is capped at 1.5 times the bitmap. Bitmap 400x300 in a
						// 1080x1500 parent: maxWidth 600, maxHeight 450, height from width
						// 600*300/400 = 450, so 600x450.
						int maxWidth = (int)Math.min(1.5f * canvasBitmap.getWidth(), parent.getWidth());
						int maxHeight = (int)Math.min(1.5f * canvasBitmap.getHeight(), parent.getHeight());
						int resultWidth = maxWidth;
						int resultHeight = (int)((1f * maxWidth) * canvasBitmap.getHeight() / canvasBitmap.getWidth());
						
						// Fit to height instead when width-based height is too tall. Bitmap
						// 300x600 in a 1080x700 parent: maxWidth 450, maxHeight 700, height 900
						// exceeds 700, so 350x700.
						if(resultHeight > maxHeight) {
							resultHeight = maxHeight;
							resultWidth = (int)((1f * maxHeight) * canvasBitmap.getWidth() / canvasBitmap.getHeight());
						}
						
						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						params.width = resultWidth;
						params.height = resultHeight;
						imageView.setLayoutParams(params);
						
						parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
		
		// The bitmap is set whether or not the resize listener was added.
		imageView.setImageBitmap(canvasBitmap);
	}
	
	protected void setupPrompt(View view) {
		final TextFitTextView prompt = (TextFitTextView)view.findViewById(com.mobile.bizo.inpaintinglibrary.R.id.exampleDialog_prompt);
		
		// Text size depends on the prompt's measured height, which is known only just before
		// drawing. Height 400 gives a max size of 60; returning true lets the draw go ahead.
		prompt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int maxHeight = prompt.getHeight();
				
				if(maxHeight > 0) {
					prompt.setMaxSize((int)(maxHeight * 0.15f));
					prompt.setMaxLines(6);
					prompt.setText(picture.getKey2());
					
					prompt.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Does nothing without a bundle or a stored name. Otherwise scans the Picture children of each
	 * store category and takes the first with a matching name; picture stays null if none matches.
	 */
	protected void restorePicture(Bundle savedInstanceState) {
		String pictureName = null;
		if(savedInstanceState != null) {
			pictureName = savedInstanceState.getString(PICTURE_NAME_KEY);
		}
		
		if(TextUtils.isEmpty(pictureName)) {
			return;
		}
		
		List<TattooItem> tattooItems = getTattooApp().getTattooStore().getCategoriesMaybeWait(false);
		
		if(tattooItems != null) {
			outerLoop:
			for(TattooItem tattooItem : tattooItems) {
				for(Thumbnail thumbnail : tattooItem.getChildren()) {
					if(thumbnail instanceof Picture) {
						Picture picture = (Picture)thumbnail;
						if(picture.getName().equals(pictureName)) {
							this.picture = picture;
							break outerLoop;
						}
					}
				}			
			}
		}				
	}
		
	protected boolean loadBannerAd() {
		// All three are needed: the container from setupAds, an ad id from the banner branch, and
		// the initialized flag set by markInitialized.
		if(adContainer != null && adText != null && initialized) {
			showBannerAd(adText, adContainer, false);
			return true;
		}
		
		return false;
	}

	/* Overrides */	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback fails at attach time with a clearer
			// message.
			callback = (ExampleDialogCallback)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnExampleDialogCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with a fullscreen no-title theme makes the dialog cover the screen.
		setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.mobile.bizo.inpaintinglibrary.R.layout.inpainting_example_dialog, container, false);
		
		// The picture is null after recreation, because newInstance sets only the field.
		if(picture == null) {
			restorePicture(savedInstanceState);
			
			// If no stored picture matches, dismiss() is called and the view is returned without
			// setting up any of its parts.
			if(picture == null) {
				dismiss();
				return view;
			}
		}
		
		// Each setup step below reads picture, so they must follow its resolution.
		setupImage(view);
		
		setupBackButton(view);
		setupGenerateButton(view);
		
		setupPrompt(view);
		
		//ads: 
		setupAds(view);
		
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		// Must be requested before the dialog's content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(imageView != null) {
			// The canvas bitmap is only detached here, not recycled, since it comes from
			// MainActivity.
			imageView.setImageBitmap(null);
		}
		
		AmazonItemView[] amazonItems = new AmazonItemView[] {
			amazonItem0, amazonItem1, amazonItem2
		};
		
		for(AmazonItemView amazonItem : amazonItems) {
			if(amazonItem != null) {
				// Tiles drop their references before the bitmaps they use are recycled below.
				amazonItem.setImageBitmap(null);
				amazonItem.setAdBitmap(null);
			}
		}
		
		if(adBitmap != null) {
			adBitmap.recycle();
			adBitmap = null;
		}
		
		if(defaultAmazonDrawable != null && defaultAmazonDrawable.getBitmap() != null) {
			defaultAmazonDrawable.getBitmap().recycle();
			defaultAmazonDrawable = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null name makes restorePicture return early, and the dialog is then dismissed.
		outState.putString(PICTURE_NAME_KEY, picture != null ? picture.getName() : null);
	}

	@Override
	protected void markInitialized() {
		// Retries the banner that setupAds may have requested before the fragment was initialized.
		super.markInitialized();
		
		//ads:
		loadBannerAd();
	}
}
