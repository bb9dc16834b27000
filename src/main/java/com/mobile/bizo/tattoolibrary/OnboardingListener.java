package com.mobile.bizo.tattoolibrary;

/**
 * Lets an onboarding overlay know that the first photo started loading.
 */
public interface OnboardingListener {
    void onPhotoLoadStarted();
}
