package com.mobile.bizo.inpaintinglibrary.amazon;

import android.content.Context;

import com.mobile.bizo.common.ContentManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Affiliate products from the content server. The content is a JSON array of
 * {"image": url, "link": url, "keywords": ["..."]}.
 */
public class AmazonItemsSource extends ContentManager {

    public AmazonItemsSource(Context context, ContentConfig config, String tag) {
        super(context, config, tag);
    }

    /** Items whose keywords occur in the prompt; empty when none match or nothing was downloaded. */
    public List<AmazonItem> getItemsFor(String prompt) {
        List<AmazonItem> result = new ArrayList<AmazonItem>();
        String content = getContent();
        if (content == null) {
            return result;
        }
        try {
            JSONArray items = new JSONArray(content);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray keywords = item.getJSONArray("keywords");
                List<String> words = new ArrayList<String>();
                for (int k = 0; k < keywords.length(); k++) {
                    words.add(keywords.getString(k));
                }
                AmazonItem amazonItem = new AmazonItem(item.getString("image"), item.getString("link"), words);
                if (amazonItem.matches(prompt)) {
                    result.add(amazonItem);
                }
            }
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }
}
