/*
 * Runs the photo-and-tattoo editing screen around a TattooView whose layer list is treated as
 * photo slot at index 0 and tattoos after it. The fragment switches edits between the photo and
 * the active tattoo and between the move and erase tools, and it routes left-drawer options to
 * sliders, flips, resets, crops, filters and rotation. Pictures picked by the user arrive through
 * the TaskObserver callbacks and either replace the layer being edited or are appended as a new
 * one, while crop type, filter and edit-layer index persist in the fragment arguments. Saving,
 * rotating and picking are delegated to the host activity through EffectActionListener, with
 * operationInProgress blocking new share, add, edit, rotate and menu requests until it reports
 * back. A watermark with an ad-based removal offer is shown unless the app is pro or removal was
 * unlocked.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdInstance;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdProvider;
import com.mobile.bizo.ads.BannerAd;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.common.ZoomMapper;
import com.mobile.bizo.undobar.UndoBar;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EffectFragment extends AbstractEffectFragment implements TaskObserver, LeftDrawerController.OptionFilter {
    /**
     * Which layer receives edits, the photo base or the active tattoo; setEffectMode switches
     * touch routing and the option filter to match.
     */
    protected enum EffectMode {
        PHOTO,
        TATTOO
    }

    /**
     * Tool state kept in editMode. Only MOVE and ERASE can be set through setEditMode; SAVE and
     * SHARE are written directly by exportEffect while a save runs. The int values allow lookup
     * with fromValue.
     */
    public enum EditMode {
        MOVE(0), ERASE(1), SAVE(2), SHARE(3);

        /**
         * Linear search over the constants; a value with no match, such as 7, returns null.
         */
        public static EditMode fromValue(int x) {
            for (EditMode mode : values()) {
                if (x == mode.getValue()) {
                    return mode;
                }
            }

            return null;
        }

        private int value;

        private EditMode(int valIn) {
            value = valIn;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Outcome of a drawer option as used in setupOptionsList: redraw opens the right tool drawer
     * titled with the option name, and keepPanel triggers an undo-button refresh.
     */
    protected static class ActionResult {
        public final boolean redraw, keepPanel;

        public ActionResult(boolean redraw, boolean keepPanel) {
            this.redraw = redraw;
            this.keepPanel = keepPanel;
        }
    }

    /**
     * Adapter between the shared right seekbar and one tattoo property. onStart fires on each drag
     * start with the count of earlier drags, onReset on the reset button, getProgress converts the
     * current value to bar progress for syncing, and onProgressChanged writes the bar value back.
     */
    protected interface SliderListener {
        void onStart(SeekBar seekBar, int number);

        void onReset();

        int getProgress(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }

    /**
     * Reports the outcome of a save or rotation that the host activity performed.
     */
    public interface CompletionCallback {
        void onFinished(boolean success);
    }

    /**
     * Contract the host activity must implement, enforced in onAttach; save and rotate run outside
     * this fragment and report back through the CompletionCallback they receive.
     */
    public interface EffectActionListener {
        void onSaveRequested(EffectFragment fragment, boolean share, Matrix baseMatrix, PhotoFilter effectFilter, TutorialRatio cropType, TattooRegion watermarkInfo, CompletionCallback callback);

        void onRotatePhoto(EffectFragment fragment, RotateBitmapTask.RotationAngle angle, CompletionCallback callback);

        void onPickTattoo(EffectFragment fragment);

        void onMenuSelected(EffectFragment fragment);

        void onWatermarkClicked(EffectFragment fragment);

        void onEffectClosed(EffectFragment fragment);

        void showTutorial(EffectFragment fragment, TutorialFactory.TutorialPhase phase);

        void onEffectActionSelected(EffectFragment fragment);

        void onShareSelected(EffectFragment fragment);

        void onRateSelected(EffectFragment fragment);
    }

    /**
     * Groups the container, icon and fitted label of one bottom-bar button; the container takes
     * clicks while the icon background and label color show enabled or disabled state.
     */
    public static class LowerButton {
        public final ViewGroup container;
        public final View icon;
        public final TextFitTextView label;

        public LowerButton(ViewGroup container, View icon, TextFitTextView label) {
            this.container = container;
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Keys into getArguments(), so values stored under them survive fragment recreation.
     */
    private static final String CROP_TYPE_KEY = "cropTypeSave";
    private static final String EFFECT_FILTER_KEY = "effectFilterSave";
    private static final String EDIT_LAYER_INDEX_KEY = "editLayerIndex";
    /**
     * Upper bound for tattoo ids in nextTattooIndex and for additions in addTattoo.
     */
    public static final int MAX_TATTOOS = 12;

    private static final float DEFAULT_BLUR = 0.01f;
    private static final float DEFAULT_BRIGHTNESS = 0f;
    private static final float DEFAULT_WIDTH = 1f;
    private static final float DEFAULT_HEIGHT = 1f;
    private static final float DEFAULT_CONTRAST = 1f;
    private static final float DEFAULT_TRANSPARENCY = 0.8f;
    /**
     * Reciprocal steps, so one zoom in followed by one zoom out returns to the same scale: 1.5
     * times 1/1.5 is 1.
     */
    private static final float ZOOM_IN_STEP = 1.5f;
    private static final float ZOOM_OUT_STEP = 1f / 1.5f;
    /**
     * Minimum gap between a successful save and the next accepted share click; a click 600 ms
     * after a save is ignored.
     */
    protected static final long SAVE_DEBOUNCE_MS = 1000;

    protected ViewGroup rootView;

    protected EffectActionListener actionListener;

    protected TattooView effectImage;
    protected EraseImagePreview erasePreview;
    protected LinearLayout erasePreviewContainer;
    protected SeekBar eraserSizeBar;

    /**
     * previousEditMode holds the tool active before a save so the save callback can restore it
     * afterwards.
     */
    protected EditMode editMode = EditMode.MOVE, previousEditMode;
    protected EffectMode effectMode = EffectMode.PHOTO;
    protected TextFitTextView moveText;
    protected TextFitTextView eraseText;
    protected TextFitTextView eraseInverseText;
    protected TextFitTextView undoText;
    /**
     * True while a rotation, save or picture load runs; share, add, edit, rotate and menu actions
     * check it and do nothing until it is cleared.
     */
    protected boolean operationInProgress;
    protected View optionsButton;
    protected View moveButton;
    protected View eraseButton;
    protected View eraseInverseButton;
    protected View undoButton;
    protected LowerButton shareButton;
    protected LowerButton deleteButton;
    protected LowerButton editButton;
    protected LowerButton addButton;
    protected ImageView zoomInButton;
    protected ImageView zoomOutButton;
    protected ViewGroup watermarkContainer;
    protected TextView watermarkText;
    protected ImageView watermarkClose;
    /**
     * Slider value ranges given as low, middle and high, converted to and from bar progress with
     * toProgress and fromProgress. The eraser range depends on screen width, so it is built in
     * onCreateView.
     */
    protected ZoomMapper sizeRange = new ZoomMapper(0.25f, 1f, 3f);
    protected ZoomMapper contrastRange = new ZoomMapper(0f, 1f, 5f);
    protected ZoomMapper brightnessRange = new ZoomMapper(-255f, 0f, 255f);
    protected ZoomMapper blurRange = new ZoomMapper(0.01f, 5f, 12.5f);
    protected ZoomMapper eraserSizeRange;
    /**
     * Builders of the undo bars currently showing, or null; clearUndoBars dismisses both and the
     * bar listeners null them once the bar ends.
     */
    protected UndoBar.Builder deleteUndoBar;
    protected UndoBar.Builder resetUndoBar;
    /**
     * Tattoo id kept out of nextTattooIndex while a reset can still be undone; -1 when nothing is
     * reserved.
     */
    protected int reservedTattooIndex = -1;
    protected int labelColor;
    protected int disabledLabelColor;
    protected long lastSaveTimeMs;
    protected TextFitHelper labelFitter = new TextFitHelper();

    /**
     * Picture that finished loading before the view existed, replayed at the end of onCreateView.
     */
    protected Picture pendingTattoo;
    /**
     * Set when applyPendingTattoo starts loading a tattoo; requestInterstitial then skips the
     * SECOND tutorial.
     */
    protected boolean pendingTattooApplied;

    /**
     * Per-instance flags so each usage event is sent at most once per fragment instance, alongside
     * the per-install flags kept by UsageManager.
     */
    protected boolean deleteSessionLogged;
    protected boolean undoAddSessionLogged;
    protected boolean switchLayerSessionLogged;
    protected AlertDialog watermarkDialog;
    /**
     * Filled in initAdViews only when the watermark shows; the lifecycle methods pause, resume and
     * destroy whatever it holds, so an empty list makes them no-ops.
     */
    protected List<AdProvider> adViews = new ArrayList<AdProvider>();
    /**
     * Set by a watermark click so that closing the pro dialog afterwards offers the ad-based
     * removal.
     */
    protected boolean watermarkRequested;

    /**
     * In photo mode only the base image takes gestures; otherwise only the tattoos do.
     */
    private void setCanvasTouchEnabled(boolean photoMode) {
        effectImage.setBaseTouchEnabled(photoMode);
        effectImage.setTouchEnabled(!photoMode);
    }

    protected void setEffectMode(EffectMode mode) {
        if (!(isPhotoMode() || isTattooMode())) {
            throw new IllegalArgumentException("Only EffectMode.PHOTO or EffectMode.TATTOO are supported");
        }

        log("changeEffectMode, old=" + effectMode + ", new=" + mode);
        // Leaving TATTOO mode puts the tool back to MOVE, so erase is not left active when the
        // photo becomes the target.
        if (isTattooMode()) {
            if (effectMode != mode) {
                setEditMode(EditMode.MOVE);
            }
        }

        // Touch routing and the option filter both read effectMode, so they run only after it is
        // stored.
        effectMode = mode;
        setCanvasTouchEnabled(isPhotoMode());

        refreshOptions(false);
    }

    /**
     * Marks an operation as running until the host reports back. On success the view is rebuilt
     * through onPhotoRotated, on failure a toast is shown, and in both cases the lock is cleared.
     */
    private void rotatePhoto(RotateBitmapTask.RotationAngle rotateAngle) {
        operationInProgress = true;
        actionListener.onRotatePhoto(EffectFragment.this, rotateAngle, new CompletionCallback() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    onPhotoRotated();
                } else {
                    Toast.makeText(getActivity(), "Error while rotating photo", Toast.LENGTH_SHORT).show();
                }
                operationInProgress = false;
            }
        });
    }

    private com.mobile.bizo.tattoolibrary.ImageItem getBaseSource() {
        return getMainActivity().getCurrentBitmapInfo();
    }

    /**
     * While a finger is down the parent may not intercept the gesture, so a drawer does not take
     * over drags on the list or seekbar; the block is lifted on up or cancel, and the event still
     * goes to the view's own handler.
     */
    private void attachParentTouchHandler(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                return v.onTouchEvent(event);
            }
        });
    }

    private LeftDrawerController getOptionsPanel() {
        return getMainActivity().getLeftDrawer();
    }

    private RightDrawerController getToolsPanel() {
        return getMainActivity().getRightDrawer();
    }

    /**
     * Selection without a forced option refresh; with photo true the base layer is chosen and
     * tattooIndex is not used.
     */
    protected void selectLayer(boolean photo, int tattooIndex) {
        applyLayerSelection(photo, tattooIndex, false);
    }

    /**
     * Stores the crop in the arguments and on the view, then sets the base bitmap again so the new
     * crop takes effect.
     */
    protected void onCropTypeSelected(TutorialRatio cropType) {
        storeCropType(cropType);
        effectImage.setBaseBitmap(getBaseBitmap(), false, false);
    }

    /**
     * For a tattoo the active index is set and the tool reset to MOVE; the lower buttons and
     * drawer options then follow the new mode.
     */
    protected void applyLayerSelection(boolean photo, int tattooIndex, boolean force) {
        setEffectMode(photo ? EffectMode.PHOTO : EffectMode.TATTOO);
        if (!photo) {
            effectImage.setActiveTattooIndex(tattooIndex);
            setEditMode(EditMode.MOVE);
        }

        updateLowerButtons(photo);
        refreshOptions(force);
    }

    /**
     * Photo mode only shows a toast. In tattoo mode an entry above index 0 is removed with an undo
     * bar, and the usage stat goes out once per install and once per fragment instance.
     */
    protected void deleteTattoo() {
        clearUndoBars();

        if (isPhotoMode()) {
            showActionUnavailable();
        } else if (isTattooMode()) {
            if (effectImage.getActiveTattooIndex() > 0) {
                deleteActiveTattooWithUndo(false);

                if (!UsageManager.isUsageDeleteUniqueSent(getActivity())) {
                    MainActivity.sendStatEventParts(getActivity(), "Usage", "Unique", "DeleteTattoo", 1);
                    UsageManager.setUsageDeleteUniqueSent(getActivity(), true);
                }

                if (!deleteSessionLogged) {
                    MainActivity.sendStatEventParts(getActivity(), "Usage", "Session", "DeleteTattoo", 1);
                    deleteSessionLogged = true;
                }
            }
        }
    }

    /**
     * Accepts only MOVE and ERASE; any other value throws. The view and button highlight are
     * updated to match.
     */
    protected void setEditMode(EditMode newMode) {
        if (!(newMode == EditMode.MOVE || newMode == EditMode.ERASE)) {
            throw new IllegalArgumentException("Only Mode.MOVE or Mode.ERASE are supported");
        }

        log("changeMode, old=" + editMode + ", new=" + newMode);

        editMode = newMode;
        effectImage.setMode(newMode);

        updateModeHighlight();
    }

    /**
     * Storing the active index makes the next picked picture replace this layer, because
     * onTaskFinished routes to restoreTattoo when the stored index is positive.
     */
    protected void editTattoo() {
        clearUndoBars();

        if (isPhotoMode()) {
            showActionUnavailable();
        } else if (isTattooMode()) {
            if (effectImage.getActiveTattooIndex() > 0 && !operationInProgress) {
                clearUndoBars();
                saveEditLayerIndex(effectImage.getActiveTattooIndex());
                actionListener.onPickTattoo(this);
            }
        }
    }

    /**
     * Detaches both bitmaps from the view; reset is only logged. The Throwable is built to log the
     * call stack and is never thrown.
     */
    public void cleanOnExit(boolean reset) {
        logThrowable(new Throwable("cleanOnExit cleanAppData=" + reset));

        if (effectImage != null) {
            effectImage.setBaseBitmap(null, false, false);
            effectImage.setImageBitmap(null);
        }
    }

    /**
     * Normal erase on the active tattoo; in photo mode only a toast appears.
     */
    protected void startErase() {
        if (isPhotoMode()) {
            showActionUnavailable();
        } else {
            effectImage.setEraseInverse(false);
            setEditMode(EditMode.ERASE);
        }
    }

    protected int getUndoSelectorRes() {
        return AppResources.DrawableIds.effect_undo_selector;
    }

    protected int getUndoDisabledRes() {
        return AppResources.DrawableIds.effect_undo_disabled;
    }

    /**
     * Builds the watermark-removal ads from ids held by the app: a banner when a banner id is set,
     * and an interstitial only when both the game id and the placement id are non-empty. Either
     * entry may be absent, so the list can be empty.
     */
    protected List<AdProvider> createAdViews() {
        List<AdProvider> result = new ArrayList<AdProvider>();

        String bannerId = getTattooApp().getBannerAdId();
        if (!TextUtils.isEmpty(bannerId)) {
            result.add(new BannerAd(getMainActivity(), bannerId));
        }

        String videoId = getTattooApp().getUnityPlacementId();
        if (!TextUtils.isEmpty(getTattooApp().getUnityGameId()) && !TextUtils.isEmpty(videoId)) {
            result.add(new UnityInterstitialAd(getMainActivity(), videoId));
        }
        return result;
    }

    /**
     * Same as startErase but with the view's inverse erase flag set.
     */
    protected void startInverseErase() {
        if (isPhotoMode()) {
            showActionUnavailable();
        } else {
            effectImage.setEraseInverse(true);
            setEditMode(EditMode.ERASE);
        }
    }

    /**
     * Context comes from the application so the callback can still use it after the fragment
     * detaches. The callback restores the pre-save tool, refreshes the mode buttons and clears the
     * lock.
     */
    protected CompletionCallback createSaveCallback(final boolean share) {
        final Context context = getTattooApp();
        
        return new CompletionCallback() {
            @Override
            public void onFinished(final boolean success) {
            	onSaveFinished(share, success);
                editMode = previousEditMode;
                updateModeHighlight();
                
                // A rewarded unlock is spent by this save whether or not it succeeded, so the
                // watermark returns for the next save.
                UsageManager.setRemoveWatermarkAdUnlocked(context, false);
                updateWatermarkVisibility();

                // Only successful saves start the debounce window; after a failure the user can
                // retry at once.
                if (success) {
                    lastSaveTimeMs = SystemClock.elapsedRealtime();
                }

                operationInProgress = false;
            }

        };
    }

    protected void startMove() {
        setEditMode(EditMode.MOVE);
    }

    /**
     * New layers start at the default transparency, 0.8 unless a subclass overrides it.
     */
    protected PictureEditor createTattoo(int tattooIndex, Picture asset) {
        PictureEditor tattoo = new PictureEditor(getActivity(), tattooIndex, asset);
        tattoo.setTransparency(getDefaultTattooTransparency());
        return tattoo;
    }

    /**
     * Ads only serve watermark removal, so none are created when the watermark is hidden; super
     * runs afterwards with adViews already set.
     */
    @Override
    protected void initAdViews() {
        if (shouldShowWatermark()) {
            adViews = createAdViews();
        }

        super.initAdViews();
    }

    /**
     * forceRefresh is not read here; the left drawer filters its options by calling back into
     * matches.
     */
    protected void refreshOptions(boolean forceRefresh) {
        getOptionsPanel().filterOptions(this);
    }

    /**
     * Uses the repository's center tattoo as the picture for the given id.
     */
    protected PictureEditor createTattooAt(int index) {
        return createTattoo(index, getMainActivity().getTattooRepository().findCenterTattoo());
    }

    /**
     * Returns early when getActivity() is null. On success, a share produces no toast because the
     * share flow follows.
     */
    protected void onSaveFinished(final boolean share, final boolean success) {
    	Context context = getActivity();
    	if (context == null) {
    		return;
    	}
    	
        Toast toast;
        if (success) {
            effectImage.setSaveState(true);

            editMode = previousEditMode;

            if (!share) {
                toast = Toast.makeText(context, AppResources.StringRes.save_confirmation, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            showSaveError();
        }
    }

    /**
     * Removes the active layer and offers undo. The handled flag turns undo into a no-op once the
     * bar has hidden or been cleared, because finish has then released the layer. keepTattooData
     * saves the layer's state before re-adding, which the edit-request path uses.
     */
    protected void deleteActiveTattooWithUndo(final boolean keepTattooData) {
        final int index = effectImage.getActiveTattooIndex();
        final PictureEditor tattoo = removeActiveTattoo();

        if (tattoo != null) {
            showUndoBar(deleteUndoBar = new UndoBar.Builder(getActivity()).message(AppResources.StringRes.effect_layer_deleted).style(UndoBar.DEFAULT_STYLE).listener(new UndoBar.Listener() {
                private boolean handled;

                @Override
                public void onHide(Parcelable token) {
                    finish();
                    deleteUndoBar = null;
                }

                @Override
                public void onClear(Parcelable[] token) {
                    finish();
                    deleteUndoBar = null;
                }

                @Override
                public void onUndo(Parcelable token) {
                    if (!handled) {
                        if (keepTattooData) {
                            tattoo.saveState();
                        }
                        // Re-inserted at its old index so layer order and numbering come back
                        // unchanged.
                        effectImage.addTattoo(tattoo, index, true);
                        onTattooChanged(tattoo, false);
                        deleteUndoBar = null;
                    }
                }

                private void finish() {
                    handled = true;
                    tattoo.release();
                }
            }));
        }
    }

    /**
     * Requires at least two entries, the photo slot plus one tattoo, so the photo slot is never
     * removed. Afterwards the photo is selected when only it remains, otherwise the entry the view
     * made active. Returns null when nothing was removed.
     */
    protected PictureEditor removeActiveTattoo() {
        PictureEditor result = null;

        if (effectImage.getTattoosCount() > 1) {
            result = effectImage.removeCurrentTattoo();
            if (result != null) {
                refreshLayers();
                selectLayer(effectImage.getTattoosCount() <= 1, effectImage.getActiveTattooIndex());
            }
        }

        return result;
    }

    /**
     * Skipped when detached, since a toast needs a context.
     */
    protected void showSaveError() {
    	if (getActivity() != null) {
    		Toast.makeText(getActivity(), AppResources.StringRes.save_error, Toast.LENGTH_SHORT).show();
    	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation; a fragment recreated from saved state does not request the
        // FIRST-phase interstitial again.
        if (savedInstanceState == null) {
            requestInterstitial(TutorialFactory.TutorialPhase.FIRST);
        }
    }

    /**
     * Swaps the picture of the layer at index for pic, keeping the old layer's id and its blur,
     * brightness, colors, contrast, size, transform and transparency. The old layer is released
     * first; nothing happens when the index held no layer.
     */
    protected void restoreTattoo(final int index, final Picture pic) {
        PictureEditor oldOne = effectImage.removeTattoo(index);
        if (oldOne != null) {
            oldOne.release();
            PictureEditor tattoo = new PictureEditor(getActivity(), oldOne.getPictureId(), pic);

            Integer outlineColor = null;
            // Colors are carried over only when they differ from the defaults: white outline for
            // colored layers, black fill for others. They are then applied to whichever slot the new
            // layer's type uses, with white or black in the other slot.
            if ((oldOne.isColored() && oldOne.getMulColor() != Color.WHITE)) {
                outlineColor = oldOne.getMulColor();
            } else if (!oldOne.isColored() && oldOne.getAddColor() != Color.BLACK) {
                outlineColor = oldOne.getAddColor();
            }

            tattoo.setBlurRadius(oldOne.getBlurRadius());
            tattoo.setBrightness(oldOne.getBrightness());

            if (outlineColor != null) {
                // Example: an old colored layer with a red first-slot color gives outlineColor
                // red; a new layer that is not colored then gets white in the first slot and red
                // in the second.
                tattoo.setColors(tattoo.isColored() ? outlineColor : Color.WHITE, tattoo.isColored() ? Color.BLACK : outlineColor);
            }

            tattoo.setContrast(oldOne.getContrast());
            tattoo.setHeight(oldOne.getHeight());
            tattoo.setTransform(oldOne.getTransform());
            tattoo.setTransparency(oldOne.getTransparency());
            tattoo.setWidth(oldOne.getWidth());

            effectImage.addTattoo(tattoo, index, true);
            onTattooChanged(tattoo, false);
        }
    }

    /**
     * initializing true keeps the current mode, otherwise tattoo mode is entered. The forced
     * selection re-applies the active index, then the layer list is rebuilt; newTattoo is not
     * read.
     */
    protected void onTattooChanged(PictureEditor newTattoo, boolean initializing) {
        if (!initializing) {
            setEffectMode(EffectMode.TATTOO);
        }

        applyLayerSelection(isPhotoMode(), effectImage.getActiveTattooIndex(), true);
        refreshLayers();
    }

    /**
     * started begins true so finish runs once per opened slider: the first drag start or a reset
     * records one blur undo step before any value changes, and later drags add no more.
     */
    protected void openBlurSlider() {
        openSliderWith(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setTattooBlur(DEFAULT_BLUR);
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                // Reads the current tattoo without a null check; syncSlider calls this only when a
                // tattoo exists.
                return blurRange.toProgress(effectImage.getCurrentTattoo().getBlurRadius(), seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectImage.setTattooBlur(blurRange.fromProgress(progress, seekBar.getMax()));
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addBlurOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    /**
     * Same one-shot undo pattern as the blur slider, recording a brightness step.
     */
    protected void openBrightnessSlider() {
        openSliderWith(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setTattooBrightness(DEFAULT_BRIGHTNESS);
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                return brightnessRange.toProgress(effectImage.getCurrentTattoo().getBrightness(), seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectImage.setTattooBrightness(brightnessRange.fromProgress(progress, seekBar.getMax()));
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addBrightnessOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    protected void exportEffect(boolean share) {
        clearUndoBars();
        operationInProgress = true;
        // The current mode is stashed so the save callback can restore it when the save ends.
        // SAVE and SHARE exist only for this field; setEditMode rejects them.
        previousEditMode = editMode;
        editMode = share ? EditMode.SHARE : EditMode.SAVE;

        // The matrix is null when the view is absent. Watermark info is passed only when the
        // watermark is shown, so a pro or unlocked save carries none.
        Matrix matrix = effectImage != null ? effectImage.getBaseMatrix() : null;
        TattooRegion wminfo = shouldShowWatermark() ? getWatermarkInfo() : null;
        actionListener.onSaveRequested(this, share, matrix, getEffectFilter(), getCropType(), wminfo, createSaveCallback(share));
    }

    /**
     * Undo targets the base image's history in photo mode and the active tattoo's otherwise; the
     * button is then refreshed for whatever remains.
     */
    protected void onUndoClicked() {
        if (isPhotoMode()) {
            effectImage.undoPhoto();
        } else {
            effectImage.undoCurrentTattooOperation();
        }
        refreshUndoState();
    }

    /**
     * Same one-shot undo pattern as the blur slider, recording a width step; width and height
     * share sizeRange.
     */
    protected void openWidthSlider() {
        openSliderWith(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setTattooWidth(DEFAULT_WIDTH);
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                return sizeRange.toProgress(effectImage.getCurrentTattoo().getWidth(), seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectImage.setTattooWidth(sizeRange.fromProgress(progress, seekBar.getMax()));
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addWidthOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    protected void openHeightSlider() {
        openSliderWith(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setTattooHeight(DEFAULT_HEIGHT);
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                return sizeRange.toProgress(effectImage.getCurrentTattoo().getHeight(), seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectImage.setTattooHeight(sizeRange.fromProgress(progress, seekBar.getMax()));
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addHeightOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    /**
     * Same one-shot undo pattern as the blur slider, with reset going to
     * getDefaultTattooTransparency.
     */
    protected void openOpacitySlider() {
        openSliderWith(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setTattooTransparency(getDefaultTattooTransparency());
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                // Transparency is a 0..1 fraction scaled to the bar; 0.8 with a max of 100 gives 80.
                return (int) (effectImage.getCurrentTattoo().getTransparency() * seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes back on a fixed 0..100 scale, so progress 80 sets 0.8.
                effectImage.setTattooTransparency(progress / 100f);
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addTransparencyOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement EffectActionListener; otherwise the cast failure is
        // rethrown with a message naming the activity.
        try {
            this.actionListener = (EffectActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnEffectActionSelectedCallback");
        }
    }

    /**
     * Same one-shot undo pattern as the blur slider, recording a contrast step.
     */
    protected void openContrastSlider() {
        openSliderWith(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setTattooContrast(DEFAULT_CONTRAST);
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                return contrastRange.toProgress(effectImage.getCurrentTattoo().getContrast(), seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectImage.setTattooContrast(contrastRange.fromProgress(progress, seekBar.getMax()));
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addContrastOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    /**
     * Returns the lowest id from 1 to MAX_TATTOOS not used by a saved tattoo or by
     * reservedTattooIndex. Example: saved ids 1, 2 and 4 with nothing reserved give 3; when all
     * twelve are taken the result is 13.
     */
    protected int nextTattooIndex() {
        List<PictureEditor> pictures = getMainActivity().getSavedTattoos();
        Set<Integer> existingIndices = new HashSet<Integer>();
        for (PictureEditor ti : pictures) {
            existingIndices.add(ti.getPictureId());
        }

        // Adding -1 when nothing is reserved has no effect on the result, since the search starts
        // at 1.
        existingIndices.add(reservedTattooIndex);

        int result = 0;
        for (int i = 1; i <= MAX_TATTOOS; ++i) {
            if (!existingIndices.contains(i)) {
                result = i;
                break;
            }
        }

        if (result == 0) {
            result = MAX_TATTOOS + 1;
        }

        return result;
    }

    /**
     * Default for options handleOption does not list: upper-row options both redraw and keep the
     * panel, others do neither.
     */
    protected ActionResult mapOptionResult(ToolbarOption option) {
        return new ActionResult(option.row == ToolbarOption.OptionRow.UPPER_ROW, option.row == ToolbarOption.OptionRow.UPPER_ROW);
    }

    protected Bitmap getBaseBitmap() {
        com.mobile.bizo.tattoolibrary.ImageItem source = getBaseSource();
        return source != null ? source.getBitmap() : null;
    }

    /**
     * Replaces the active layer with a fresh one built from the same bitmap, name, storage key and
     * colored flag, dropping its adjustments. The old id is reserved so the fresh layer gets a
     * different one, and the old layer stays unreleased for undo, which swaps it back at the same
     * index. Undo, hide and clear all end the reservation.
     */
    protected void resetTattoo() {
        final int index = effectImage.getActiveTattooIndex();
        final PictureEditor oldOne = effectImage.removeTattoo(index);
        if (oldOne != null) {
            reservedTattooIndex = oldOne.getPictureId();

            final PictureEditor tattoo = new PictureEditor(getActivity(), nextTattooIndex(), oldOne.getPictureName(), oldOne.getBitmap(), oldOne.getStorageKey(), oldOne.isColored(), oldOne.isBitmapRecyclable());

            effectImage.addTattoo(tattoo, index, false);
            onTattooChanged(tattoo, false);

            showUndoBar(resetUndoBar = new UndoBar.Builder(getActivity()).message(AppResources.StringRes.effect_layer_reseted).style(UndoBar.DEFAULT_STYLE).listener(new UndoBar.Listener() {
                private boolean handled;

                @Override
                public void onUndo(Parcelable token) {
                    if (!handled) {
                        effectImage.removeTattoo(index);
                        effectImage.addTattoo(oldOne, index, true);
                        onTattooChanged(oldOne, false);
                        finish();
                    }
                }

                private void finish() {
                    handled = true;
                    reservedTattooIndex = -1;
                    resetUndoBar = null;
                }

                @Override
                public void onClear(Parcelable[] token) {
                    finish();
                }

                @Override
                public void onHide(Parcelable token) {
                    finish();
                }
            }));
        }
    }

    /**
     * Falls back to the activity's first crop type when none is stored in the arguments.
     */
    protected TutorialRatio getCropType() {
        TutorialRatio cropType = (TutorialRatio) getArguments().getSerializable(CROP_TYPE_KEY);
        return cropType == null ? getMainActivity().getCropTypes().get(0) : cropType;
    }

    /**
     * The view hands back a saved active index once, -1 when there is none; index 0 selects the
     * photo, any other the tattoo at that index.
     */
    protected void restoreActiveTattoo() {
        if (effectImage != null) {
            int restoredIndex = effectImage.getAndClearRestoredActiveTattooIndex();
            if (restoredIndex != -1) {
                selectLayer(restoredIndex == 0, restoredIndex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * One twelfth of the screen width; on a 1080 px wide screen that is 90 px.
     */
    protected float getDefaultEraserRadius() {
        return (float) getResources().getDisplayMetrics().widthPixels / 12f;
    }

    protected float getDefaultTattooTransparency() {
        return DEFAULT_TRANSPARENCY;
    }

    protected int getDeleteSelectorRes() {
        return AppResources.DrawableIds.effect_delete_tattoo_selector;
    }

    protected void storeCropType(TutorialRatio crop) {
        getArguments().putSerializable(CROP_TYPE_KEY, crop);
        if (effectImage != null) {
            effectImage.setCropType(crop);
        }
    }

    protected int getDeleteDisabledRes() {
        return AppResources.DrawableIds.effect_delete_tattoo_disabled;
    }

    protected void saveEditLayerIndex(int index) {
        getArguments().putInt(EDIT_LAYER_INDEX_KEY, index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutRes(), container, false);

        labelColor = getResources().getColor(AppResources.ColorResources.effect_labels_color);
        disabledLabelColor = getResources().getColor(AppResources.ColorResources.effect_labels_disabled_color);

        this.rootView = (ViewGroup) rootView;
        effectImage = (TattooView) rootView.findViewById(AppResources.IdRes.effect_image);
        erasePreview = (EraseImagePreview) rootView.findViewById(AppResources.IdRes.effect_erase_preview);
        erasePreviewContainer = (LinearLayout) rootView.findViewById(AppResources.IdRes.effect_erase_preview_container);

        // Normalized touch position shared by the erase preview's draw callback and the move
        // listener.
        final PointF touchPoint = new PointF();
        erasePreview.setDrawCallback(new EraseImagePreview.DrawCallback() {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                // touchPoint holds fractions of the view size, so this shifts the full image until
                // the touched point sits at the preview's center. Example: a touch at (0.5, 0.5)
                // on a 1000 by 800 image with a 200 by 200 preview translates by (-400, -300).
                canvas.translate(-touchPoint.x * effectImage.getWidth() + erasePreview.getWidth() / 2, -touchPoint.y * effectImage.getHeight() + erasePreview.getHeight() / 2);
                effectImage.onDraw(canvas);
                canvas.restore();
            }
        });

        effectImage.setBaseActionListener(new BaseImageView.BaseActionListener() {
            @Override
            public void onAction() {
                refreshUndoState();
            }
        });

        effectImage.setActionListener(new TattooView.ActionListener() {
            @Override
            public void onMove(float x, float y) {
                touchPoint.set(x, y);

                // Keep the preview on the side opposite to the touch point
                if (y < 0.5f) {
                    // The side only changes for touches in the top half, and the band from 0.45 to
                    // 0.55 keeps the current side so the preview does not jump back and forth near
                    // the middle.
                    if (x < 0.45f) {
                        erasePreviewContainer.setGravity(Gravity.RIGHT);
                    } else if (x > 0.55f) {
                        erasePreviewContainer.setGravity(Gravity.LEFT);
                    }
                }

                erasePreview.invalidate();
            }

            @Override
            public void onUp() {
                erasePreview.setVisibility(View.GONE);
            }

            // The undo button is refreshed at touch start, and the erase preview stays visible
            // until onUp.
            @Override
            public void onDown() {
                refreshUndoState();
                erasePreview.setVisibility(View.VISIBLE);
            }

            // One transform undo step is recorded at drag start, so a whole drag undoes at once.
            @Override
            public void onDragStart() {
                PictureEditor currentTattoo = effectImage.getCurrentTattoo();
                if (currentTattoo != null) {
                    currentTattoo.addTransformOperation();
                }
                refreshUndoState();
            }

            // Removes the active layer with its data kept for undo; the usage stat goes out once
            // per install and once per instance.
            @Override
            public void onEditRequested() {
                clearUndoBars();
                deleteActiveTattooWithUndo(true);
                if (!UsageManager.isUsageUndoAddUniqueSent(getActivity())) {
                    MainActivity.sendStatEventParts(getActivity(), "Usage", "Unique", "UndoAddTattoo", 1);
                    UsageManager.setUsageUndoAddUniqueSent(getActivity(), true);
                }

                if (!undoAddSessionLogged) {
                    MainActivity.sendStatEventParts(getActivity(), "Usage", "Session", "UndoAddTattoo", 1);
                    undoAddSessionLogged = true;
                }
            }
        });

        effectImage.setMinScaleMult(getMinScaleMult());
        effectImage.setEraseRadius(getDefaultEraserRadius());

        optionsButton = rootView.findViewById(AppResources.IdRes.effect_options);
        moveButton = rootView.findViewById(AppResources.IdRes.effect_move);
        eraseButton = rootView.findViewById(AppResources.IdRes.effect_erase);
        eraseInverseButton = rootView.findViewById(getInverseEraseId());
        undoButton = rootView.findViewById(AppResources.IdRes.effect_undo);
        zoomInButton = (ImageView) rootView.findViewById(AppResources.IdRes.effect_zoom_in);
        zoomOutButton = (ImageView) rootView.findViewById(AppResources.IdRes.effect_zoom_out);

        moveText = (TextFitTextView) rootView.findViewById(AppResources.IdRes.effect_move_text);
        eraseText = (TextFitTextView) rootView.findViewById(AppResources.IdRes.effect_erase_text);
        eraseInverseText = (TextFitTextView) rootView.findViewById(getFlipTextId());
        undoText = (TextFitTextView) rootView.findViewById(AppResources.IdRes.effect_undo_text);

        setupWatermark(rootView);

        shareButton = createLowerButton(rootView, AppResources.IdRes.effect_share, getShareSelectorRes(), getString(AppResources.StringRes.menu_save) + " / " + getString(AppResources.StringRes.menu_share), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks during a running operation and within SAVE_DEBOUNCE_MS of the
                // last successful save; this button always exports with sharing.
                long now = SystemClock.elapsedRealtime();
                boolean debouncing = (now - lastSaveTimeMs) < SAVE_DEBOUNCE_MS;
                if (!operationInProgress && !debouncing) {
                    exportEffect(true);
                }
            }
        });

        deleteButton = createLowerButton(rootView, AppResources.IdRes.effect_delete, getDeleteSelectorRes(), getString(AppResources.StringRes.effect_tattoo_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTattoo();
            }
        });

        editButton = createLowerButton(rootView, AppResources.IdRes.effect_edit, AppResources.DrawableIds.effect_edit_selector, getString(AppResources.StringRes.effect_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTattoo();
            }
        });

        addButton = createLowerButton(rootView, AppResources.IdRes.effect_add, AppResources.DrawableIds.effect_add_picture_selector, getString(AppResources.StringRes.option_add_tattoo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTattoo();
            }
        });

        if (moveText != null) {
            applyTextViewStyle(moveText);
            labelFitter.addView(moveText);
        }

        if (eraseText != null) {
            applyTextViewStyle(eraseText);
            labelFitter.addView(eraseText);
        }

        if (eraseInverseText != null) {
            applyTextViewStyle(eraseInverseText);
            labelFitter.addView(eraseInverseText);
        }

        labelFitter.addSingleTextView(undoText);

        eraserSizeBar = (SeekBar) rootView.findViewById(AppResources.IdRes.effect_eraser_size_bar);
        eraserSizeBar.setMax(100);

        // Eraser radius runs from a third of the default to 2.5 times it; with a 90 px default
        // that is 30 to 225 px. The bar starts at the view's current radius.
        eraserSizeRange = new ZoomMapper(getDefaultEraserRadius() / 3f, getDefaultEraserRadius(), getDefaultEraserRadius() * 2.5f);
        eraserSizeBar.setProgress(eraserSizeRange.toProgress(effectImage.getEraseRadius(), eraserSizeBar.getMax()));

        eraserSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effectImage.setEraseRadius(eraserSizeRange.fromProgress(progress, seekBar.getMax()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The view shows the eraser size preview only while the bar is being dragged.
                effectImage.setShowEraserPreview(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                effectImage.setShowEraserPreview(false);
            }
        });

        if (optionsButton != null) {
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOptionsPanel().openLeftDrawer();
                }
            });
        }

        if (moveButton != null) {
            moveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMove();
                }
            });
        }

        if (eraseButton != null) {
            eraseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startErase();
                }
            });
        }

        if (eraseInverseButton != null) {
            eraseInverseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInverseErase();
                }
            });
        }

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUndoClicked();
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectImage.zoomAtCenter(ZOOM_IN_STEP);
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectImage.zoomAtCenter(ZOOM_OUT_STEP);
            }
        });

        // Loads the layer list before setEffectMode and the button updates, which read it.
        initEffectView(null);

        setEffectMode(effectMode);
        updateModeHighlight();
        updateLowerButtons(isPhotoMode());
        setupToolLists(savedInstanceState != null);
        setupOptionsList();

        // Replays a picture parked by onTaskFinished; with nothing parked this call just stores
        // null again.
        onTaskFinished(pendingTattoo);

        return rootView;
    }

    /**
     * -1 when nothing was stored; addTattoo also stores -1 to mean a new layer.
     */
    protected int getEditLayerIndex() {
        return getArguments().getInt(EDIT_LAYER_INDEX_KEY, -1);
    }

    /**
     * Stored in the arguments for recreation and pushed to the view when it exists.
     */
    protected void saveEffectFilter(PhotoFilter filter) {
        getArguments().putSerializable(EFFECT_FILTER_KEY, filter);
        if (effectImage != null) {
            effectImage.setEffectFilter(filter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        for (AdProvider ad : adViews) {
            ad.destroy();
        }
    }

    /**
     * Defaults to PhotoFilter.NONE when nothing was stored.
     */
    protected PhotoFilter getEffectFilter() {
        PhotoFilter filter = (PhotoFilter) getArguments().getSerializable(EFFECT_FILTER_KEY);
        return filter == null ? PhotoFilter.NONE : filter;
    }

    /**
     * Returns 0 here; the setup in onCreateView null-checks the inverse erase button and its label
     * before using them.
     */
    protected int getInverseEraseId() {
        return 0;
    }

    protected void showActionUnavailable() {
        Toast.makeText(getActivity(), AppResources.StringRes.effect_photo_action_unavailable, Toast.LENGTH_SHORT).show();
    }

    protected int getFlipTextId() {
        return 0;
    }

    protected void openCrop() {
        getToolsPanel().showCropsList();
    }

    @Override
    public void onDestroy() {
        dismissWatermarkDialog();
        super.onDestroy();
    }

    protected String getTattooLayerName(int layerNumber) {
        return getString(AppResources.StringRes.layer_tattoo, layerNumber);
    }

    protected void openFilters() {
        getToolsPanel().showFiltersList();
    }

    /**
     * Returns false without a dialog when no watermark is due or no ad is available. Otherwise
     * confirming shows an ad, and only the rewarded callback unlocks removal, which
     * createSaveCallback revokes after the next save.
     */
    protected boolean showWatermarkRemoveDialog() {
        if (!shouldShowWatermark()) {
            return false;
        }

        if (AdManager.findAvailable(getWatermarkAds()) == null) {
            return false;
        }

        watermarkDialog = new AlertDialog.Builder(getContext()).setMessage(AppResources.StringRes.watermark_remove_info).setPositiveButton(AppResources.StringRes.watermark_remove_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AdManager.show(new AdCallback(getContext(), "watermark") {
                    @Override
                    public void onAdRewarded(AdInstance ad) {
                        UsageManager.setRemoveWatermarkAdUnlocked(getContext(), true);
                        updateWatermarkVisibility();
                    }
                }, getWatermarkAds());
            }
        }).setNegativeButton(android.R.string.cancel, null).show();

        return true;
    }

    protected void requestInterstitial(TutorialFactory.TutorialPhase phase) {
        // Both steps depend on canShowAd; the SECOND tutorial is skipped when the tattoo came from
        // applyPendingTattoo.
        if (canShowAd()) {
            getMainActivity().showSaveInterstitial();
            if (!(pendingTattooApplied && phase == TutorialFactory.TutorialPhase.SECOND)) {
                actionListener.showTutorial(this, phase);
            }
        }
    }

    @Override
    public boolean matches(ToolbarOption option) {
        ToolbarOption.TargetType target = (isPhotoMode() ? ToolbarOption.TargetType.PHOTO : ToolbarOption.TargetType.TATTOO);

        // Photo rotation is hidden while any tattoo layer exists, since there is an entry beyond
        // index 0. Contrast and brightness are offered only for a colored tattoo in tattoo mode.
        if (option.action == ToolbarOption.OptionAction.ROTATE_CCW || option.action == ToolbarOption.OptionAction.ROTATE_CW) {
            if (target == ToolbarOption.TargetType.PHOTO && effectImage.getTattoosCount() > 1) {
                return false;
            }
        } else if (option.action == ToolbarOption.OptionAction.CONTRAST || option.action == ToolbarOption.OptionAction.BRIGHTNESS) {
            PictureEditor currentTattoo = effectImage.getCurrentTattoo();
            return target == ToolbarOption.TargetType.TATTOO && currentTattoo != null && currentTattoo.isColored();
        }

        // All other options, and rotation when it is allowed, follow the drawer's category table
        // for the current target.
        return LeftDrawerController.hasCategory(option, target);
    }

    @Override
    public void onProDialogClosed(ProDialogFragment dialog) {
        // Completes the watermark click flow: when the pro dialog closes and the watermark is
        // still due, the ad-based removal dialog is offered. The flag is cleared first so this
        // happens once per click.
        super.onProDialogClosed(dialog);
        if (watermarkRequested) {
            watermarkRequested = false;
            if (shouldShowWatermark()) {
                showWatermarkRemoveDialog();
            }
        }
    }

    protected int getLayoutRes() {
        return AppResources.LayoutRes.effect_activity;
    }

    protected void showUndoBar(UndoBar.Builder builder) {
        builder.show();
    }

    @Override
    public void onTaskAdded(Picture picture) {
        // Locks out overlapping actions until onTaskFinished or onTaskFailed clears the flag.
        operationInProgress = true;
    }

    protected int getShareSelectorRes() {
        return AppResources.DrawableIds.effect_share_selector;
    }

    /**
     * Photo mode dims the delete, edit and erase icons and their labels; tattoo mode restores
     * them, with updateModeHighlight resetting the move and erase backgrounds. The undo button is
     * refreshed in both cases.
     */
    protected void updateLowerButtons(boolean photoMode) {
        List<TextView> labels = new ArrayList<>();
        if (editButton != null) {
            labels.add(editButton.label);
        }

        // eraseText may be null; the loops below skip null labels.
        labels.add(eraseText);

        if (photoMode) {
            setDeleteBackground(getDeleteDisabledRes());

            setDeleteLabelColor(true);

            if (editButton != null) {
                editButton.icon.setBackgroundResource(AppResources.DrawableIds.effect_edit_disabled);
            }

            if (eraseButton != null) {
                eraseButton.setBackgroundResource(AppResources.DrawableIds.effect_erase_disabled);
            }

            for (TextView label : labels) {
                if (label != null) {
                    label.setTextColor(disabledLabelColor);
                }
            }
        } else {
            setDeleteBackground(getDeleteSelectorRes());

            setDeleteLabelColor(false);

            if (editButton != null) {
                editButton.icon.setBackgroundResource(AppResources.DrawableIds.effect_edit_selector);
            }

            updateModeHighlight();

            for (TextView label : labels) {
                if (label != null) {
                    label.setTextColor(labelColor);
                }
            }
        }

        updateUndoButton(photoMode);
    }

    protected float getMinScaleMult() {
        return 0.025f;
    }

    protected void updateModeHighlight() {
        // Both buttons are reset to their selectors before the active one is marked, so SAVE or
        // SHARE leaves neither marked. INVISIBLE hides the eraser bar but keeps its layout space.
        if (moveButton != null && eraseButton != null) {
            moveButton.setBackgroundResource(AppResources.DrawableIds.effect_move_selector);
            eraseButton.setBackgroundResource(AppResources.DrawableIds.effect_erase_selector);

            if (editMode == EditMode.MOVE) {
                moveButton.setBackgroundResource(AppResources.DrawableIds.effect_move_on);
            } else if (editMode == EditMode.ERASE) {
                eraseButton.setBackgroundResource(AppResources.DrawableIds.effect_erase_on);
            }
        }

        if (eraserSizeBar != null) {
            eraserSizeBar.setVisibility(editMode == EditMode.ERASE ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setDeleteBackground(int resId) {
        if (deleteButton != null) {
            deleteButton.icon.setBackgroundResource(resId);
        }
    }

    /**
     * Passing true selects the disabled color; updateLowerButtons passes true in photo mode.
     */
    protected void setDeleteLabelColor(boolean enabled) {
        if (deleteButton != null) {
            deleteButton.label.setTextColor(enabled ? disabledLabelColor : labelColor);
        }
    }

    @Override
    public void onTaskFailed(Picture picture) {
        // Clears the lock set by onTaskAdded after showing the error.
        Toast.makeText(getActivity(), "Error while loading tattoo", Toast.LENGTH_SHORT).show();
        operationInProgress = false;
    }

    @Override
    protected void onStateChanged(boolean onResume) {
        super.onStateChanged(onResume);
        // Watermark visibility is re-evaluated on each state change so it follows the current pro
        // and unlock state.
        updateWatermarkVisibility();
    }

    /**
     * Empty whenever initAdViews built no ads.
     */
    protected AdInstance[] getWatermarkAds() {
        return adViews.toArray(new AdInstance[] {});
    }

    /**
     * Only syncs when a tattoo exists, because the slider getProgress methods read the current
     * tattoo.
     */
    protected void syncSlider(SeekBar seekBar, SliderListener listener) {
        if (seekBar != null && effectImage != null && effectImage.getCurrentTattoo() != null) {
            seekBar.setProgress(listener.getProgress(seekBar));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        for (AdProvider ad : adViews) {
            ad.pause();
        }
    }

    @Override
    public void onExitRequested() {
        closeEffect(true);
    }

    protected TattooRegion getWatermarkInfo() {
        return getMainActivity().createWatermark();
    }

    /**
     * Rebuilds the drawer's list in place: the photo first, then one entry per tattoo from index
     * 1, named and tagged with that index for selection.
     */
    protected void refreshLayers() {
        List<LayerItem> result = getToolsPanel().getLayerList();
        result.clear();

        result.add(new LayerItem(getString(AppResources.StringRes.layer_photo), effectImage.getBaseBitmap()));

        for (int i = 1; i < effectImage.getTattoosCount(); ++i) {
            Bitmap bitmap = effectImage.getTattoos().get(i).getBitmap();
            result.add(new LayerItem(getTattooLayerName(i), bitmap, i));
        }

        getToolsPanel().setLayerList(result);
    }

    protected String getWatermarkDisabledValue() {
        return "simple";
    }

    protected void refreshUndoState() {
        updateUndoButton(isPhotoMode());
    }

    @Override
    public void onPhotoRotated() {
        if (effectImage != null) {
            initEffectView(null);
            refreshLayers();
        }
    }

    /**
     * keepPanel comes from the option's row and each branch decides whether the right drawer
     * opens. Options that act at once, such as add, flips, reset, rotation and share, never open
     * it, while filters and crop always do.
     */
    protected ActionResult handleOption(ToolbarOption option) {
        boolean needRedraw;
        boolean keepPanel = option.row == ToolbarOption.OptionRow.UPPER_ROW;

        if (option.action == ToolbarOption.OptionAction.LAYERS) {
            getToolsPanel().showLayersList();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.ADD_TATTOO) {
            addTattoo();
            needRedraw = false;
        } else if (option.action == ToolbarOption.OptionAction.OPACITY) {
            openOpacitySlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.HEIGHT) {
            openHeightSlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.WIDTH) {
            openWidthSlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.FLIP_HORIZONTAL) {
            // Only a flip the view actually applied is recorded for undo.
            if (effectImage.flipHorizontal()) {
                effectImage.getCurrentTattoo().addFlipHorizontalOperation();
            }
            needRedraw = false;
        } else if (option.action == ToolbarOption.OptionAction.FLIP_VERTICAL) {
            if (effectImage.flipVertical()) {
                effectImage.getCurrentTattoo().addFlipVerticalOperation();
            }
            needRedraw = false;
        } else if (option.action == ToolbarOption.OptionAction.COLOR) {
            openColorSlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.BLUR) {
            openBlurSlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.CONTRAST) {
            openContrastSlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.BRIGHTNESS) {
            openBrightnessSlider();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.RESET) {
            clearUndoBars();
            resetTattoo();
            needRedraw = false;
        } else if (option.action == ToolbarOption.OptionAction.ROTATE_CCW || option.action == ToolbarOption.OptionAction.ROTATE_CW) {
            if (!operationInProgress) {
                // Counter-clockwise maps to 270 degrees and clockwise to 90; a rotation already
                // running blocks another.
                RotateBitmapTask.RotationAngle angle = (option.action == ToolbarOption.OptionAction.ROTATE_CCW ?
                        RotateBitmapTask.RotationAngle.ANGLE_270 : RotateBitmapTask.RotationAngle.ANGLE_90);
                rotatePhoto(angle);
            }
            needRedraw = false;
        } else if (option.action == ToolbarOption.OptionAction.FILTERS) {
            openFilters();
            needRedraw = true;
        } else if (option.action == ToolbarOption.OptionAction.CROP) {
            openCrop();
            needRedraw = true;
        } else if (option.action == ToolbarOption.OptionAction.MENU) {
            onMenuClicked();
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.RATE) {
            actionListener.onRateSelected(this);
            needRedraw = keepPanel;
        } else if (option.action == ToolbarOption.OptionAction.SHARE) {
            actionListener.onShareSelected(this);
            needRedraw = false;
        } else {
            ActionResult result = mapOptionResult(option);
            needRedraw = result.redraw;
            keepPanel = result.keepPanel;
        }

        return new ActionResult(needRedraw, keepPanel);
    }

    /**
     * Photo undo needs history on the base image, tattoo undo needs the active tattoo to be ready.
     * The label then names the photo position step or the tattoo's own next undo.
     */
    protected void updateUndoButton(boolean photoMode) {
        boolean isPhotoUndoReady = photoMode && effectImage.canUndo();
        boolean isTattooUndoReady = !photoMode && effectImage.isCurrentTattooReady();

        if (isPhotoUndoReady || isTattooUndoReady) {
            setUndoBackground(getUndoSelectorRes());

            setUndoTextColor(false);

            setUndoLabel(isPhotoUndoReady ? getString(AppResources.StringRes.effect_undo_position) : effectImage.getTattooUndoLabel());

        } else {
            setUndoBackground(getUndoDisabledRes());

            // true selects the disabled color here.
            setUndoTextColor(true);

            setUndoLabel(getString(AppResources.StringRes.effect_undo_disabled));
        }
    }

    /**
     * Null builders are tolerated, since dismissBar catches the resulting exception.
     */
    protected void clearUndoBars() {
        dismissBar(deleteUndoBar);
        dismissBar(resetUndoBar);
    }

    protected void setUndoBackground(int resId) {
        undoButton.setBackgroundResource(resId);
    }

    /**
     * Runs when a picked picture finishes loading. If the view or the picture is not ready yet,
     * the picture is parked in pendingTattoo and replayed at the end of onCreateView. A
     * positive edit-layer index means the load replaces that existing layer; otherwise the effect
     * view is rebuilt with the picture as a new layer.
     */
    @Override
    public synchronized void onTaskFinished(Picture picture) {
        if (getActivity() != null && effectImage != null && picture != null) {
            if (getEditLayerIndex() > 0) {
                restoreTattoo(getEditLayerIndex(), picture);
            } else {
                initEffectView(picture);
            }

            fadeHint();

            operationInProgress = false;

            // Two entries mean the photo slot plus the first tattoo, which triggers the
            // SECOND-phase request.
            if (effectImage.getTattoosCount() == 2) {
                requestInterstitial(TutorialFactory.TutorialPhase.SECOND);
            }
            pendingTattoo = null;
        } else {
            pendingTattoo = picture;
        }
    }

    /**
     * Any failure, including a dialog that was never created, is swallowed so onDestroy always
     * reaches super.
     */
    protected void dismissWatermarkDialog() {
        try {
            watermarkDialog.dismiss();
        } catch (Throwable e) {
        }
    }

    protected void setUndoLabel(String label) {
        undoText.setText(label);
    }

    @Override
    public void onResume() {
        super.onResume();

        for (AdProvider ad : adViews) {
            ad.resume();
        }

        TattooLibraryApp.tracer.stop("MainActivity_launchEffectFragment");
    }

    /**
     * A null builder makes dismiss throw NullPointerException, which is caught and reported as
     * false.
     */
    protected boolean dismissBar(UndoBar.Builder builder) {
        try {
            builder.dismiss();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    protected void setUndoTextColor(boolean isUndoReady) {
        undoText.setTextColor(isUndoReady ? disabledLabelColor : labelColor);
    }

    /**
     * Synchronized like onTaskFinished, which calls it.
     */
    protected synchronized void initEffectView(Picture pic) {
        logThrowable(new Throwable(getClass().getSimpleName() + " initEffectView"));
        // Compared by reference: the base is reset, and the stored filter and crop re-applied,
        // only when the activity holds a different bitmap object, as after a rotation.
        if (effectImage.getBaseBitmap() != getBaseBitmap()) {
            log("initEffectView effectView.getBaseBitmap=" + effectImage.getBaseBitmap() + ", getBaseBitmap=" + getBaseBitmap());
            effectImage.setBaseBitmap(getBaseBitmap(), false, true);

            saveEffectFilter(getEffectFilter());
            storeCropType(getCropType());
        }

        boolean newTattoo = pic != null;

        LinkedList<PictureEditor> tattoos = getMainActivity().getSavedTattoos();
        effectImage.setTattoos(tattoos);

        // Three cases: saved tattoos with no picture create nothing and keep the mode; a picture
        // appends a new layer and enters tattoo mode; no saved tattoos and no picture create the
        // slot-0 layer from the center tattoo with initializing true.
        onTattooChanged(!tattoos.isEmpty() && !newTattoo ? null : newTattoo ? createTattooFromCallback(pic) : createDefaultTattoo(), !newTattoo);
        // Restoring the saved active index and applying a pending tattoo come after the layer list
        // is in place.
        restoreActiveTattoo();
        applyPendingTattoo();
    }

    protected void updateWatermarkVisibility() {
        if (watermarkContainer != null) {
            watermarkContainer.setVisibility(shouldShowWatermark() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Like openSliderWith but shows the color seekbar. The old listener is detached first so
     * reconfiguring the bar does not reach the previous slider.
     */
    protected void bindSlider(SliderListener listener) {
        getToolsPanel().getRightSeekbar().setOnSeekBarChangeListener(null);
        getToolsPanel().showColorSeekbar();
        openSlider(listener);
    }

    protected void applyPendingTattoo() {
        MainActivity activity = getMainActivity();
        Picture pending = MainActivity.getPendingTattoo();
        // Consumes a tattoo parked on the activity only when this view shows the activity's
        // current bitmap object and has at least one entry; it is cleared right after loadTattoo
        // so it applies once.
        boolean fromSameContext = getBaseBitmap() != null && effectImage.getBaseBitmap() == getBaseBitmap();
        boolean hasEditableTattoo = effectImage.getTattoosCount() > 0;
        if (pending != null && fromSameContext && hasEditableTattoo) {
            pendingTattooApplied = true;
            activity.loadTattoo(pending);
            MainActivity.setPendingTattoo(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void openColorSlider() {
        bindSlider(new SliderListener() {
            private boolean started = true;

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finish();
            }

            @Override
            public void onReset() {
                finish();
                effectImage.setCurrentTattooColors(Color.WHITE, Color.BLACK);
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                PictureEditor tattoo = effectImage.getCurrentTattoo();
                // Colored layers read their first-slot color and others their second, mirroring
                // the slot onProgressChanged writes.
                int color = tattoo.isColored() ? tattoo.getMulColor() : tattoo.getAddColor();
                return getToolsPanel().getColorMapper().unmap(color, seekBar.getMax());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PictureEditor tattoo = effectImage.getCurrentTattoo();
                if (tattoo != null) {
                    int intVal = getToolsPanel().getColorMapper().map(progress, seekBar.getMax());
                    // The picked color goes in the first slot for colored layers and the second
                    // for others, with white or black filling the other slot, as restoreTattoo
                    // does.
                    effectImage.setCurrentTattooColors(tattoo.isColored() ? intVal : Color.WHITE, tattoo.isColored() ? Color.BLACK : intVal);
                }
            }

            private void finish() {
                if (started) {
                    started = false;

                    PictureEditor activeTattoo = effectImage.getCurrentTattoo();
                    if (activeTattoo != null) {
                        activeTattoo.addColorOperation();
                    }
                    refreshUndoState();
                }
            }
        });
    }

    /**
     * Looks up icon and label inside the container by shared ids, so every lower button uses the
     * same inner layout.
     */
    protected LowerButton createLowerButton(View parentView, int containerId, int iconBackground, String text, View.OnClickListener listener) {
        ViewGroup container = (ViewGroup) parentView.findViewById(containerId);
        View icon = container.findViewById(AppResources.IdRes.effectLowerButton_icon);
        TextFitTextView label = (TextFitTextView) container.findViewById(AppResources.IdRes.effectLowerButton_label);
        LowerButton button = new LowerButton(container, icon, label);
        setupLowerButton(button, iconBackground, text, listener);
        return button;
    }

    protected void setupLowerButton(LowerButton button, int iconBackground, String text, View.OnClickListener listener) {
        button.icon.setBackgroundResource(iconBackground);
        button.label.setText(text);
        applyTextViewStyle(button.label);
        labelFitter.addView(button.label);
        button.container.setOnClickListener(listener);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreActiveTattoo();
    }

    /**
     * All numeric sliders use the opacity seekbar; the detach-first order matches bindSlider.
     */
    protected void openSliderWith(SliderListener listener) {
        getToolsPanel().getRightSeekbar().setOnSeekBarChangeListener(null);
        getToolsPanel().showOpacitySeekbar();
        openSlider(listener);
    }

    protected void setupOptionsList() {
        AdapterView optionsView = getOptionsPanel().getOptionsList();
        attachParentTouchHandler(optionsView);
        optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // Clicks are ignored while the fragment has no activity or is being removed, and
                // separators do nothing.
                if (getMainActivity() == null || isRemoving()) {
                    return;
                }

                getMainActivity().checkBlock("effect");

                ToolbarOption option = (ToolbarOption) adapterView.getItemAtPosition(position);

                if (option.action == ToolbarOption.OptionAction.SEPARATOR) {
                    return;
                }

                log("effect optionClicked=" + option.action.toString());

                // Usage is counted before the drawer closes and the option runs.
                UsageManager.incrementLeftDrawerOptionUsageCount(getMainActivity(), option.action);

                getOptionsPanel().closeLeftDrawer();
                ActionResult result = handleOption(option);

                if (result.keepPanel) {
                    refreshUndoState();
                }

                if (result.redraw) {
                    getToolsPanel().setTitle(getString(option.nameRes));
                    getToolsPanel().openRightDrawer();
                }
            }
        });
    }

    protected void openSlider(SliderListener listener) {
        bindSliderControls(listener, getToolsPanel().getRightSeekbar(), getToolsPanel().getResetButton());
    }

    protected void setupToolLists(boolean restored) {
        getToolsPanel().getLayersList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // Layer taps select the photo or the tapped tattoo and send the switch-layer stat
                // once per install and once per instance.
                LayerItem layer = (LayerItem) adapterView.getItemAtPosition(position);
                getToolsPanel().closeRightDrawer();
                selectLayer(!layer.isTattoo, layer.tattooIndex);
                if (!UsageManager.isUsageSwitchLayerUniqueSent(getActivity())) {
                    MainActivity.sendStatEventParts(getActivity(), "Usage", "Unique", "SwitchLayer", 1);
                    UsageManager.setUsageSwitchLayerUniqueSent(getActivity(), true);
                }

                if (!switchLayerSessionLogged) {
                    MainActivity.sendStatEventParts(getActivity(), "Usage", "Session", "SwitchLayer", 1);
                    switchLayerSessionLogged = true;
                }
            }
        });

        ListView filtersList = getToolsPanel().getFiltersList();
        filtersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                PhotoFilter filter = (PhotoFilter) adapterView.getItemAtPosition(position);
                saveEffectFilter(filter);
            }
        });
        // On first creation the first filter and crop rows are checked; after recreation the lists
        // are left as they are.
        if (!restored) {
            filtersList.setItemChecked(0, true);
        }

        ListView cropsList = getToolsPanel().getCropsList();
        cropsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                TutorialRatio cropType = (TutorialRatio) adapterView.getItemAtPosition(position);
                onCropTypeSelected(cropType);
            }
        });
        if (!restored) {
            cropsList.setItemChecked(0, true);
        }

        // The shared right seekbar gets the same intercept guard as the options list.
        attachParentTouchHandler(getToolsPanel().getRightSeekbar());
    }

    protected void setupWatermark(View view) {
        watermarkContainer = (ViewGroup) view.findViewById(AppResources.IdRes.effect_watermark_container);
        watermarkText = (TextView) view.findViewById(AppResources.IdRes.effect_watermark);
        watermarkClose = (ImageView) view.findViewById(AppResources.IdRes.effect_watermark_close);

        // The text is padded with a space on each side, colored from the region's variant with a
        // shadow in its level color, and scaled by 0.5; text and close icon share one click
        // handler. Visibility is updated even when the views or info are missing.
        TattooRegion watermarkInfo = getWatermarkInfo();
        if (watermarkContainer != null && watermarkInfo != null) {
            watermarkText.setText(" " + watermarkInfo.name + " ");
            watermarkText.setTextColor(watermarkInfo.variant);
            watermarkText.setShadowLayer(5f, 0f, 0f, watermarkInfo.level);
            ViewUtils.applyTextScale(watermarkText, 0.5f);

            View.OnClickListener watermarkClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onWatermarkClicked(EffectFragment.this);
                    watermarkRequested = true;
                }
            };
            watermarkText.setOnClickListener(watermarkClickListener);
            watermarkClose.setOnClickListener(watermarkClickListener);
        }

        updateWatermarkVisibility();
    }

    /**
     * Creates the slot-0 entry from the center tattoo and appends it; initEffectView uses this
     * only when no tattoos were saved.
     */
    protected PictureEditor createDefaultTattoo() {
        PictureEditor instance = createTattooAt(0);
        effectImage.appendTattoo(instance, true);
        return instance;
    }

    /**
     * Stores -1 so the picked picture becomes a new layer. A pick is allowed while saved tattoos
     * plus one stays below MAX_TATTOOS: 10 saved passes since 11 is below 12, while 11 saved shows
     * the toast.
     */
    protected void addTattoo() {
        if (!operationInProgress) {
            clearUndoBars();
            saveEditLayerIndex(-1);

            if (getMainActivity().getSavedTattoos().size() + 1 < MAX_TATTOOS) {
                actionListener.onPickTattoo(this);
            } else {
                Toast.makeText(getActivity(), "You can't add more tattoos", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * started counts drag starts on this bar and is passed to onStart, 0 for the first. The bar is
     * synced to the current value right away, and the reset button re-syncs it after onReset
     * changes the value.
     */
    protected void bindSliderControls(final SliderListener listener, final SeekBar bar, View cancelButton) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int started;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStart(seekBar, started);
                ++started;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        syncSlider(bar, listener);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onReset();
                    syncSlider(bar, listener);
                }
            });
        }
    }

    protected boolean isPhotoMode() {
        return effectMode == EffectMode.PHOTO;
    }

    protected boolean isTattooMode() {
        return effectMode == EffectMode.TATTOO;
    }

    /**
     * Undo bars are dismissed before cleanup, and the host is told last.
     */
    protected void closeEffect(boolean cleanupData) {
        clearUndoBars();
        cleanOnExit(cleanupData);
        actionListener.onEffectClosed(this);
    }

    /**
     * True while tutorials are enabled or before any tutorial was ever shown.
     */
    protected boolean canShowAd() {
        return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.isTutorialEverShowed(getContext());
    }

    protected PictureEditor createTattooFromCallback(Picture pic) {
        PictureEditor instance = createTattoo(nextTattooIndex(), pic);
        effectImage.appendTattoo(instance, true);
        return instance;
    }

    /**
     * Returns false without an app. With cached ad buttons, the watermark_enabled preference can
     * turn it off with none or with getWatermarkDisabledValue, compared case-insensitively after
     * trimming; a missing value counts as empty and matches neither. Otherwise the watermark shows
     * unless the app is pro, removal was unlocked, or no watermark info exists.
     */
    protected boolean shouldShowWatermark() {
        AppLibraryApp app = getMainActivity() != null ? getMainActivity().getApp() : null;
        if (app == null) {
            return false;
        }

        if (app.usesCachedAdButtons()) {
            String disabledValue = PrefsUtil.getString(app, "watermark_enabled", null);
            disabledValue = disabledValue == null ? "" : disabledValue.trim();
            if ("none".equalsIgnoreCase(disabledValue) || getWatermarkDisabledValue().equalsIgnoreCase(disabledValue)) {
                return false;
            }
        }

        return !AppConsts.isProVersion(app) && !UsageManager.isRemoveWatermarkAdUnlocked(app) && getWatermarkInfo() != null;
    }

    /**
     * Fades the options button out over 750 ms and, through one reversed repeat, back in over
     * another 750 ms, ending fully visible.
     */
    protected void fadeHint() {
        if (optionsButton != null) {
            AlphaAnimation hintAnimation = new AlphaAnimation(1.00f, 0.0f);
            hintAnimation.setDuration(750);
            hintAnimation.setInterpolator(new LinearInterpolator());
            hintAnimation.setRepeatCount(1);
            hintAnimation.setRepeatMode(Animation.REVERSE);
            optionsButton.startAnimation(hintAnimation);
        }
    }

    /**
     * With only the photo slot left the menu exits the effect, otherwise it goes to the host;
     * ignored while an operation runs.
     */
    public void onMenuClicked() {
        if (!operationInProgress) {
            if (effectImage.getTattoosCount() <= 1) {
                onExitRequested();
            } else {
                actionListener.onMenuSelected(this);
            }
        }
    }
}
