/*
 * Shared constants for operation tasks: callback stage codes, action result codes, and the
 * ActionCode enum naming each kind of request that OperationTaskResult reports back.
 */
package com.zendavel.qmusic.commonbase;

public class OperationTaskDefineValue {
    public static final int CALLBACK_PREPARING = 0;
    public static final int CALLBACK_COMPLETED = 1;
    public static final int CALLBACK_CANCELLED = 2;
    /**
     * SUCCESS and PERMISSION_DENIED reuse the values 0 and 1 of the callback codes above, so a
     * bare int does not tell which group it belongs to.
     */
    public static final int SUCCESS = 0;
    public static final int PERMISSION_DENIED = 1;
    /**
     * Equals the ordinal of ActionCode.GET_RANDOM_LIST, which is 1 because NONE comes first.
     */
    public static final int ACTION_CODE_GET_RANDOM_LIST = 1;

    public enum ActionCode {
        NONE,
        GET_RANDOM_LIST,
        GET_RANDOM_SONG_LIST,
        GET_RANDOM_PLAYLIST_SONGS,
        GET_MUSIC_LIST,
        GET_DETAIL_LIST,
        GET_PLAYLIST,
        GET_PLAYLIST_DETAIL,
        DELETE_PLAYLIST,
        ADD_TO_MY_FAVORITE,
        ADD_TO_DOWNLOAD,
        ADD_TO_AUTO_DOWNLOAD,
        SEARCH_FILE_LIST,
	    ADVANCED_SEARCH_FILE_LIST,
        SAVE_DETAIL_INFO,
        FILE_OPERATION,
	    REMOVE_PLAYLIST_SONGS,
	    INTERNAL_SORTING_FILE,
	    GET_NOW_PLAYING_LIST,
	    ADVANCED_TEXT_SEARCH_FILE_LIST,
	    ADVANCED_TEXT_SEARCH_MORE_FILE_LIST,
	    SET_PLAYLIST_DETAIL_NEW_ORDER,
    }
}
