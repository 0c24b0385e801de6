/*
 * Stand-in for Google Play services ConnectionResult (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.common;

public final class a_2 extends ConnectionResult {
}
