/*
 * Stand-in for Google Play services maps' Marker (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.maps.model;

public final class e extends Marker {

    public e(MarkerOptions options, java.util.List<Marker> owner) {
        super(options, owner);
    }

    /** getPosition */
    public LatLng b() {
        return getPosition();
    }

    /** setPosition */
    public void a(LatLng position) {
        setPosition(position);
    }

    /** setVisible */
    public void a(boolean visible) {
        setVisible(visible);
    }

    /** showInfoWindow */
    public void e() {
        showInfoWindow = true;
    }
}
