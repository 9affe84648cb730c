// Stand-in for Cloud Firestore (not served): the in-memory store never raises it.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
