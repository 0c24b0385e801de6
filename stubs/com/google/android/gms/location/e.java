/*
 * Stand-in for Google Play services LocationServices (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class e {

    /** API */
    public static final Api a = LocationServices.API;
}
