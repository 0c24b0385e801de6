/*
 * Stand-in for Google Play services maps' CameraPosition (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins").
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
