/*
 * Stand-in for Google Play services Places' Place (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final backend.Places.Place place;

    Place(backend.Places.Place place) {
        this.place = place;
    }

    public LatLng getLatLng() {
        return new LatLng(place.lat, place.lng);
    }
}
