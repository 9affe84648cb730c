// Stand-in for Cloud Firestore (not served): settings, which the in-memory store ignores.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {}

    public static class Builder {
        /** Persistence has no meaning for the in-memory store; the value is ignored. */
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
