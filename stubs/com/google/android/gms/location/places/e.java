/*
 * Stand-in for Google Play services Places' PlaceBuffer (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places, under the obfuscated name the code calls.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class e {

    private final List<d> places;

    e(List<d> places) {
        this.places = places;
    }

    /** getStatus */
    public Status a() {
        return new Status(!places.isEmpty());
    }

    /** get */
    public d b(int index) {
        return places.get(index);
    }

    /** release */
    public void f_() {
    }
}
