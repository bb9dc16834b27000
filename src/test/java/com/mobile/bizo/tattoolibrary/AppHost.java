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
        AppLibraryApp.serverHost = server.host();
        AppLibraryApp.serverIp = "127.0.0.1";
        FirebaseFirestore.getInstance().collection("runpod").document("prod")
                .set(Collections.<String, Object>singletonMap("ak", API_KEY));
        return server;
    }
}
