// Stand-in for Play Services Tasks (not served): called when a task is canceled.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
