// Stand-in for Cloud Firestore (not served): receives document snapshots.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
