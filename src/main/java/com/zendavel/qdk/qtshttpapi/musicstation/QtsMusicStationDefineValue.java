package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * The Music Station's enumerations: how a list is sorted and in which direction, how an output
 * device plays its list, and what a text search looks for.
 */
public class QtsMusicStationDefineValue {

    /**
     * The field a list is sorted by; DEFAULT leaves the order to the station.
     */
    public enum MusicSortingType {
        DEFAULT, TITLE, ALBUM, ARTIST, ALBUM_ARTIST, DURATION, GENRE, DISC, TRACK, YEAR, FILE_TYPE, RATING, FILE_NAME
    }

    public enum SortingDirection {
        ASC, DESC
    }

    /**
     * How a NAS-driven output device goes through its list; sent and reported by these names.
     */
    public enum PlayMode {
        NORMAL, REPEAT, REPEAT_ONE, SHUFFLE, SHUFFLE_REPEAT, SHUFFLE_REPEAT_ONE
    }

    /**
     * KEYWORD finds songs, albums and artists for a keyword at once (with a total for each);
     * SONGS, ALBUM and ARTIST page through one of those kinds; ALBUM_DETAIL lists an album's songs,
     * ARTIST_DETAIL an artist's albums and ARTIST_DETAIL_SONGS an artist's songs.
     */
    public enum AdvancedTextSearchType {
        KEYWORD, SONGS, ALBUM, ARTIST, ALBUM_DETAIL, ARTIST_DETAIL, ARTIST_DETAIL_SONGS
    }
}
