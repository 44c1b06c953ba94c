package com.zendavel.chromecast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

/**
 * Told by CastMediaRouterCallback when a cast route is selected or unselected (device null) and
 * how many cast devices the MediaRouter currently sees.
 */
public interface DeviceSelectionListener {

	void onDeviceSelected(CastDevice device);

	void onCastDeviceDetected(MediaRouter.RouteInfo info, int count);
}
