/*
 * Stand-in for Google Play services com.google.android.gms.tasks.TaskCompletionSource: written
 * from the app's callers.
 */
package com.google.android.gms.tasks;

/** Creates a {@link Task} and completes it once with a result or an exception. */
public class TaskCompletionSource<TResult> {

    private final Result<TResult> mTask = new Result<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    /**
     * A null exception is not rejected here, unlike Play services, which throws; the task would
     * then complete as a success with a null result.
     */
    public void setException(Exception e) {
        mTask.complete(null, e);
    }

    /** The task; {@link Tasks#await} waits on its monitor. */
    static final class Result<T> extends Task<T> {
        private boolean mComplete;
        private T mResult;
        private Exception mException;

        synchronized void complete(T result, Exception e) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = e;
            notifyAll();
        }

        synchronized void waitForCompletion() throws InterruptedException {
            while (!mComplete) {
                wait();
            }
        }

        @Override
        public synchronized boolean isComplete() {
            return mComplete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return mComplete && mException == null;
        }

        @Override
        public synchronized T getResult() {
            if (!mComplete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (mException != null) {
                throw new RuntimeExecutionException(mException);
            }
            return mResult;
        }

        @Override
        public synchronized Exception getException() {
            return mException;
        }

        @Override
        public synchronized String toString() {
            return mComplete ? (mException == null ? String.valueOf(mResult) : "failed: " + mException) : "pending";
        }
    }
}
