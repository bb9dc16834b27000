package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.ConfigManager;

/**
 * Remote config of the native ads, kept like the other configs of ConfigManager.
 */
public class NativeAdsManager extends ConfigManager {

    public NativeAdsManager(Context context, String tag, String configKey) {
        super(context, tag, configKey);
    }
}
