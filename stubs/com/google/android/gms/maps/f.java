/*
 * Stand-in for Google Play services maps' Projection (a map renderer that is not served for the support library;
 * see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class f extends Projection {

    f(GoogleMap map) {
        super(map);
    }

    /** toScreenLocation */
    public Point a(LatLng point) {
        return toScreenLocation(point);
    }

    /** fromScreenLocation */
    public LatLng a(Point point) {
        return fromScreenLocation(point);
    }
}
