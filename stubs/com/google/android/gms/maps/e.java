/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (a map renderer that is not served for the support library;
 * see README "Stand-ins"). Under the obfuscated name the code implements.
 */
package com.google.android.gms.maps;

public interface e {
    /** onMapReady */
    void a(c map);
}
