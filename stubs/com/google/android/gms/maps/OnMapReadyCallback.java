/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (a map renderer that is not served for the support library;
 * see README "Stand-ins").
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
