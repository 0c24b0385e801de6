/*
 * Stand-in for Google Play services Places (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): its APIs, and the GeoDataApi that answers from the place list of the backend
 * stand-in, backend.Places.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api("places.geo_data");
    public static final Api PLACE_DETECTION_API = new Api("places.place_detection");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
