/*
 * Stand-in for Google Play services Places (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): answers from the place list of the backend stand-in, backend.Places, under the obfuscated names the code calls: the APIs a and b, and the GeoDataApi c. A place's id is its position in the list.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class i {

    /** GEO_DATA_API */
    public static final com.google.android.gms.common.api.a_2 a = new com.google.android.gms.common.api.a_2("places.geo_data");
    /** PLACE_DETECTION_API */
    public static final com.google.android.gms.common.api.a_2 b = new com.google.android.gms.common.api.a_2("places.place_detection");
    /** GEO_DATA_API's calls */
    public static final GeoData c = new GeoData();

    public static final class GeoData {

        /** getPlaceById */
        public PendingResult<e> a(com.google.android.gms.common.api.f client, final String... placeIds) {
            return new PendingResult<>(new Callable<e>() {
                public e call() {
                    List<d> found = new ArrayList<>();
                    for (String id : placeIds) {
                        try {
                            found.add(new d(backend.Places.ALL.get(Integer.parseInt(id))));
                        } catch (RuntimeException unknown) {
                            // an unknown id finds nothing
                        }
                    }
                    return new e(found);
                }
            });
        }

        /** getAutocompletePredictions */
        public PendingResult<b> a(com.google.android.gms.common.api.f client, final String query, LatLngBounds bounds,
                                  AutocompleteFilter filter) {
            return new PendingResult<>(new Callable<b>() {
                public b call() {
                    List<a_2> predictions = new ArrayList<>();
                    for (backend.Places.Place place : backend.Places.search(query)) {
                        predictions.add(new a_2(String.valueOf(backend.Places.ALL.indexOf(place)), place));
                    }
                    return new b(predictions);
                }
            });
        }
    }
}
