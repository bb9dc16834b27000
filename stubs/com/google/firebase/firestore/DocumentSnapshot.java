// Stand-in for Cloud Firestore DocumentSnapshot; not served by Maven Central.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Holds a copy of a document's fields read from the in-memory store, not from Firestore; null
 * fields mean the document is missing.
 */
public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Long getLong(String field) {
        Object value = data != null ? data.get(field) : null;
        return value != null ? ((Number) value).longValue() : null;
    }

    public String getString(String field) {
        return data != null ? (String) data.get(field) : null;
    }
}
