/*
 * Stand-in for Google Play services Places' PlaceBuffer (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class PlaceBuffer {

    private final List<Place> places;

    PlaceBuffer(List<Place> places) {
        this.places = places;
    }

    public Status getStatus() {
        return new Status(!places.isEmpty());
    }

    public Place get(int index) {
        return places.get(index);
    }

    public void release() {
    }
}
