/*
 * Builds the simple editing screen on top of EffectFragment, with a horizontal options list, one
 * detail area below it and a tutorial overlay. Picking an option calls handleOption, which opens a
 * detail panel through showDetailPanel. The panel may be the seek bar, filters, crops, flip,
 * tattoo or erase panel. showDetailPanel shows at most one panel and switches the edit mode when
 * the erase panel opens or closes. onCreateView finds every view, builds the adapters and wraps
 * the image's existing action listener so that zoom gestures keep the slider in step. The selected
 * option is written out in onSaveInstanceState, read back in onCreateView and reapplied once in
 * onResume; onDestroyView detaches the adapters, and the many null checks on optionsAdapter guard
 * against that.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.common.ZoomMapper;
import com.mobile.bizo.tattoolibrary.AppResources.DrawableIds;
import com.mobile.bizo.tattoolibrary.AppResources.IdRes;
import com.mobile.bizo.tattoolibrary.ToolbarOption.OptionAction;
import com.mobile.bizo.undobar.UndoBar;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

/**
 * Uses the layout returned by getLayoutRes; every view field below stays null until onCreateView
 * assigns it.
 */
public class EffectSimpleFragment extends EffectFragment {
    /**
     * Bundle key for the selected ToolbarOption; onSaveInstanceState writes it and onCreateView
     * reads it back with getSerializable and a cast to ToolbarOption.
     */
    protected static final String OPTIONS_LIST_SELECTION_KEY = "optionsListSelection";

    /**
     * These sixteen options are the full toolbar content, added in this order in onCreateView;
     * other code compares them by identity, as isOptionEnabled and onZoomStart do, so these exact
     * instances must be used.
     */
    public static final ToolbarOption TATTOO_OPTION = new ToolbarOption(AppResources.StringRes.option_tattoo, AppResources.DrawableIds.simple_option_tattoo_selector, OptionAction.TATTOO, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption ERASE_OPTION = new ToolbarOption(AppResources.StringRes.option_erase, AppResources.DrawableIds.simple_option_erase_selector, OptionAction.ERASE, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption ZOOM_OPTION = new ToolbarOption(AppResources.StringRes.option_zoom, AppResources.DrawableIds.simple_option_zoom_selector, OptionAction.ZOOM, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption OPACITY_OPTION = new ToolbarOption(AppResources.StringRes.option_opacity, AppResources.DrawableIds.simple_option_opacity_selector, OptionAction.OPACITY, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption HEIGHT_OPTION = new ToolbarOption(AppResources.StringRes.option_height, AppResources.DrawableIds.simple_option_height_selector, OptionAction.HEIGHT, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption WIDTH_OPTION = new ToolbarOption(AppResources.StringRes.option_width, AppResources.DrawableIds.simple_option_width_selector, OptionAction.WIDTH, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption FLIP_OPTION = new ToolbarOption(AppResources.StringRes.option_flip, AppResources.DrawableIds.simple_option_flip_selector, OptionAction.FLIP, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption COLOR_OPTION = new ToolbarOption(AppResources.StringRes.option_color, AppResources.DrawableIds.simple_option_color_selector, OptionAction.COLOR, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption CONTRAST_OPTION = new ToolbarOption(AppResources.StringRes.option_contrast, AppResources.DrawableIds.simple_option_contrast_selector, OptionAction.CONTRAST, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption BRIGHTNESS_OPTION = new ToolbarOption(AppResources.StringRes.option_brightness, AppResources.DrawableIds.simple_option_brightness_selector, OptionAction.BRIGHTNESS, ToolbarOption.TargetType.TATTOO, ToolbarOption.OptionRow.UPPER_ROW);
    /**
     * The two rotate options target the photo rather than the tattoo, unlike the options above
     * them.
     */
    public static final ToolbarOption ROTATE_CCW_OPTION = new ToolbarOption(AppResources.StringRes.option_rotate_ccw, AppResources.DrawableIds.simple_option_rotate_ccw_selector, OptionAction.ROTATE_CCW, ToolbarOption.TargetType.PHOTO, ToolbarOption.OptionRow.UPPER_ROW);
    public static final ToolbarOption ROTATE_CW_OPTION = new ToolbarOption(AppResources.StringRes.option_rotate_cw, AppResources.DrawableIds.simple_option_rotate_cw_selector, OptionAction.ROTATE_CW, ToolbarOption.TargetType.PHOTO, ToolbarOption.OptionRow.UPPER_ROW);
    /**
     * Filters and crop target both layers and pass an extra true flag to the ToolbarOption
     * constructor, which no other option here does.
     */
    public static final ToolbarOption FILTERS_OPTION = new ToolbarOption(AppResources.StringRes.option_filters, AppResources.DrawableIds.simple_option_filters_selector, OptionAction.FILTERS, ToolbarOption.TargetType.BOTH, ToolbarOption.OptionRow.UPPER_ROW, true);
    public static final ToolbarOption CROP_OPTION = new ToolbarOption(AppResources.StringRes.option_crops, AppResources.DrawableIds.simple_option_crops_selector, OptionAction.CROP, ToolbarOption.TargetType.BOTH, ToolbarOption.OptionRow.UPPER_ROW, true);
    /**
     * Rate and share go to the lower row, and isOptionEnabled turns both off while in tattoo mode.
     */
    public static final ToolbarOption RATE_OPTION = new ToolbarOption(AppResources.StringRes.option_rate, AppResources.DrawableIds.simple_option_rate_selector, OptionAction.RATE, ToolbarOption.TargetType.BOTH, ToolbarOption.OptionRow.LOWER_ROW);
    public static final ToolbarOption SHARE_OPTION = new ToolbarOption(AppResources.StringRes.simple_option_share_app, AppResources.DrawableIds.simple_option_share_selector, OptionAction.SHARE, ToolbarOption.TargetType.BOTH, ToolbarOption.OptionRow.LOWER_ROW);

    /**
     * optionsAdapter is set to null in onDestroyView, so every callback that can fire later checks
     * it before use.
     */
    protected RecyclerView optionsList;
    protected OptionsAdapter2 optionsAdapter;
    /**
     * Holds the detail area found in onCreateView; no other code in this class reads it.
     */
    protected ViewGroup details;
    protected ViewGroup seekBarContainer;
    protected OptionSeekBar seekBar;
    protected View resetButton;
    protected ViewGroup tattooContainer;
    protected ViewGroup eraseContainer;
    protected ViewGroup flipContainer;
    protected ViewGroup filtersContainer;
    /**
     * filtersAdapter, cropsAdapter and optionsAdapter are each dropped in onDestroyView after
     * their lists are detached.
     */
    protected FilterSimpleList filtersList;
    protected FiltersAdapter2 filtersAdapter;

    protected ViewGroup cropsContainer;
    protected RecyclerView cropsList;
    protected CropItemAdapter cropsAdapter;
    protected View addTattooButton;

    protected ViewGroup tutorialContainer;
    protected ViewPager tutorialPager;
    protected ViewGroup tutorialUpperBarContainer;
    protected CircleIndicator tutorialIndicator;
    protected View tutorialCloseButton;
    protected View tutorialNextButton;
    /**
     * Selection restored from saved state; onResume applies it once and then clears it, so a later
     * resume does not reapply it.
     */
    protected ToolbarOption savedOption;

    /**
     * The starting bounds are replaced before every mapping, because computeZoomProgress and the
     * zoom slider listener both set min, mid and max from effectImage first.
     */
    protected ZoomMapper zoomMapper = new ZoomMapper(0.5f, 1.0f, 2.0f);

    /**
     * The default drawables are captured from seekBar before anything replaces them, so
     * initSeekBar can put them back after bindSlider has swapped in the gradient ones;
     * gradientSeekBarProgress stays null until the seek bar first lays out with a nonzero width.
     */
    protected Drawable defaultSeekBarProgress;
    protected Drawable defaultSeekBarThumb;
    protected Drawable gradientSeekBarThumb;
    protected Drawable gradientSeekBarProgress;

    @Override
    protected int getLayoutRes() {
        return AppResources.LayoutRes.effect_simple_activity;
    }

    @Override
    public boolean isPromoHidden() {
        return false;
    }

    /**
     * All three tattoo panel buttons are registered with one shared TextFitHelper, so their labels
     * are handled as a group.
     */
    protected void setupTattooButtons(View parent) {
        TextFitHelper fitHelper = new TextFitHelper();

        ViewGroup editTattooButton = (ViewGroup) parent.findViewById(AppResources.IdRes.effect_simple_options_details_tattoo_edit);
        setupOptionButton(editTattooButton, AppResources.DrawableIds.simple_option_tattoo_edit_selector, AppResources.StringRes.effect_edit, fitHelper, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTattoo();
            }
        });

        ViewGroup resetTattooButton = (ViewGroup) parent.findViewById(AppResources.IdRes.effect_simple_options_details_tattoo_reset);
        setupOptionButton(resetTattooButton, AppResources.DrawableIds.simple_option_tattoo_reset_selector, AppResources.StringRes.option_reset, fitHelper, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is routed through handleOption like a toolbar option; the undo state is
                // refreshed only when the returned result keeps the panel.
                if(handleOption(LeftDrawerController.resetOption).keepPanel) {
                    refreshUndoState();
                }
            }
        });

        ViewGroup deleteTattooButton = (ViewGroup) parent.findViewById(AppResources.IdRes.effect_simple_options_details_tattoo_delete);
        setupOptionButton(deleteTattooButton, AppResources.DrawableIds.simple_option_tattoo_delete_selector, AppResources.StringRes.simple_effect_delete_tattoo, fitHelper, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the delete, the selection is cleared and all panels hidden; both steps are
                // skipped when the view has been destroyed and optionsAdapter is null.
                deleteTattoo();
                if(optionsAdapter != null) {
                    optionsAdapter.setSelectedOption(null);
                    showDetailPanel(null);
                }
            }
        });
    }

    /**
     * Passing null hides every panel; passing a view that is not in the list also hides them all.
     */
    protected void showDetailPanel(View panel) {
        // Erase visibility is read before any panel changes, so the mode switch below can compare
        // before and after; it stays null when there is no erase panel.
        Boolean eraseMode = null;
        if(eraseContainer != null) {
            eraseMode = eraseContainer.getVisibility() == View.VISIBLE;
        }

        // Null entries are skipped, and hidden panels use INVISIBLE rather than GONE, so they keep
        // their layout space.
        View[] panels = new View[] { seekBarContainer, filtersContainer, cropsContainer, flipContainer, tattooContainer, eraseContainer };

        for(View p : panels) {
            if(p != null)
                p.setVisibility(panel == p ? View.VISIBLE : View.INVISIBLE);
        }

        // An edit mode switch happens only on a change in erase visibility. Example: erase shown,
        // then showDetailPanel(seekBarContainer) gives eraseMode true and erase now invisible, so
        // the mode becomes MOVE; showing erase from any other panel gives ERASE; no change, no
        // switch. The unboxing of eraseMode is guarded by the same null check that set it.
        if(eraseContainer != null) {
            if (eraseMode && eraseContainer.getVisibility() != View.VISIBLE) {
                setEditMode(EditMode.MOVE);
            } else if (!eraseMode && eraseContainer.getVisibility() == View.VISIBLE) {
                setEditMode(EditMode.ERASE);
            }
        }
    }

    @Override
    protected void openCrop() {
        // The crop panel is made visible before the base class runs its own crop handling.
        showDetailPanel(cropsContainer);
        super.openCrop();
    }
    /**
     * Must run after seekBar is assigned, as onCreateView does. The gradient needs the bar's pixel
     * width, so it is built in a layout listener that waits for a width above zero and then
     * removes itself; if bindSlider runs before that first layout, the progress drawable it sets
     * is still null.
     */
    protected void initSeekBarResources() {
        defaultSeekBarProgress = seekBar.getProgressDrawable();
        defaultSeekBarThumb = seekBar.getThumb();
        gradientSeekBarThumb = getResources().getDrawable(DrawableIds.right_drawer_color_seekbar_thumb);
        ViewTreeObserver viewTreeObserver = seekBar.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = seekBar.getWidth();
                if (width > 0) {
                    // Passing null for positions spreads the eight colors evenly across the bar;
                    // CLAMP repeats the edge colors beyond either end.
                    Shader shader = new LinearGradient(0.0F, 0.0F, width, 0.0F,
                            new int[]{0xFF000000, 0xFF0000FF,
                                    0xFF00FF00, 0xFF00FFFF,
                                    0xFFFF0000, 0xFFFF00FF,
                                    0xFFFFFF00, 0xFFFFFFFF}, null, Shader.TileMode.CLAMP);
                    // Converts 15 dp to pixels and truncates; for example, at a density of 2.0
                    // this is 30 px. All eight radius values, an x and y pair for each of the four
                    // corners, get the same size.
                    float roundRectSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                    float[] radius = new float[8];
                    Arrays.fill(radius, roundRectSize);
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radius, null, null));
                    shapeDrawable.getPaint().setShader(shader);
                    gradientSeekBarProgress = shapeDrawable;
                    // Removing the listener here makes the gradient be built only once, on the
                    // first layout with a usable width.
                    seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
    /**
     * Sets up the gradient-styled slider; the old listener is cleared first, so it is not notified
     * of progress changes that the new max or drawables may cause.
     */
    @Override
    protected void bindSlider(SliderListener listener) {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgressDrawable(gradientSeekBarProgress);
        seekBar.setThumb(gradientSeekBarThumb);
        // This slider runs from 0 to 1791, while the plain sliders run to 100 and zoom runs to
        // 1000.
        seekBar.setMax(1791);

        // The seek bar panel is shown before the base class binds the listener.
        showDetailPanel(seekBarContainer);
        super.bindSlider(listener);
    }

    /**
     * Shared setup for the plain sliders. It restores the default drawables that bindSlider may
     * have replaced, applies the given max and opens the seek bar panel.
     */
    protected void initSeekBar(EffectFragment.SliderListener listener, int max) {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgressDrawable(defaultSeekBarProgress);
        seekBar.setThumb(defaultSeekBarThumb);
        seekBar.setMax(max);
        showDetailPanel(seekBarContainer);
        // Hands off to the base openSlider, not openSliderWith, because openSliderWith in this
        // class calls initSeekBar itself.
        super.openSlider(listener);
    }
    /**
     * Plain sliders get a 0 to 100 range with the default drawables.
     */
    @Override
    protected void openSliderWith(SliderListener listener) {
        initSeekBar(listener, 100);
    }

    /**
     * The bar and cancel button passed in are ignored; this class's own seekBar and resetButton
     * are always bound in their place.
     */
    @Override
    protected void bindSliderControls(SliderListener listener, SeekBar bar, View cancelButton) {
        super.bindSliderControls(listener, seekBar, resetButton);
    }
    @Override
    protected void openFilters() {
        // The filters panel is shown before the base class opens the filters.
        showDetailPanel(filtersContainer);
        super.openFilters();
    }
    /**
     * setup eraser options buttons
     * @param rootView for findings
     */
    protected void setupEraserButtons(View rootView) {
        // This local resetButton belongs to the eraser panel and shadows the slider's resetButton
        // field.
        View resetButton = rootView.findViewById(AppResources.IdRes.effect_simple_options_details_eraser_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The undo state is refreshed right after the current tattoo is updated, so the
                // undo control reflects the change.
                effectImage.updateCurrentTattoo();
                refreshUndoState();
            }
        });

        View closeButton = rootView.findViewById(AppResources.IdRes.effect_simple_options_details_eraser_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears the selection and hides all panels; because the erase panel goes
                // from visible to hidden, showDetailPanel switches the mode back to MOVE.
                if (optionsAdapter != null) {
                    optionsAdapter.setSelectedOption(null);
                    showDetailPanel(null);
                }
            }
        });
    }
    /**
     * rootView must contain the icon and text children with these ids, otherwise the calls below
     * fail on null.
     */
    protected void setupOptionButton(ViewGroup rootView, int imageResId, int labelTextResId, TextFitHelper fitHelper, View.OnClickListener onClickListener) {
        ImageView buttonImage = (ImageView) rootView.findViewById(IdRes.simple_option_detail_button_icon);
        TextFitTextView buttonLabel = (TextFitTextView) rootView.findViewById(IdRes.simple_option_detail_button_text);

        rootView.setOnClickListener(onClickListener);

        buttonImage.setImageResource(imageResId);

        // Only the first line break is removed, and nothing is put in its place; for example,
        // "Ab\ncd" becomes "Abcd". Any wrapping is then left to the two-line limit.
        String text = getString(labelTextResId).replaceFirst("\n", "");
        buttonLabel.setMaxLines(2);
        buttonLabel.setText(text);
        // The label joins the shared helper passed in by the caller, so buttons set up together
        // are grouped.
        fitHelper.addView(buttonLabel);
    }

    /**
     * Works like the tattoo reset button: the option is passed to handleOption, and the undo state
     * is refreshed only when the panel is kept.
     */
    protected void setupToggleOptionButton(ViewGroup rootView, int imageResId, int labelTextResId, final ToolbarOption option, TextFitHelper fitHelper) {
        setupOptionButton(rootView, imageResId, labelTextResId, fitHelper, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (handleOption(option).keepPanel) {
                    refreshUndoState();
                }
            }
        });
    }

    /**
     * Both flip buttons share one helper and pass the horizontal and vertical flip options from
     * LeftDrawerController.
     */
    protected void setupFlipButtons(View parent) {
        TextFitHelper fitHelper = new TextFitHelper();

        ViewGroup flipHorButton = (ViewGroup) parent.findViewById(AppResources.IdRes.effect_simple_options_details_flip_hor);
        setupToggleOptionButton(flipHorButton, AppResources.DrawableIds.simple_option_flip_horizontal_selector, AppResources.StringRes.option_flip_horizontal, LeftDrawerController.flipHorizontalOption, fitHelper);

        ViewGroup flipVerButton = (ViewGroup) parent.findViewById(AppResources.IdRes.effect_simple_options_details_flip_ver);
        setupToggleOptionButton(flipVerButton, AppResources.DrawableIds.simple_option_flip_vertical_selector, AppResources.StringRes.option_flip_vertical, LeftDrawerController.flipVerticalOption, fitHelper);
    }

    protected void showTattooDetails() {
        showDetailPanel(tattooContainer);
    }

    protected void showZoomDetails() {
        // Zoom uses a 0 to 1000 range, giving finer steps than the plain 0 to 100 sliders.
        initSeekBar(new EffectFragment.SliderListener() {
            // Makes sure one zoom panel session adds at most one transform operation and one undo
            // refresh, however many times the slider is touched or reset. Opening the panel
            // again creates a new listener and resets this.
            private boolean first = true;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the zoom; updateZoomProgress sets progress in code, which
                // arrives with fromUser false, so it does not loop back into setCurrentZoom.
                if (fromUser) {
                    // The bounds are refreshed on every change from the image's current min and
                    // max zoom, with the midpoint fixed at 1.
                    zoomMapper.setMin(effectImage.getMinZoom());
                    zoomMapper.setMid(1f);
                    zoomMapper.setMax(effectImage.getMaxZoom());
                    effectImage.setCurrentZoom(zoomMapper.fromProgress(progress, seekBar.getMax()));
                }
            }

            // Called from onStart and onReset, so the transform operation is added when the first
            // drag of the session begins or at the first reset. With no current tattoo, no
            // operation is added but the undo state is still refreshed.
            private void finishSlider() {
                if (first) {
                    first = false;
                    PictureEditor pe = effectImage.getCurrentTattoo();
                    if (pe != null) {
                        pe.addTransformOperation();
                    }
                    refreshUndoState();
                }
            }

            @Override
            public void onStart(SeekBar seekBar, int number) {
                finishSlider();
            }

            @Override
            public void onReset() {
                finishSlider();
                // finishSlider runs before the zoom goes back to its original value, so the
                // operation is recorded before the change.
                effectImage.setCurrentZoom(effectImage.getOrgZoom());
            }

            @Override
            public int getProgress(SeekBar seekBar) {
                // The progress comes from the current zoom, not from a stored value.
                return computeZoomProgress(seekBar);
            }
        }, 1000);
    }

    /**
     * Shared by the zoom slider and gesture updates. It loads the image's current zoom bounds into
     * the mapper and then maps the current zoom onto the range 0 to the bar's max.
     */
    protected int computeZoomProgress(SeekBar seekBar) {
        zoomMapper.setMin(effectImage.getMinZoom());
        zoomMapper.setMid(1f);
        zoomMapper.setMax(effectImage.getMaxZoom());
        return zoomMapper.toProgress(effectImage.getCurrentZoom(), seekBar.getMax());
    }

    protected void showEraseDetails() {
        showDetailPanel(eraseContainer);
    }

    protected void showFlipDetails() {
        showDetailPanel(flipContainer);
    }

    protected void showTutorial() {
        // Always restarts on the first page, with no scroll animation.
        tutorialPager.setCurrentItem(0, false);
        tutorialContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean canShowAd() {
        // True while the tutorial setting is on, or while the simple tutorial has never been
        // shown; hideTutorial(true) changes both values.
        return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.isSimpleTutorialEverShowed(getContext());
    }

    @Override
    protected void exportEffect(boolean stripWatermark) {
        // The stat event is sent once the base export returns, with no check on how the export
        // went.
        super.exportEffect(stripWatermark);
        // stats
        MainActivity.sendStatEvent(getContext(), "photo_save_simple", 1);
    }

    @Override
    protected void requestInterstitial(TutorialFactory.TutorialPhase tutorialPhase) {
        // The tutorial is shown in place of an interstitial whenever canShowAd allows it; the
        // phase argument is not used.
        if(canShowAd()) {
            showTutorial();
        }
    }

    @Override
    protected EffectSimpleFragment.ActionResult handleOption(ToolbarOption option) {
        // Flip, tattoo, erase and zoom open panels in this class and return a fixed result without
        // calling the base method; every other action goes to super.
        OptionAction action = option.action;
        if (action == OptionAction.FLIP) {
            showFlipDetails();
            return new ActionResult(false, true);
        } else if (action == OptionAction.TATTOO) {
            showTattooDetails();
            return new ActionResult(false, true);
        } else if (action == OptionAction.ERASE) {
            showEraseDetails();
            return new ActionResult(false, true);
        } else if (action == OptionAction.ZOOM) {
            showZoomDetails();
            return new ActionResult(false, true);
        } else {
            return super.handleOption(option);
        }
    }

    @Override
    protected LowerButton createLowerButton(View v, int id, int labelStr, String iconUrl, View.OnClickListener listener) {
        // Only the delete and share ids get buttons from the simple layout; any other id gives
        // null. Both pass 0 as the icon argument, and the share button is labeled with the menu
        // save string.
        if (id == IdRes.effect_delete) {
            ViewGroup container = (ViewGroup) v.findViewById(IdRes.simple_effect_delete_tattoo_container);
            View icon = v.findViewById(IdRes.simple_effect_delete_tattoo);
            TextFitTextView label = (TextFitTextView) v.findViewById(IdRes.simple_effect_delete_tattoo_text);
            LowerButton button = new LowerButton(container, icon, label);
            setupLowerButton(button, 0, getString(AppResources.StringRes.simple_effect_delete_tattoo), listener);
            return button;
        } else if (id == IdRes.effect_share) {
            ViewGroup container = (ViewGroup) v.findViewById(IdRes.simple_effect_share_container);
            View icon = v.findViewById(IdRes.simple_effect_share);
            TextFitTextView label = (TextFitTextView) v.findViewById(IdRes.simple_effect_share_text);
            LowerButton button = new LowerButton(container, icon, label);
            setupLowerButton(button, 0, getString(AppResources.StringRes.menu_save), listener);
            return button;
        }
        return null;
    }

    @Override
    protected void setupAdBanner() {
        // After the base setup, a smart banner is loaded only when the view exists and contains
        // the ad container.
        super.setupAdBanner();

        View rootView = getView();
        ViewGroup adContainer = rootView != null ? (ViewGroup) rootView.findViewById(IdRes.effect_ad_container) : null;
        if(adContainer != null) {
            adManager.setAdSize(AdSize.SMART_BANNER);
            loadAdBanner(null, getAdRequestBuilder().build(), adContainer, false);
        }
    }

    /**
     * These getters supply the simple screen's drawables for the delete, share and undo button
     * states to the base class.
     */
    @Override
    protected int getDeleteDisabledRes() {
        return DrawableIds.simple_effect_delete_tattoo_disabled;
    }

    @Override
    protected int getDeleteSelectorRes() {
        return DrawableIds.simple_effect_delete_tattoo_selector;
    }

    @Override
    protected int getShareSelectorRes() {
        return DrawableIds.simple_effect_share;
    }

    @Override
    protected int getUndoSelectorRes() {
        return DrawableIds.simple_effect_undo_selector;
    }

    @Override
    protected int getUndoDisabledRes() {
        return DrawableIds.simple_effect_undo_disabled;
    }

    @Override
    protected String getWatermarkDisabledValue() {
        return "advanced";
    }

    @Override
    public boolean isOptionEnabled(ToolbarOption option) {
        // Rate and share are turned off in tattoo mode; every other option, and these two outside
        // tattoo mode, follow the base rule.
        if(isTattooMode() && (option == RATE_OPTION || option == SHARE_OPTION)) {
            return false;
        } else {
            return super.isOptionEnabled(option);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh creation resets savedOption to null, so a selection left from an earlier view is
        // not reapplied in onResume.
        if (savedInstanceState != null) {
            savedOption = (ToolbarOption) savedInstanceState.getSerializable(OPTIONS_LIST_SELECTION_KEY);
        } else {
            savedOption = null;
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The first move of a touch is also allowed to choose the layer, through the callback
        // below.
        effectImage.setFirstMoveTouchLayerSelect(true);
        effectImage.setFirstMoveTouchCallback(new TattooView.FirstMoveTouchCallback() {
            @Override
            public void onFirstMove(PictureEditor touchedTattoo, PictureEditor currentTattoo) {
                // Touching empty space selects the layer with (true, 0) unless in photo mode.
                // Touching a tattoo selects it by its list index when not in tattoo mode or when
                // it is not the current one; an index of -1 is skipped.
                if(touchedTattoo == null) {
                    if(!isPhotoMode()) {
                        selectLayer(true, 0);
                    }
                } else if (!isTattooMode() || touchedTattoo != currentTattoo) {
                    int index = effectImage.getTattoos().indexOf(touchedTattoo);
                    if (index >= 0) {
                        selectLayer(false, index);
                    }
                }
            }
        });

        // The listener already on the image is captured once here, and every method of the wrapper
        // forwards to it first when it is not null.
        final TattooView.ActionListener savedActionListener = effectImage.getActionListener();
        effectImage.setActionListener(new TattooView.ActionListener() {
            @Override
            public void onMove(float distX, float distY) {
                if(savedActionListener != null) {
                    savedActionListener.onMove(distX, distY);
                }
            }

            @Override
            public void onUp() {
                if(savedActionListener != null) {
                    savedActionListener.onUp();
                }
            }

            @Override
            public void onDown() {
                if(savedActionListener != null) {
                    savedActionListener.onDown();
                }
            }

            @Override
            public void onEnd() {
                if(savedActionListener != null) {
                    savedActionListener.onEnd();
                }
            }

            @Override
            public void onDragStart() {
                if(savedActionListener != null) {
                    savedActionListener.onDragStart();
                }
            }

            @Override
            public void onZoomUpdate() {
                if(savedActionListener != null) {
                    savedActionListener.onZoomUpdate();
                }

                // Each zoom step or scale end keeps the slider in line with the gesture.
                updateZoomProgress();
            }

            @Override
            public void onScaleEnd() {
                if(savedActionListener != null) {
                    savedActionListener.onScaleEnd();
                }

                updateZoomProgress();
            }

            @Override
            public void onZoomStart() {
                if(savedActionListener != null) {
                    savedActionListener.onZoomStart();
                }
                // The progress update is a no-op unless zoom was already selected; selecting ZOOM
                // and calling handleOption then opens the zoom panel with a new slider listener.
                updateZoomProgress();

                if(optionsAdapter != null) {
                    optionsAdapter.setSelectedOption(ZOOM_OPTION);
                    handleOption(ZOOM_OPTION);
                }
            }

            private void updateZoomProgress() {
                // Progress is written only while ZOOM is the selected option, so a seek bar
                // showing another slider is not overwritten.
                ToolbarOption selectedOption = optionsAdapter != null ? optionsAdapter.getSelectedOption() : null;
                if (selectedOption != null && selectedOption.action == OptionAction.ZOOM) {
                    seekBar.setProgress(computeZoomProgress(seekBar));
                }
            }

            @Override
            public void onEditRequested() {
                if(savedActionListener != null) {
                    savedActionListener.onEditRequested();
                }
            }
        });

        addTattooButton = rootView.findViewById(IdRes.simple_effect_add_tattoo);
        addTattooButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTattoo();
            }
        });

        LinearLayoutManager linearLayoutManager;

        // Setup options list
        optionsList = (RecyclerView) rootView.findViewById(IdRes.effect_simple_options_list);

        // The order of this list is the order of the toolbar.
        ArrayList<ToolbarOption> options = new ArrayList<>();
        options.addAll(Arrays.asList(
                TATTOO_OPTION,
                ERASE_OPTION,
                ZOOM_OPTION,
                OPACITY_OPTION,
                HEIGHT_OPTION,
                WIDTH_OPTION,
                FLIP_OPTION,
                COLOR_OPTION,
                CONTRAST_OPTION,
                BRIGHTNESS_OPTION,
                ROTATE_CCW_OPTION,
                ROTATE_CW_OPTION,
                FILTERS_OPTION,
                CROP_OPTION,
                RATE_OPTION,
                SHARE_OPTION));

        // Cells are 9% of the screen height tall and 1.3 times that wide; for example, a 1920 px
        // screen gives 172 by 223 px.
        int optionHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.09f);
        optionsAdapter = new OptionsAdapter2(getContext(), options, new Point((int) (optionHeight * 1.3f), optionHeight), -1);
        optionsList.setAdapter(optionsAdapter);
        optionsAdapter.setOnOptionSelectedListener(new OptionsAdapter2.OptionSelectedListener() {
            @Override
            public boolean onOptionSelected(ToolbarOption option, int position) {
                // Pending undo bars are cleared before any new option runs.
                clearUndoBars();

                if(handleOption(option).keepPanel) {
                    refreshUndoState();
                }

                OptionAction action = option.action;
                // Actions that open a panel or slider keep the item selected; others such as
                // rotate, rate and share hide every panel. The boolean is returned to
                // OptionsAdapter2.
                boolean keepSelection = action == OptionAction.TATTOO || action == OptionAction.ERASE || action == OptionAction.ZOOM
                        || action == OptionAction.OPACITY || action == OptionAction.HEIGHT || action == OptionAction.WIDTH
                        || action == OptionAction.FLIP || action == OptionAction.COLOR || action == OptionAction.BRIGHTNESS
                        || action == OptionAction.CONTRAST || action == OptionAction.BLUR || action == OptionAction.FILTERS || action == OptionAction.CROP;

                if(!keepSelection) {
                    showDetailPanel(null);
                }

                return keepSelection;
            }
        });
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        optionsList.setLayoutManager(linearLayoutManager);

        details = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details);

        // seekBar and resetButton must be found before initSeekBarResources, which reads seekBar's
        // drawables.
        seekBarContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details_seekbar_container);
        seekBar = (OptionSeekBar) rootView.findViewById(IdRes.effect_simple_options_details_seekbar);
        resetButton = rootView.findViewById(IdRes.effect_simple_options_details_reset);
        initSeekBarResources();

        tattooContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details_tattoo_container);
        setupTattooButtons(rootView);

        eraseContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details_erase_container);
        setupEraserButtons(rootView);

        flipContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details_flip_container);
        setupFlipButtons(rootView);

        filtersContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details_filters_container);
        filtersList = (FilterSimpleList) rootView.findViewById(IdRes.effect_simple_options_details_filters);

        // Filter cells are 8% of the screen height tall and 1.125 times that wide; for example,
        // 1920 px gives 153 by 172 px. The preselected index is -1 when the current filter is not
        // in the list.
        int filterHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.08f);
        int selectedItem = Arrays.asList(PhotoFilter.values()).indexOf(getEffectFilter());
        filtersAdapter = new FiltersAdapter2(getContext(), Arrays.asList(PhotoFilter.values()), new Point((int) (filterHeight * 1.125f), filterHeight), selectedItem);
        filtersList.setAdapter(filtersAdapter);
        filtersAdapter.setOnFilterClickListener(new FiltersAdapter2.OnFilterClickListener() {
            @Override
            public void onItemClick(PhotoFilter photoFilter, int position) {
                // A tap only saves the chosen filter through the base class.
                saveEffectFilter(photoFilter);
            }
        });
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        filtersList.setLayoutManager(linearLayoutManager);

        cropsContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_options_details_crops_container);
        cropsList = (RecyclerView) rootView.findViewById(IdRes.effect_simple_options_details_crops);

        // Crop cells are square, 8% of the screen height on each side, and the preselected index
        // is the current crop type's position in the main activity's list.
        int cropHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.08f);
        int selectedCropItem = getMainActivity().getCropTypes().indexOf(getCropType());
        cropsAdapter = new CropItemAdapter(getContext(), getMainActivity().getCropTypes(), new Point(cropHeight, cropHeight), selectedCropItem);
        cropsList.setAdapter(cropsAdapter);
        cropsAdapter.setListener(new CropItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TutorialRatio item, int index) {
                onCropTypeSelected(item);
            }
        });
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        cropsList.setLayoutManager(linearLayoutManager);

        setupMenuButton(rootView);
        setupProButton(rootView);

        // In this layout the container takes undo clicks and calls onUndoClicked.
        ViewGroup undoContainer = (ViewGroup) rootView.findViewById(IdRes.simple_effect_undo_container);
        undoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndoClicked();
            }
        });

        // normal undo button not used for simple fragment
        undoButton.setOnClickListener(null);
        undoButton.setClickable(false);

        // refreshOptions(false) keeps any current selection; whatever panel it opened is then
        // hidden, and a saved selection is reapplied later in onResume. The tutorial is set up
        // last, once all other views exist.
        refreshOptions(false);
        showDetailPanel(null);
        setupTutorial(rootView);

        return rootView;
    }

    @Override
    protected void setDeleteLabelColor(boolean enabled) {
        // The enabled color comes from the base class; the disabled label is set to black.
        if (enabled) {
            super.setDeleteLabelColor(enabled);
        } else {
            if (deleteButton != null) {
                deleteButton.label.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    protected void setDeleteBackground(int imageRes) {
        // Sets the icon's image rather than a background; the icon view must be an ImageView.
        if (deleteButton != null) {
            ((ImageView) deleteButton.icon).setImageResource(imageRes);
        }
    }

    @Override
    protected void setUndoBackground(int imageRes) {
        ((ImageView) undoButton).setImageResource(imageRes);
    }

    @Override
    protected void setUndoLabel(String undoLabel) {
    }

    @Override
    protected void updateLowerButtons(boolean tattooOperations) {
        super.updateLowerButtons(tattooOperations);

        // The mode highlight is refreshed after every base update of the lower buttons.
        updateModeHighlight();
    }
    @Override
    protected void setUndoTextColor(boolean enabled) {
        // The enabled color comes from the base class; the disabled undo text is set to black.
        if (enabled) {
            super.setUndoTextColor(enabled);
        } else {
            undoText.setTextColor(Color.BLACK);
        }
    }

    protected void setupTutorial(View rootView) {
        tutorialContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_tutorialContainer);
        // Returning true consumes every touch on the overlay, so nothing beneath it reacts while
        // it is shown.
        tutorialContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getMainActivity());
        tutorialPager = (ViewPager) rootView.findViewById(IdRes.effect_simple_tutorialPager);
        tutorialPager.setAdapter(adapter);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Pages are spaced a third of the screen width apart; for example, 1080 px gives 360 px.
        tutorialPager.setPageMargin(screenWidth / 3);

        tutorialUpperBarContainer = (ViewGroup) rootView.findViewById(IdRes.effect_simple_tutorialUpperBarContainer);
        tutorialIndicator = (CircleIndicator) rootView.findViewById(IdRes.effect_simple_tutorialIndicator);
        tutorialIndicator.setViewPager(tutorialPager);

        tutorialCloseButton = rootView.findViewById(IdRes.effect_simple_tutorialClose);
        tutorialCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideTutorial(true);
            }
        });

        tutorialNextButton = rootView.findViewById(IdRes.effect_simple_tutorialNext);
        final Runnable nextPageRunnable = new Runnable() {

            @Override
            public void run() {
                // Moves to the next page, or closes the tutorial and records it as seen when
                // already on the last page.
                if (tutorialPager.getCurrentItem() < tutorialPager.getAdapter().getCount() - 1) {
                    tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
                } else {
                    hideTutorial(true);
                }
            }
        };
        tutorialNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPageRunnable.run();
            }
        });
        // Tapping a page does the same as the next button.
        adapter.setPageListener(new TutorialPagerAdapter.PageClickListener() {
            @Override
            public void onPageClick(int position) {
                nextPageRunnable.run();
            }
        });

        // When canShowAd is false the overlay is hidden without changing the stored flags.
        if (!canShowAd()) {
            hideTutorial(false);
        }
    }

    /**
     * With updateStatus true, the tutorial setting is turned off and it is marked as shown; these
     * are the two values canShowAd reads.
     */
    protected void hideTutorial(boolean updateStatus) {
        tutorialContainer.setVisibility(View.GONE);
        if (updateStatus) {
            SettingsFragment.setTutorialEnabled(getContext(), false);
            UsageManager.setSimpleTutorialEverShowed(getContext(), true);
        }
    }

    protected void setupMenuButton(View rootView) {
        ViewGroup container = (ViewGroup) rootView.findViewById(IdRes.simple_effect_menu_container);
        // The container takes the click and calls onMenuClicked, which closes the tutorial first
        // when it is showing.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuClicked();
            }
        });
        TextFitTextView label = (TextFitTextView) rootView.findViewById(IdRes.simple_effect_menu_text);
        // The label is styled and registered with labelFitter, like the pro button's label below.
        applyTextViewStyle(label);
        labelFitter.addView(label);
    }

    protected void setupProButton(View rootView) {
        ViewGroup container = (ViewGroup) rootView.findViewById(IdRes.simple_effect_pro_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this fragment to the action listener when one is set; otherwise the click
                // does nothing.
                if ( actionListener != null) actionListener.onEffectActionSelected(EffectSimpleFragment.this);
            }
        });
        TextFitTextView label = (TextFitTextView) rootView.findViewById(IdRes.simple_effect_pro_text);
        applyTextViewStyle(label);
        labelFitter.addView(label);
    }

    /**
     * Shows the bar as the base method does and lifts it by 10% of the screen height, for example
     * 192 px on a 1920 px screen.
     */
    @Override
    protected void showUndoBar(final UndoBar.Builder undoBar) {
        // The margin is changed only after the base class has shown the bar, and only when its
        // layout params exist.
        super.showUndoBar(undoBar);
        View undoView = undoBar.getView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) undoView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.1f);
            undoView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The saved selection is applied once: it is selected in the list, its panel is reopened,
        // and it is then cleared.
        if (optionsAdapter != null && savedOption != null) {
            optionsAdapter.setSelectedOption(savedOption);
            handleOption(savedOption);

            savedOption = null;
        }
    }

    @Override
    protected void refreshOptions(boolean selectFirst) {
        // The adapter is rebound to this fragment on each refresh. A selectFirst of true clears
        // the selection, leaving no option selected. The selected option's panel is then reopened,
        // or all panels hidden when nothing is selected.
        super.refreshOptions(selectFirst);

        if (optionsAdapter != null) {
            optionsAdapter.bindFragment(this);
            if(selectFirst) {
                optionsAdapter.setSelectedOption(null);
            }

            ToolbarOption selected = optionsAdapter.getSelectedOption();
            if(selected != null) {
                handleOption(selected);
            } else {
                showDetailPanel(null);
            }
        }
    }

    @Override
    protected void onUndoClicked() {
        super.onUndoClicked();

        // After undo, a selected option whose seek bar panel is showing in tattoo mode is run
        // again, so its slider is rebound after the undo.
        boolean bottomVisible = seekBarContainer != null && seekBarContainer.getVisibility() == View.VISIBLE;
        ToolbarOption option = optionsAdapter != null ? optionsAdapter.getSelectedOption() : null;

        if (isTattooMode() && bottomVisible && option != null) {
            handleOption(option);
        }
    }

    @Override
    public void onMenuClicked() {
        // While the tutorial is visible, the menu action only closes it and records it as seen.
        if (tutorialContainer.getVisibility() == View.VISIBLE) {
            hideTutorial(true);
        } else {
            super.onMenuClicked();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(optionsAdapter != null) {
            // Stores the selected option, or null when none is selected; onCreateView reads it
            // back under the same key.
            outState.putSerializable(OPTIONS_LIST_SELECTION_KEY, optionsAdapter.getSelectedOption());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapters are detached from their lists and dropped, which is what the optionsAdapter
        // null checks elsewhere rely on.
        if (filtersList != null) {
            filtersList.setAdapter(null);
            filtersAdapter = null;
        }

        if (cropsList != null) {
            cropsList.setAdapter(null);
            cropsAdapter = null;
        }

        if (optionsList != null) {
            optionsList.setAdapter(null);
            optionsAdapter = null;
        }

        // The seek bar's progress and thumb drawables are set to null; the drawable fields still
        // hold their references.
        if (seekBar != null) {
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        }
    }
}
