/*
 * Stand-in for Google Play services Places' AutocompletePredictionBuffer (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public Status getStatus() {
        return new Status(true);
    }

    public int getCount() {
        return predictions.size();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public void release() {
    }
}
