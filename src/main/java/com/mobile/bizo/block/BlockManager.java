package com.mobile.bizo.block;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.common.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote block config: per place, a list of actions the app takes there ("admob", "fb", "applovin",
 * "block", "exit"). The config file (AppLibraryApp.getBlockConfigUrls) is a JSON object keyed by
 * config id; each entry is {"disabled": bool, "places": {"place": ["action", ...]}}. The last
 * downloaded file is cached and used until the next fetch.
 */
public class BlockManager {
    private final Context context;
    private final String configId;
    private final ContentManager manager;
    private volatile JSONObject config;

    public BlockManager(Context context, String configId) {
        this.context = context.getApplicationContext();
        this.configId = configId;
        manager = new ContentManager(this.context, ((AppLibraryApp) this.context).getBlockConfigUrls(), "block");
        config = parse(manager.getContent());
    }

    /** Downloads the config in the background; onFetched (may be null) runs on the main thread after. */
    public void fetch(final Runnable onFetched) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                manager.update(true);
                config = parse(manager.getContent());
                if (onFetched != null) {
                    new Handler(Looper.getMainLooper()).post(onFetched);
                }
            }
        }).start();
    }

    /** True when there is no config for this id or it is switched off. */
    public boolean isDisabled() {
        JSONObject current = config;
        return current == null || current.optBoolean("disabled", false);
    }

    /** Actions for the place in order, or null when there are none. */
    public List<String> getActions(String place) {
        JSONObject current = config;
        JSONObject places = current != null ? current.optJSONObject("places") : null;
        JSONArray actions = places != null ? places.optJSONArray(place) : null;
        if (actions == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < actions.length(); i++) {
            result.add(actions.optString(i));
        }
        return result;
    }

    /** Dialog telling that the app cannot be used here; closing it finishes the activity. */
    public static Dialog createBlockDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).setMessage(R.string.block_message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create();
    }

    private JSONObject parse(String content) {
        try {
            return content != null ? new JSONObject(content).optJSONObject(configId) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
