/*
 * Stand-in for Google Play services LocationServices (server-backed services that are not served for the support
 * library; see README "Stand-ins").
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("location");
}
