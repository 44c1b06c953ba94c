/*
 * A single callback that takes a flag saying whether the action bar should be hidden.
 */
package com.zendavel.qmusic.audioplayer;

public interface PlayerCallbackInterface {
    void hideActionBar(boolean hideActionBar);
}
