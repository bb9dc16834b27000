/*
 * Builds a prompt editor in code and reports text edits and button taps to a single
 * PromptListener. A subclass supplies launchIntent to start speech recognition, and its owner must
 * pass its onActivityResult here, where the first recognized phrase replaces the text. The prompt
 * and the two enable flags live in the panel, not only in the views. Settings made before
 * createView therefore still apply, and getPrompt still works after release. The expected order is
 * setListener, createView, and release once the view is gone.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.ShareIntents;
import com.mobile.bizo.tattoolibrary.R;

import java.util.List;

/**
 * Prompt editor used by a fragment: a text field, a voice-input (mic) button, a Generate button
 * and a Back button. Speech results come back through the owning fragment's onActivityResult.
 */
public abstract class SketchPromptPanel {
    /**
     * Lets onActivityResult pick out the speech result. Results with any other request code are
     * ignored.
     */
    public static final int REQUEST_SPEECH_CODE = 983;

    /**
     * onPromptSubmitted is called after every text change, not only when editing ends.
     */
    public interface PromptListener {
        void onPromptSubmitted(SketchPromptPanel panel, String prompt);
        void onGenerateClicked(SketchPromptPanel panel, String prompt);
        void onBackClicked(SketchPromptPanel panel);
    }

    protected Context context;
    protected String prompt;
    protected PromptListener listener;
    protected EditText promptField;
    public TextView generateButton;
    protected TextView backButton;
    /**
     * Remembered so that enabling or disabling a button before createView still takes effect when
     * the button is built.
     */
    protected boolean backEnabled = true;
    protected boolean generateEnabled = true;

    public SketchPromptPanel(Context context, String initialPrompt) {
        this.context = context;
        // A null initial prompt becomes "", so the field and getPrompt start from a non-null text.
        this.prompt = initialPrompt != null ? initialPrompt : "";
    }

    /**
     * Starts the speech recognizer so that its result reaches onActivityResult.
     */
    public abstract void launchIntent(Intent intent, int requestCode);

    /**
     * Hook for subclasses, called with the finished root after all rows and buttons are added.
     */
    public void onPanelCreated(View panelView) {
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout promptRow = new LinearLayout(ctx);
        promptField = new EditText(ctx);
        // The text is set before the watcher is added, so the initial prompt does not trigger
        // onPromptSubmitted.
        promptField.setText(prompt);
        promptField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeping prompt in step on each edit lets getPrompt and the Generate button read
                // the typed text without going to the field.
                prompt = s.toString();
                if (listener != null) {
                    listener.onPromptSubmitted(SketchPromptPanel.this, prompt);
                }
            }
        });
        promptRow.addView(promptField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton micButton = new ImageButton(ctx);
        micButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Without a speech recognizer to handle the intent, only a toast is shown.
                if (ShareIntents.canResolveIntent(ctx, voiceIntent)) {
                    launchIntent(voiceIntent, REQUEST_SPEECH_CODE);
                } else {
                    Toast.makeText(ctx, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        promptRow.addView(micButton);
        root.addView(promptRow);

        generateButton = new Button(ctx);
        generateButton.setText(android.R.string.ok);
        // Uses the flag set by setGenerateEnabled, even when that was called before this view
        // existed.
        generateButton.setVisibility(generateEnabled ? View.VISIBLE : View.GONE);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends the latest text, as kept up to date by the watcher.
                    listener.onGenerateClicked(SketchPromptPanel.this, getPrompt());
                }
            }
        });
        root.addView(generateButton);

        backButton = new Button(ctx);
        backButton.setText(android.R.string.cancel);
        backButton.setVisibility(backEnabled ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackClicked(SketchPromptPanel.this);
                }
            }
        });
        root.addView(backButton);

        onPanelCreated(root);
        return root;
    }

    /**
     * Puts the first recognized phrase into the field.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled recognition, a missing intent or another request code all leave the prompt
        // unchanged.
        if (requestCode == REQUEST_SPEECH_CODE && resultCode == Activity.RESULT_OK && data != null) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                prompt = results.get(0);
                if (promptField != null) {
                    // setText fires the TextWatcher, so the listener also gets onPromptSubmitted
                    // with the spoken phrase.
                    promptField.setText(prompt);
                }
            }
        }
    }

    public void setListener(PromptListener listener) {
        this.listener = listener;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        // backButton is null before createView and after release. The flag is stored anyway and
        // applied when the button is built.
        if (backButton != null) {
            backButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setGenerateEnabled(boolean enabled) {
        generateEnabled = enabled;
        if (generateButton != null) {
            generateButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Drops the views and the listener.
     */
    public void release() {
        // Afterwards, button taps and text edits reach no listener, and the enable setters only
        // store their flags. The prompt text is kept.
        listener = null;
        promptField = null;
        generateButton = null;
        backButton = null;
    }
}
