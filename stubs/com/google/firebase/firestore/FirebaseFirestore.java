// Stand-in for Cloud Firestore FirebaseFirestore; not served by Maven Central.
// A small in-memory document store: what is set is read back. The start command and tests seed
// documents the same way the app writes them, e.g.
// FirebaseFirestore.getInstance().collection("runpod").document("prod").set(map).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("collection/document") to its fields. */
    final Map<String, Map<String, Object>> documents = new HashMap<String, Map<String, Object>>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
