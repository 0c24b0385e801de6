/*
 * Stand-in for Google Play services maps' MarkerOptions (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.maps.model;

public final class f extends MarkerOptions {

    /** position */
    public f a(LatLng position) {
        position(position);
        return this;
    }

    /** icon */
    public f a(BitmapDescriptor icon) {
        icon(icon);
        return this;
    }
}
