package com.mobile.bizo.tattoolibrary;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mobile.bizo.common.AppLibraryApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import localserver.LocalServer;

/**
 * The host's part of a run: starts the replacement server on 127.0.0.1 with the content files of
 * src/test/resources/content, points the app's settings at it and seeds the Firestore stand-in with the inference
 * key. Call before the app is started.
 */
public final class AppHost {

    public static final String API_KEY = "local-inference-key";
    private static LocalServer server;

    private AppHost() {
    }

    /**
     * Called by AppTestRunner before Android creates the Application, as a device's host would have it: the server
     * and settings in place, and no WorkManager (nor androidx.startup's record of having made one) left over from an earlier test's
     * Application.
     */
    public static void beforeApplication() throws Exception {
        start();
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
    }

    public static synchronized LocalServer start() throws Exception {
        if (server == null) {
            server = LocalServer.start();
            File content = new File("src/test/resources/content");
            for (File file : Files.walk(content.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                String path = content.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                server.putFile("/" + path, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            server.inference.apiKey = API_KEY;
        }
        server.trustInThisProcess();
        // Robolectric keeps static fields from test to test: FileProvider's cached roots would point at an earlier
        // test's files dir.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        AppLibraryApp.serverHost = server.host();
        AppLibraryApp.serverIp = "127.0.0.1";
        com.mobile.bizo.tattoolibrary.inpainting.TranslationTask.baseUrl = "https://" + server.host() + "/";
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.templateUrl = "https://" + server.host() + "/remoteConfig.json";
        FirebaseFirestore.getInstance().collection("runpod").document("prod")
                .set(Collections.<String, Object>singletonMap("ak", API_KEY));
        return server;
    }

    /** A remote setting, as the app's config fetch stores it in the default preferences. */
    public static void remote(String key, Object value) {
        android.content.SharedPreferences.Editor prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            prefs.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            prefs.putLong(key, (Long) value);
        } else {
            prefs.putString(key, (String) value);
        }
        prefs.commit();
    }
}
