/*
 * Part of the stand-in for Google Play services cast: there are no cast devices here, so this
 * stand-in-only class (no such class in the real library) puts simulated ones on the "network".
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulated cast devices. Each added device is published to the app's MediaRouter as a route for
 * every cast category the app discovers (as Play services' cast provider does), with the
 * {@link CastDevice} in the route's extras; connecting to it reaches a {@link CastReceiver}. A
 * route the app selects reports itself connected (the cast button shows it) until unselected.
 * Call on the main thread. No device exists until one is added.
 */
public final class SimulatedCastNetwork {

    private static final Map<String, CastReceiver> sReceivers = new LinkedHashMap<>();
    private static final List<String> sSelected = new ArrayList<>();
    private static RouteProvider sProvider;
    private static int sDeviceCount;

    private SimulatedCastNetwork() {
    }

    /** Puts a new simulated device on the network and returns it. */
    public static synchronized CastDevice addDevice(Context context, String friendlyName) {
        if (sProvider == null || sProvider.getContext() != context.getApplicationContext()) {
            // a new application (another run of the app in this process) starts with an empty network
            sReceivers.clear();
            sSelected.clear();
            sProvider = new RouteProvider(context.getApplicationContext());
        }
        CastDevice device = new CastDevice("simulated-cast-" + (++sDeviceCount), friendlyName);
        sReceivers.put(device.getDeviceId(), new CastReceiver(device));
        MediaRouter.getInstance(context).addProvider(sProvider);
        sProvider.publishRoutes();
        return device;
    }

    /** Takes a simulated device off the network; its route disappears. */
    public static synchronized void removeDevice(CastDevice device) {
        sReceivers.remove(device.getDeviceId());
        if (sProvider != null) {
            sProvider.publishRoutes();
        }
    }

    static synchronized CastReceiver find(CastDevice device) {
        return device == null ? null : sReceivers.get(device.getDeviceId());
    }

    private static synchronized List<CastReceiver> receivers() {
        return new ArrayList<>(sReceivers.values());
    }

    /** Publishes one remote-playback route per simulated device. */
    private static final class RouteProvider extends MediaRouteProvider {
        private final List<String> mCategories = new ArrayList<>();

        RouteProvider(Context context) {
            super(context);
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            mCategories.clear();
            if (request != null) {
                for (String category : request.getSelector().getControlCategories()) {
                    if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                        mCategories.add(category);
                    }
                }
            }
            publishRoutes();
        }

        void publishRoutes() {
            MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
            if (!mCategories.isEmpty()) {
                for (CastReceiver receiver : receivers()) {
                    List<IntentFilter> filters = new ArrayList<>();
                    for (String category : mCategories) {
                        IntentFilter filter = new IntentFilter();
                        filter.addCategory(category);
                        filters.add(filter);
                    }
                    android.os.Bundle extras = new android.os.Bundle();
                    receiver.mDevice.putInto(extras);
                    descriptor.addRoute(new MediaRouteDescriptor.Builder(receiver.mDevice.getDeviceId(),
                            receiver.mDevice.getFriendlyName())
                            .setDescription("Chromecast")
                            .addControlFilters(filters)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                            .setEnabled(true)
                            .setConnectionState(sSelected.contains(receiver.mDevice.getDeviceId())
                                    ? MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED
                                    : MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                            .setExtras(extras)
                            .build());
                }
            }
            setDescriptor(descriptor.build());
        }

        @Override
        public RouteController onCreateRouteController(final String routeId) {
            return new RouteController() {
                @Override
                public void onSelect() {
                    select(routeId, true);
                }

                @Override
                public void onUnselect(int reason) {
                    select(routeId, false);
                }
            };
        }

        private void select(String routeId, boolean selected) {
            synchronized (SimulatedCastNetwork.class) {
                sSelected.remove(routeId);
                if (selected) {
                    sSelected.add(routeId);
                }
            }
            publishRoutes();
        }
    }
}
