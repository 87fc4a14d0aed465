// Stand-in for Google Play services' GoogleApiClient: connects locally (no Play services here); auto-managed clients follow their activity's start and stop.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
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
        private FragmentActivity managingActivity;

        public Builder(Context context) {
            this.context = context;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context);
            if (managingActivity != null) {
                final Activity managed = managingActivity;
                managed.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (activity == managed) {
                            client.connect();
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (activity == managed) {
                            client.disconnect();
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (activity == managed) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
            return client;
        }
    }
}
