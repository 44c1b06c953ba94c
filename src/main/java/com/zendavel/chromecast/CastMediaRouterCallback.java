/*
 * Forwards MediaRouter route events to one DeviceSelectionListener: a selected cast route hands
 * over its CastDevice, an unselected cast route hands over null, and each add, remove or change
 * recounts the cast routes into a count shared by all instances.
 */
package com.zendavel.chromecast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.lanmetro.debugtools.DebugLog;

/**
 * MediaRouter callback of ChromeCastManager: turns route selection into the selected CastDevice
 * (null when unselected) and keeps the number of cast routes the router shows, reporting it on
 * every change.
 */
public class CastMediaRouterCallback extends MediaRouter.Callback {

	/**
	 * Static, so the last recount by any instance wins; resetCount sets it to zero until the next
	 * route event.
	 */
	private static int sRouteCount = 0;
	private DeviceSelectionListener mListener = null;

	public static int getRounterCount() {
		return sRouteCount;
	}

	public static void resetCount() {
		sRouteCount = 0;
	}

	public void setDeviceSelectionListener(DeviceSelectionListener listener) {
		mListener = listener;
	}

	@Override
	public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
		DebugLog.log(ChromeCastManager.TAG + "onRouteSelected: " + route.getName());
		CastDevice device = CastDevice.getFromBundle(route.getExtras());
		if (device != null && mListener != null) {
			mListener.onDeviceSelected(device);
		}
	}

	@Override
	public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
		DebugLog.log(ChromeCastManager.TAG + "onRouteUnselected: " + route.getName());
		// Routes without a CastDevice in their extras are ignored, so unselecting a non-cast route
		// does not clear the selected device.
		if (CastDevice.getFromBundle(route.getExtras()) != null && mListener != null) {
			mListener.onDeviceSelected(null);
		}
	}

	@Override
	public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
		updateCount(router, route);
	}

	@Override
	public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
		updateCount(router, route);
	}

	@Override
	public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
		updateCount(router, route);
	}

	/** Counts the enabled cast routes the router lists now. */
	private void updateCount(MediaRouter router, MediaRouter.RouteInfo route) {
		int count = 0;
		// Recounts the whole list instead of adding or subtracting one, so repeated events never
		// double count; two enabled cast routes plus one disabled cast route give 2.
		for (MediaRouter.RouteInfo info : router.getRoutes()) {
			if (info.isEnabled() && CastDevice.getFromBundle(info.getExtras()) != null) {
				count++;
			}
		}
		sRouteCount = count;
		DebugLog.log(ChromeCastManager.TAG + "cast routes: " + count);
		if (mListener != null) {
			// route is the route that raised the event, which may already be removed.
			mListener.onCastDeviceDetected(route, count);
		}
	}
}
