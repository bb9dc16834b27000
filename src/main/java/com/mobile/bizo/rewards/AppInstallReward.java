/*
 * Tracks a reward for installing another app named in a stored JSON config. The constructor reads
 * its package and name; isAvailable gates offering it, install() marks a request and opens the
 * store page, and checkInstalled pays the listener once the package is found. register() hooks a
 * package-added broadcast that runs that check, and saveState/restoreState carry the request flag
 * across recreation so a later check still rewards.
 */
package com.mobile.bizo.rewards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.common.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reward for installing another app. The app is named by the remote config value under configKey,
 * a JSON object {"package": "...", "name": "..."}. install() opens its store page; when the app is
 * installed after that, the listener gets the reward.
 */
public class AppInstallReward {

    public interface Listener {
        void onRewarded(Exception error);
    }

    public static class SavedState implements Serializable {
        private static final long serialVersionUID = 1L;
        boolean installRequested;
    }

    private final Activity activity;
    private final Listener listener;
    private String packageName;
    private String appName;
    private boolean installRequested;
    private BroadcastReceiver receiver;

    public AppInstallReward(Activity activity, String configKey, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        try {
            // When the stored config is "{}", the object has no fields, so optString returns empty
            // strings and isAvailable returns false.
            JSONObject config = new JSONObject(PrefsUtil.getString(activity, configKey, "{}"));
            packageName = config.optString("package");
            appName = config.optString("name");
        } catch (JSONException e) {
            // Unparsable JSON leaves packageName null; TextUtils.isEmpty treats null as empty, so
            // isAvailable stays false.
            packageName = null;
        }
    }

    /** True when an app is configured and not installed yet. */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(packageName) && !isInstalled();
    }

    public String getAppName() {
        return appName;
    }

    public void install() {
        installRequested = true;
        BrowserUtils.openUrl(activity, "market://details?id=" + packageName);
    }

    public void register() {
        // The null check keeps repeated register calls from adding a second receiver; unregister
        // resets it so register can add one again.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkInstalled();
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // ACTION_PACKAGE_ADDED intents carry a package: data URI, so without this scheme the
            // filter would match none of them.
            filter.addDataScheme("package");
            activity.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** Rewards once when the app was installed after install() was called. */
    public void checkInstalled() {
        // Clearing installRequested before calling the listener makes the reward fire once per
        // install() call, even if more broadcasts arrive.
        if (installRequested && isInstalled()) {
            installRequested = false;
            listener.onRewarded(null);
        }
    }

    public SavedState saveState() {
        SavedState state = new SavedState();
        state.installRequested = installRequested;
        return state;
    }

    public void restoreState(SavedState state) {
        if (state != null) {
            installRequested = state.installRequested;
        }
    }

    public void destroy() {
        unregister();
    }

    private boolean isInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
