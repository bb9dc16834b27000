/*
 * Shows generated sketch results one photo at a time on top of ResultPhotoFragment, adding save,
 * try, share, pro, back, report, paging, feedback and NSFW-cover controls. Per-photo state lives
 * in two parallel lists, savedPhotos and nsfwUnlocked, sized from the "photosUris" argument and
 * indexed by the "photoIndex" argument; both are restored from and written back to the
 * instance-state bundle. Every loadPhoto call refreshes the cover, save label, page indicator and
 * feedback panel, and the cover in turn decides whether save, share and try are visible. User
 * choices leave through the Callback the host activity implements, and feedback or reports can
 * upload the job's input and outputs with FeedbackUploadTask.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AsyncTaskUtils;
import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.MediaUtils;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.FilePicture;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.PicturesManager;
import com.mobile.bizo.tattoolibrary.ResultPhotoFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentItem;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SketchResultFragment extends ResultPhotoFragment {
  /**
   * Argument key for the per-photo NSFW tag list; getPhotoNsfwTag reads the same literal value.
   */
  public static final String KEY_PHOTOS_NSFW = "photosNSFWS";

  /**
   * The bundle keys made from these prefixes get the photo index appended, e.g. "saveResult_0" and
   * "unlockedNSFW_0" for the first photo.
   */
  protected static final String KEY_SAVE_RESULT_PREFIX = "saveResult_";
  protected static final String KEY_UNLOCKED_NSFW_PREFIX = "unlockedNSFW_";
  protected static final String KEY_FEEDBACK_CAN_SHOW = "feedbackCanShow";
  protected static final String KEY_FEEDBACK_CLOSED = "feedbackClosed";
  protected static final String KEY_REPORTED = "reported";

  /**
   * Once the persisted close count reaches this value, updateFeedbackVisibility keeps the panel
   * hidden in every later result screen.
   */
  protected static final int FEEDBACK_MAX_COUNT = 3;

  protected AlertDialog reportDialog;

  protected AlertDialog feedbackDialog;

  protected TextFitButton shareButton;
  protected TextFitButton proButton;
  protected TextFitTextView pageIndicator;
  protected TextFitButton saveButton;
  protected TextFitButton tryButton;
  protected ViewGroup feedbackContainer;
  protected View reportButton;
  protected View backButton;
  protected ViewGroup nsfwContainer;
  protected TextView nsfwText;

  protected Callback actionListener;

  /**
   * One entry per photo, null until that photo has been copied by saveResultImage; its size is
   * also the page count shown by the indicator.
   */
  protected ArrayList<SavedPhoto> savedPhotos;
  /**
   * Parallel to savedPhotos: true once the user tapped the NSFW cover of that photo.
   */
  protected ArrayList<Boolean> nsfwUnlocked;

  /**
   * feedbackCanShow turns true when the last photo is loaded; feedbackClosed turns true on close,
   * on any feedback option, or on a report, and hides the panel for this view.
   */
  protected boolean feedbackCanShow;
  protected boolean feedbackClosed;
  protected boolean reported;

  public static interface Callback {
    void onProRequested(SketchResultFragment fragment);
    void onUseSketch(SketchResultFragment fragment, Picture sketch);
    void onShareSketch(SketchResultFragment fragment, Uri uri);
    void onCloseSketch(SketchResultFragment fragment);
  }

  /**
   * Serializable so an entry can be put into the instance-state bundle under its per-index key.
   */
  public static class SavedPhoto implements Serializable {
    public final File file;

    public SavedPhoto(File file) {
      this.file = file;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The lists are filled before super.onCreateView so that any overridden hook the base class
    // runs during view creation finds them sized to the photo count.
    savedPhotos = new ArrayList<>();
    nsfwUnlocked = new ArrayList<>();

    // Requires arguments holding a "photosUris" array; its length fixes the size of both per-photo
    // lists.
    int count = getArguments().getParcelableArray("photosUris").length;

    for (int i = 0; i < count; i++) {
      // Without saved state, or for a missing key, an entry starts as unsaved (null) and locked
      // (false).
      SavedPhoto savedPhoto = savedInstanceState != null ? (SavedPhoto) savedInstanceState.getSerializable(KEY_SAVE_RESULT_PREFIX + i) : null;

      savedPhotos.add(savedPhoto);
      nsfwUnlocked.add(savedInstanceState != null ? savedInstanceState.getBoolean(KEY_UNLOCKED_NSFW_PREFIX + i, false) : false);
    }

    View view = super.onCreateView(inflater, container, savedInstanceState);

    textFitHelper = new TextFitHelper();
    // Save and try share one helper, so their texts are fitted as a group, separately from the
    // fragment-wide textFitHelper.
    TextFitHelper saveTryHelper = new TextFitHelper();

    setupNavigation(view);
    setupPageIndicator(view);
    setupBackButton(view);
    setupProButton(view);
    setupSaveButton(view, saveTryHelper);
    setupTryButton(view, saveTryHelper);
    setupFeedback(view, savedInstanceState);
    setupReportButton(view, savedInstanceState);
    // updateNsfwState ends by refreshing save, share and try, so running this last lets the cover
    // state reach the buttons already bound above.
    setupNsfwView(view, savedInstanceState);

    return view;
  }

  @Override
  protected void setupHeader(View view) {
    // Don't do anything here
  }

  @Override
  protected void setupContent(View view) {
    // Don't do anything here
  }

  @Override
  protected void setupFooter(View view) {
    // Don't do anything here
  }

  /**
   * Hands the current photoUri to the host; the button is hidden while the NSFW cover is up.
   */
  @Override
  protected void setupShareButton(View view) {
    shareButton = (TextFitButton) view.findViewById(AppResources.IdRes.sketchGenerateResult_share);
    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.sketch_result_share_icon);
    shareButton.setImage(iconBitmap, new RectF(0.85f, 0.15f, 0.05f, 0.15f), Matrix.ScaleToFit.CENTER);
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(actionListener != null) {
          actionListener.onShareSketch(SketchResultFragment.this, photoUri);
        }
      }
    });

    updateShareVisibility();
  }

  protected void setupBackButton(View view) {
    backButton = view.findViewById(AppResources.IdRes.sketchGenerateResult_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(actionListener != null) {
          actionListener.onCloseSketch(SketchResultFragment.this);
        }
      }
    });
  }

  protected void setupProButton(View view) {
    proButton = (TextFitButton) view.findViewById(AppResources.IdRes.sketchGenerateResult_pro);
    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.sketch_result_pro_icon);
    proButton.setImage(iconBitmap, new RectF(0.86f, 0.15f, 0.05f, 0.15f), Matrix.ScaleToFit.CENTER);
    proButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(actionListener != null) {
          actionListener.onProRequested(SketchResultFragment.this);
        }
      }
    });

    updateProVisibility();
  }

  protected void setupSaveButton(View view, TextFitHelper helper) {
    saveButton = (TextFitButton) view.findViewById(AppResources.IdRes.sketchGenerateResult_save);
    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.sketch_result_save_icon);
    saveButton.setImage(iconBitmap, new RectF(0.73f, 0.15f, 0.05f, 0.15f), Matrix.ScaleToFit.CENTER);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(isSaved()) {
          Toast.makeText(getContext(), AppResources.StringRes.sketch_result_saved_info, Toast.LENGTH_SHORT).show();
        } else {
          saveResultImage();
        }
      }
    });

    if(helper != null) {
      helper.addView(saveButton);
    }

    updateSaveButton();
  }

  protected void setupTryButton(View view, TextFitHelper helper) {
    tryButton = (TextFitButton) view.findViewById(AppResources.IdRes.sketchGenerateResult_try);
    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.sketch_result_try_icon);
    tryButton.setImage(iconBitmap, new RectF(0.80f, 0.15f, 0.05f, 0.15f), Matrix.ScaleToFit.CENTER);
    tryButton.setOnClickListener(new View.OnClickListener() {
      // Reuses the copy made by an earlier save, or saves now; if saving fails it returns null and
      // nothing is passed to the host.
      @Override
      public void onClick(View v) {
        SavedPhoto savedPhoto = getCurrentPhoto();
        File savedFile = savedPhoto != null ? savedPhoto.file : null;

        if(savedFile == null) {
          savedFile = saveResultImage();
        }

        if(savedFile != null && actionListener != null) {
          FilePicture filePicture = new FilePicture(savedFile, savedFile.getName(), true, -1, true, false);
          actionListener.onUseSketch(SketchResultFragment.this, filePicture);
        }
      }
    });

    if(helper != null) {
      helper.addView(tryButton);
    }

    updateTryVisibility();
  }

  protected void setupFeedback(View view, Bundle savedInstanceState) {
    feedbackContainer = (ViewGroup) view.findViewById(AppResources.IdRes.result_feedback_container);

    // Registering a listener makes the panel clickable, so taps on it are consumed instead of
    // reaching the views beneath.
    feedbackContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Do nothing
      }
    });

    feedbackContainer.findViewById(AppResources.IdRes.result_feedback_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        feedbackCanShow = false;
        feedbackClosed = true;
        InpaintingPrefs.incrementResultFeedbackClosedCount(getContext());

        updateFeedbackVisibility();
      }
    });

    // Only the BAD option asks for permission to upload the results; NEUTRAL and GOOD just show
    // the confirmation toast.
    setupFeedbackOption(AppResources.IdRes.result_feedback_bad, true, "BAD");
    setupFeedbackOption(AppResources.IdRes.result_feedback_neutral, false, "NEUTRAL");
    setupFeedbackOption(AppResources.IdRes.result_feedback_good, false, "GOOD");

    feedbackCanShow = savedInstanceState != null ? savedInstanceState.getBoolean(KEY_FEEDBACK_CAN_SHOW, false) : false;
    feedbackClosed = savedInstanceState != null ? savedInstanceState.getBoolean(KEY_FEEDBACK_CLOSED, false) : false;

    updateFeedbackVisibility();
  }

  /**
   * Each option logs "result_feedback_" plus its name (e.g. "result_feedback_BAD") and stores a
   * persistent clicked flag, which on its own keeps the panel hidden from then on.
   */
  protected View setupFeedbackOption(int id, final boolean showConfirmDialog, final String name) {
    View option = feedbackContainer.findViewById(id);

    option.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getTattooApp().logEvent("result_feedback_" + name);

        InpaintingPrefs.setResultFeedbackClicked(getContext(), true);
        feedbackClosed = true;

        updateFeedbackVisibility();

        // Built before branching so the dialog's yes button can show it after starting the upload;
        // answering no shows nothing.
        final Toast toast = Toast.makeText(getContext(), AppResources.StringRes.sketch_result_feedback_confirmation, Toast.LENGTH_SHORT);

        if(showConfirmDialog) {
          showFeedbackConfirm(toast);
        } else {
          toast.show();
        }
      }
    });

    return option;
  }


  /**
   * Not cancelable, so the user must answer yes or no; the dialog is kept in a field so
   * onDestroyView can dismiss it.
   */
  protected void showFeedbackConfirm(final Toast toast) {
    feedbackDialog = new AlertDialog.Builder(getActivity())
        .setTitle(AppResources.StringRes.sketch_result_feedback_dialog_title)
        .setMessage(AppResources.StringRes.sketch_result_feedback_dialog_msg)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            shareResults();
            toast.show();
          }
        })
        .setNegativeButton(android.R.string.no, null)
        .setCancelable(false)
        .show();
  }

  /**
   * A chosen reason marks the result reported and logs "report_" plus the reason; results are
   * uploaded only if the panel was not already closed in this view, then the panel is closed.
   */
  protected void showReportDialog() {
    reportDialog = UsersContentViewerFragment.createReportDialog(getActivity(), new UsersContentViewerFragment.ReportListener() {
      @Override
      public void onReportSelected(UsersContentItem.ReportReason reportReason) {
        reported = true;
        getTattooApp().logEvent("report_" + reportReason.toString());

        if(!feedbackClosed) {
          shareResults();
        }

        feedbackClosed = true;
        updateFeedbackVisibility();
      }
    });
  }

  /**
   * Pairs the last job's id and input file, both read through InpaintingGenerateTask, with every
   * result photo, turning each URI into a file from its path; the upload runs on the thread pool
   * so the UI thread is not blocked.
   */
  protected void shareResults() {
    String originalJobId = InpaintingGenerateTask.getLastJobId(getContext());
    File originalFile = InpaintingGenerateTask.getLastJobInputFile(getContext());

    List<File> outputFiles = new ArrayList<>();

    for(Uri uri : getPhotoUris()) {
      outputFiles.add(new File(uri.getPath()));
    }

    AsyncTaskUtils.executeOnThreadPool(new FeedbackUploadTask(getContext(), originalJobId, originalFile, outputFiles.toArray(new File[0])));
  }

  protected void setupNavigation(View view) {
    // A separate helper groups only the previous and next labels; the arrow and its label share
    // one listener, so either triggers the same page change.
    TextFitHelper helper = new TextFitHelper();

    View prevButton = view.findViewById(AppResources.IdRes.result_prev);
    TextFitTextView prevButtonText = (TextFitTextView) view.findViewById(AppResources.IdRes.result_prev_text);
    View.OnClickListener prevButtonListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPreviousPhoto();
      }
    };

    prevButton.setOnClickListener(prevButtonListener);
    prevButtonText.setOnClickListener(prevButtonListener);

    helper.addView(prevButtonText);

    View nextButton = view.findViewById(AppResources.IdRes.result_next);
    TextFitTextView nextButtonText = (TextFitTextView) view.findViewById(AppResources.IdRes.result_next_text);
    View.OnClickListener nextButtonListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showNextPhoto();
      }
    };

    nextButton.setOnClickListener(nextButtonListener);
    nextButtonText.setOnClickListener(nextButtonListener);

    helper.addView(nextButtonText);
  }

  protected void setupPageIndicator(View view) {
    pageIndicator = (TextFitTextView) view.findViewById(AppResources.IdRes.result_page_indicator);
    updatePageIndicator();
  }

  protected void setupNsfwView(View view, Bundle savedInstanceState) {
    nsfwContainer = (ViewGroup) view.findViewById(AppResources.IdRes.result_nsfw_container);
    nsfwText = (TextView) view.findViewById(AppResources.IdRes.result_nsfw_text);

    // Text size is 3% of the screen height in pixels, e.g. a 1920 px tall display gives 57.6,
    // truncated to 57 px.
    nsfwText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDisplayMetrics().heightPixels * 0.03f));
    updateNsfwState();
  }

  protected void setupReportButton(View view, Bundle savedInstanceState) {
    // Restored so that after recreation a second tap still shows the already-reported toast
    // instead of the dialog.
    reported = savedInstanceState != null ? savedInstanceState.getBoolean(KEY_REPORTED) : false;
    reportButton = view.findViewById(AppResources.IdRes.result_report);
    reportButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(reported) {
          Toast.makeText(getContext(), AppResources.StringRes.sketch_result_report_already_reported, Toast.LENGTH_SHORT).show();
        } else {
          showReportDialog();
        }
      }
    });
  }

  /**
   * Runs the base load, then refreshes all per-photo UI for the new index; the null check covers
   * calls before onCreateView has built the lists.
   */
  @Override
  protected LoadImageTask loadPhoto(int index) {
    LoadImageTask fromSuper = super.loadPhoto(index);

    // Reaching the last photo makes feedback eligible and it stays so, e.g. with three photos
    // loading index 2 sets the flag.
    if(savedPhotos != null && index == savedPhotos.size() - 1) {
      feedbackCanShow = true;
    }

    updateNsfwState();
    updateSaveButton();
    updatePageIndicator();
    updateFeedbackVisibility();

    return fromSuper;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Writes one pair of keys per photo, matching what onCreateView reads back by index.
    int count = savedPhotos != null ? savedPhotos.size() : 0;

    for(int i = 0; i < count; i++) {
      outState.putSerializable(KEY_SAVE_RESULT_PREFIX + i, savedPhotos.get(i));
      // The bounds check falls back to locked if the unlock list is shorter than the saved-photo
      // list.
      outState.putBoolean(KEY_UNLOCKED_NSFW_PREFIX + i, nsfwUnlocked != null && i < nsfwUnlocked.size() ? nsfwUnlocked.get(i) : false);
    }

    outState.putBoolean(KEY_FEEDBACK_CAN_SHOW, feedbackCanShow);
    outState.putBoolean(KEY_FEEDBACK_CLOSED, feedbackClosed);
    outState.putBoolean(KEY_REPORTED, reported);
  }

  @Override
  protected int getLayoutId() {
    return AppResources.LayoutRes.sketch_generate_result;
  }

  public boolean isFeedbackAllowed() {
    return false;
  }

  /**
   * Pro visibility is rechecked whenever the busy state changes.
   */
  @Override
  protected void setBusy(boolean busy) {
    super.setBusy(busy);

    updateProVisibility();
  }

  @Override
  public void onDestroyView() {
    // Dialogs are dismissed and button bitmaps released when the view goes away; the null checks
    // cover buttons that were never bound.
    super.onDestroyView();

    dismissFeedbackDialog();
    dismissReportDialog();

    TextFitButton buttons[] = {shareButton, proButton, saveButton, tryButton};

    for(TextFitButton button : buttons) {
      if(button != null) {
        button.releaseImage(true);
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Callback. Otherwise attaching fails.
    try {
      actionListener = (Callback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSketchResultActionSelectedCallback");
    }
  }

  protected void updateProVisibility() {
    Context context = getContext();

    if(proButton != null && context != null) {
      // Hidden for pro versions; skipped when not attached, since there is no context to ask.
      proButton.setVisibility(AppConsts.isProVersion(context) ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Shows a 1-based position over the photo count, e.g. photoIndex 1 with three photos gives "2 /
   * 3".
   */
  protected void updatePageIndicator() {
    if(pageIndicator != null) {
      int pos = getArguments().getInt("photoIndex") + 1;
      int size = savedPhotos.size();

      pageIndicator.setText(pos + " / " + size);
    }
  }

  protected void updateFeedbackVisibility() {
    if(feedbackContainer != null) {
      // All four must hold: the last photo was reached, nothing closed the panel in this view, no
      // option was ever clicked, and fewer than FEEDBACK_MAX_COUNT closes were recorded.
      boolean active = feedbackCanShow && !feedbackClosed && !InpaintingPrefs.isResultFeedbackClicked(getContext()) && InpaintingPrefs.getResultFeedbackClosedCount(getContext()) < FEEDBACK_MAX_COUNT;
      feedbackContainer.setVisibility(active ? View.VISIBLE : View.GONE);
    }
  }

  protected void updateNsfwState() {
    if(nsfwContainer == null) {
      return;
    }

    // Captured as final because the unlock listener below writes back to this same index.
    final int pos = getArguments().getInt("photoIndex");

    String nsfw = getPhotoNsfwTag(pos);
    boolean unlocked = nsfwUnlocked != null && pos >= 0 && pos < nsfwUnlocked.size() && nsfwUnlocked.get(pos);
    boolean showNsfw = false;
    boolean isPro = ProStatus.isPro(getTattooApp());
    // Only pro users get the tap-to-unlock option; for others a covered photo stays covered, e.g.
    // a "hard" photo for a non-pro user shows the title with no hint and no click listener.
    boolean unlockable = isPro;

    // "hard" content stays covered until unlocked, "soft" content is covered only for non-pro users
    if("hard".equals(nsfw)) {
      showNsfw = !unlocked;
    } else if("soft".equals(nsfw)) {
      if(!isPro) {
        showNsfw = !unlocked;
      }
    }

    if(showNsfw) {
      String text = getString(AppResources.StringRes.sketch_result_nsfw_title);

      if(unlockable) {
        text += "\n\n" + getString(AppResources.StringRes.sketch_result_nsfw_unlock);
      }

      nsfwText.setText(text);

      nsfwContainer.setVisibility(View.VISIBLE);
      nsfwContainer.setOnClickListener(unlockable ? new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Unlocking reruns the whole method, which hides the cover and brings back save, share
          // and try.
          nsfwUnlocked.set(pos, true);
          updateNsfwState();
        }
      } : null);
    } else {
      nsfwContainer.setVisibility(View.GONE);
    }

    updateSaveButton();
    updateShareVisibility();
    updateTryVisibility();
  }

  /**
   * Reads the container's current visibility, so it reflects the last updateNsfwState run.
   */
  protected boolean isNsfwShown() {
    return nsfwContainer != null && nsfwContainer.getVisibility() == View.VISIBLE;
  }

  protected void updateSaveButton() {
    if(saveButton != null) {
      saveButton.setText(isSaved() ? AppResources.StringRes.sketch_result_saved : AppResources.StringRes.sketch_result_save);
      // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when the
      // cover toggles.
      saveButton.setVisibility(isNsfwShown() ? View.INVISIBLE : View.VISIBLE);
    }
  }

  protected void updateShareVisibility() {
    if(shareButton != null) {
      shareButton.setVisibility(isNsfwShown() ? View.INVISIBLE : View.VISIBLE);
    }
  }

  protected void updateTryVisibility() {
    if(tryButton != null) {
      tryButton.setVisibility(isNsfwShown() ? View.INVISIBLE : View.VISIBLE);
    }
  }

  /**
   * Records the copy at the current photoIndex, which makes isSaved true for that photo.
   */
  protected void storeSavedPhoto(File file) {
    int index = getArguments().getInt("photoIndex");
    savedPhotos.set(index, new SavedPhoto(file));
  }

  /**
   * Copies the current photo's file into a new sketch-tattoo file and registers it with the tattoo
   * store; on an IOException it shows an error toast, returns null and leaves the entry unsaved so
   * another attempt can be made.
   */
  protected File saveResultImage() {
    File photoFile = new File(MediaUtils.getPath(getContext(), photoUri));
    File saveFile = PicturesManager.newSketchTattooFile(getContext());

    try {
      FileUtils.copyFile(photoFile, saveFile);

      storeSavedPhoto(saveFile);
      getTattooApp().getTattooStore().addCustomTattoo(saveFile);

      updateSaveButton();

      return saveFile;
    } catch (IOException e) {
      Toast.makeText(getContext(), AppResources.StringRes.save_error, Toast.LENGTH_SHORT).show();
      return null;
    }
  }

  /**
   * Returns null while the current photo has not been saved.
   */
  protected SavedPhoto getCurrentPhoto() {
    int pos = getArguments().getInt("photoIndex");
    return savedPhotos.get(pos);
  }

  protected boolean isSaved() {
    int pos = getArguments().getInt("photoIndex");
    return savedPhotos.get(pos) != null;
  }

  /**
   * Returns null when the tag list is absent or the index is out of range, which updateNsfwState
   * treats as no cover.
   */
  protected String getPhotoNsfwTag(int pos) {
    ArrayList<String> tags = getArguments().getStringArrayList("photosNSFWS");

    if(tags != null && pos >= 0 && pos < tags.size()) {
      return tags.get(pos);
    }

    return null;
  }

  /**
   * Any error from dismissing is swallowed so view teardown always continues.
   */
  protected void dismissFeedbackDialog() {
    try {
      if(feedbackDialog != null) {
        feedbackDialog.dismiss();
      }
    } catch (Throwable e) {
      // Do nothing
    }
  }

  protected void dismissReportDialog() {
    try {
      if(reportDialog != null) {
        reportDialog.dismiss();
      }
    } catch (Throwable e) {
      // Do nothing
    }
  }
}
