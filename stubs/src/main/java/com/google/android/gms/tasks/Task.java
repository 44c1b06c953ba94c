/*
 * Stand-in for Google Play services com.google.android.gms.tasks.Task (no Play services here):
 * written from the app's callers.
 */
package com.google.android.gms.tasks;

/** Result of an asynchronous operation, completed once through a {@link TaskCompletionSource}. */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result; throws {@link RuntimeExecutionException} if the task failed. */
    public abstract TResult getResult();

    public abstract Exception getException();
}
