/*
 * Shared constants: type strings that tag categories, links and buttons, a padding value, the
 * default now-playing list size, and enums naming every fragment screen and command verb.
 */
package com.zendavel.qmusic.commonbase;

public class CommonDefineValue {
    /**
     * Type strings are compared as plain text, so the values themselves must stay stable wherever
     * they are matched.
     */
    public static final String BUTTON_TYPE= "button";
    public static final String LINK_PRIVATE_COLLECTION = "link_private_collection";
    public static final String LINK_QSYNC = "link_qsync";
    public static final String MUSIC_TYPE= "music";
    public static final String ARTIST_TYPE= "artist";
    public static final String ALBUM_TYPE= "album";
    public static final String GENRE_TYPE= "genre";
    public static final String AUDIO_TYPE= "audio";
    public static final String RADIO_TYPE= "radio";
    public static final String PLAYLIST_TYPE= "playlist";
    public static final String SMART_PLAYLIST_TYPE= "smartlist";
    public static final String FOLDER_TYPE= "folder";
    public static final int SPEC_SONG_LIST_PADDING_START = 30;

    /**
     * Identifies which screen an item came from; FragmentCallback.onFileItemClicked passes it
     * along with the entry.
     */
    public enum FragmentCase {
        NONE,
        HOME_SONGS,
        HOME_ALBUM,
        HOME_ARTIST,
        HOME_GENRE,
        HOME_ALBUM_SPECIFIC_DETAIL,
        HOME_ARTIST_SPECIFIC_DETAIL,
        HOME_ARTIST_SPECIFIC_ALBUM,
        HOME_GENRE_SPECIFIC_DETAIL,
        FOLDER,
        NOW_PLAYING,
        PRIVATE_COLLECTION,
        QSYNC,
        PLAYLIST,
        SMART_PLAYLIST,
        PLAYLIST_SPECIFIC_DETAIL,
        SMART_PLAYLIST_SPECIFIC_DETAIL,
        MY_FAVORITE,
        RECENTLY_ADDED,
        FREQUENTELY_PLAY,
        TRASH_CAN,
        SEARCH,
        DOWNLOAD_FOLDER,
        SAVE_PLAYLIST,
        ADVANCED_SEARCH_RESULT,
        LOCAL_SONG,
        LOCAL_ALBUM,
        LOCAL_ALBUM_DETAIL,
        LOCAL_ARTIST,
        LOCAL_GENRE,
        LOCAL_PLAYLIST,
        EXTERNAL_SONG,
        ADVANCED_TEXT_SEARCH,
        ADVANCED_TEXT_SEARCH_RESULT,
        ADVANCED_TEXT_SEARCH_MORE_SONGS,
        ADVANCED_TEXT_SEARCH_MORE_ALBUM,
        ADVANCED_TEXT_SEARCH_MORE_ARTIST
    }
    /**
     * Verbs for get, set, add and delete requests.
     */
    public enum CommandType {
        GET,
        SET,
        ADD,
        DELETE
    }

    /**
     * Default size of the now-playing list: 100 entries.
     */
    public static final int DEFAULT_NOW_PLAYING_LIST_SIZE = 100;
}
