package com.mobile.bizo.adbutton;

import android.content.Context;

import com.mobile.bizo.common.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote config of the ad buttons: {"packages": ["..."]} names which of the cached ad buttons
 * (AdButtonLoader content) are used; all of them without a list.
 */
public class AdButtonManager extends ConfigManager {

    public AdButtonManager(Context context, String tag, String configKey) {
        super(context, tag, configKey);
    }

    /** A new, modifiable list of the cached buttons the config names. */
    public List<AdButtonItem> getCachedAdButtons() {
        List<AdButtonItem> all = AdButtonLoader.parse(AdButtonLoader.getManager(context).getContent(), Integer.MAX_VALUE);
        JSONArray packages = null;
        try {
            String config = getConfig();
            packages = config != null ? new JSONObject(config).optJSONArray("packages") : null;
        } catch (Exception e) {
            packages = null;
        }
        if (packages == null) {
            return all;
        }
        List<AdButtonItem> result = new ArrayList<AdButtonItem>();
        for (AdButtonItem item : all) {
            for (int i = 0; i < packages.length(); i++) {
                if (item.getPackageName().equals(packages.optString(i))) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
