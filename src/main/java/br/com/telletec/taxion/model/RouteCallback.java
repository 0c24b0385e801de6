/*
 * Callback for route work: a summary route with time, distance, both addresses and a Labels path;
 * a detailed route with a raw polyline and point lists; and a coordinate resolved to an address.
 */
package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

public interface RouteCallback {

    public enum RouteResult {
        SUCESS, FAILURE
    }

    void onRouteReady(RouteResult result, int estimatedMinutes, int estimatedDistanceMeters, String originAdress, String destinyArress, Labels routePathPoly);

    void onRouteDetails(RouteResult result, int length,
                        String origin_addr, String destination_addr, String overview_polylines, long estimatedTime2, List<List<HashMap<String, String>>> routes);

    void onLocationResolved(RouteResult result, LatLng coordenada, String address);

}
