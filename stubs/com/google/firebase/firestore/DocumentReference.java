// Stand-in for Cloud Firestore DocumentReference; not served by Maven Central.
// Reads and writes go to the in-memory store of FirebaseFirestore and complete at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** Server and cache are the same store here. A missing document gives a snapshot that does not exist. */
    public Task<DocumentSnapshot> get(Source source) {
        synchronized (firestore.documents) {
            Map<String, Object> data = firestore.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(this, data != null ? new HashMap<String, Object>(data) : null));
        }
    }

    public Task<Void> set(Object data) {
        return set(data, null);
    }

    /** data is a Map of field values; with SetOptions.merge() the other fields of the document stay. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        synchronized (firestore.documents) {
            Map<String, Object> fields = new HashMap<String, Object>();
            Map<String, Object> old = firestore.documents.get(path);
            if (options != null && options.merge && old != null) {
                fields.putAll(old);
            }
            fields.putAll((Map<String, Object>) data);
            firestore.documents.put(path, fields);
        }
        return Tasks.forResult(null);
    }
}
