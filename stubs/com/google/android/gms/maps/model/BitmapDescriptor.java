/*
 * Stand-in for Google Play services maps' BitmapDescriptor (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins").
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
