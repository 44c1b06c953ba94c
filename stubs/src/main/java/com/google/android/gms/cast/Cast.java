/*
 * Stand-in for Google Play services com.google.android.gms.cast.Cast (the v2 GoogleApiClient cast
 * API; no Play services or cast devices here): written from the app's callers. Devices are the
 * simulated receivers of SimulatedCastNetwork.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/** Entry points of the cast API: connect to a device through a GoogleApiClient, then use {@link #CastApi}. */
public final class Cast {

    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    private static final Map<GoogleApiClient, CastReceiver> sConnections = new WeakHashMap<>();

    /** Connecting reaches the options' device on the (simulated) network. */
    public static final Api<CastOptions> API = new Api<>("Cast.API", new Api.Connector<CastOptions>() {
        @Override
        public ConnectionResult connect(GoogleApiClient client, CastOptions options) {
            // Unlike the Play services API, connecting opens no link to a device: it only looks
            // the device up among SimulatedCastNetwork's receivers, and an unknown device gives
            // NETWORK_ERROR.
            CastReceiver receiver = SimulatedCastNetwork.find(options.mDevice);
            if (receiver == null) {
                return new ConnectionResult(ConnectionResult.NETWORK_ERROR);
            }
            // A real cast device serves several senders at once, but the simulated receiver keeps
            // just one, so attaching this client replaces the previous client's listener and
            // message channels.
            receiver.attach(client, options.mListener, options.mVerbose);
            synchronized (sConnections) {
                sConnections.put(client, receiver);
            }
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public void disconnect(GoogleApiClient client) {
            CastReceiver receiver;
            synchronized (sConnections) {
                receiver = sConnections.remove(client);
            }
            if (receiver != null) {
                receiver.detach(client);
            }
        }
    });

    public static final CastApi CastApi = new CastApi() {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            // Any non-empty application id launches here, while a real device reports an id it
            // cannot find as an error.
            return receiverFor(client).launchApplication(applicationId);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            return receiverFor(client).stopApplication(sessionId);
        }

        @Override
        public void requestStatus(GoogleApiClient client) throws IOException {
            receiverFor(client).requestStatus();
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            receiverFor(client).setChannel(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            receiverFor(client).setChannel(namespace, null);
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            receiverFor(client).setVolume(volume);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return receiverFor(client).getVolume();
        }

        @Override
        public String getApplicationStatus(GoogleApiClient client) {
            // While an application runs, this is always the fixed text Ready To Cast, not status
            // text set by the receiver application.
            return receiverFor(client).getApplicationStatus();
        }
    };

    private Cast() {
    }

    /** The receiver a connected client talks to. */
    static CastReceiver receiverFor(GoogleApiClient client) {
        CastReceiver receiver = null;
        if (client != null && client.isConnected()) {
            synchronized (sConnections) {
                receiver = sConnections.get(client);
            }
        }
        if (receiver == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return receiver;
    }

    /** Which device to connect to, and who hears about the receiver application. */
    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        final CastDevice mDevice;
        final Listener mListener;
        final boolean mVerbose;

        private CastOptions(Builder builder) {
            mDevice = builder.mDevice;
            mListener = builder.mListener;
            mVerbose = builder.mVerboseLogging;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        /** Builds CastOptions. */
        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;
            private boolean mVerboseLogging;

            private Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                mVerboseLogging = enabled;
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    /** Receiver application and volume changes, called on the main thread. */
    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    /** Result of launching a receiver application. */
    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    /** Receives the messages of one namespace (channel) from the receiver application. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /** Calls on a connected client; they throw IllegalStateException when it is not connected. */
    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

        void requestStatus(GoogleApiClient client) throws IOException;

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        double getVolume(GoogleApiClient client);

        String getApplicationStatus(GoogleApiClient client);
    }
}
