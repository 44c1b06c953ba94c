/*
 * Holds integer request codes that tell the new-playlist and edit-playlist flows apart.
 */
package com.zendavel.qmusic.playlist;

public class PlaylistDefineValue {
    public static final int REQUESTCODE_NEWPLAYLIST = 1;
    public static final int REQUESTCODE_EDITPLAYLIST = 2;

}
