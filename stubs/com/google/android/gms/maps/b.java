/*
 * Stand-in for Google Play services maps' CameraUpdateFactory (a map renderer that is not served for the support library;
 * see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b extends CameraUpdateFactory {

    /** newLatLngZoom */
    public static CameraUpdate a(LatLng target, float zoom) {
        return newLatLngZoom(target, zoom);
    }

    /** newLatLng */
    public static CameraUpdate a(LatLng target) {
        return newLatLng(target);
    }
}
