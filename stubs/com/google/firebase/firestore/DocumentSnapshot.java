// Stand-in for Firebase Firestore's snapshot of one document; a missing document has no data.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        return exists() ? (String) data.get(field) : null;
    }

    public Boolean getBoolean(String field) {
        return exists() ? (Boolean) data.get(field) : null;
    }
}
