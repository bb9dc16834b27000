package com.mobile.bizo.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.common.R;

/**
 * Asks for a rating: a dialog with five stars; a rating above the threshold opens the app's store
 * page, a lower one shows the low-rating message and the feedback form (if any). The automatic
 * prompt is shown until the user has rated or has seen it once.
 */
public class RatingManager {

    /** Shows a feedback form after a low rating. */
    public interface FeedbackHandler {
        void showFeedback(Activity activity);
    }

    private static final int DEFAULT_THRESHOLD = 3;

    private Context context;

    public RatingManager() {
    }

    public void init(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public boolean shouldShowRatingDialog() {
        return context != null && !RatingPreferences.wasRated(context) && !RatingPreferences.wasDialogShown(context);
    }

    public void showRatingDialog(Activity activity) {
        showRatingDialog(activity, activity.getString(R.string.rate_message), activity.getString(R.string.rate_low), DEFAULT_THRESHOLD, 0,
                activity.getString(R.string.rate_hide_button), activity.getString(R.string.rate_rate_button), true, null, null);
    }

    /**
     * @param threshold ratings above it count as positive (-1: every rating)
     * @param autoPrompt an automatic prompt is skipped once the user has rated or has seen it
     */
    public static void showRatingDialog(final Activity activity, final String message, final String lowMessage, final int threshold, int delayMs,
            final String hideLabel, final String rateLabel, boolean autoPrompt, final FeedbackHandler feedback, final RatingListener listener) {
        if (autoPrompt && (RatingPreferences.wasRated(activity) || RatingPreferences.wasDialogShown(activity))) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                final RatingBar ratingBar = new RatingBar(activity);
                ratingBar.setNumStars(5);
                ratingBar.setStepSize(1f);
                FrameLayout frame = new FrameLayout(activity);
                frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
                new AlertDialog.Builder(activity).setMessage(message).setView(frame)
                        .setPositiveButton(rateLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int rating = (int) ratingBar.getRating();
                                if (listener != null) {
                                    listener.onRated(rating, true);
                                }
                                if (rating > threshold) {
                                    RatingPreferences.setRated(activity);
                                    openStore(activity);
                                } else {
                                    Toast.makeText(activity, lowMessage, Toast.LENGTH_LONG).show();
                                    if (feedback != null) {
                                        feedback.showFeedback(activity);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(hideLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onRated(0, false);
                                }
                            }
                        }).show();
                RatingPreferences.setDialogShown(activity);
            }
        }, delayMs);
    }

    /** Opens the app's page in the store app, or in the browser when there is no store app. */
    public static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            BrowserUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
