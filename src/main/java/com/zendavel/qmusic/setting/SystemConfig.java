/*
 * Holds the app's shared constants and mutable static settings. These cover the preference store
 * name and keys, numeric codes for decoder and transcode-format choices, option tables for the
 * folder-size limit and sleep time, and runtime globals that start at their defaults.
 */
package com.zendavel.qmusic.setting;

/**
 * Class of predefined system value
 */
public class SystemConfig
{
	/**
	 * Decoder choice codes. PLAYBACK_PLAYER starts at 0, which equals PLAYER_DECODER_AUTO.
	 */
	public static final int PLAYER_DECODER_AUTO = 0;
	public static final int PLAYER_DECODER_MEDIA_PLAYER = 1;
	public static final int PLAYER_DECODER_VLC = 2;
	public static final int PLAYER_DECODER_OTHER_APP = 3;

	public static final String TAG = "[QNAP]---";
	/**
	 * Name of the preference store. The PREFERENCES_ string constants are keys within it.
	 */
	public static final String PREFERENCES_NAME = "qmusic_preferences";
	public static final String PREFERENCES_AUTO_LOGIN = "auto_login";
	public static final String PREFERENCES_NO_SERVERLOGIN_PAGE = "serverlogin_page";
	public static final String PREFERENCES_AUTO_DOWNLOAD = "auto_download";
	public static final String PREFERENCES_SLEEP_MODE = "sleep_mode";
	public static final String PREFERENCES_SLEEP_TIME = "sleep_time";
	public static final String PREFERENCES_MUSIC_SHAKER = "music_shaker";
	public static final String PREFERENCES_QID_ACCOUNT_LIST = "qid_account_list";
	public static final String PREFERENCES_RESET_TAS_AUTO_LOGIN = "reset_tas_auto_login";
	public static final String PREFERENCES_RESET_TAS_FOLDER_SIZE = "reset_tas_folder_size";
	public static final String PREFERENCES_RESET_TAS_REALTIME_TRANSCODE = "reset_tas_realtime_transcode";
	public static final String PREFERENCES_SECOND_LAUNCH = "second_launch";
	public static final String PREFERENCES_HEADSET_CONTROL = "headset_control";
	public static final String PREFERENCES_REALTIME_TRANSCODE = "realtime_transcode";
	public static final String PREFERENCES_PIN_THE_LEFT_PANEL = "pin_the_left_panel";
	/**
	 * Unlike its neighbours, this is a boolean default rather than a key, and it is true while
	 * DISPLAY_TRANSFER_NOTIFICATION_BAR starts false.
	 */
	public static final boolean PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION_DEFAULT_VALUE = true;
	public static final String PREFERENCES_SHOWED_SYNC_SHARE_PROFILE_MESSAGE_DIALOG = "showed_share_profile_msg_dialog";

	public static final String PREFERENCES_REALTIME_TRANSCODE_FORMAT = "realtime_transcode_format";
	public static final String PREFERENCES_THEME_MODE = "theme_mode";
	public static final String PREFERENCES_LOCAL_HTTP_SERVER = "local_http_server";
	public static final String PREFERENCES_PLAYBACK_PLAYER = "playback_player";
	public static final String PREFERENCES_ALBUN_LIST_SORTING_TYPE = "album_list_sorting_type";
	public static final String PREFERENCES_MUSIC_LIST_SORTING_TYPE = "music_list_sorting_type";
	public static final String PREFERENCES_ARTIST_LIST_SORTING_TYPE = "artist_list_sorting_type";
	public static final String PREFERENCES_GENRE_LIST_SORTING_TYPE = "genre_list_sorting_type";
	public static final String PREFERENCES_PLAYLIST_SORTING_TYPE = "playlist_sorting_type";
	public static final String PREFERENCES_NOWPLAYING_LIST = "now_playing_list_";

	// Store now playing list information
	public static final String PREFERENCES_NOWPLAYING_SONG_INDEX = "now_playing_song_index_";
	public static final String PREFERENCES_NOWPLAYING_SONG_POSITION = "now_playing_song_position_";


	/**
	 * Transcode format codes. REALTIME_TRANSCODE_FORMAT starts at FLV, code 2.
	 */
	public static final int REALTIME_TRANSCODE_FORMAT_MP3 = 0;

	public static final int REALTIME_TRANSCODE_FORMAT_WAV = 1;

	public static final int REALTIME_TRANSCODE_FORMAT_FLV = 2;

	public static final boolean DEFAULT_TURN_ON_RTT = true;

	public static final String FILEINFO_LIST_PATH = "fileinfo.xml";
	// Store setting value of limit folder size
	public static final int[] LIMIT_FOLDER_SIZE = { 500, 1000, 2000, 5000, Integer.MAX_VALUE };
	// Store setting value of set sleep time
	public static final int[] SET_TIME = { 10, 20, 30, 40, 50, 60, 120 };
	/**
	 * Window width
	 */
	public static int WINDOW_WIDTH = 0;

	/**
	 * Window height
	 */
	public static int WINDOW_HEIGHT = 0;

	/**
	 * These fields are neither final nor private, so any code can overwrite them. Until it does,
	 * they hold the defaults shown.
	 */
	public static boolean AUTO_LOGIN = true;
	public static boolean WIFI_ONLY = true;
	public static boolean AUTO_DOWNLOAD = false;
	public static boolean SLEEP_MODE = false;
	public static boolean MUSIC_SHAKER = false;
	/**
	 * A long, while the LIMIT_FOLDER_SIZE options are ints; its last option is Integer.MAX_VALUE.
	 */
	public static long FOLDER_LIMIT_SIZE = 0;
	/**
	 * Starts at 10, the first of the seven SET_TIME options.
	 */
	public static int SLEEP_TIME = 10;
	public static boolean HEADSET_CONTROL = true;

	/**
	 * Starts from DEFAULT_TURN_ON_RTT, so both are true until this field is changed.
	 */
	public static boolean TURN_ON_RTT = DEFAULT_TURN_ON_RTT;
	public static boolean PIN_THE_LEFT_PANEL = false;
	public static boolean DISPLAY_TRANSFER_NOTIFICATION_BAR = false;

	public static boolean SYNC_SHARE_SERVER_INFO = false;

	public static int THEME_MODE = 0;
	public static boolean LOCAL_HTTP_SERVER_ON = true;

	public static int REALTIME_TRANSCODE_FORMAT = REALTIME_TRANSCODE_FORMAT_FLV;
	public static int PLAYBACK_PLAYER = 0;
	public static double SCREEN_INCHES = 0;
	// Download folder path
	public static String DOWNLOAD_FOLDER_PATH = "";
}
