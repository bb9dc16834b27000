/*
 * Shows a text box after a low rating and turns the typed message into a send intent addressed to
 * the app's feedback address. The user picks the sending app in a chooser. Each outcome is
 * reported once to the optional listener. OK reports SENT or NO_APP, and Cancel reports CANCELLED.
 */
package com.mobile.bizo.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.mobile.bizo.common.R;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

/**
 * Feedback form shown after a low rating: the user writes a message, which is handed to an app of
 * the user's choice (e.g. e-mail) to send to the app's feedback address. The outcome goes to the listener.
 */
public class FeedbackForm implements RatingManager.FeedbackHandler {

    /**
     * SENT means the chooser was started. Whether the message was actually sent is not known here.
     */
    public enum Result {SENT, CANCELLED, NO_APP}

    public interface ResultListener {
        void onResult(Result result);
    }

    private final String tag;
    private final ResultListener listener;

    /**
     * The tag is placed in the subject. showFeedbackDialog passes "feedback", which gives
     * "<package> feedback (feedback)".
     */
    public FeedbackForm(String tag, ResultListener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    @Override
    public void showFeedback(final Activity activity) {
        final EditText input = new EditText(activity);
        input.setHint(R.string.feedback_rate_hint);
        new AlertDialog.Builder(activity).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The address comes from the application, which is cast to
                        // TattooLibraryApp.
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_EMAIL, new String[]{((TattooLibraryApp) activity.getApplication()).getFeedbackEmail()})
                                .putExtra(Intent.EXTRA_SUBJECT, activity.getPackageName() + " feedback (" + tag + ")")
                                .putExtra(Intent.EXTRA_TEXT, input.getText().toString());
                        // If no installed app can handle the send intent, the result is NO_APP and
                        // the chooser is not opened.
                        if (send.resolveActivity(activity.getPackageManager()) == null) {
                            notifyResult(Result.NO_APP);
                            return;
                        }
                        try {
                            // A null chooser title lets the system use its default heading.
                            activity.startActivity(Intent.createChooser(send, null));
                            notifyResult(Result.SENT);
                        } catch (ActivityNotFoundException e) {
                            // Covers the case where the chooser cannot be started even though an
                            // app was found a moment earlier.
                            notifyResult(Result.NO_APP);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyResult(Result.CANCELLED);
                    }
                }).show();
    }

    private void notifyResult(Result result) {
        // With a null listener the outcome is dropped.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
