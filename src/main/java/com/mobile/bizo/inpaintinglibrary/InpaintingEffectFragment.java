/*
 * Runs an inpainting edit screen on top of EffectFragment: the user types a prompt, paints a
 * selection on layer 1 of the effect view, and taps generate. The generate button goes to
 * GenerateUnlockManager, which calls back through GenerateUnlockHost: canGenerate checks the
 * prompt, the selection, connectivity and debounce, onGenerateReady runs exportEffect, and unlock
 * requests go to the Callback2 listener. Prompt, negative prompt and example name come from the
 * saved bundle or the pending Picture in onCreate, and are pushed into promptField once the view
 * exists. A generate held back for an ad is kept in generateAdPending and retried by
 * setGenerateAdPending and onResume, posted onto the effect view.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.tattoolibrary.EffectFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.PictureEditor;
import com.mobile.bizo.tattoolibrary.ProDialogFragment;
import com.mobile.bizo.tattoolibrary.TattooItem;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.TattooView;
import com.mobile.bizo.tattoolibrary.TutorialFactory;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;
import com.mobile.bizo.tattoolibrary.inpainting.GenerateUnlockManager;
import com.mobile.bizo.widget.TextFitTextView;

/**
 * Implements GenerateUnlockHost so the helper created below can call back into this fragment for
 * validation, export and unlock routing.
 */
public class InpaintingEffectFragment extends EffectFragment implements GenerateUnlockManager.GenerateUnlockHost {
  /**
   * Bundle key for whether the tutorial overlay was visible when state was saved; onCreateView
   * reads it.
   */
  protected static final String KEY_TUTORIAL_SHOWING = "tutorialShowing";

  protected static final String KEY_PROMPT = "prompt";
  protected static final String KEY_NEG_PROMPT = "negPrompt";
  protected static final String KEY_EXAMPLE_NAME = "exampleName";
  /**
   * promptText changes only through onCreate, setPrompts and applyPreset, not when the user types,
   * so getPrompt reads promptField whenever it exists.
   */
  protected String promptText, negativePromptText, exampleName;
  protected EditText promptField;
  /**
   * True while a generate must wait until the fragment is resumed; tryPendingGenerate clears it
   * when it posts the request.
   */
  protected boolean generateAdPending;

  /**
   * Built at field initialisation with this fragment as host; its activity is assigned later, in
   * onCreate.
   */
  protected GenerateUnlockManager inpaintingHelper = new GenerateUnlockManager(this);
  protected InpaintingTutorialView tutorial;

  public String getNegativePrompt() {
    return negativePromptText;
  }

  public String getPrompt() {
    // Before onCreateView sets promptField, the stored promptText is returned instead.
    return promptField != null ? promptField.getText().toString() : promptText;
  }

  public int getSeed() {
    return inpaintingHelper.getSeed();
  }

  protected void setupChangePromptButton(View root) {
    root.findViewById(R.id.effect_change_prompt).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearUndoBars();
        ((Callback2)actionListener).onChangePromptRequested(InpaintingEffectFragment.this, exampleName);
      }
    });
  }

  @Override
  protected void startErase() {
    focusMainView();
    // Targets layer index 1, the index InpaintingEffectView always keeps active, before the base
    // class starts erasing.
    selectLayer(false, 1);
    super.startErase();
  }

  protected void setupGenerateButton(View root) {
    root.findViewById(R.id.effect_generate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        inpaintingHelper.requestGenerate();
      }
    });
  }

  @Override
  protected void startInverseErase() {
    focusMainView();
    selectLayer(false, 1);
    super.startInverseErase();
  }

  protected void setupPromptField(View root) {
    promptField = root.findViewById(R.id.effect_prompt);
    int pad = (int) ViewUtils.dpToPx(getContext(), 10f);
    int w = getResources().getDisplayMetrics().widthPixels;
    // Left padding is 3% and right padding 8% of screen width, e.g. 32 px and 86 px on a 1080 px
    // wide screen; top and bottom are 10dp.
    promptField.setPadding((int) (w * 0.03f), pad, (int) (w * 0.08f), pad);
    promptField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // Sets only the keyboard's input type, leaving the field's own text handling as laid out, and
    // the keyboard shows a Done action.
    promptField.setRawInputType(InputType.TYPE_CLASS_TEXT);
    promptField.setText(promptText);
    ViewUtils.applyTextScale(promptField, 0.25f);

    // When the host allows generating without pro, the field cannot take focus by touch; tapping
    // it hands its current text to the listener through onPromptEntered instead.
    if (getInpaintingHost().canGenerateWithoutPro()) {
       promptField.setFocusableInTouchMode(false);
       promptField.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           if (actionListener != null) {
             ((Callback2)actionListener).onPromptEntered(InpaintingEffectFragment.this, promptField.getText().toString());
           }
          }
       });
    }
  }

  protected InpaintingBaseActivity getInpaintingHost() {
    // The host app object must be an InpaintingBaseActivity; applyPreset and setupPromptField rely
    // on this cast.
    return (InpaintingBaseActivity)getTattooApp();
  }


  public void setGenerateAdPending(boolean generateAdPending) {
    this.generateAdPending = generateAdPending;
    // Setting the flag tries the generate at once. If it cannot run yet, the flag stays set and
    // onResume tries again.
    tryPendingGenerate();
  }

  /**
   * Called by setPrompts with two nulls and by applyPreset with the categories before and after
   * the change; empty here.
   */
  protected void onTattooPresetsChanged(TattooItem oldItem, TattooItem newItem) {

  }

  @Override
  protected void onTattooChanged(PictureEditor tattoo, boolean takeFineTuningValues) {
    super.onTattooChanged(tattoo, takeFineTuningValues);
    // Each tattoo change switches back to erase mode, so the user is painting the selection.
    setEditMode(EditMode.ERASE);
  }

  @Override
  protected void onUndoClicked() {
    // In InpaintingEffectView this undo is refused when the top operation is a ClearOperation or
    // there is none; the undo state is refreshed either way.
    effectImage.undoCurrentTattooOperation();
    refreshUndoState();
  }

  protected void focusMainView() {
    // Giving focus to the root takes it away from promptField; the menu, erase, move and generate
    // paths call this first.
    rootView.requestFocus();
  }


  protected boolean tryPendingGenerate() {
    // Runs only while resumed; otherwise the flag stays set. Returns true when a request was
    // posted, which lets onResume skip its other branches.
    if (generateAdPending && isResumed()) {
      generateAdPending = false;
      // Posted so that it runs after the photo view's layout, which the mask's matrix needs.
      effectImage.post(new Runnable() {
        @Override
        public void run() {
          inpaintingHelper.requestGenerate();
        }
      });
      return true;
    }
    return false;
  }

  @Override
  protected void restoreActiveTattoo() {
    if (effectImage != null) {
      // The index is cleared as it is read, so a second call sees no restored index; 0 starts move
      // mode, 1 starts erase, any other value changes nothing.
      int idx = effectImage.getAndClearRestoredActiveTattooIndex();
      if (idx == 0) {
        startMove();
      }
      else if (idx == 1) {
        startErase();
      }
    }
  }

  @Override
  protected LowerButton createLowerButton(View root, int buttonId, int textId, final String infoContent, View.OnClickListener action) {
    return null;
  }

  /**
   * Each menu item first takes focus from the prompt field, then runs its optional action; its
   * label is registered with labelFitter.
   */
  protected void setupMenuItem(View root, int containerId, int textId, final View.OnClickListener action) {
    View container = root.findViewById(containerId);

    container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        focusMainView();
        if (action != null) {
          action.onClick(v);
        }
      }
    });

    TextFitTextView textView = root.findViewById(textId);
    labelFitter.addView(textView);
  }

  protected void setupMenuButtons(View root) {
    setupMenuItem(root, R.id.effect_menu_container, R.id.effect_menu_text, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onMenuClicked();
      }
    });
    setupMenuItem(root, R.id.effect_pro_container, R.id.effect_pro_text, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Pro requests reach the listener only if it implements Callback2.
        if (actionListener instanceof Callback2) {
          ((Callback2)actionListener).onProRequested(InpaintingEffectFragment.this);
        }
      }
    });
    setupMenuItem(root, R.id.effect_rate_container, R.id.effect_rate_text, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (actionListener != null) {
          actionListener.onRateSelected(InpaintingEffectFragment.this);
        }
      }
    });
    setupMenuItem(root, R.id.effect_help_container, R.id.effect_help_text, new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (tutorial !=null) {
          tutorial.show();
        }
      }
    });
  }

  @Override
  protected void setupAdBanner() {
    super.setupAdBanner();
    View root = getView();
    if (root!=null) {
      ViewGroup adContainer = root.findViewById(R.id.effect_ad_container);
      // The banner goes into effect_ad_container only while the view exists; the helper loads its
      // own ads in either case.
      loadAdBanner(null, getAdRequestBuilder().build(), adContainer, false);
    }
    inpaintingHelper.loadAds();
  }

  @Override
  protected void onSaveFinished(boolean share, boolean success) {
    // The base class always receives share = true whatever was passed. The seed is rerolled only
    // on success, so a failed save keeps the current seed.
    super.onSaveFinished(true, success);
    if (success) {
      inpaintingHelper.randomizeSeed();
    }
  }

  @Override
  protected CompletionCallback createSaveCallback(boolean share) {
    // The returned callback forwards results to the base callback and adds the ad-finished step.
    final CompletionCallback wrapped = super.createSaveCallback(share);
    return new ResultCallback() {
      // Set in onAdFinished; from then on, only successful results reach the wrapped callback.
      boolean finished = false;

      @Override
      public void onFinished(boolean success) {
        // once the ad flow has finished, failures are no longer forwarded
        if (success || !finished) {
          wrapped.onFinished(success);
        }
      }

      @Override
      public void onAdFinished() {
        finished = true;
        // success = true here also rerolls the seed in onSaveFinished, before the unlock dialog
        // opens.
        onSaveFinished(true, true);
        inpaintingHelper.showUnlockDialog(false);
      }
    };
  }

  @Override
  protected void exportEffect(boolean showDialog) {
    super.exportEffect(showDialog);
    // Records one stat event per export, after the base export call returns.
    MainActivity.sendStatEvent(getContext(), "photo_save_advanced", 1L);
  }

  @Override
  protected int getInverseEraseId() {
    return R.id.effect_restore;
  }

  @Override
  protected int getFlipTextId() {
    return R.id.effect_restore_text;
  }

  public void setMaskTattoo(TattooLibraryApp app) {
    // Forwards the given app to the helper's share-unlock handling.
    inpaintingHelper.onShareUnlocked(app);
  }

  @Override
  protected void showSaveError() {
    FragmentActivity activity = getActivity();
    if (activity!=null) {
      // A failed save here is a failed generate and shows a short toast; nothing is shown once the
      // fragment is detached.
      Toast.makeText(activity, R.string.inp_effect_generate_error, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onDestroy() {
    // The helper's dialog is dismissed before base teardown; the tutorial player is released after
    // it.
    inpaintingHelper.dismissDialog();
    super.onDestroy();
    if (tutorial!=null) tutorial.releasePlayer();
  }

  @Override
  protected void requestInterstitial(TutorialFactory.TutorialPhase phase) {
    // Interstitial requests show the tutorial overlay instead, and only when canShowAd allows it.
    if (tutorial !=null && canShowAd()) {
      tutorial.show();
    }
  }

  @Override
  public void onProDialogClosed(ProDialogFragment popup) {
    super.onProDialogClosed(popup);
    // The helper is told after the base class has handled the closed dialog.
    inpaintingHelper.onDialogDismissed(popup);
  }

  @Override
  protected void updateLowerButtons(boolean seekBarShown) {

    // The erase label's colors are captured before the base update and put back afterwards, while
    // the erase button gets this screen's background selector.
    final TextView textView = eraseText;
    final ColorStateList colors = (textView != null) ? textView.getTextColors() : null;

    super.updateLowerButtons(seekBarShown);
    if (eraseButton!=null) {
      eraseButton.setBackgroundResource(R.drawable.inpainting_effect_bottom_button_bg_selector);
    }
    if (eraseText !=null) {
      eraseText.setTextColor(colors);
    }

  }

  @Override
  protected void updateModeHighlight() {
    if (moveButton != null && eraseButton != null) {
      // Inverse erase counts as on in ERASE mode when the view reports it or when there is no
      // view. E.g. ERASE with inverse on selects the restore button and deselects erase.
      final boolean eraseInverse = (editMode == EditMode.ERASE && (effectImage == null || effectImage.isEraseInverse()));
      moveButton.setSelected(editMode == EditMode.MOVE);
      eraseButton.setSelected(editMode == EditMode.ERASE && !eraseInverse);

      if (eraseInverseButton != null) {
        eraseInverseButton.setSelected(editMode == EditMode.ERASE && eraseInverse);
      }
    }

    if (eraserSizeBar != null) {
      // INVISIBLE keeps the bar's layout space while it is hidden outside erase mode.
      eraserSizeBar.setVisibility(editMode == EditMode.ERASE ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  protected void updateUndoButton(boolean b) {
    // The undo button is dimmed to half alpha when the view has nothing undoable; the parameter is
    // not used.
    final boolean undoReady = effectImage.isCurrentTattooReady();

    undoButton.setAlpha(undoReady ? 1f : 0.5f);
    focusMainView();
  }

  public boolean supportsFineTuning() {
    return false;
  }

  @Override
  public void onMenuClicked() {
    // A menu press closes a visible tutorial instead of opening the menu.
    if (tutorial !=null && tutorial.isVisible()) {
      tutorial.hide(true);
    }
    else {
      super.onMenuClicked();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    inpaintingHelper.pauseAds();
    if (tutorial !=null) tutorial.pausePlayer();
  }

  @Override
  public void onGenerateReady(GenerateUnlockManager helper) {
    // Export runs without a dialog, and its result comes back through createSaveCallback.
    exportEffect(false);
  }

  @Override
  public void onProUnlockRequested(GenerateUnlockManager helper) {
    if (actionListener instanceof Callback2) {
      ((Callback2)actionListener).onInpaintingReady(this);
    }
  }

  @Override
  public void onShareUnlockRequested(GenerateUnlockManager helper) {
    if (actionListener instanceof  Callback2) {
      ((Callback2)actionListener).onMaskUpdated(this);
    }
  }

  @Override
  public boolean canGenerate(GenerateUnlockManager helper) {
    focusMainView();
    // Checks run in order: non-empty prompt, a selection on the view, then connectivity, each
    // failure showing its own toast. The last check returns false with no toast when an operation
    // is running or less than SAVE_DEBOUNCE_MS has passed since lastSaveTimeMs.
    String prompt = promptField.getText().toString();
    if (TextUtils.isEmpty(prompt)) {
      Toast.makeText(getActivity(), R.string.generate_prompt_empty, Toast.LENGTH_SHORT).show();
      return false;
    }
    else if (effectImage  instanceof InpaintingEffectView && !((InpaintingEffectView)effectImage).hasSelection()) {
      Toast.makeText(getActivity(), R.string.generate_selection_empty, Toast.LENGTH_SHORT).show();
      return false;
    }
    else if (!getMainActivity().isOnline()) {
      Toast.makeText(getActivity(), R.string.offline, Toast.LENGTH_SHORT).show();
      return false;
    }
    return !operationInProgress && SystemClock.elapsedRealtime() - lastSaveTimeMs >= SAVE_DEBOUNCE_MS;
  }

  @Override
  public void onResume() {
    super.onResume();
    inpaintingHelper.onResumeAds();
    // Only one branch runs: a pending generate first, then work reported by
    // consumeGenerateTaskWorking, and otherwise the tutorial's player resumes.
    if (!tryPendingGenerate()) {
      // When the activity reports a generate task was working, the export is run again.
      if (getMainActivity().consumeGenerateTaskWorking()) {
        exportEffect(false);
      }
      else if (tutorial !=null && tutorial.isVisible()) {
        tutorial.resumePlayer();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The helper gets its activity before restoring its own state from the same bundle.
    inpaintingHelper.setActivity(getMainActivity());
    inpaintingHelper.restoreState(savedInstanceState);
    // Saved values come first; each one still empty is filled from the pending Picture (getKey2
    // for the prompt, getLabel for the negative prompt, getName for the example), or else set to
    // "".
    if (savedInstanceState != null) {
      promptText = savedInstanceState.getString(KEY_PROMPT);
      negativePromptText = savedInstanceState.getString(KEY_NEG_PROMPT);
      exampleName = savedInstanceState.getString(KEY_EXAMPLE_NAME);
    }
    Picture demo = MainActivity.getPendingTattoo();
    if (TextUtils.isEmpty(promptText)) {
      promptText = demo != null ? demo.getKey2() : "";
    }
    if (TextUtils.isEmpty(negativePromptText)) {
      negativePromptText = demo != null ? demo.getLabel() : "";
    }
    if (TextUtils.isEmpty(exampleName)) {
      exampleName = demo != null ? demo.getName() : "";
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves promptText, which follows setPrompts and applyPreset rather than what was typed into
    // promptField.
    outState.putString(KEY_PROMPT, promptText);
    outState.putString(KEY_NEG_PROMPT, negativePromptText);
    outState.putString(KEY_EXAMPLE_NAME, exampleName);
    // onCreateView reads this flag to reopen the tutorial after recreation.
    outState.putBoolean(KEY_TUTORIAL_SHOWING, tutorial!=null && tutorial.isVisible());
    inpaintingHelper.saveState(outState);
  }

  @Override
  public void onViewStateRestored(final Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // A generate is re-armed only if the bundle holds generateAdInProgress and either ad unlock or
    // share unlock is recorded in InpaintingPrefs.
    if (savedInstanceState != null && savedInstanceState.getBoolean("generateAdInProgress", false)) {
      // The saved flag counts only if the ad has already recorded its unlock.
      if (InpaintingPrefs.isGenerateAdUnlocked(getContext()) || InpaintingPrefs.isGenerateShareUnlocked(getContext())) {
        setGenerateAdPending(true);
      }
    }
  }

  protected InpaintingTutorialView createTutorialOverlay(View root) {
    return new InpaintingTutorialView(root);
  }

  public void setPrompts(String promptText, String negPromptText) {
    this.promptText = promptText;
    this.negativePromptText = negPromptText;
    if (promptField != null) {
      promptField.setText(promptText);
    }
    // Nulls are passed because no example category is known here.
    onTattooPresetsChanged(null, null);
  }

  public void applyPreset(Picture pic) {
    promptText = pic.getKey2();
    negativePromptText = pic.getLabel();
    if (promptField != null) {
      promptField.setText(promptText);
    }
    // Categories are looked up by example name before and after the name is replaced; an empty
    // name gives null.
    TattooItem oldItem = TextUtils.isEmpty(exampleName) ? null : getInpaintingHost().getTattooStore().getCategoryOfTattoo(exampleName, false);
    exampleName = pic.getName();
    TattooItem newItem = TextUtils.isEmpty(exampleName) ? null : getInpaintingHost().getTattooStore().getCategoryOfTattoo(exampleName, false);
    onTattooPresetsChanged(oldItem, newItem);
  }
  @Override
  protected boolean shouldShowWatermark() {
    return false;
  }

  @Override
  protected PictureEditor createTattooFromCallback(Picture tattoo) {
    PictureEditor dst;
    final TattooView.TattooModifier listener = InpaintingMainActivity.getSharedListener();
    // With exactly one tattoo and a shared listener waiting, the new editor is appended with that
    // listener, which is then cleared so it is used only once; otherwise the base class creates
    // it.
    if (effectImage != null && effectImage.getTattoosCount() == 1 && listener != null) {
      dst = createTattoo(nextTattooIndex(), tattoo);
      effectImage.insertTattoo(dst, effectImage.getTattoosCount(), listener, true);
      InpaintingMainActivity.setSharedListener(null);
    }
    else {
      dst = super.createTattooFromCallback(tattoo);
    }
    return dst;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);

    setupMenuButtons(root);
    setupPromptField(root);
    setupGenerateButton(root);
    setupChangePromptButton(root);

    // True when the tutorial was visible at the time state was saved.
    boolean justCancelled = savedInstanceState != null && savedInstanceState.getBoolean(KEY_TUTORIAL_SHOWING , false);

    tutorial = createTutorialOverlay(root);
    // The tutorial is shown when ads may show or it was visible before recreation, and hidden
    // otherwise.
    if (canShowAd() || justCancelled) {
      tutorial.show();
    }
    else {
      tutorial.hide(false);
    }

    return root;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Ads are paused when the view goes, as well as in onPause.
    inpaintingHelper.pauseAds();
  }

  @Override
  protected void startMove() {
    focusMainView();
    // Move mode selects layer index 0, while erase and restore use index 1.
    selectLayer(true, 0);
    super.startMove();
  }

  /**
   * Listener methods for this screen: pro, unlock and mask callbacks check the type first, but the
   * change-prompt and prompt-entered paths cast actionListener directly.
   */
  public interface Callback2 extends EffectActionListener {
    void onChangePromptRequested(InpaintingEffectFragment fragment, String exampleName);

    void onInpaintingReady(InpaintingEffectFragment fragment);

    void onPromptEntered(InpaintingEffectFragment inpaintingEffectFragment, String prompt);

    void onMaskUpdated(InpaintingEffectFragment inpaintingEffectFragment);

    void onProRequested(InpaintingEffectFragment inpaintingEffectFragment);
  }

  /**
   * Save callback with an extra step, which createSaveCallback implements to finish the save and
   * open the unlock dialog.
   */
  public interface ResultCallback extends CompletionCallback {
    void onAdFinished();
  }
}
