// Stand-in for Google's User Messaging Platform SDK (com.google.android.ump:user-messaging-platform) ConsentInformation;
// not served by Maven Central. Its lookup answers from the consent geography that the host sets, as the SDK's debug
// geography setting does: the system property consent.geography=EEA makes consent REQUIRED, anything else NOT_REQUIRED.
// The lookup succeeds at once; there is no consent form here (the app shows its own dialog).
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private int consentStatus = ConsentStatus.UNKNOWN;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        consentStatus = "EEA".equalsIgnoreCase(System.getProperty("consent.geography"))
                ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** The status of the last lookup; UNKNOWN before one. */
    public int getConsentStatus() {
        return consentStatus;
    }
}
