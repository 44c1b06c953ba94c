package com.lanmetro.common.library.datastruct;

import java.util.HashMap;

/**
 * File-kind tables keyed by lower-case extension: a file is a photo / audio / video / subtitle
 * when its extension is in the matching map.
 */
public class QCL_FileListDefineValue {
    public static final HashMap<String, String> PHOTO_TYPE_LIST = table("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp", "heic");
    public static final HashMap<String, String> AUDIO_TYPE_LIST = table("mp3", "m4a", "aac", "flac", "ogg", "oga", "wav", "wma", "ape", "aif", "aiff", "alac", "opus", "mka");
    public static final HashMap<String, String> VIDEO_TYPE_LIST = table("mp4", "m4v", "mkv", "avi", "mov", "wmv", "flv", "3gp", "mpg", "mpeg", "ts", "webm");
    public static final HashMap<String, String> SUBTITLE_TYPE_LIST = table("srt", "ass", "ssa", "sub", "smi", "vtt");

    private static HashMap<String, String> table(String... extensions) {
        HashMap<String, String> map = new HashMap<>();
        for (String extension : extensions) {
            map.put(extension, extension);
        }
        return map;
    }
}
