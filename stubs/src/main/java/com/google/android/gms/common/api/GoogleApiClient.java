/*
 * Stand-in for Google Play services com.google.android.gms.common.api.GoogleApiClient: written from
 * the app's callers.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects the added APIs asynchronously: connect() returns at once, then on the main thread every
 * API's connector runs and the callbacks hear onConnected or onConnectionFailed.
 */
public final class GoogleApiClient {

    /** Connection progress. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** A failed connection attempt. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mApis = new LinkedHashMap<>(builder.mApis);
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean isConnecting() {
        return mConnecting;
    }

    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(this::doConnect);
    }

    public void disconnect() {
        synchronized (this) {
            if (!mConnected && !mConnecting) {
                return;
            }
            mConnected = false;
            mConnecting = false;
        }
        for (Map.Entry<Api<?>, Object> api : mApis.entrySet()) {
            api.getKey().getConnector().disconnect(this);
        }
    }

    @SuppressWarnings("unchecked")
    private void doConnect() {
        synchronized (this) {
            if (!mConnecting) {
                return;
            }
        }
        ConnectionResult failure = null;
        for (Map.Entry<Api<?>, Object> api : mApis.entrySet()) {
            Api.Connector<Object> connector = (Api.Connector<Object>) api.getKey().getConnector();
            ConnectionResult result = connector.connect(this, api.getValue());
            if (result.getErrorCode() != ConnectionResult.SUCCESS) {
                failure = result;
                break;
            }
        }
        synchronized (this) {
            mConnecting = false;
            mConnected = failure == null;
        }
        if (failure != null) {
            for (Map.Entry<Api<?>, Object> api : mApis.entrySet()) {
                api.getKey().getConnector().disconnect(this);
            }
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(failure);
            }
        } else {
            for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
    }

    /** Collects the APIs and listeners of a client. */
    public static final class Builder {
        private final Map<Api<?>, Object> mApis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        /** The context is where the real library binds to Play services; the stand-in needs none. */
        public Builder(Context context) {
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            // Null options are stored and later handed to the connector as they are, whereas Play
            // services' addApi throws on null options.
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * With no API added, the client this builds reports success at once without running any
         * connector, whereas Play services' build() throws IllegalArgumentException.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
