/*
 * Stand-in for Google Play services Places' Place (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places, under the obfuscated name the code calls.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class d {

    private final backend.Places.Place place;

    d(backend.Places.Place place) {
        this.place = place;
    }

    /** getLatLng */
    public LatLng a() {
        return new LatLng(place.lat, place.lng);
    }
}
