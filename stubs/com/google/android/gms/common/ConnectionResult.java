/*
 * Stand-in for Google Play services ConnectionResult (server-backed services that are not served for the support
 * library; see README "Stand-ins").
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
