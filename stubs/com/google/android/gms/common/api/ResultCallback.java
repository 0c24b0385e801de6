/*
 * Stand-in for Google Play services ResultCallback (server-backed services that are not served for the support
 * library; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
