package com.mobile.bizo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Static pro and consent state. Pro comes from the app's billing state
 * ({@link AppLibraryApp#isProVersion()}); the GDPR consent state and the personalized-ads choice
 * are kept in preferences. The consent state is set by whoever asks the consent service.
 */
public class ProStatus {
    protected static final String PREFS_NAME = "proStatus";
    protected static final String CONSENT_STATE_KEY = "consentState";
    protected static final String PERSONALIZED_ADS_KEY = "personalizedAdsAllowed";
    protected static final String POLICY_SEEN_KEY = "policyUpdateSeen";
    /** Remote config flag (read with PrefsUtil): version of the latest privacy policy update, 0 = none. */
    public static final String POLICY_UPDATE_VERSION_KEY = "policy_update_version";

    public enum ConsentState {
        /** Not asked yet. */
        UNKNOWN,
        /** GDPR does not apply to this user. */
        NOT_REQUIRED,
        /** GDPR applies and the user has not answered yet. */
        REQUIRED,
        /** GDPR applies and the user has answered. */
        OBTAINED
    }

    private ProStatus() {
    }

    protected static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPro(Context context) {
        Context app = context.getApplicationContext();
        return app instanceof AppLibraryApp && ((AppLibraryApp) app).isProVersion();
    }

    public static ConsentState getConsentState(Context context) {
        return ConsentState.valueOf(getPrefs(context).getString(CONSENT_STATE_KEY, ConsentState.UNKNOWN.name()));
    }

    public static void setConsentState(Context context, ConsentState state) {
        getPrefs(context).edit().putString(CONSENT_STATE_KEY, state.name()).apply();
    }

    /** The consent state once it is known, null before. */
    public static ConsentState getConsentInfo(Context context) {
        ConsentState state = getConsentState(context);
        return state == ConsentState.UNKNOWN ? null : state;
    }

    public static boolean isGdprApplicable(Context context) {
        ConsentState state = getConsentState(context);
        return state == ConsentState.REQUIRED || state == ConsentState.OBTAINED;
    }

    public static boolean isConsentFormAccepted(Context context) {
        return getConsentState(context) == ConsentState.OBTAINED;
    }

    public static boolean isPersonalizedAdsAllowed(Context context) {
        return getPrefs(context).getBoolean(PERSONALIZED_ADS_KEY, false);
    }

    /** Stores the user's answer; where GDPR applies the state becomes OBTAINED. */
    public static void setPersonalizedAdsAllowed(Context context, boolean allowed) {
        getPrefs(context).edit().putBoolean(PERSONALIZED_ADS_KEY, allowed).apply();
        if (isGdprApplicable(context)) {
            setConsentState(context, ConsentState.OBTAINED);
        }
    }

    /**
     * Terms dialog with the app's GDPR message. Accept allows personalized ads, decline (shown when
     * withDecline) refuses them; then the matching Runnable (may be null) runs.
     */
    public static AlertDialog createTermsDialog(final Activity activity, boolean cancelable, boolean withDecline, final Runnable onAccept, final Runnable onDecline) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.settings_tos).setCancelable(cancelable)
                .setMessage(((AppLibraryApp) activity.getApplication()).getGdprMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, true, onAccept);
                    }
                });
        if (withDecline) {
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answer(activity, false, onDecline);
                }
            });
        }
        return builder.create();
    }

    private static void answer(Context context, boolean allowed, Runnable then) {
        setPersonalizedAdsAllowed(context, allowed);
        if (then != null) {
            then.run();
        }
    }

    public static boolean isPolicyUpdated(Context context) {
        return PrefsUtil.getLong(context, POLICY_UPDATE_VERSION_KEY, 0L) > 0;
    }

    public static boolean isPolicyUpdateSeen(Context context) {
        return getPrefs(context).getLong(POLICY_SEEN_KEY, 0) >= PrefsUtil.getLong(context, POLICY_UPDATE_VERSION_KEY, 0L);
    }

    /**
     * Tells that the privacy policy changed, with a button opening it; showing the dialog marks
     * the current update as seen.
     */
    public static Dialog createPolicyUpdateDialog(final Activity activity) {
        final String url = ((AppLibraryApp) activity.getApplication()).getPrivacyPolicyUrl();
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.settings_policy).setMessage(url)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.settings_policy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserUtils.openUrl(activity, url);
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getPrefs(activity).edit().putLong(POLICY_SEEN_KEY, PrefsUtil.getLong(activity, POLICY_UPDATE_VERSION_KEY, 0L)).apply();
            }
        });
        return dialog;
    }
}
