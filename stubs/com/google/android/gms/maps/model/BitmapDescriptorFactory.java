/*
 * Stand-in for Google Play services maps' BitmapDescriptorFactory (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins").
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
