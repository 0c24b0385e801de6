/*
 * Stand-in for Google Play services maps' BitmapDescriptorFactory (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.maps.model;

public final class b extends BitmapDescriptorFactory {

    /** fromResource */
    public static BitmapDescriptor a(int resourceId) {
        return fromResource(resourceId);
    }
}
