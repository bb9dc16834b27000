package com.mobile.bizo.adbutton;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.content.ContentBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad buttons from the app's ad button content (AppLibraryApp.getAppAdButtonManager()): a JSON array
 * of {"package": "...", "title": "...", "icon": url, "banner": url}; the manager stores the images and
 * adds their paths ("icon_filepath", "banner_filepath").
 */
public class AdButtonLoader {
    private final int limit;

    public AdButtonLoader(int limit) {
        this.limit = limit;
    }

    /** At most `limit` buttons; empty before the first download. */
    public List<AdButtonItem> getAdButtons(Context context) {
        return parse(getManager(context).getContent(), limit);
    }

    public void load(Context context, boolean force, long delayMs) {
        ContentBase.updateInBackground(getManager(context), force, delayMs);
    }

    static ContentManager getManager(Context context) {
        return ((AppLibraryApp) context.getApplicationContext()).getAppAdButtonManager();
    }

    static List<AdButtonItem> parse(String content, int limit) {
        List<AdButtonItem> result = new ArrayList<AdButtonItem>();
        if (content == null) {
            return result;
        }
        try {
            JSONArray items = new JSONArray(content);
            for (int i = 0; i < items.length() && result.size() < limit; i++) {
                JSONObject item = items.getJSONObject(i);
                result.add(new AdButtonItem(item.getString("package"), item.getString("title"), item.getString("banner_filepath")));
            }
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }
}
