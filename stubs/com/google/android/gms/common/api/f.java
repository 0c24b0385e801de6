/*
 * Stand-in for Google Play services GoogleApiClient (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Under the obfuscated names the code calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class f extends GoogleApiClient {

    /** ConnectionCallbacks */
    public interface b {
        /** onConnected */
        void a(Bundle connectionHint);

        /** onConnectionSuspended */
        void c(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {
        /** onConnectionFailed */
        void a(com.google.android.gms.common.a_2 result);
    }

    /** Builder */
    public static final class a_2 extends GoogleApiClient.Builder {
        public a_2(Context context) {
            super(new f(context));
        }

        /** addApi */
        public a_2 a(Api api) {
            addApi(api);
            return this;
        }

        /** addConnectionCallbacks */
        public a_2 a(b callbacks) {
            ((f) client).obfuscatedCallbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener */
        public a_2 a(c listener) {
            return this;
        }

        /** build */
        public f b() {
            return (f) client;
        }
    }

    private final List<b> obfuscatedCallbacks = new ArrayList<>();

    f(Context context) {
        super(context);
    }

    @Override
    void onConnected() {
        super.onConnected();
        for (b callbacks : obfuscatedCallbacks) callbacks.a(null);
    }

    /** connect */
    public void b() {
        connect();
    }

    /** disconnect */
    public void c() {
        disconnect();
    }

    /** isConnected */
    public boolean d() {
        return isConnected();
    }
}
