/*
 * Shows a full-screen dialog after a photo is saved: a row with a thumbnail and the save path, one
 * to three share buttons, and either a three-choice feedback panel or an ad. The host activity
 * must implement OnShareCallback, checked in onAttach, and receives menu and feedback-action
 * clicks. Callers pass the photo through setPhoto, which may run before or after onCreateView;
 * both paths call updateThumbLayout, which does nothing until the views and the URI exist. The
 * photo URI and size survive recreation through the saved-instance bundle. A persisted show
 * counter, raised on each fresh open, lets feedback take the ad's place only on alternate opens.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.MediaUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.ShareIntents;
import com.mobile.bizo.rating.RatingManager;
import com.mobile.bizo.tattoolibrary.social.UsersContentUploader;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareDialogFragment extends BaseTattooFragment {
	/**
	 * Implemented by the host activity; onAttach casts the activity to it, so every call goes to
	 * that activity.
	 */
	public static interface OnShareCallback {
		public void onMenuClicked(ShareDialogFragment dialog);
		public void onFeedbackGoodAction(ShareDialogFragment dialog);
		public void onFeedbackOtherAction(ShareDialogFragment dialog);
	}

	/**
	 * Fractions of screen width and height that bound the thumbnail; getThumbSize uses both, while
	 * updateThumbLayout uses only the width ratio as its cap.
	 */
	protected static final float MAX_THUMB_WIDTH_RATIO = 0.375f;
	protected static final float MAX_THUMB_HEIGHT_RATIO = 0.16f;

	/**
	 * Extra layout weight added to the pre-options container while its publish option is visible,
	 * e.g. a base weight of 40 becomes 100.
	 */
	protected static final float FEEDBACK_PRE_OPTIONS_WEIGHT = 60f;
	
	protected static final String SAVED_PHOTO_URI_KEY = "savedPhotoUri";
	protected static final String SAVED_PHOTO_WIDTH_KEY = "photoWidth";
	protected static final String SAVED_PHOTO_HEIGHT_KEY = "photoHeight";
	
	protected OnShareCallback shareCallback;
	protected Dialog dialog;
	
	protected LinearLayout preOptionsContainer;
	/**
	 * Weight read from the layout before any change, so updatePreOptionsWeight can add to it again
	 * and again without the extra piling up.
	 */
	protected float preOptionsBaseWeight;
	protected ViewGroup preOptionsRoot;
	protected ViewGroup backContainer;
	protected ViewGroup optionsContainer;
	protected ViewGroup upperOptionsContainer;
	protected ImageView upperOptionFirst;
	protected ImageView upperOptionSecond;
	protected ImageView upperOptionThird;
	/**
	 * Fixed first-second-third order; getUpperOptionViews takes the first three entries by index
	 * when three targets are shown.
	 */
	protected List<ImageView> upperOptions;
	protected ViewGroup adContainer;
	protected ImageView thumbView;
	protected TextFitTextView savePathText;
	protected View pathSeparator;
	protected View menuView;
	
	protected ViewGroup feedbackContent;
	protected TextView feedbackText;
	protected View feedbackTextSeparator;
	
	protected ViewGroup feedbackGood;
	protected ViewGroup feedbackNeutral;
	protected ViewGroup feedbackBad;
	
	protected TextFitTextView feedbackGoodText;
	protected TextFitTextView feedbackNeutralText;
	protected TextFitTextView feedbackBadText;
	
	protected TextView feedbackActionText;
	protected Button feedbackActionButton;
	
	protected AdView adView;
	
	/**
	 * Saved photo and its pixel size; the size sets the thumbnail aspect ratio and defaults to 256
	 * when a restored bundle lacks it.
	 */
	protected Uri photoUri;
	protected int photoWidth;
	protected int photoHeight;

	/**
	 * Gives the thumbnail bounds from the display size, e.g. on a 1080x1920 screen
	 * (int)(1080*0.375)=405 by (int)(1920*0.16)=307.
	 */
	public static Point getThumbSize(Context context) {
		int thumbMaxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * MAX_THUMB_WIDTH_RATIO);
		int thumbMaxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * MAX_THUMB_HEIGHT_RATIO);
		return new Point(thumbMaxWidth, thumbMaxHeight);
	}
	
	/**
	 * Maps a target count to view slots: one uses the middle view, two use the first and third,
	 * and three use all in order. Zero or any count above three gives an empty list, so no option
	 * is set up.
	 */
	private List<ImageView> getUpperOptionViews(int suggestedCount) {
		// Selects which views to take to show suggested count of shares options
		List<ImageView> result = new ArrayList<ImageView>();
		if (suggestedCount <= 3) {
			if (suggestedCount == 1) {
				result.add(upperOptionSecond);
			} else if(suggestedCount == 2) {
				result.add(upperOptionFirst);
				result.add(upperOptionThird);
			} else {
				for(int i = 0; i < suggestedCount; i++) 
					result.add(upperOptions.get(i));
			}
		}
		return result;
	}
	
	/**
	 * The share URI is resolved at click time, so it reflects the current photoUri; when no app
	 * handles the intent only a toast appears. The target's own Intent object is reused, so each
	 * click overwrites its EXTRA_STREAM.
	 */
	private void setupShareOption(ImageView view, final ShareIntents.ShareTarget target) {
		view.setImageResource(target.iconRes);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = target.intent;
				if(ShareIntents.canResolveIntent(getActivity(), intent)) {
					intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		});
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps at most the first two app-specific targets and always appends a generic other target,
	 * so the list holds one to three entries and getUpperOptionViews never gets more than three.
	 * Views not chosen are hidden with GONE, removing them from the layout.
	 */
	private void setupShareOptions() {
		List<ShareIntents.ShareTarget> shareTargets = ShareIntents.getShareTargets(getActivity(), null, getString(R.string.app_name), getString(R.string.share_text));
		while(shareTargets.size() > 2) 
			shareTargets.remove(2);
		
		shareTargets.add(ShareIntents.createOtherShareTarget(getActivity(), null, getString(R.string.app_name), getString(R.string.share_text)));
		
		List<ImageView> activeOptions = getUpperOptionViews(shareTargets.size());
		for (int i = 0; i < Math.min(shareTargets.size(), activeOptions.size()); i++) {
			setupShareOption(activeOptions.get(i), shareTargets.get(i));
		}
		
		for(View upperOption : upperOptions) {
			if(!activeOptions.contains(upperOption))
				upperOption.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Feedback needs the main task resumed, no earlier click on a feedback action, and an even
	 * show count. onCreateView increments the count after this check, so if the count starts at
	 * zero the panel appears on opens 1, 3, 5 and so on.
	 */
	public static boolean shouldShowFeedback(TattooLibraryApp app) {
		boolean mainTaskResumed = app.isMainTaskResumed();
		if(!mainTaskResumed)
			return false;
		
		boolean shareFeedbackClicked = UsageManager.isShareFeedbackClicked(app);
		if(shareFeedbackClicked) // Do not show share feedback if user has clicked action that user was redirected to after rating
			return false;
		
		int shareFeedbackShowsCount = UsageManager.getShareFeedbackShowsCount(app);
		if((shareFeedbackShowsCount % 2) != 0) // Show feedback only with every 2 launch of share screen
			return false;
		
		return true;
	}
	
	/**
	 * Prefers an AdMob medium rectangle; the fallback unit is tried only when no AdMob unit id is
	 * set, and with neither nothing loads. onCreateView calls this only when the feedback panel is
	 * not shown.
	 */
	protected void setupAds(View view) {
		String adMobAdUnitId = getTattooApp().getShareAdMobAdUnitId();
		String fallbackAdUnitId = getTattooApp().getShareFallbackAdUnitId();
		if (!TextUtils.isEmpty(adMobAdUnitId)) {
			loadAdMobBanner(adMobAdUnitId, AdSize.MEDIUM_RECTANGLE);
		} else if (!TextUtils.isEmpty(fallbackAdUnitId)) {
			loadSecondaryAd(fallbackAdUnitId);
		}
	}
	
	protected boolean loadSecondaryAd(String adUnit) {
		return loadFallbackAd(adUnit);
	}
	
	/**
	 * Loads nothing here and reports false; subclasses may override it.
	 */
	protected boolean loadFallbackAd(String adUnit) {
		return false;
	}
	
	/**
	 * Returns false before creating any view for the pro version. The AdView is added to the
	 * container before loading; if loadAd throws, adView is cleared so the lifecycle methods skip
	 * it. Load failures reported later only reach the log.
	 */
	protected boolean loadAdMobBanner(String adUnit, AdSize adSize) {
		if (AppConsts.isProVersion(getActivity()))
			return false;
		
		adView = new AdView(getActivity());
	    adView.setAdSize(adSize);
	    adView.setAdUnitId(adUnit);
	    adContainer.addView(adView);
	    
	    adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				super.onAdFailedToLoad(error);
				Logger.error("ShareDialogFragment", "failed to load admob ad: "+error.toString());
			}
		});
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
		try {
			adView.loadAd(adRequest);
			return true;
		} catch (Exception e) {
			Logger.error("ShareDialogFragment", "failed to add admob ad", e);
			adView = null;
		}
		
		return false;
	}

	/**
	 * Returns true only when the layout has the feedback panel and shouldShowFeedback allows it;
	 * otherwise the panel, if present, is hidden. The result decides whether onCreateView loads an
	 * ad instead.
	 */
	protected boolean setupFeedbackViews(View view) {
		feedbackContent = (ViewGroup) view.findViewById(R.id.share_feedback_content);
		if(feedbackContent == null)
			return false;
		
		boolean shouldShowFeedback = shouldShowFeedback(getTattooApp());
		feedbackContent.setVisibility(shouldShowFeedback ? View.VISIBLE : View.GONE);
		
		if(!shouldShowFeedback)
			return false;
		
		feedbackText = (TextView) view.findViewById(R.id.share_feedback_text);
		feedbackTextSeparator = view.findViewById(R.id.share_feedback_text_separator);
		
		
		feedbackBad = (ViewGroup) view.findViewById(R.id.share_feedback_bad);
		feedbackNeutral = (ViewGroup) view.findViewById(R.id.share_feedback_neutral);
		feedbackGood = (ViewGroup) view.findViewById(R.id.share_feedback_good);
		
		feedbackBadText = (TextFitTextView) view.findViewById(R.id.share_feedback_bad_text);
		feedbackNeutralText = (TextFitTextView) view.findViewById(R.id.share_feedback_neutral_text);
		feedbackGoodText = (TextFitTextView) view.findViewById(R.id.share_feedback_good_text);
		
		feedbackActionText = (TextView) view.findViewById(R.id.share_feedback_action_text);
		feedbackActionButton = (Button) view.findViewById(R.id.share_feedback_action);

		new TextFitHelper().addViews(feedbackBadText,
							  feedbackNeutralText,
							  feedbackGoodText);
		
		feedbackGood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFeedbackSelected(FeedbackRating.GOOD);
			}
		});
		
		feedbackNeutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFeedbackSelected(FeedbackRating.NEUTRAL);
			}
		});

		feedbackBad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFeedbackSelected(FeedbackRating.BAD);
			}
		});
		
		return true;
	}
	
	/**
	 * name() forms the analytics suffix, e.g. feedback_GOOD and feedback_action_GOOD.
	 */
	protected static enum FeedbackRating {
		GOOD,
		NEUTRAL,
		BAD
	}
	
	/**
	 * With the stored rate_share_filtering_enabled flag on (default off), only GOOD leads to the
	 * good-action callback; otherwise every rating does.
	 */
	protected void onFeedbackSelected(final FeedbackRating feedback) {
		getTattooApp().logEvent("feedback_"+feedback.name());
		if(PrefsUtil.getBoolean(getActivity(), "rate_share_filtering_enabled", Boolean.FALSE)) {
			showFilteredFeedbackPrompt(feedback);
		} else {
			showFeedbackPrompt(feedback);
		}
	}

	/**
	 * Shows feedback prompt whose action always leads to the good feedback callback
	 * @param feedback which feedback option was selected
	 */
	protected void showFeedbackPrompt(final FeedbackRating feedback) {
		if(feedback == FeedbackRating.GOOD) {
			feedbackActionText.setText(R.string.share_feedback_good_action_info);
		} else if(feedback == FeedbackRating.BAD) {
			feedbackActionText.setText(R.string.share_feedback_bad_action_info);
		} else {
			feedbackActionText.setText(R.string.share_feedback_neutral_action_info);
		}
		// The button label and callback are the same for all three ratings; only the info text
		// differs.
		feedbackActionButton.setText(R.string.share_feedback_good_action);
		feedbackActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCallback.onFeedbackGoodAction(ShareDialogFragment.this);
				// Persisting the click makes shouldShowFeedback return false from then on.
				UsageManager.setShareFeedbackClicked(getActivity(), true);
				getTattooApp().logEvent("feedback_action_"+feedback.name());
			}
		});

		// Hides the question once a rating is picked, leaving the action text and button.
		feedbackTextSeparator.setVisibility(View.GONE);
		feedbackText.setVisibility(View.GONE);
		
		// Exactly one rating ends up selected, so its selected drawable state shows the choice.
		feedbackGood.setSelected(feedback == FeedbackRating.GOOD);
		feedbackBad.setSelected(feedback == FeedbackRating.BAD);
		feedbackNeutral.setSelected(feedback == FeedbackRating.NEUTRAL);
		
		// Here any rating can open the rating dialog when the manager allows it; the null check
		// covers a missing main activity.
		RatingManager ratingManager = getMainActivity() != null ? getMainActivity().ratingManager : null;
		if(ratingManager != null && ratingManager.shouldShowRatingDialog()) {
			ratingManager.showRatingDialog(getMainActivity());
		}
	}

	/**
	 * Shows feedback prompt with only one option. Depending on what option
	 * was selected, the action leads to the good feedback callback ("GOOD")
	 * or to the other feedback callback ("NEUTRAL", "BAD")
	 * @param feedback which feedback option was selected
	 */
	protected void showFilteredFeedbackPrompt(final FeedbackRating feedback) {
		// Shared by NEUTRAL and BAD, routing them to onFeedbackOtherAction instead of the
		// good-action callback.
		View.OnClickListener actionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCallback.onFeedbackOtherAction(ShareDialogFragment.this);
				UsageManager.setShareFeedbackClicked(getActivity(), true);
				getTattooApp().logEvent("feedback_action_" + feedback.name());
			}
		};
		if(feedback == FeedbackRating.GOOD) {
			feedbackActionText.setText(R.string.share_feedback_good_action_info);
			feedbackActionButton.setText(R.string.share_feedback_good_action);
			feedbackActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareCallback.onFeedbackGoodAction(ShareDialogFragment.this);
					UsageManager.setShareFeedbackClicked(getActivity(), true);
					getTattooApp().logEvent("feedback_action_"+feedback.name());
				}
			});
			// Unlike the unfiltered prompt, only a GOOD rating can open the rating dialog here.
			RatingManager ratingManager = getMainActivity() != null ? getMainActivity().ratingManager : null;
			if(ratingManager != null && ratingManager.shouldShowRatingDialog()) {
				ratingManager.showRatingDialog(getMainActivity());
			}
		} else if(feedback == FeedbackRating.BAD) {
			feedbackActionText.setText(R.string.share_feedback_bad_action_info);
			feedbackActionButton.setText(R.string.share_feedback_bad_action);
			feedbackActionButton.setOnClickListener(actionClickListener);
		} else {
			feedbackActionText.setText(R.string.share_feedback_neutral_action_info);
			feedbackActionButton.setText(R.string.share_feedback_neutral_action);
			feedbackActionButton.setOnClickListener(actionClickListener);
		}
		
		feedbackTextSeparator.setVisibility(View.GONE);
		feedbackText.setVisibility(View.GONE);

		feedbackGood.setSelected(feedback == FeedbackRating.GOOD);
		feedbackBad.setSelected(feedback == FeedbackRating.BAD);
		feedbackNeutral.setSelected(feedback == FeedbackRating.NEUTRAL);
	}
	
	/**
	 * When upload is off the container turns INVISIBLE, not GONE, so it keeps its share of the
	 * weighted layout; preOptionsRoot and the base weight then stay unset.
	 */
	protected void setupPreOptions(View view) {
		preOptionsContainer = (LinearLayout) view.findViewById(R.id.share_preoptions_container);
		if(!isPreOptionsEnabled()) {
			preOptionsContainer.setVisibility(View.INVISIBLE);
			return;
		}
		
		// Must be read before updatePreOptionsWeight first changes these params.
		preOptionsBaseWeight = ((LinearLayout.LayoutParams) preOptionsContainer.getLayoutParams()).weight;
		preOptionsRoot = (ViewGroup) view.findViewById(R.id.share_preoptions_root);
		preOptionsRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A photo already published only gets an info toast; otherwise photoUri is
				// uploaded, and on success the weight is recomputed from the new published state.
				if(hasPublishedPhoto()) {
					Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
				} else if(photoUri != null) {
					FragmentActivity activity = getActivity();
					if(activity != null) {
						((MainActivity)activity).getUsersContentManager().upload(photoUri, true, new UsersContentUploader.UploadCallback() {
							@Override
							public void onFailed(UsersContentUploader uploader, boolean userCanceled) {
								// A cancel by the user fails quietly; only other failures show an
								// error toast.
								if(!userCanceled) {
									Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onSucceeded(UsersContentUploader uploader) {
								updatePreOptionsWeight();
								Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		});
		
		updatePreOptionsWeight();
	}
	
	protected boolean hasPublishedPhoto() {
		return ResultPhotoFragment.isPhotoPublished(((TattooLibraryApp) getActivity().getApplication()), photoUri);
	}
	
	/**
	 * Both users-content switches must be on; updatePreOptionsWeight checks this again before
	 * touching preOptionsRoot.
	 */
	protected boolean isPreOptionsEnabled() {
		TattooLibraryApp app = (TattooLibraryApp) getActivity().getApplication();
		return app.isUsersContentEnabled() && app.isUsersContentUploadEnabled();
	}
	
	/**
	 * Fails fast with a ClassCastException naming the activity if it does not implement
	 * OnShareCallback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			shareCallback = (OnShareCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnShareCallback");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_dialog, container, false);

		backContainer = (ViewGroup) view.findViewById(R.id.share_back_container);
		adContainer = (ViewGroup) view.findViewById(R.id.share_ad_container);
		menuView = view.findViewById(R.id.share_menu);
		
		thumbView = (ImageView) view.findViewById(R.id.share_thumb);
		pathSeparator = view.findViewById(R.id.share_path_separator);
		savePathText = (TextFitTextView) view.findViewById(R.id.share_save_path);
		optionsContainer = (ViewGroup) view.findViewById(R.id.share_options_container);
		upperOptionsContainer = (ViewGroup) view.findViewById(R.id.share_upper_options_container);
		upperOptionFirst = (ImageView) view.findViewById(R.id.share_upper_option_first);
		upperOptionSecond = (ImageView) view.findViewById(R.id.share_upper_option_second);
		upperOptionThird = (ImageView) view.findViewById(R.id.share_upper_option_third);

		// Arrays.asList gives a fixed-size list, which is only read by index and membership.
		upperOptions = Arrays.asList(upperOptionFirst,
									 upperOptionSecond,
									 upperOptionThird);
		
		backContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		menuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				shareCallback.onMenuClicked(ShareDialogFragment.this);
			}
		});
		
		// Restores the photo after recreation; 256 stands in for a missing size.
		if(savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI_KEY);
			photoWidth = savedInstanceState.getInt(SAVED_PHOTO_WIDTH_KEY, 256);
			photoHeight = savedInstanceState.getInt(SAVED_PHOTO_HEIGHT_KEY, 256);
		}
		
		// Needs the views found above; if setPhoto has not run and nothing was restored, it
		// returns without effect and setPhoto applies the layout later.
		updateThumbLayout();
		
		setupShareOptions();
		
		if(!setupFeedbackViews(view)) {
			setupAds(view);
		}
		
		// Counts only fresh opens, not recreations, and runs after the feedback check, so this
		// open's decision uses the previous count.
		if(savedInstanceState == null) {
			UsageManager.incrementShareFeedbackShowsCount(getTattooApp());
		}
		
		setupPreOptions(view);
		
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		// Removes the window title; this must come before the dialog's content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public void onResume() {
		// AdView lifecycle calls are forwarded only when an ad view was created and its load did
		// not throw.
		if(adView != null)
			adView.resume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(adView != null)
			adView.pause();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		// Drops the bitmap reference held by the thumbnail when the view hierarchy is torn down.
		if(thumbView != null) {
			thumbView.setImageBitmap(null);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVED_PHOTO_URI_KEY, photoUri);
		outState.putInt(SAVED_PHOTO_WIDTH_KEY, photoWidth);
		outState.putInt(SAVED_PHOTO_HEIGHT_KEY, photoHeight);
	}
	
	/**
	 * May run before the view exists; the values are then applied by updateThumbLayout during
	 * onCreateView.
	 */
	public void setPhoto(Uri savedUri, int photoWidth, int photoHeight) {
		this.photoUri = savedUri;
		this.photoWidth = photoWidth;
		this.photoHeight = photoHeight;
		updateThumbLayout();
	}
	
	/**
	 * While unpublished, the publish root is visible and the weight is base plus
	 * FEEDBACK_PRE_OPTIONS_WEIGHT; once published, the root turns INVISIBLE and the base weight
	 * returns.
	 */
	protected void updatePreOptionsWeight() {
		if(isPreOptionsEnabled()) {
			boolean showPreOptions = !hasPublishedPhoto();
			preOptionsRoot.setVisibility(showPreOptions ? View.VISIBLE : View.INVISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) preOptionsContainer.getLayoutParams();
			params.weight = preOptionsBaseWeight + (showPreOptions ? FEEDBACK_PRE_OPTIONS_WEIGHT : 0f);
			preOptionsContainer.setLayoutParams(params);
		}
	}

	/**
	 * Sizes the thumb and path text as weights in their row. E.g. row weight 20 of parent sum 100
	 * on a 1080x1920 screen gives rowHeight 384; a 1000x2000 photo is 192 px wide, under the 405
	 * cap; with row weight sum 10 the thumb weight is 192*10/1080, about 1.78.
	 */
	protected synchronized void updateThumbLayout() {
		if(thumbView == null || pathSeparator == null || savePathText == null || photoUri == null)
			return;
		
		LinearLayout row = (LinearLayout) thumbView.getParent();

		// Part of the screen height taken by the thumb row
		float rowHeightRatio = ((LinearLayout.LayoutParams) row.getLayoutParams()).weight / ((LinearLayout) row.getParent()).getWeightSum();
		float rowWeightSum = row.getWeightSum();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int rowHeight = (int) (rowHeightRatio * getResources().getDisplayMetrics().heightPixels);
		float screenWidthF = screenWidth;
		// Thumb width keeps the photo aspect ratio at row height, limited by the max width ratio
		int thumbWidth = Math.min((int) (MAX_THUMB_WIDTH_RATIO * screenWidthF), (int) (photoWidth * 1f * rowHeight / photoHeight));

		LinearLayout.LayoutParams thumbParams = (LinearLayout.LayoutParams) thumbView.getLayoutParams();

		thumbParams.weight = thumbWidth * rowWeightSum / screenWidthF;
		
		thumbView.setLayoutParams(thumbParams);
		
		// Picasso's fit() waits until the view is measured, so the thumbnail follows the new
		// weight.
		loadThumbnail();
		
		// A zero photoHeight makes the float ratio infinite, which casts to Integer.MAX_VALUE so
		// the width cap applies, or NaN if the numerator is also zero, which casts to 0.
		float sepWeight = ((LinearLayout.LayoutParams) pathSeparator.getLayoutParams()).weight;
		
		LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) savePathText.getLayoutParams();

		// The path text takes whatever weight the thumb and separator leave in the row.
		textParams.weight = rowWeightSum - thumbParams.weight - sepWeight;
		savePathText.setLayoutParams(textParams);
		
		updateSavePathText();
		
		// Tapping the row opens the photo in a viewer with read permission granted; nothing
		// happens when no app can view it.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(getShareUri(), "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				if(ShareIntents.canResolveIntent(getActivity(), intent)) {
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Falls back to the raw URI string when no file path can be resolved.
	 */
	protected synchronized void updateSavePathText() {
		if(savePathText != null && photoUri != null) {
			String path = MediaUtils.getPath(getActivity(), photoUri);
			if(TextUtils.isEmpty(path))
				path = photoUri.toString();

			savePathText.setText(getString(R.string.share_dialog_save_label)+" "+path);
		}
	}
	
	protected double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
	
	/**
	 * Builds a FileProvider content URI under the package name plus .shareprovider; opening a
	 * stream first sends an unreadable file into the fallback. An empty path or any failure
	 * returns the original photoUri.
	 */
	protected Uri getShareUri() {
		String photoPath = MediaUtils.getPath(getActivity(), photoUri);
		
		Uri shareUri = null;
		if(!TextUtils.isEmpty(photoPath)) {
			File imageFile = new File(photoPath);
			FileInputStream stream = null;
			try {
				try {
					stream = new FileInputStream(imageFile);
					shareUri = FileProvider.getUriForFile(
							getActivity(), getActivity().getPackageName() + ".shareprovider", imageFile);
				} catch (Exception ex1) {
					Logger.warn("ShareDialogFragment", "No direct access to uri: "+shareUri);
				}
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (Exception ex) {}
				}
			}
		}
		if(shareUri == null) {
			shareUri = photoUri;
		}
		return shareUri;
	}
	
	/**
	 * Dereferences getMainActivity without a check; the image loads asynchronously into thumbView,
	 * scaled to its size by fit().
	 */
	protected void loadThumbnail() {
		getMainActivity().getPicasso().load(photoUri).fit().into(thumbView);	
	}
}
