/*
 * Stand-in for Google Play services com.google.android.gms.tasks.RuntimeExecutionException:
 * written from the app's callers.
 */
package com.google.android.gms.tasks;

/** Thrown by {@link Task#getResult()} when the task failed; the cause is the task's exception. */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
