// Stand-in for Firebase Firestore, which no registry here serves: an in-memory document store.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private final Map<String, DocumentReference> documents = new HashMap<>();

    // Each call opens a new, empty store, so every start of the app reads only what was put there since.
    public static FirebaseFirestore getInstance() {
        // Firebase itself returns one shared instance on every call.
        return new FirebaseFirestore();
    }

    public DocumentReference document(String path) {
        DocumentReference reference = documents.get(path);
        if (reference == null) {
            reference = new DocumentReference();
            documents.put(path, reference);
        }
        return reference;
    }
}
