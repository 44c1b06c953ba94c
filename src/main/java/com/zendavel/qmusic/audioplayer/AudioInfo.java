/*
 * String constants naming audio entry attributes, such as path, album, title, artist, genre and
 * play time, so that code reading or writing those attributes uses one spelling for each key.
 */
package com.zendavel.qmusic.audioplayer;

public interface AudioInfo {
    String PATH = "Path";
    String IMAGE_PATH = "ImagePath";
    String ALBUM = "Album";
    String SONG_ID = "SongID";
    String FILE_NAME = "FileName";
    String IS_DIRECTORY = "IsDirectory";
    String FAVORITE = "favorite";
    String ROOT_PATH = "RootPath";
    String FILE_TYPE = "FileType";
    String LINK_ID = "LinkID";
    String EXTENSION = "Extension";


    // For local file access.
    String IS_LOCAL = "IsLocal";
    String TITLE = "Title";
    String TRACK_NUMBER = "Tracknumber";
    String GENRE = "Genre";
    String ARTIST = "Artist";
    String YEAR = "Year";
    String AUDIO_PLAYTIME = "audio_playtime";

    String IS_FROM_CACHE = "IsFromCache";
}
