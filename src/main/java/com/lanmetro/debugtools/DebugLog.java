package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's debug logger. Messages go to logcat under the tag "QNAP" while logging is enabled
 * (InitialSplash enables it for debuggable builds). While enabled, every line is also appended to
 * a log file in the app's files directory, which {@link LogReporter} zips for the support form.
 */
public class DebugLog {
    private static final String TAG = "QNAP";
    public static final String PREFS_NAME = "debugtools_preferences";
    public static final String KEY_DEBUG_MODE = "debug_mode";
    static final String LOG_DIR = "debuglog";
    static final String LOG_FILE = "debug.log";

    private static boolean mEnable = false;
    private static File mLogFile = null;
    private static PrintWriter mWriter = null;

    /**
     * Turns logging on or off. The context places the log file under the app's files directory.
     */
    public static synchronized void setEnable(Context context, boolean enable) {
        mEnable = enable;
        if (context != null) {
            mLogFile = getLogFile(context);
        }
        if (!enable) {
            close();
        }
    }

    public static boolean getEnable() {
        return mEnable;
    }

    /**
     * Whether the user turned on debug mode (stored setting), defaultValue when nothing is stored.
     */
    public static boolean isEnableDebugMode(Context context, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_DEBUG_MODE, defaultValue);
    }

    public static void log(String message) {
        if (!mEnable) {
            return;
        }
        Log.d(TAG, String.valueOf(message));
        writeToFile("D", String.valueOf(message));
    }

    /**
     * Logs the throwable with its stack trace.
     */
    public static void log(Throwable throwable) {
        if (!mEnable || throwable == null) {
            return;
        }
        Log.w(TAG, throwable.toString(), throwable);
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        writeToFile("W", stackTrace.toString());
    }

    public static void logE(String message) {
        if (!mEnable) {
            return;
        }
        Log.e(TAG, String.valueOf(message));
        writeToFile("E", String.valueOf(message));
    }

    /**
     * Flushes and closes the log file; the next logged line opens it again.
     */
    public static synchronized void close() {
        if (mWriter != null) {
            mWriter.flush();
            mWriter.close();
            mWriter = null;
        }
    }

    static File getLogFile(Context context) {
        return new File(new File(context.getApplicationContext().getFilesDir(), LOG_DIR), LOG_FILE);
    }

    private static synchronized void writeToFile(String level, String message) {
        if (mLogFile == null) {
            return;
        }
        try {
            if (mWriter == null) {
                File dir = mLogFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                mWriter = new PrintWriter(new FileWriter(mLogFile, true));
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            mWriter.println(time + " " + level + "/" + TAG + ": " + message);
            mWriter.flush();
        } catch (IOException e) {
            Log.w(TAG, "cannot write log file " + mLogFile, e);
            mLogFile = null;
        }
    }
}
