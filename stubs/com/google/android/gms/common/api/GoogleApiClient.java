/*
 * Stand-in for Google Play services GoogleApiClient (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Connecting succeeds, and the callbacks hear of it on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped here, unlike Play services, which calls it when connecting
         * fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    final Context context;
    final List<Api> apis = new ArrayList<>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        // isConnected is true here before onConnected runs, unlike Play services, where it stays
        // false while connecting.
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (connected) onConnected();
            }
        });
    }

    void onConnected() {
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
