package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Turns a play address into a Uri another app can open: a URL as it is, a local path as a content
 * Uri of the app's file provider (the intent then grants read access).
 */
public class QCL_Uri {

    public static Uri parse(String address, Context context, Intent intent) {
        if (address == null) {
            return null;
        }
        Uri uri = Uri.parse(address);
        if (uri.getScheme() != null && !uri.getScheme().isEmpty()) {
            return uri;
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(address));
    }
}
