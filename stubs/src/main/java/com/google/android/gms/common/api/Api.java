/*
 * Stand-in for Google Play services com.google.android.gms.common.api.Api: written from the app's
 * callers.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * One API that a {@link GoogleApiClient} can connect, with options of type O. The connector does
 * the API's side of connect/disconnect (e.g. reaching a cast device).
 */
public final class Api<O extends Api.ApiOptions> {

    /** Options given to {@link GoogleApiClient.Builder#addApi}. */
    public interface ApiOptions {
        /** Options that must be given. */
        interface HasOptions extends ApiOptions {
        }
    }

    /** The API's side of a client connection; connect runs on the main thread. */
    public interface Connector<O> {
        ConnectionResult connect(GoogleApiClient client, O options);

        void disconnect(GoogleApiClient client);
    }

    private final String mName;
    private final Connector<O> mConnector;

    public Api(String name, Connector<O> connector) {
        mName = name;
        mConnector = connector;
    }

    Connector<O> getConnector() {
        return mConnector;
    }

    @Override
    public String toString() {
        return mName;
    }
}
