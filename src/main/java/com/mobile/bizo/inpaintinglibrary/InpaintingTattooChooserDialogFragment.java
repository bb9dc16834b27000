/*
 * Adapts the tattoo chooser so each grid cell shows the picture's getKey2() text, blurred when the
 * item is not accessible. The confirm button either tells the host listener straight away with a
 * null prompt or opens a prompt dialog. The choice depends on canGenerateWithoutPro() of the app,
 * which must be an InpaintingBaseActivity. The prompt dialog has an EditText and a mic button.
 * Speech results come back through onActivityResult into promptEditText, and OK passes the typed
 * text to onPromptSubmitted. The host activity must implement OnPromptActionListener, which
 * onAttach enforces. The dialog is built once, reused, and dismissed in onDestroy.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.ShareIntents;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.tattoolibrary.LocalizedLabel;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.PicturesManager;
import com.mobile.bizo.tattoolibrary.TattooChooserDialogFragment;

import java.util.List;
import java.util.Map;

public class InpaintingTattooChooserDialogFragment extends TattooChooserDialogFragment {
  /**
   * Lets onActivityResult pick out the speech-recognition result from other requests.
   */
  private static final int REQUEST_SPEECH_CODE = 983;

  protected View confirmButton;
  /**
   * Both fields are null until the first showPromptDialog call, which creates them together; after
   * that they are reused.
   */
  protected AlertDialog promptDialog;
  protected EditText promptEditText;

  /**
   * Assigned in onAttach from the host activity.
   */
  protected OnPromptActionListener promptListener;

  /**
   * onPromptConfirmed receives null as the prompt when generation is allowed without pro;
   * onPromptSubmitted receives the dialog text as typed, which may be empty.
   */
  public interface OnPromptActionListener extends TattooChooserActions {
    void onPromptConfirmed(InpaintingTattooChooserDialogFragment dialog, String prompt);
    void onPromptSubmitted(InpaintingTattooChooserDialogFragment dialog, String prompt);
  }

  protected static class TattooChooserAdapter extends TattooGridAdapter {
    protected static class PromptViewHolder extends TattooGridAdapter.TattooViewHolder {
      protected final TextView promptText;

      public PromptViewHolder(View root) {
        super(root);
        this.promptText = (TextView) root.findViewById(R.id.tattooChooser_prompt);
      }
    }

    public TattooChooserAdapter(MainActivity activity, PicturesManager manager, boolean unlimitedAdsCustomTattoo) {
      super(activity, manager, unlimitedAdsCustomTattoo);
    }

    @Override
    protected String resolveTagName(String name, Map<String, LocalizedLabel> localizedLabels) {
      // Returns the raw tag name and ignores the localized labels.
      return name;
    }

    @Override
    protected TattooGridAdapter.TattooViewHolder createTattooViewHolder(LayoutInflater inflater, ViewGroup parent) {
      final View root = inflater.inflate(R.layout.inpainting_tattoo_chooser_tattoo, parent, false);
      // Must return a PromptViewHolder, because bindTattoo casts every holder to that type.
      return new PromptViewHolder(root);
    }

    @Override
    protected void bindTattoo(TattooGridAdapter.TattooViewHolder holder, int position) {
      super.bindTattoo(holder, position);
      final PromptViewHolder viewHolder = (PromptViewHolder) holder;
      // Entries in visibleItems are cast to Picture, and getKey2() supplies the text shown under
      // the cell.
      final Picture tattoo = (Picture) visibleItems.get(position);
      viewHolder.promptText.setText(tattoo.getKey2());
      ViewUtils.applyTextScale(viewHolder.promptText, 0.35f);

      // Blur the prompt of tattoos that are not available
      BlurMaskFilter nameMaskFilter = activity.isItemAccessible(tattoo, tattooCategory.get(tattoo))
          ? null : new BlurMaskFilter(13, BlurMaskFilter.Blur.NORMAL);
      // Setting null when the item is accessible clears a blur left from an earlier binding, since
      // holders are reused across positions.
      viewHolder.promptText.getPaint().setMaskFilter(nameMaskFilter);
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.inpainting_tattoo_chooser2;
  }

  @Override
  protected int getOptionSelectorId() {
    return R.id.tattooChooser_categoryFilterContainer;
  }

  /**
   * The hooks below are left empty, and shouldShowPreview returns false, so none of them adds
   * behaviour in this chooser.
   */
  protected void onChooserBound(SortMethod sortingMethod) {}

  @Override
  protected TattooGridAdapter createAdapter() {
    return new TattooChooserAdapter(
        getMainActivity(),
        getMainActivity().getTattooRepository(),
        getTattooApp().isUnlimitedAdsCustomTattoo()
    );
  }

  protected void onChooserReady() {}

  protected boolean shouldShowPreview() {
    return false;
  }

  protected void onSelectionChanged() {}

  protected void onViewBound(View root) {}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles only a successful speech result that carries data; every result is still passed on
    // to super.
    if (requestCode == REQUEST_SPEECH_CODE && resultCode == Activity.RESULT_OK && data != null) {
      List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      TextView promptView = promptEditText;
      // Uses the first recognition result. It does nothing if the list is null or empty, or if the
      // prompt dialog has not been created yet.
      if (results != null && !results.isEmpty() && promptView != null) {
        promptView.setText(results.get(0));
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);

    confirmButton = root.findViewById(R.id.tattooChooser_confirmButton);
    confirmButton.setOnClickListener(v -> {
      // The cast requires the app object to be an InpaintingBaseActivity; with the base
      // implementation this returns false and the dialog path is taken.
      boolean canGenerateWithoutPro = ((InpaintingBaseActivity) getTattooApp()).canGenerateWithoutPro();
      if (canGenerateWithoutPro) {
        if (promptListener != null) {
          promptListener.onPromptConfirmed(this, null);
        }
      } else {
        showPromptDialog();
      }
    });
    return root;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host without the interface fails here at attach time with a ClassCastException that
      // carries a message.
      promptListener = (OnPromptActionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnInpaintingTattooChooserActionSelected");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismisses the prompt dialog so it is not left showing after the fragment is gone.
    dismissPromptDialog();
  }

  protected void dismissPromptDialog() {
    // Any exception from dismiss is ignored, and the field is cleared only after dismiss returns
    // normally.
    try {
      if (promptDialog != null) {
        promptDialog.dismiss();
        promptDialog = null;
      }
    } catch (Exception ignored) {}
  }

  protected void showPromptDialog() {
    // Only the first call builds the dialog; later calls show the same one, so earlier text is
    // kept.
    if (promptDialog == null) {
      View root = LayoutInflater.from(getContext()).inflate(R.layout.inpainting_prompt_dialog, null);
      final EditText editText = root.findViewById(R.id.promptDialog_prompt);

      // voice input button
      final View micButton = root.findViewById(R.id.promptDialog__promptMic);
      micButton.setOnClickListener(v -> {
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.tattoo_chooser_prompt_hint));
        // Starts recognition only if some activity can handle the intent; otherwise it shows an
        // unknown_error toast.
        if (ShareIntents.canResolveIntent(getContext(), voiceIntent)) {
          startActivityForResult(voiceIntent, REQUEST_SPEECH_CODE);
        } else {
          Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
      });
      // Waits until the mic button has a width, then sets the EditText's right padding to 1.25
      // times that width so text stays clear of the button. For example, a width of 40 gives
      // padding 50. The listener removes itself so it runs once, and returning false skips that
      // one frame so the next draw uses the new padding.
      micButton.getViewTreeObserver().addOnPreDrawListener(
          new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
              int rightPadding = (int) (micButton.getWidth() * 1.25f);
              editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), rightPadding, editText.getPaddingBottom());
              micButton.getViewTreeObserver().removeOnPreDrawListener(this);
              return false;
            }
          });

      // init dialog
      promptDialog = new AlertDialog.Builder(getContext())
          .setTitle(R.string.tattoo_chooser_prompt_hint)
          .setView(root)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The text is passed on unchecked, so an empty prompt reaches onPromptSubmitted too.
              final String prompt = editText.getText().toString();
              if (promptListener != null) {
                promptListener.onPromptSubmitted(InpaintingTattooChooserDialogFragment.this, prompt);
              }
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .create();

      // Stored so that onActivityResult can fill it and the focus calls below can reach it.
      promptEditText = editText;
    }

    promptDialog.show();
    // Runs after show so the field takes focus and the keyboard is forced visible every time the
    // dialog opens.
    promptEditText.setShowSoftInputOnFocus(true);
    promptEditText.requestFocus();
    promptDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    ViewUtils.applyDialogStyle(promptDialog);
  }
}
