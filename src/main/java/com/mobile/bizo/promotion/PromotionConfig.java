package com.mobile.bizo.promotion;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.ContentBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Promotions from the app's promotion content (AppLibraryApp.getPromotionManager()): a JSON array of
 * {"sku": "...", "start": millis, "end": millis}, of which the first `limit` entries are read.
 */
public class PromotionConfig {

    /** How the app announces a promotion: the intent to open, icons, title and a number (e.g. hours). */
    public static class PromotionListener {
        public final Intent action;
        public final int iconRes;
        public final int smallIconRes;
        public final int titleRes;
        public final int value;

        public PromotionListener(Intent action, int iconRes, int smallIconRes, int titleRes, int value) {
            this.action = action;
            this.iconRes = iconRes;
            this.smallIconRes = smallIconRes;
            this.titleRes = titleRes;
            this.value = value;
        }
    }

    private final int limit;

    public PromotionConfig(int limit) {
        this.limit = limit;
    }

    /** The promotion active now, or null. */
    public PromotionData getPromotionData(Context context) {
        String content = ((AppLibraryApp) context.getApplicationContext()).getPromotionManager().getContent();
        if (content == null) {
            return null;
        }
        try {
            JSONArray promotions = new JSONArray(content);
            long now = System.currentTimeMillis();
            for (int i = 0; i < Math.min(limit, promotions.length()); i++) {
                JSONObject promotion = promotions.getJSONObject(i);
                PromotionData data = new PromotionData(promotion.optString("sku"), promotion.getLong("start"), promotion.getLong("end"));
                if (data.isActive(now)) {
                    return data;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** Downloads the promotion content in the background after delayMs. */
    public void load(Context context, boolean force, long delayMs) {
        ContentBase.updateInBackground(((AppLibraryApp) context.getApplicationContext()).getPromotionManager(), force, delayMs);
    }
}
