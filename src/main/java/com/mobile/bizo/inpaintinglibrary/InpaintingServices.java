package com.mobile.bizo.inpaintinglibrary;

public class InpaintingServices {
  /**
   * Callers get the tracker here instead of naming its provider class directly.
   */
  public static a7.b_2 getAnalyticsTracker() {
    return g7.b_2.b();
  }
}
