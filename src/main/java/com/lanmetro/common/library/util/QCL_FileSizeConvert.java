package com.lanmetro.common.library.util;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * File sizes: a byte count as readable text, and the total size of a file or folder tree.
 */
public class QCL_FileSizeConvert {

    /** E.g. "1.5 MB", in the device's locale. */
    public static String convertToStringRepresentation(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /** Size of the file, or of everything under the folder; 0 when it does not exist. */
    public static long getFileListSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += getFileListSize(child);
            }
        }
        return total;
    }
}
