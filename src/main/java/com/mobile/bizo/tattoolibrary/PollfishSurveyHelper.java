package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

/**
 * Offers a paid survey as a way to unlock one tattoo. No survey network is part of this build, so
 * no survey is ever available and nothing is shown.
 */
public class PollfishSurveyHelper {

    public static abstract class SurveyListener {
        abstract void onSurveyCompleted(PollfishSurveyHelper helper);
    }

    protected final Activity activity;
    protected boolean surveyAvailable;

    public PollfishSurveyHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isSurveyAvailable() {
        return surveyAvailable;
    }

    /**
     * Asks again for a survey after the last one was used up.
     */
    public void reinitIfNeeded() {
    }

    /**
     * Shows the available survey; the listener hears of its completion.
     */
    public void showSurvey(SurveyListener listener) {
    }
}
