/*
 * Shared string and integer constants for exchanging data and commands with a watch app. The
 * groups are keys for values placed in intents or data maps, request error codes, message texts,
 * listener paths, the intent key for the audio play service, and capability names. Because they
 * are compared as exact strings, both sides must use identical values.
 */
package com.zendavel.qmusic.common;

public class WatchDefineValue {
    //************************************************************************************************************************
    //  key value (FOR intent)
    //************************************************************************************************************************
    public static final String KEY_LIST_TITLE = "watch_key_title";
    /**
     * Unlike the title and duration pairs, this list key differs from KEY_ARTIST, so list and
     * current-item artists stay separate entries.
     */
    public static final String KEY_LIST_ARTIST = "watch_key_list_artist";
    public static final String KEY_LIST_ALBUM = "watch_key_album";
    public static final String KEY_LIST_IMAGE_URL = "watch_key_image_url";
    public static final String KEY_LIST_DURATION = "watch_key_duration";
    public static final String KEY_LIST_LINK_ID = "watch_key_link_id";
    public static final String KEY_LIST_SIZE = "watch_key_size";
    public static final String KEY_LIST_AUDIO_TYPE = "watch_key_audio_type";

    public static final String KEY_REQUEST_ID = "watch_key_request_id";
    public static final String KEY_REQUEST_RESULT_CODE = "watch_key_request_result_code";

    /**
     * Same string as KEY_LIST_TITLE, so both constants address one entry when used in the same
     * map.
     */
    public static final String KEY_TITLE = "watch_key_title";
    public static final String KEY_ARTIST = "watch_key_artist";
    /**
     * Same string as KEY_LIST_DURATION, so a list duration and the current duration cannot coexist
     * in one map.
     */
    public static final String KEY_DURATION = "watch_key_duration";
    public static final String KEY_CURRENT_POSITION = "watch_key_current_position";

    public static final String KEY_CRT_IMG_URL = "watch_key_current_audio_image_url";
    public static final String KEY_CRT_AUDIO_INDEX = "watch_key_current_audio_index";
    public static final String KEY_CRT_PLAY_STATUS = "watch_key_current_play_status";

    public static final String KEY_VOLUME_MAX = "watch_key_volume_max";
    public static final String KEY_VOLUME_MIN = "watch_key_volume_min";
    public static final String KEY_VOLUME_CURRENT = "watch_key_volume_current";

    public static final String KEY_HAS_PREVIOUS = "watch_has_previous_audio";
    public static final String KEY_HAS_NEXT = "watch_has_next_audio";

    public static final String KEY_ASSET_LARGE_DATA = "watch_asset_key_large_data";

    //************************************************************************************************************************
    //  request error code
    //************************************************************************************************************************
    public static int Error_None = 0;
    /**
     * These codes are not final, so they are not compile-time constants and cannot serve as switch
     * case labels; zero means no error and each failure is a distinct negative value.
     */
    public static int Error_NoPermission = -1;
    public static int Error_NeedLoginQmuisc = -2;
    public static int Error_NoContent = -3;

    //************************************************************************************************************************
    //  MessageApi Message
    //************************************************************************************************************************
    public static final String MSG_UPDATE_STATUS = "watch_UPDATE_STATUS";
    /**
     * Message strings are compared case-sensitively, and each value in this section is distinct.
     */
    public static final String MSG_NO_PERMISSION = "watch_no_permission";
    public static final String MSG_NOT_LOGIN = "watch_not_login";
    public static final String MSG_NO_ITEM = "watch_no_item";

    public static final String MSG_PREVIOUS = "do_previous";
    public static final String MSG_NEXT = "do_next";
    public static final String MSG_PAUSE = "do_pause";
    public static final String MSG_PLAY = "do_play";

    /**
     * The default playlist messages share the "default_playlist_" prefix, unlike this one, so the
     * two kinds can be told apart by prefix.
     */
    public static final String MSG_PLAYLIST = "list_playlist";
    public static final String MSG_RANDOM_100 = "default_playlist_random_100";
    public static final String MSG_RECENTLY_ADD = "default_playlist_recently_add";
    public static final String MSG_FREQUENTLY_PLAY = "default_playlist_frequently_play";
    public static final String MSG_DOWNLOADED_SONG = "default_playlist_downloaded_song";

    public static final String MSG_EMPTY_PLAYLIST = "watch_play_empty_playlist";
    public static final String MSG_UPDATE_PLAYING_LIST = "watch_playing_list";

    //************************************************************************************************************************
    //  listener path
    //************************************************************************************************************************
    public static final String PATH_LOGIN_STATE = "/login_state";
    /**
     * Every path value begins with a slash and all of them are distinct, so a listener can route
     * on exact string equality.
     */
    public static final String PATH_PLAY_DEFAULT_MUSIC_LIST = "/music_play_default_playlist";
    public static final String PATH_MUSIC_CONTROL = "/music_control";
    public static final String PATH_MUSIC_PLAYING_LIST = "/music_playing_list_path";
    public static final String PATH_MUSIC_PLAYLIST_COLLECTION = "/music_play_list_collection_path";
    public static final String PATH_MUSIC_PLAYBACK_STATUS = "/music_playback_status";
    public static final String PATH_MUSIC_PLAY_PROGRESS = "/music_play_progress_path";
    public static final String PATH_MUSIC_PLAY_VOLUME = "/music_volume";
    public static final String PATH_VOLUME_CONTROL = "/volume_control";
    public static final String PATH_PLAY_SELECTED_PLAYLIST = "/play_selected_playlist";
    public static final String PATH_PLAY_SELECTED_AUDIO = "/play_selected_audio";
    public static final String PATH_UPDATE_PLAYLIST_COLLECTION = "/update_playlist_collection";
    public static final String PATH_UPDATE_PROGRESS = "/update_progress";
    public static final String PATH_UPDATE_VOLUME = "/update_volume";
    public static final String PATH_UPDATE_WATCH_PLAYING_LIST = "/update_watch_playing_list";
    public static final String PATH_UPDATE_WATCH_PLAY_STATUS = "/update_watch_play_status";

    @Deprecated
    public static final String PATH_START_PLAYER_ACTIVITY = "/start_player_activity";

    public static final String PATH_DUMMY_MESSAGE = "/dummy_msg";
    public static final String PATH_SHOW_MESSAGE = "/show_message";                 // Show toast message
    public static final String PATH_WAKE_UP_AUDIO_PLAY = "/wake_up_qmusic_audio_play_service";          // Wake up qmusic audio play service
    public static final String PATH_PHONE_GET_MSG_CONFIRM = "/phone_get_msg_with_request_id";           // Confirm phone get message

    //************************************************************************************************************************
    // Data transfer to Audio Play Service
    //************************************************************************************************************************
    public static final String Intent_KEY_AUDIO_LIST = "audio_list";

    /**
     * The phone and watch capability names differ only in their last word, so each side can look
     * for the other by its own name.
     */
    public static final String CAPABILITY_QMUSIC_PHNOE_APP = "verify_qmuic_phone_app";
    public static final String CAPABILITY_QMUSIC_WEAR_APP = "verify_qmuic_wear_app";

}
