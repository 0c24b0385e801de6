/*
 * Stand-in for Google Play services Places' GeoDataApi (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places. A place's id
 * is its position in the list.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GeoDataApi {

    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            public PlaceBuffer call() {
                List<Place> found = new ArrayList<>();
                for (String id : placeIds) {
                    try {
                        found.add(new Place(backend.Places.ALL.get(Integer.parseInt(id))));
                    } catch (RuntimeException unknown) {
                        // an unknown id finds nothing
                    }
                }
                return new PlaceBuffer(found);
            }
        });
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (backend.Places.Place place : backend.Places.search(query)) {
                    predictions.add(new AutocompletePrediction(String.valueOf(backend.Places.ALL.indexOf(place)), place));
                }
                return new AutocompletePredictionBuffer(predictions);
            }
        });
    }
}
