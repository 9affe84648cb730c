// Stand-in for Play Services Tasks (not served): called when a task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
