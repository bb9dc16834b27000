// Stand-in for Firebase Remote Config FirebaseRemoteConfig; not served by Maven Central.
// A small replacement: fetchAndActivate() fetches the template (a flat JSON object key -> value) from templateUrl,
// which the host sets before the app starts, and activates its values over the app's defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** Address of the template; set by the host (no fixed address: unset, every fetch fails). */
    public static String templateUrl;

    private final Map<String, Object> defaults = new HashMap<String, Object>();
    private final Map<String, Object> active = new HashMap<String, Object>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /**
     * Fetches the template in the background and activates it in place of the values activated before; completes
     * with true, or with false when the fetch fails (what was active stays).
     */
    public Task<Boolean> fetchAndActivate() {
        final String url = templateUrl;
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<Boolean>();
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> fetched = new HashMap<String, Object>();
                try (InputStream in = new URL(url).openStream()) {
                    JSONObject template = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        fetched.put(key, template.get(key));
                    }
                } catch (Exception e) {
                    result.setResult(false);
                    return;
                }
                synchronized (FirebaseRemoteConfig.this) {
                    active.clear();
                    active.putAll(fetched);
                }
                result.setResult(true);
            }
        }, "remote-config-fetch");
        fetch.setDaemon(true);
        fetch.start();
        return result.getTask();
    }

    public synchronized String getString(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? String.valueOf(value) : "";
    }
}
