/*
 * Shows a full-screen dialog fragment where a SketchPromptPanel, wrapped in PromptInputController,
 * handles prompt entry. newInstance creates the presenter with an initial prompt. onAttach creates
 * one with an empty prompt if none exists, and wires the panel's events to the host's
 * PromptInputCallback. View creation is handed to the presenter, activity results are forwarded to
 * it, and it is released in onDestroy. The host activity must implement PromptInputCallback.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mobile.bizo.tattoolibrary.BaseTattooFragment;
import com.mobile.bizo.tattoolibrary.inpainting.SketchPromptPanel;

public class PromptInputDialogFragment extends BaseTattooFragment {
  /**
   * onPromptConfirmed fires when the panel's generate button is clicked; onPromptChanged fires
   * when the panel submits a prompt.
   */
  public interface PromptInputCallback {
    public void onPromptConfirmed(PromptInputDialogFragment dialog, String prompt);
    public void onPromptChanged(PromptInputDialogFragment dialog, String prompt);
  }

  protected static class PromptInputController extends SketchPromptPanel {
    /**
     * Back-reference used to reach the dialog window and to start activities through the fragment.
     */
    PromptInputDialogFragment fragment;

    public PromptInputController(Context context, PromptInputDialogFragment fragment, String initialPrompt) {
      super(context, initialPrompt);
      this.fragment = fragment;
    }

    @Override
    public void onPanelCreated(View root) {
      super.onPanelCreated(root);
      // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing when the keyboard opens over the
      // panel.
      fragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void launchIntent(Intent intent, int requestCode) {
      // Launches go through the fragment, so results return to its onActivityResult, which passes
      // them back to this panel.
      fragment.startActivityForResult(intent, requestCode);
    }
  }

  protected PromptInputController presenter;
  protected Dialog dialog;

  /**
   * Shared by newInstance and onAttach, so both create the presenter in the same way.
   */
  protected static void createPresenter(PromptInputDialogFragment fragment, Context appContext, String initialPrompt) {
    fragment.presenter = new PromptInputController(appContext, fragment, initialPrompt);
  }

  /**
   * The initial prompt lives only in the presenter, not in fragment arguments. If the fragment is
   * created any other way, onAttach builds a presenter with "" instead.
   */
  public static PromptInputDialogFragment newInstance(Context appContext, String initialPrompt) {
    PromptInputDialogFragment fragment = new PromptInputDialogFragment();
    createPresenter(fragment, appContext, initialPrompt);
    return fragment;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The presenter sees the result before super does.
    presenter.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast comes first, so a host without the interface fails before any presenter is
      // created. The captured callback is then used by all three panel events.
      final PromptInputCallback callback = (PromptInputCallback) activity;
      if (presenter == null) {
        createPresenter(this, activity.getApplicationContext(), "");
      }
      presenter.setListener(new SketchPromptPanel.PromptListener() {
        @Override
        public void onGenerateClicked(SketchPromptPanel controller, String prompt) {
          if (callback != null) callback.onPromptConfirmed(PromptInputDialogFragment.this, prompt);
        }

        @Override
        public void onPromptSubmitted(SketchPromptPanel controller, String prompt) {
          if (callback != null) callback.onPromptChanged(PromptInputDialogFragment.this, prompt);
        }

        @Override
        public void onBackClicked(SketchPromptPanel controller) {
          // The back action just dismisses this fragment; the callback is not told.
          dismiss();
        }
      });
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnPromptInputDialogCallback");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style 0 is STYLE_NORMAL, combined with a fullscreen, no-title theme.
    setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Relies on the presenter already existing, which newInstance or onAttach ensures before the
    // view is created.
    return presenter.createView(inflater, container, savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)  {
    dialog = super.onCreateDialog(savedInstanceState);
    // Requesting no title has to happen before content is set, so it is done right after the
    // dialog is created here.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the presenter's resources once the fragment itself is destroyed.
    presenter.release();
  }
}
