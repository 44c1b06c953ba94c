package com.lanmetro.debugtools;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Hands the {@link DebugLog} file to the support form: tells whether there is one, zips it into
 * the cache directory, and tells whether the developer (log report) section should show.
 */
public class LogReporter {
    private static final String ZIP_NAME = "debuglog.zip";

    public static boolean isExistLoggerFile(Context context) {
        File logFile = DebugLog.getLogFile(context);
        return logFile.isFile() && logFile.length() > 0;
    }

    /**
     * The developer section shows when logging is on or the user turned on debug mode.
     */
    public static boolean isShowLogReportUI(Context context) {
        return DebugLog.getEnable() || DebugLog.isEnableDebugMode(context, false);
    }

    /**
     * Zips the log file into the cache directory. Returns the zip's file Uri, or null when there is
     * no log or the zip fails.
     */
    public static Uri zipLogger(Context context) {
        if (!isExistLoggerFile(context)) {
            return null;
        }
        File logFile = DebugLog.getLogFile(context);
        File zipFile = new File(context.getCacheDir(), ZIP_NAME);
        DebugLog.close();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
             InputStream in = new FileInputStream(logFile)) {
            zos.putNextEntry(new ZipEntry(logFile.getName()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                zos.write(buffer, 0, read);
            }
            zos.closeEntry();
        } catch (IOException e) {
            DebugLog.log(e);
            zipFile.delete();
            return null;
        }
        return Uri.fromFile(zipFile);
    }
}
