/*
 * Stand-in for Google Play services ResultCallback (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Under the obfuscated name the code implements.
 */
package com.google.android.gms.common.api;

public interface k<R> {
    /** onResult */
    void a(R result);
}
