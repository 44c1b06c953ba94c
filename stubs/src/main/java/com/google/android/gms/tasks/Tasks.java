/*
 * Stand-in for Google Play services com.google.android.gms.tasks.Tasks: written from the app's
 * callers.
 */
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;

/** Blocking access to a {@link Task}; like the real one it refuses to block the main thread. */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        ((TaskCompletionSource.Result<TResult>) task).waitForCompletion();
        if (task.getException() != null) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
