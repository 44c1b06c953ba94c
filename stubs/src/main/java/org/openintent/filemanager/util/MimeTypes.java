/*
 * Stand-in for the OpenIntents file manager's org.openintent.filemanager.util.MimeTypes (not a
 * Maven artifact): a file-extension to MIME type table, written from the app's callers.
 */
package org.openintent.filemanager.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extension to MIME type table filled by {@link MimeTypeParser}. Extensions match case-insensitively;
 * an unknown or missing extension gives "*&#47;*", never null.
 */
public class MimeTypes {

    private final Map<String, String> mMimeTypes = new HashMap<>();

    void put(String extension, String mimeType) {
        mMimeTypes.put(extension.toLowerCase(Locale.ROOT), mimeType);
    }

    public String getMimeType(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) {
                String mimeType = mMimeTypes.get(fileName.substring(dot).toLowerCase(Locale.ROOT));
                if (mimeType != null) {
                    return mimeType;
                }
            }
        }
        return "*/*";
    }
}
