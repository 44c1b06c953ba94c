/*
 * Shows developer toasts only while a static flag is on; otherwise, or with a null context, show
 * returns at once.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts meant for developers only: shown while enabled (InitialSplash enables them for
 * debuggable builds), silently dropped otherwise.
 */
public class DebugToast {
    private static boolean mEnable = false;

    public static void setEnable(boolean enable) {
        mEnable = enable;
    }

    public static boolean getEnable() {
        return mEnable;
    }

    public static void show(final Context context, final String message, final int duration) {
        if (!mEnable || context == null) {
            return;
        }
        // Falls back to the given context when it has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Posting to the main looper lets show be called from any thread, since a toast has to be
        // made on a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, duration).show();
            }
        });
    }
}
