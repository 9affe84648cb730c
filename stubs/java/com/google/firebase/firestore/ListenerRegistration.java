// Stand-in for Cloud Firestore (not served): a handle to stop a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
