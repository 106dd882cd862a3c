// Stand-in for Firebase Firestore's document reference: holds the document in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private Map<String, Object> data;

    public Task<Void> set(Map<String, Object> data) {
        this.data = new HashMap<>(data);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        // Already complete here; Firestore's own get() completes later.
        return Tasks.forResult(new DocumentSnapshot(data));
    }
}
