package com.lanmetro.common.library.broadcastreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * Answers the Qsirch app's ordered broadcast asking where this app keeps its downloads: the
 * result data (and the result extra "download_folder") is the folder given by
 * {@link #getDownloadPath(Context)}, and the result extra "package_name" names this app.
 */
public class QCL_QsirchBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_DOWNLOAD_FOLDER = "download_folder";
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    public QCL_QsirchBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = getDownloadPath(context);
        DebugLog.log("Qsirch asks for the download folder: " + path);
        if (!isOrderedBroadcast()) {
            return;
        }
        setResultCode(Activity.RESULT_OK);
        setResultData(path);
        Bundle extras = getResultExtras(true);
        extras.putString(EXTRA_DOWNLOAD_FOLDER, path);
        extras.putString(EXTRA_PACKAGE_NAME, context.getPackageName());
    }

    /** The app's download folder; apps override this. By default the app's own download folder. */
    protected String getDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
