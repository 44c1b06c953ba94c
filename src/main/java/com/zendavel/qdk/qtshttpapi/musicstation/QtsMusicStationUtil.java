package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * Turns the sort enumerations into the values the Music Station API takes.
 */
public class QtsMusicStationUtil {

    /**
     * The sort field's name on the wire, e.g. "Title" or "Albumartist"; "" for DEFAULT or null.
     */
    public static String transferMusicSortTypeIntToString(QtsMusicStationDefineValue.MusicSortingType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case TITLE:
                return "Title";
            case ALBUM:
                return "Album";
            case ARTIST:
                return "Artist";
            case ALBUM_ARTIST:
                return "Albumartist";
            case DURATION:
                return "audio_playtime";
            case GENRE:
                return "Genre";
            case DISC:
                return "Disc";
            case TRACK:
                return "Tracknumber";
            case YEAR:
                return "Year";
            case FILE_TYPE:
                return "Extension";
            case RATING:
                return "Rating";
            case FILE_NAME:
                return "FileName";
            default:
                return "";
        }
    }

    /**
     * "ASC" or "DESC"; null counts as ascending.
     */
    public static String transferSortDirectionIntToString(QtsMusicStationDefineValue.SortingDirection direction) {
        return direction == QtsMusicStationDefineValue.SortingDirection.DESC ? "DESC" : "ASC";
    }
}
