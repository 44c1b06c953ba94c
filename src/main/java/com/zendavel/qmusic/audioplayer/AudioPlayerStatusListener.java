/*
 * Callback for player status events and numbered change notifications, both passed as ints.
 */
package com.zendavel.qmusic.audioplayer;

public interface AudioPlayerStatusListener {
	public void onPlayerStatusChanged(int event);

	public void notifyChange(int what);
}
