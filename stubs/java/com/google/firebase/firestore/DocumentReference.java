// Stand-in for Cloud Firestore (not served): a document in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /** Without a seed there is no backend: the client is offline and the read fails. */
    public Task<DocumentSnapshot> get() {
        if (System.getProperty("firestore.seed") == null) {
            return new Task<>(null, new FirebaseFirestoreException());
        }
        return new Task<>(db.snapshot(path), null);
    }

    /** Delivers the current state once (posted to the main looper), then again after every change. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        db.addListener(path, listener);
        return () -> db.removeListener(path, listener);
    }

    /** Replaces the document's data and notifies its listeners. */
    public Task<Void> set(Map<String, Object> data) {
        db.write(path, data);
        return new Task<>(null, null);
    }
}
