/*
 * Hosts a prompt panel where the user types a prompt and starts a generation, with
 * GenerateUnlockManager deciding when a request may run. The panel's submit, generate and back
 * events go to the host activity, the manager and the activity's back handling. When the manager
 * reports ready, the fragment sets a generating flag and calls the host's onGenerate with the
 * prompt, the manager's seed and a fresh GenerateCallback. That callback clears the flag and
 * usually picks a new seed. Lifecycle methods forward ad, dialog and saved-state handling to the
 * manager, and onResume can restart the ready step when the main activity reports a generate task
 * in progress.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.BaseTattooFragment2;
import com.mobile.bizo.tattoolibrary.ProDialogFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

/**
 * The activity must implement Callback. Generate requests pass through
 * GenerateUnlockManager, which calls back into canGenerate and onGenerateReady.
 */
public class SketchPromptInputFragment extends BaseTattooFragment2 implements GenerateUnlockManager.GenerateUnlockHost {

    /**
     * Minimum gap between accepted requests: with the last one at 5000 ms, a request at 5600 ms is
     * refused (600 < 1000) and one at 6100 ms is accepted.
     */
    protected static final long GENERATE_DEBOUNCE_MS = 1000;

    public interface GenerateCallback {
        public void onFinished(boolean success);
        public void onLimitReached();
    }

    public interface Callback {
        public void onPromptChanged(SketchPromptInputFragment sender, String prompt);
        public void onBuyCredits(SketchPromptInputFragment sender);
        public void onGenerateProRequested(SketchPromptInputFragment sender);
        public void onGenerate(SketchPromptInputFragment sender, String prompt, int seed, GenerateCallback callback);
    }

    protected static class PromptPanel extends SketchPromptPanel {
        /**
         * Fragment through which launches and window changes are made; set once in the
         * constructor.
         */
        SketchPromptInputFragment owner;

        /**
         * Launches go through the owning fragment, so results come back to it. Its
         * onActivityResult then hands them to the panel first.
         */
        public PromptPanel(final Context context, SketchPromptInputFragment owner, final String prompt) {
            super(context, prompt);
            this.owner = owner;
        }

        @Override
        public void launchIntent(Intent intent, int requestCode) {
            owner.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onPanelCreated(View panelView) {
            super.onPanelCreated(panelView);
            // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the activity window
            // while the panel is shown.
            owner.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Built in the field initializer with this fragment as its host, so it exists before onCreate
     * gives it the activity and saved state.
     */
    protected GenerateUnlockManager generationController = new GenerateUnlockManager(this);
    protected SketchPromptInputFragment.Callback host;
    protected PromptPanel promptPanel;

    /**
     * Starts at 0 and is compared with elapsedRealtime, so the first request passes the debounce
     * unless the device booted less than a second ago.
     */
    protected long lastGenerateTimeMs;
    protected boolean generating;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The panel sees the result before the base class, since it launched the intents that
        // produce these request codes.
        promptPanel.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (Callback) activity;
            // A fragment not created through newInstance gets its panel here with an empty prompt;
            // the listener is set on each attach either way.
            if(promptPanel == null) {
                setupPromptPanel(this, activity.getApplicationContext(), "");
            }
            promptPanel.setListener(new SketchPromptPanel.PromptListener() {
                @Override
                public void onPromptSubmitted(SketchPromptPanel panel, String prompt) {
                    if(host != null) {
                        host.onPromptChanged(SketchPromptInputFragment.this, prompt);
                    }
                }

                @Override
                public void onGenerateClicked(SketchPromptPanel panel, String prompt) {
                    generationController.requestGenerate();
                }

                @Override
                public void onBackClicked(SketchPromptPanel panel) {
                    getActivity().onBackPressed();
                }
            });
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the activity's name so the message shows which
            // activity lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnSketchPromptInputCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity has to be set before restoreState so the restored state is applied with its
        // activity already known.
        generationController.setActivity(getMainActivity());
        generationController.restoreState(savedInstanceState);
    }

    @Override
    protected void markLoaded() {
        generationController.loadAds();
        super.markLoaded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panel builds and owns the view; its generate button must exist before its label is
        // set on the next line.
        View result = promptPanel.createView(inflater, container, savedInstanceState);

        promptPanel.generateButton.setText(AppResources.StringRes.sketch_prompt_input_generate);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        generationController.pauseAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The panel is released only here, not in onDestroyView, because it outlives the view and
        // is reused when the view is created again.
        promptPanel.release();
        generationController.dismissDialog();
    }

    @Override
    public void onProDialogClosed(ProDialogFragment f) {
        super.onProDialogClosed(f);

        generationController.onDialogDismissed(f);
    }

    @Override
    public void onGenerateReady(GenerateUnlockManager sender) {
        // generating stays true until onFinished clears it, and canGenerate refuses every
        // request until then. It is set even when there is no host, in which case nothing ever
        // clears it.
        generating = true;
        if(host != null) {
            // The seed stays fixed until a GenerateCallback picks a new one, so a repeated request
            // after onLimitReached reuses it.
            int seed = generationController.getSeed();
            host.onGenerate(this, promptPanel.getPrompt(), seed, createTaskCallback());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        generationController.pauseAds();
    }

    protected GenerateCallback createTaskCallback() {
        return new GenerateCallback() {
            // Per-request flag set by onLimitReached; a new callback is created for every generate
            // call, so it never carries over.
            boolean failed = false;
            @Override
            public void onFinished(boolean success) {
                Logger.debug("test", "generate onFinished");
                generating = false;
                // Each callback has its own failed flag. After onLimitReached, an unsuccessful
                // completion keeps the current seed. Every other outcome picks a new seed.
                if(success || !failed) {
                    generationController.randomizeSeed();
                }
            }

            @Override
            public void onLimitReached() {
                failed = true;
                // Shows the unlock dialog for a request refused by the limit; the following
                // unsuccessful onFinished then leaves the seed unchanged.
                generationController.showUnlockDialog(false);
            }
        };
    }

    @Override
    public void onProUnlockRequested(GenerateUnlockManager sender) {
        if(host != null) {
            host.onGenerateProRequested(this);
        }
    }

    @Override
    public boolean canGenerate(GenerateUnlockManager sender) {
        // Empty-prompt and offline refusals show a toast, while busy and debounce refusals below
        // return false silently.
        if(TextUtils.isEmpty(promptPanel.getPrompt())) {
            Toast.makeText(getActivity(), AppResources.StringRes.generate_prompt_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!getMainActivity().isOnline()) {
            Toast.makeText(getActivity(), AppResources.StringRes.offline, Toast.LENGTH_SHORT).show();
            return false;
        }
        // ignore requests while generating or within a second of the last one
        boolean recentlyGenerated = SystemClock.elapsedRealtime() - lastGenerateTimeMs < GENERATE_DEBOUNCE_MS;
        if(generating || recentlyGenerated) {
            return false;
        }
        // The timestamp is updated only for accepted requests, so refused taps do not push the
        // debounce window forward.
        lastGenerateTimeMs = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void onShareUnlockRequested(GenerateUnlockManager sender) {
        if(host != null) {
            host.onBuyCredits(this);
        }
    }

    public static SketchPromptInputFragment newInstance(Context context, String prompt) {
        SketchPromptInputFragment result = new SketchPromptInputFragment();
        // The panel is built before the fragment is attached, so onAttach keeps this prompt
        // instead of starting empty.
        setupPromptPanel(result, context, prompt);
        return result;
    }

    /**
     * Shared by newInstance and onAttach; the panel gets both back and generate buttons turned on.
     */
    protected static void setupPromptPanel(SketchPromptInputFragment thiz, Context context, String prompt) {
        thiz.promptPanel = new PromptPanel(context, thiz, prompt);
        thiz.promptPanel.setBackEnabled(true);
        thiz.promptPanel.setGenerateEnabled(true);
    }

    public void refreshCredits(TattooLibraryApp app) {
        // Forwards the app so the manager can update its credit-based unlock state.
        generationController.onShareUnlocked(app);
    }

    @Override
    public void onResume() {
        super.onResume();

        generationController.onResumeAds();
        // When the activity reports a running task, onGenerateReady runs directly without
        // canGenerate: generating is set again and the host is called with a new callback.
        if(getMainActivity().consumeGenerateTaskWorking()) {
            onGenerateReady(generationController);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This state is read back by restoreState in onCreate.
        generationController.saveState(outState);
    }
}
