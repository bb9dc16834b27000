// Stand-in for the Unity Ads SDK (4.x) IUnityAdsInitializationListener; not served by Maven Central.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
