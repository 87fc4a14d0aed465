// Stand-in for Google Play services' GoogleApiClient: connects locally (no Play services here); auto-managed clients connect when built.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    // The stand-in keeps no default account, so clearing it is only the reconnect.
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
        return new PendingResult<>(new Status(0, null));
    }

    public static class Builder {
        private final Context context;
        private boolean autoManaged;

        public Builder(Context context) {
            this.context = context;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManaged = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        // An auto-managed client is connected at once: the app uses it only while its activity lives.
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            client.connected = autoManaged;
            return client;
        }
    }
}
