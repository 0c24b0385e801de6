/*
 * Stand-in for Google Play services maps' CameraPosition (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins"). Under the obfuscated name the code reads: the target is a.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    /** target */
    public final LatLng a;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.a = target;
        this.zoom = zoom;
    }
}
