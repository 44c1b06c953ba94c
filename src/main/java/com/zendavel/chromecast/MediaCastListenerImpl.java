package com.zendavel.chromecast;

import com.google.android.gms.cast.CastDevice;

/**
 * Receiver of ChromeCastManager's events (device, receiver application, remote player state,
 * progress, volume, failures). Every method does nothing here; consumers override the ones they
 * need and register with ChromeCastManager.setCastListener.
 */
public class MediaCastListenerImpl {

	public void onDeviceConnected(CastDevice device) {
	}

	public void onDeviceDisconnected() {
	}

	/** How many cast devices the MediaRouter sees now. */
	public void onMediaRouterCount(int count) {
	}

	public void onApplicationDisconnected(int statusCode) {
	}

	public void onApplicationStatusChanged() {
	}

	public void onApplicationStopFailed(int statusCode) {
	}

	/** The receiver's media channel answered a status request. */
	public void onRemoteMediaInvoke() {
	}

	/** The receiver's player state (a MediaStatus.PLAYER_STATE_* value). */
	public void onRemoteMediaPlayerStatusUpdated(int playerState) {
	}

	/** One of ChromeCastManager.CONTENT_CHANGE_*. */
	public void onRemoteMediaPlayerMetadataUpdated(int contentChanged) {
	}

	/** The manager's playback state (ChromeCastManager.PLAYER_STATE_*), sent on every refresh. */
	public void updateMediaStatus(int status) {
	}

	/** Position and duration in ms, sent on every refresh while the duration is known. */
	public void updateSeekbar(int position, int duration) {
	}

	/** Receiver volume, 0..100. */
	public void onVolumeChanged(double volume) {
	}

	/** The remote player finished the item. */
	public void onMediaPlayEnd() {
	}

	/** A command failed: message, status code and ChromeCastManager.OPERATION_* type. */
	public void onFailed(String message, int statusCode, int operation) {
	}
}
