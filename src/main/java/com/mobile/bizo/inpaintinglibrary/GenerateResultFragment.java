/*
 * Shows inpainting results one photo at a time on top of the base result-photo screen, keeping one
 * generated result and one NSFW-unlock flag per photo in two parallel lists indexed by the
 * "photoIndex" argument. onCreateView sizes those lists from the "photosUris" argument and
 * restores them from saved state, then creates the base view and wires the buttons, feedback
 * panel, report button, NSFW overlay and tutorial. Button actions go to the hosting activity
 * through GenerateActionListener. Save either hands over an existing result or asks the activity
 * to generate one, which comes back through GenerateCompleteListener. Each photo load refreshes
 * the overlay, save label, page indicator and feedback panel, and onSaveInstanceState writes the
 * per-photo entries back under indexed keys.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.AsyncTaskUtils;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.ResultPhotoFragment;
import com.mobile.bizo.tattoolibrary.SaveImageTask;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;
import com.mobile.bizo.tattoolibrary.inpainting.FeedbackUploadTask;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;
import com.mobile.bizo.tattoolibrary.social.UsersContentItem;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GenerateResultFragment extends ResultPhotoFragment {
    /**
     * Implemented by the hosting activity; onAttach casts the activity to this type and fails when
     * it does not implement it.
     */
    public interface GenerateActionListener {
        void onMenuClicked(GenerateResultFragment fragment);
        void onProClicked(GenerateResultFragment fragment);
        void onRateClicked(GenerateResultFragment fragment);
        void onBackClicked(GenerateResultFragment fragment);
        void onRefreshClicked(GenerateResultFragment fragment);
        /**
         * minWidth and minHeight come from the current bitmap, or 256 when none is loaded; the
         * result is recorded only when the given listener is called back.
         */
        void onGenerateRequested(GenerateResultFragment fragment, Uri photoUri, int minWidth, int minHeight, GenerateCompleteListener generateCompleteListener);
        void onSaveClicked(GenerateResultFragment fragment, SaveImageTask.SavedImage currentResult);
    }

    /**
     * The fragment's own implementation ignores firstGenerate and stores saveResult at the photo
     * index captured when the request was made.
     */
    public static interface GenerateCompleteListener {
        public void onGenerated(boolean firstGenerate, SaveImageTask.SavedImage saveResult);
    }

    /**
     * Argument key for a list of per-photo NSFW type strings; "hard" and "soft" change the
     * overlay, and any other value, a missing entry or a missing list means no overlay.
     */
    public static final String PHOTOS_NSFW_KEY = "photosNSFWS";

    /**
     * The photo index is appended to these prefixes, so the third photo's result is stored under
     * "saveResult_2".
     */
    protected static final String SAVE_RESULT_KEY = "saveResult_";
    protected static final String UNLOCKED_NSFW_KEY = "unlockedNSFW_";

    protected static final String TUTORIAL_SHOWING_KEY = "tutorialShowing";
    protected static final String FEEDBACK_CAN_SHOW_KEY = "feedbackCanShow";
    protected static final String FEEDBACK_CLOSED_KEY = "feedbackClosed";
    protected static final String REPORTED_KEY = "reported";

    /**
     * Once the feedback panel has been closed this many times in total, as counted in
     * InpaintingPrefs, it stays hidden.
     */
    protected static final int MAX_FEEDBACK_COUNT = 3;

    protected GenerateActionListener actionListener;

    /**
     * One entry per photo, null until a result exists; onCreateView fixes the size from the length
     * of "photosUris", and set() is used afterwards, so the size never changes.
     */
    protected ArrayList<SaveImageTask.SavedImage> results;
    /**
     * Parallel to results, with one flag per photo for an NSFW overlay the user has tapped away.
     */
    protected ArrayList<Boolean> unlockedNsfw;

    protected InpaintingTutorialView tutorialOverlay;

    protected ViewGroup feedbackContainer;
    protected TextFitButton saveButton;
    protected TextFitTextView pageIndicator;
    protected View reportButton;

    protected ViewGroup nsfwContainer;
    protected TextView nsfwText;

    /**
     * Becomes true once the last photo has been loaded.
     */
    protected boolean feedbackCanShow;
    protected boolean feedbackClosed;
    /**
     * Set after a report is chosen, so a second tap on the report button only shows a toast.
     */
    protected boolean reported;

    protected AlertDialog reportDialog;
    protected AlertDialog feedbackDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.inpainting_generate_result;
    }

    @Override
    protected void setupHeader(View view) {
        // NOOP
    }

    @Override
    protected void setupFooter(View view) {
        // NOOP
    }

    @Override
    protected void setupListeners(View view) {
        // NOOP
    }

    @Override
    protected void setupAdditionalViews(View view) {
        // NOOP
    }

    /**
     * setupButton adds each label to textFitHelper, so onCreateView assigns a fresh helper before
     * calling this.
     */
    protected void setupMenuButtons(View view) {
        // Menu button
        setupButton(view, R.id.result_menu_container, R.id.result_menu_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onMenuClicked(GenerateResultFragment.this);
                }
            }
        });

        setupButton(view, R.id.result_pro_container, R.id.result_pro_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onProClicked(GenerateResultFragment.this);
                }
            }
        });

        // Rate button
        setupButton(view, R.id.result_rate_container, R.id.result_rate_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onRateClicked(GenerateResultFragment.this);
                }
            }
        });

        // Help button
        setupButton(view, R.id.result_help_container, R.id.result_help_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tutorialOverlay is created only after all buttons are wired in onCreateView,
                // hence the null check.
                if (tutorialOverlay != null) {
                    tutorialOverlay.show();
                }
            }
        });
    }

    protected void setupPrevNext(View view) {
        // A separate helper, so the prev and next labels are fitted as their own pair rather than
        // with the other buttons.
        TextFitHelper sharedFitHelper = new TextFitHelper();

        // Prev button
        View prevContainer = view.findViewById(R.id.result_prev);
        TextFitTextView prevText = (TextFitTextView) view.findViewById(R.id.result_prev_text);

        View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPhoto();
            }
        };

        // The container and its label both get the listener, so a tap on either one changes the
        // photo.
        prevContainer.setOnClickListener(prevListener);
        prevText.setOnClickListener(prevListener);
        sharedFitHelper.addView(prevText);

        // Next button
        View nextContainer = view.findViewById(R.id.result_next);
        TextFitTextView nextText = (TextFitTextView) view.findViewById(R.id.result_next_text);

        View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPhoto();
            }
        };

        nextContainer.setOnClickListener(nextListener);
        nextText.setOnClickListener(nextListener);
        sharedFitHelper.addView(nextText);
    }

    protected void setupPageIndicator(View view) {
        pageIndicator = (TextFitTextView) view.findViewById(R.id.result_page_indicator);
        // Reads results.size(), so results must already be filled.
        updatePageIndicator();
    }

    protected void setupButton(View view, int containerResId, int textResId, View.OnClickListener onClickListener) {
        View button = view.findViewById(containerResId);
        button.setOnClickListener(onClickListener);

        TextFitTextView text = (TextFitTextView) view.findViewById(textResId);
        textFitHelper.addView(text);
    }

    protected void setupBackButton(View view) {
        setupButton(view, R.id.result_back, R.id.result_back_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onBackClicked(GenerateResultFragment.this);
                }
            }
        });
    }

    protected void setupSave(View view) {
        saveButton = (TextFitButton) view.findViewById(R.id.result_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing result is passed to the activity to save; otherwise the activity is
                // asked to generate one.
                if (hasSavedResult()) {
                    int photoIndex = getArguments().getInt("photoIndex");
                    SaveImageTask.SavedImage currentResult = results.get(photoIndex);
                    if (currentResult != null && actionListener != null) {
                        actionListener.onSaveClicked(GenerateResultFragment.this, currentResult);
                    }
                }
                else if (actionListener != null){
                    // Captured as final, so the result lands on the photo it was requested for
                    // even if the user moves to another photo before generation finishes.
                    final int generateIndex = getArguments().getInt("photoIndex");
                    Bitmap currentBitmap = getBitmap();
                    // Requests at least the loaded bitmap's size, or 256 x 256 when no bitmap has
                    // been loaded yet.
                    int minWidth = currentBitmap != null ? currentBitmap.getWidth() : 256;
                    int minHeight = currentBitmap != null ? currentBitmap.getHeight() : 256;

                    actionListener.onGenerateRequested(GenerateResultFragment.this, photoUri, minWidth, minHeight,
                        new GenerateCompleteListener() {
                            @Override
                            public void onGenerated(boolean firstGenerate, SaveImageTask.SavedImage saveResult) {
                                // The result is stored under the photo it was requested for,
                                // then the button label is refreshed to match.
                                results.set(generateIndex, saveResult);
                                updateSaveButton();
                            }
                        });
                }
            }
        });
        updateSaveButton();
    }

    protected void setupRefresh(View view) {
        setupButton(view, R.id.result_refresh, R.id.result_refresh_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null) {
                    // Clears the stored running job id before the activity handles the refresh.
                    InpaintingGenerateTask.setRunningJobId(getContext(), null);
                    actionListener.onRefreshClicked(GenerateResultFragment.this);
                }
            }
        });
    }

    protected void setupReport(View view, final Bundle savedState) {
        // Restored from saved state, so a report made before recreation still blocks a second one.
        reported = savedState != null ? savedState.getBoolean(REPORTED_KEY) : false;

        reportButton = view.findViewById(R.id.result_report);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(reported) {
                    Toast.makeText(getActivity(), R.string.result_report_already_reported, Toast.LENGTH_SHORT).show();
                }
                else {
                    showReportDialog();
                }
            }
        });
    }

    protected void setupFeedback(View view, final Bundle savedState) {
        feedbackContainer = view.findViewById(R.id.result_feedback_container);
        // Consumes taps so they do not reach views under the overlay.
        feedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // block touches below feedback overlay
            }
        });

        View feedbackLayout = feedbackContainer.findViewById(R.id.result_feedback_close);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is written to InpaintingPrefs as well as to this fragment's state, so it
                // outlasts this screen.
                feedbackCanShow = false;
                feedbackClosed = true;
                InpaintingPrefs.incrementResultFeedbackClosedCount(getActivity());
                updateFeedbackVisibility();
            }
        });

        // Only the "bad" option asks whether to share the results; the other two just confirm.
        setupFeedbackOption(R.id.result_feedback_bad, true, "BAD");
        setupFeedbackOption(R.id.result_feedback_neutral, false, "NEUTRAL");
        setupFeedbackOption(R.id.result_feedback_good, false, "GOOD");

        // Both flags default to false on a fresh start; they are combined with the stored prefs in
        // updateFeedbackVisibility.
        feedbackCanShow = savedState != null ? savedState.getBoolean(FEEDBACK_CAN_SHOW_KEY, false) : false;
        feedbackClosed = savedState != null ? savedState.getBoolean(FEEDBACK_CLOSED_KEY, false) : false;

        updateFeedbackVisibility();
    }

    /**
     * The tag ends up in the logged event name, as in "result_feedback_GOOD". The clicked flag is
     * stored in InpaintingPrefs, which keeps the panel hidden from then on. Returns the option
     * view.
     */
    protected View setupFeedbackOption(int viewId, final boolean askForShare, final String tag) {
        View option = feedbackContainer.findViewById(viewId);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTattooApp().logEvent("result_feedback_" + tag);
                InpaintingPrefs.setResultFeedbackClicked(getActivity(), true);
                feedbackClosed = true;
                updateFeedbackVisibility();
                // Created now and shown either at once or, for the sharing option, only after the
                // user agrees to share.
                final Toast t = Toast.makeText(getActivity(), R.string.result_feedback_confirmation, Toast.LENGTH_SHORT);
                if (askForShare) {
                    showFeedbackDialog(t);
                } else {
                    t.show();
                }
            }
        });
        return option;
    }

    protected void setupNsfwView(View view, final Bundle savedState) {
        nsfwContainer = view.findViewById(R.id.result_nsfw_container);
        nsfwText = (TextView) view.findViewById(R.id.result_nsfw_text);

        // The text size is 3% of screen height in pixels: a 1920 px tall screen gives 57.6,
        // truncated to 57.
        int textSize = (int) (0.03f * getResources().getDisplayMetrics().heightPixels);
        nsfwText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        updateNsfwOverlay();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stored for all later button callbacks, which still check it for null before use.
            actionListener = (GenerateActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGenerateActionSelectedCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        TattooLibraryApp.tracer.start("InpaintingMainActivity_launchGenerateResultFragment_onCreate");

        // Built before super.onCreateView, so any photo load the base call triggers already finds
        // one entry per photo.
        results = new ArrayList<>();
        unlockedNsfw = new ArrayList<>();
        int photoCount = getArguments().getParcelableArray("photosUris").length;
        // Without saved state, each photo starts with a null result and a locked (false) NSFW
        // flag.
        for(int r = 0; r < photoCount; ++r) {
            SaveImageTask.SavedImage saveResult = savedInstanceState != null ?
                (SaveImageTask.SavedImage) savedInstanceState.getParcelable(SAVE_RESULT_KEY + r) : null;
            this.results.add(saveResult);

            unlockedNsfw.add(savedInstanceState != null ?
                (boolean) savedInstanceState.getBoolean(UNLOCKED_NSFW_KEY + r, false) : false);
        }

        TattooLibraryApp.tracer.start("InpaintingMainActivity_launchGenerateResultFragment_onCreateBase");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TattooLibraryApp.tracer.stop("InpaintingMainActivity_launchGenerateResultFragment_onCreateBase");

        // Replaces the helper before the setup calls below add their labels to it.
        textFitHelper = new TextFitHelper();

        setupMenuButtons(view);
        setupPrevNext(view);
        setupPageIndicator(view);

        setupBackButton(view);
        setupSave(view);
        setupRefresh(view);
        setupFeedback(view, savedInstanceState);
        setupReport(view, savedInstanceState);
        setupNsfwView(view, savedInstanceState);

        TattooLibraryApp.tracer.start("InpaintingMainActivity_launchGenerateResultFragment_initTutorial");
        // The tutorial starts hidden unless it was showing before recreation, and is shown from the help button.
        tutorialOverlay = createTutorialOverlay(view);
        // Starts hidden and reopens only if it was visible when state was saved.
        tutorialOverlay.hide(false);
        if (savedInstanceState != null && savedInstanceState.getBoolean(TUTORIAL_SHOWING_KEY, false)) {
            tutorialOverlay.show();
        }
        TattooLibraryApp.tracer.stop("InpaintingMainActivity_launchGenerateResultFragment_initTutorial");

        TattooLibraryApp.tracer.stop("InpaintingMainActivity_launchGenerateResultFragment_onCreate");
        return view;
    }

    /**
     * Looks up the current photo's entry; the index must lie within the photo count set in
     * onCreateView, or ArrayList.get throws.
     */
    protected boolean hasSavedResult() {
        int photoIndex = getArguments().getInt("photoIndex");
        SaveImageTask.SavedImage result = results.get(photoIndex);
        return result != null;
    }

    /**
     * Overwrites the current photo's entry.
     */
    protected void storeResult(SaveImageTask.SavedImage savedImage) {
        int photoIndex = getArguments().getInt("photoIndex");
        results.set(photoIndex, savedImage);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (tutorialOverlay != null) {
            // releasePlayer here pairs with pausePlayer in onPause and resumePlayer in onResume.
            tutorialOverlay.releasePlayer();
        }

        // The dialogs are dismissed so they do not outlive the fragment's attachment to its
        // activity.
        dismissFeedbackDialog();
        dismissReportDialog();
    }

    @Override
    protected LoadImageTask loadPhoto(int index) {
        LoadImageTask loadTask = super.loadPhoto(index);

        // Last photo index
        if(results != null && index == results.size() - 1) {
            feedbackCanShow = true;
        }

        // The overlay is updated first because updateSaveButton reads the overlay's visibility.
        updateNsfwOverlay();
        updateSaveButton();
        updatePageIndicator();
        updateFeedbackVisibility();

        return loadTask;
    }

    protected String getPhotoNsfwType(int index) {
        ArrayList<String> photos = getArguments().getStringArrayList(PHOTOS_NSFW_KEY);
        if (photos != null && index >= 0 && index < photos.size()) {
            return photos.get(index);
        } else {
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes nothing per photo if results was never built.
        int length = results != null ? results.size() : 0;
        for(int r = 0; r < length; ++r) {
            outState.putParcelable(SAVE_RESULT_KEY + r, results.get(r));
            // Guards the parallel list separately and falls back to false when it is shorter.
            outState.putBoolean(UNLOCKED_NSFW_KEY + r, unlockedNsfw != null && r < unlockedNsfw.size() ?
                unlockedNsfw.get(r) : false);
        }

        // Restored in onCreateView to reopen the tutorial after recreation.
        outState.putBoolean(TUTORIAL_SHOWING_KEY, tutorialOverlay != null && tutorialOverlay.isVisible());
        outState.putBoolean(FEEDBACK_CAN_SHOW_KEY, feedbackCanShow);
        outState.putBoolean(FEEDBACK_CLOSED_KEY, feedbackClosed);
        outState.putBoolean(REPORTED_KEY, reported);
    }

    protected InpaintingTutorialView createTutorialOverlay(View rootView) {
        return new InpaintingTutorialView(rootView);
    }

    /**
     * Returns true only when a visible tutorial was closed, so the caller can tell whether the
     * action was used up.
     */
    public boolean dismissTutorial() {
        if (tutorialOverlay != null && tutorialOverlay.isVisible()) {
            tutorialOverlay.hide(true);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tutorialOverlay != null) {
            tutorialOverlay.pausePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The player resumes only while the tutorial is visible.
        if (tutorialOverlay != null && tutorialOverlay.isVisible()) {
            tutorialOverlay.resumePlayer();
        }

        TattooLibraryApp.tracer.stop("InpaintingMainActivity_launchGenerateResultFragment");
    }

    /**
     * Any Throwable from dismiss is swallowed, since this also runs during detach.
     */
    protected void dismissFeedbackDialog() {
        try {
            if (feedbackDialog != null) {
                feedbackDialog.dismiss();
            }
        } catch (Throwable t) {}
    }

    protected void dismissReportDialog() {
        try {
            if (reportDialog != null) {
                reportDialog.dismiss();
            }
        } catch (Throwable t) {}
    }

    protected void updateFeedbackVisibility() {
        if (feedbackContainer != null) {
            // All four conditions must hold. For example, with the last photo reached, the panel
            // not closed here, no option clicked and a stored closed count of 2, the panel is
            // visible; at a count of 3 it is not.
            boolean visible = feedbackCanShow && !feedbackClosed &&
                !InpaintingPrefs.isResultFeedbackClicked(getActivity()) && InpaintingPrefs.getResultFeedbackClosedCount(getActivity()) < MAX_FEEDBACK_COUNT;

            feedbackContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void showFeedbackDialog(final Toast toast) {
        feedbackDialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.result_feedback_dialog_title)
            .setMessage(R.string.result_feedback_dialog_msg)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Shares only if the user answers yes, and the confirmation toast follows the
                    // share.
                    shareResults();
                    toast.show();
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .setCancelable(false)
            .show();
    }

    protected void showReportDialog() {
        // The dialog is kept in reportDialog so onDetach can dismiss it.
        reportDialog = UsersContentViewerFragment.createReportDialog(getContext(), new UsersContentViewerFragment.ReportListener() {
            @Override
            public void onReportSelected(UsersContentItem.ReportReason reason) {
                reported = true;
                getTattooApp().logEvent("report_" + reason.toString());
                // Results are shared with a report only while the feedback panel is still open in
                // this fragment; either way the panel is then closed.
                if (!feedbackClosed) {
                    shareResults();
                }
                feedbackClosed = true;
                updateFeedbackVisibility();
            }
        });
    }

    protected void shareResults() {
        // The job id and file come from the last generate job recorded by InpaintingGenerateTask,
        // not from the photo on screen.
        String jobId = InpaintingGenerateTask.getLastJobId(getActivity());
        File outputFile = InpaintingGenerateTask.getLastJobInputFile(getActivity());

        List<File> inputFiles = new ArrayList<File>();
        Uri[] inputUris = getPhotoUris();
        for (Uri inputUri : inputUris) {
            // Each photo URI becomes a File through its path only.
            inputFiles.add(new File(inputUri.getPath()));
        }

        FeedbackUploadTask uploadTask = new FeedbackUploadTask(getActivity(), jobId, outputFile, inputFiles.toArray(new File[0]));
        // Runs on the thread-pool executor through AsyncTaskUtils.
        AsyncTaskUtils.executeOnThreadPool(uploadTask);
    }

    protected void updateNsfwOverlay() {
        if (nsfwContainer == null) {
            return;
        }
        
        // Final because the unlock listener below uses it.
        final int photoIndex = getArguments().getInt("photoIndex");
        String photoPath = getPhotoNsfwType(photoIndex);
        // Defaults for any type other than "hard" or "soft": no overlay.
        boolean lockedNsfw = false;
        boolean lockedMsg = true;

        boolean unlocked = unlockedNsfw != null && photoIndex >= 0 && photoIndex < unlockedNsfw.size() && unlockedNsfw.get(photoIndex);
        boolean isPro = ProStatus.isPro(getTattooApp());

        // "hard" stays locked until unlocked, and only pro users get the tap-to-unlock text and
        // listener. A non-pro user sees the title alone and cannot dismiss it.
        if ("hard".equals(photoPath)) {
            lockedNsfw = !unlocked;
            lockedMsg = isPro;
        }
        else if ("soft".equals(photoPath)) {
            // "soft" is locked only for non-pro users who have not unlocked it, and the overlay
            // offers no tap to unlock; pro users never see it.
            lockedNsfw = !unlocked && !isPro;
            lockedMsg = false;
        }

        if (lockedNsfw) {
            String msg = getString(R.string.result_nsfw_title);
            // Inside this block lockedMsg can be true only for "hard" with a pro user, so the
            // unlock hint appears just when tapping works.
            if (lockedMsg && isPro) {
                msg += "\n\n" + getString(R.string.result_nsfw_unlock);
            }
            nsfwText.setText(msg);
            nsfwContainer.setVisibility(View.VISIBLE);

            // The listener is cleared when the overlay cannot be unlocked, so a listener left from
            // an earlier photo does not stay on it.
            nsfwContainer.setOnClickListener(!lockedMsg ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the photo unlocked and runs again, which hides the overlay and shows
                    // the save button.
                    unlockedNsfw.set(photoIndex, true);
                    updateNsfwOverlay();
                }
            });
        }
        else {
            nsfwContainer.setVisibility(View.GONE);
        }

        // The save button's visibility depends on the overlay set just above.
        updateSaveButton();
    }

    protected void updatePageIndicator() {
        if (pageIndicator != null) {
            int photoIndex = getArguments().getInt("photoIndex");
            // Shows a 1-based position: index 0 of 3 photos reads "1 / 3".
            int currentIndex = photoIndex + 1;
            int totalCount = results.size();

            pageIndicator.setText(currentIndex + " / " + totalCount);
        }
    }

    protected void updateSaveButton() {
        if (saveButton != null) {
            // The label shows whether the current photo already has a result.
            saveButton.setText(hasSavedResult() ? R.string.generate_saved : R.string.generate_save);

            boolean nsfwLocked = nsfwContainer != null && nsfwContainer.getVisibility() == View.VISIBLE;
            // INVISIBLE keeps the button's layout space while the NSFW overlay covers the photo.
            saveButton.setVisibility(nsfwLocked ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
