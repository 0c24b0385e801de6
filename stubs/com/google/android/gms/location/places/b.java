/*
 * Stand-in for Google Play services Places' AutocompletePredictionBuffer (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places, under the obfuscated name the code calls.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public final class b implements Iterable<a_2> {

    private final List<a_2> predictions;

    b(List<a_2> predictions) {
        this.predictions = predictions;
    }

    /** getStatus */
    public Status a() {
        return new Status(true);
    }

    /** getCount */
    public int b() {
        return predictions.size();
    }

    @Override
    public Iterator<a_2> iterator() {
        return predictions.iterator();
    }

    /** release */
    public void f_() {
    }
}
