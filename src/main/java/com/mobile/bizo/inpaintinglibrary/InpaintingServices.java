/*
 * Returns the FirebaseAnalytics instance for the given context.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class InpaintingServices {
  public static FirebaseAnalytics getAnalyticsTracker(Context context) {
    return FirebaseAnalytics.getInstance(context);
  }
}
