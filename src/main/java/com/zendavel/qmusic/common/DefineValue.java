/*
 * Groups of integer and string codes shared across the app for menu entries, tabs, item actions,
 * filter conditions, download task lists and handler messages. Values are distinct within a group,
 * but groups reuse the same numbers, so a code means something only alongside the group it came
 * from.
 */
package com.zendavel.qmusic.common;

/**
 * DefineValue contains static members used in multiple classes
 *
 */
public class DefineValue {

    /**
     * 1000 stays above every menu item type here, the highest of which is 13.
     */
    public static final int ID_LOGOUT = 1000;
    /** Constants for menu item types */
    public static final int MENU_ITEM_TYPE_UNKNOWN = -1;
    /**
     * Menu item types run from 0 to 13, and UNKNOWN sits at -1, outside that range.
     */
    public static final int MENU_ITEM_TYPE_HOME = 0;
    public static final int MENU_ITEM_TYPE_HOME_LEAF = 1;
    public static final int MENU_ITEM_TYPE_NOW_PLAYING = 2;
    public static final int MENU_ITEM_TYPE_PRIVATE_COLLECTION = 3;
    public static final int MENU_ITEM_TYPE_QSYNC = 4;
    public static final int MENU_ITEM_TYPE_PLAYLIST = 5;
    public static final int MENU_ITEM_TYPE_MY_FAVORITE = 6;
    public static final int MENU_ITEM_TYPE_RECENTLY_ADDED = 7;
    public static final int MENU_ITEM_TYPE_FREQUENTELY_PLAY = 8;
    public static final int MENU_ITEM_TYPE_TRASH_CAN = 9;
    public static final int MENU_ITEM_TYPE_DOWNLOAD_FOLDER = 10;
    public static final int MENU_ITEM_TYPE_SERVER_ROOT = 11;
    public static final int MENU_ITEM_TYPE_FOLDER = 12;
    public static final int MENU_ITEM_TYPE_LOGOUT = 13;

    /**
     * Main menu codes have their own numbering from 0 to 15. NOW_PLAYING is 6 here but 2 among the
     * menu item types, so the two sets cannot be swapped.
     */
    public static final int MAIN_MENU_ITEM_TYPE_NAS_NAME = 0;
    public static final int MAIN_MENU_ITEM_TYPE_HOME = 1;
    public static final int MAIN_MENU_ITEM_TYPE_SONG = 2;
    public static final int MAIN_MENU_ITEM_TYPE_ARTIST = 3;
    public static final int MAIN_MENU_ITEM_TYPE_ALBUM = 4;
    public static final int MAIN_MENU_ITEM_TYPE_GENRE = 5;
    public static final int MAIN_MENU_ITEM_TYPE_NOW_PLAYING = 6;
    public static final int MAIN_MENU_ITEM_TYPE_FOLDER = 7;
    public static final int MAIN_MENU_ITEM_TYPE_PRIVATE_COLLECTION = 8;
    public static final int MAIN_MENU_ITEM_TYPE_QSYNC = 9;
    public static final int MAIN_MENU_ITEM_TYPE_PLAYLIST = 10;
    public static final int MAIN_MENU_ITEM_TYPE_SMART_PLAYLIST = 11;
    public static final int MAIN_MENU_ITEM_TYPE_MY_FAVORITE = 12;
    public static final int MAIN_MENU_ITEM_TYPE_RECENTLY_ADDED = 13;
    public static final int MAIN_MENU_ITEM_TYPE_FREQUENTELY_PLAY = 14;
    public static final int MAIN_MENU_ITEM_TYPE_TRASH_CAN = 15;

    public static final int TAB_ID_ARTIST = 0;
    public static final int TAB_ID_ALBUM = 1;
    public static final int TAB_ID_SONGS = 2;
    public static final int TAB_ID_GENRE = 3;
    public static final int TAB_ID_PLAYLIST = 4;
    public static final int TAB_ID_EXTERNAL = 5;

    /**
     * Action codes run without gaps from 0 to 16, so a new action needs 17 or higher to stay
     * distinct.
     */
    public static final int ACTION_PLAY = 0;
    public static final int ACTION_ADD_TO_NOW_PLAYING_LIST = 1;
    public static final int ACTION_PLAYLIST_SETTINGS = 2;
    public static final int ACTION_DOWNLOAD = 3;
    public static final int ACTION_ADD_TO_PLAYLIST = 4;
    public static final int ACTION_DETAIL_INFO = 5;
    public static final int ACTION_SEND = 6;
    public static final int ACTION_RENAME = 7;
    public static final int ACTION_DELETE = 8;
    public static final int ACTION_REMOVE_FROM_NOW_PLAYING_LIST = 9;
    public static final int ACTION_MOVE_TO_PUBLIC_AREA = 10;
    public static final int ACTION_MOVE_TO_PRIVATE_COLLECTION = 11;
    public static final int ACTION_RECOVERY = 12;
    public static final int ACTION_REMOVE_FROME_THE_PLAYLIST = 13;
    public static final int ACTION_ADD_TO_LOCAL_PLAYLIST = 14;
    public static final int ACTION_VIEW = 15;
    public static final int ACTION_REMOVE_FORM_MY_FAVORITE = 16;

    /** Constants for filters */
    public static final String FILTER_OPERATOR_EQUAL = "=";
    /**
     * The operators are one-character strings: =, > and <.
     */
    public static final String FILTER_OPERATOR_LARGER = ">";
    public static final String FILTER_OPERATOR_SMALLER = "<";
    /**
     * Folder-type filter values are lowercase strings, not ints, so comparisons need equals rather
     * than ==.
     */
    public static final String FILTER_FOLDER_TYPE_DEFAULT = "default";
    public static final String FILTER_FOLDER_TYPE_PRIVATE = "private";
    public static final String FILTER_FOLDER_TYPE_QSYNC = "qsync";
    public static final String FILTER_FOLDER_TYPE_ALL = "all";
    /**
     * Year and rating conditions share the order ALL, LARGER, SMALLER, EQUAL at 0 to 3. Only year
     * adds BETWEEN at 4; rating defines no 4.
     */
    public static final int YEAR_CONDITION_ALL = 0;
    public static final int YEAR_CONDITION_LARGER = 1;
    public static final int YEAR_CONDITION_SMALLER = 2;
    public static final int YEAR_CONDITION_EQUAL = 3;
    public static final int YEAR_CONDITION_BETWEEN = 4;
    public static final int RATING_CONDITION_ALL = 0;
    public static final int RATING_CONDITION_LARGER = 1;
    public static final int RATING_CONDITION_SMALLER = 2;
    public static final int RATING_CONDITION_EQUAL = 3;

    /** Constants for UI */
    public static final String KEY_VALUE_FILE_ITEM = "file_item";
    public static final String PREVIOUS_FRAGMENT_CASE = "previousFragmentPageCase";
    public static final String KEY_VALUE_SERVER = "server";
    public static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0;
    public static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 1;

    //download task
    public static String TASK_TYPE_MANUAL = "task_type_manual";
    /**
     * Neither task type string is final, so any code can reassign it at run time and every reader
     * sees the change.
     */
    public static String TASK_TYPE_AUTO = "task_type_auto";
    /**
     * List row types 0 to 5 mix task rows with header rows: 1 and 5 are the manual and auto
     * download headers, and 2 heads completed tasks.
     */
    public static final int LIST_TYPE_MANUAL_TASK = 0;
    public static final int LIST_TYPE_MANUAL_DL_HEADER = 1;
    public static final int LIST_TYPE_COMPLETED_HEADER = 2;
    public static final int LIST_TYPE_COMPLETED_TASK = 3;
    public static final int LIST_TYPE_AUTO_TASK = 4;
    public static final int LIST_TYPE_AUTO_DL_HEADER = 5;
    public static final String INTENT_ACTION_SERVER_SEARCH = "action_server_search";
    public static final String INTENT_ACTION_SETTINGS = "action_settings";
    public static final String INTENT_ACTION_EDIT_SERVER = "action_edit_server";

    /**
     * NONE is 0, the value an int field holds before it is set, so an unset message code matches
     * no real message.
     */
    public static final int HANDLER_MESSAGE_NONE = 0;
    public static final int HANDLER_MESSAGE_SYNC_SHARE_PROFILE_TURN_ON = 1;
    public static final int HANDLER_MESSAGE_SYNC_SHARE_PROFILE_TURN_OFF = 2;

}
