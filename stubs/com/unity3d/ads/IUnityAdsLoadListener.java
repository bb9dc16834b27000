// Stand-in for the Unity Ads SDK (4.x) IUnityAdsLoadListener; not served by Maven Central.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
