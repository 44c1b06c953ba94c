package com.zendavel.qmusic.common;

/**
 * Lazily creates one process-wide SleepManager on the first request and returns that same instance
 * afterward; the null check is not synchronized.
 */
public class SleepManagerSingleton {
    private static SleepManager mSleepManager = null;

    private SleepManagerSingleton() {
        super();
    }

    public static SleepManager getSleepManager() {
        if (mSleepManager==null)
            mSleepManager = new SleepManager();

        return mSleepManager;
    }
}
