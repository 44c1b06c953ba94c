package com.zendavel.qmusic.common;

/**
 * Constants contains static members
 *
 */
public class Constants {
    /**
     * This field is mutable, so a change made at runtime is seen by every reader in the process.
     */
    public static boolean HAS_SERVERLOGIN_PAGE = false;
}
