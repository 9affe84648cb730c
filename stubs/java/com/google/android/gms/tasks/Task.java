// Stand-in for Play Services Tasks (not served): a task that is already complete (done or failed), listeners posted to the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception error;

    /** Stand-in only: a task that has already completed, with the result or else the error. */
    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
        }
        return this;
    }

    /** The in-memory store never cancels, so this listener is never called. */
    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    public boolean isCanceled() {
        return false;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public TResult getResult() {
        return result;
    }
}
