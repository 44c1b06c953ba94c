/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.core.download;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the byte stream behind an image URI: http(s)://, file://, content:// or drawable://&lt;resId&gt;.
 */
public final class ImageDownloader {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 20000;

    private ImageDownloader() {
    }

    public static boolean isRemote(String imageUri) {
        return imageUri.startsWith("http://") || imageUri.startsWith("https://");
    }

    public static InputStream openStream(Context context, String imageUri) throws IOException {
        if (isRemote(imageUri)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(imageUri).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + imageUri);
            }
            return new BufferedInputStream(conn.getInputStream());
        } else if (imageUri.startsWith("file://")) {
            return new BufferedInputStream(new FileInputStream(imageUri.substring("file://".length())));
        } else if (imageUri.startsWith("content://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(imageUri));
            if (in == null) {
                throw new IOException("No content for " + imageUri);
            }
            return in;
        } else if (imageUri.startsWith("drawable://")) {
            return context.getResources().openRawResource(Integer.parseInt(imageUri.substring("drawable://".length())));
        }
        throw new IOException("Unsupported image URI: " + imageUri);
    }
}
