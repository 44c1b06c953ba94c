/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.assist;

/** Why an image load failed, with the exception behind it (may be null). */
public class FailReason {

    /** Kind of failure. */
    public enum FailType {
        IO_ERROR, DECODING_ERROR, OUT_OF_MEMORY, UNKNOWN
    }

    private final FailType mType;
    private final Throwable mCause;

    public FailReason(FailType type, Throwable cause) {
        mType = type;
        mCause = cause;
    }

    public FailType getType() {
        return mType;
    }

    public Throwable getCause() {
        return mCause;
    }
}
