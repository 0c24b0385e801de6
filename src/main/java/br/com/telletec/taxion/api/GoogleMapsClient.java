/*
 * Calls Google's Directions and Geocoding web services with query parameters the caller builds,
 * and turns each JSON reply into a call on every registered Listener. requestRouteSummary reads
 * distance, duration and end point of the first leg. requestRouteSteps also decodes the polylines
 * of every step of every route into lists of lat/lng text maps. reverseGeocode passes the raw
 * reply on. The HTTP client is picked on each call by whether the calling thread has a Looper, so
 * on worker threads the listeners run before the request method returns. In the two route methods,
 * any network, HTTP or parsing failure is reported as FAILURE with null data rather than thrown.
 */
package br.com.telletec.taxion.api;

import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.RouteCallback;
import br.com.telletec.taxion.ui.AppContextHolder;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api for Google's Directions and Geocoding web services
 */
public class GoogleMapsClient {

    /**
     * Sends GET requests with the query the caller builds to the base URL in R.string.maps_api_url
     * and passes every outcome to all registered listeners. Distances are in meters and durations
     * in seconds.
     */
    private List<Listener> listeners = new ArrayList<>();
    /**
     * Read once in the constructor; the service paths are appended to it as they are, so the
     * resource value is expected to end with a slash.
     */
    private String mapsUrl;
    /**
     * Static and shared by all instances; SyncHttpClient runs the request and its handler on the
     * calling thread.
     */
    public static AsyncHttpClient workerClient = new SyncHttpClient();
    /**
     * AsyncHttpClient delivers its callbacks through the caller's Looper.
     */
    public static AsyncHttpClient looperClient = new AsyncHttpClient();

    public GoogleMapsClient() {
        mapsUrl = AppContextHolder.getContext().getString(R.string.maps_api_url);
    }

    private static AsyncHttpClient pickClient() {
        // For example, a background Thread with no Looper gets workerClient, while the main thread
        // gets looperClient.
        return (Looper.myLooper() == null) ? workerClient : looperClient;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The first leg of the first route; any status but OK throws.
     */
    private static JSONObject firstLeg(JSONObject response) throws Exception {
        // Google reports statuses such as ZERO_RESULTS in the body of a normal reply, so the
        // status text becomes the exception message and the caller's catch turns it into FAILURE.
        if (!response.getString("status").equals("OK"))
            throw new Exception(response.getString("status"));
        // An empty routes or legs array throws JSONException here, which lands in the same catch
        // as a non-OK status.
        return response.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
    }

    public void requestRouteSummary(final int routeId, final int callbackId, RequestParams params) {
        pickClient().get(mapsUrl + "directions/json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                notifyRouteSummary(RouteCallback.RouteResult.FAILURE, routeId, callbackId, null, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                notifyRouteSummary(RouteCallback.RouteResult.FAILURE, routeId, callbackId, null, null, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The labels carry the end address and its latitude and longitude.
                    JSONObject leg = firstLeg(response);
                    JSONObject end = leg.getJSONObject("end_location");
                    // Distance is read as int meters and duration as long seconds, and both are
                    // turned into strings; for example, a 12.3 km, 25 minute leg gives "12300" and
                    // "1500".
                    notifyRouteSummary(RouteCallback.RouteResult.SUCESS, routeId, callbackId,
                            String.valueOf(leg.getJSONObject("distance").getInt("value")),
                            String.valueOf(leg.getJSONObject("duration").getLong("value")),
                            new Labels(leg.getString("end_address"), end.getString("lat"), end.getString("lng")));
                } catch (Exception e) {
                    // One branch covers a non-OK status, a missing field and an empty array alike;
                    // all the data arguments are null.
                    notifyRouteSummary(RouteCallback.RouteResult.FAILURE, routeId, callbackId, null, null, null);
                }
            }
        });
    }

    public void requestRouteSteps(final int routeId, RequestParams params) {
        pickClient().get(mapsUrl + "directions/json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                notifyRouteSteps(RouteCallback.RouteResult.FAILURE, routeId, null, null, null, 0, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                notifyRouteSteps(RouteCallback.RouteResult.FAILURE, routeId, null, null, null, 0, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Called first, so a non-OK status fails before any decoding. The addresses,
                    // distance and duration sent on come only from the first route's first leg,
                    // while the paths cover every route.
                    JSONObject leg = firstLeg(response);
                    // One path per route, each point a map with "lat" and "lng", decoded from the
                    // steps' polylines.
                    List<List<HashMap<String, String>>> paths = new ArrayList<List<HashMap<String, String>>>();
                    JSONArray routes = response.getJSONArray("routes");
                    // For each route, the points of all its legs' steps are appended in order, so
                    // one route's path is its steps' polylines joined end to end.
                    for (int i = 0; i < routes.length(); i++) {
                        List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
                        JSONArray legs = routes.getJSONObject(i).getJSONArray("legs");
                        for (int j = 0; j < legs.length(); j++) {
                            JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                            for (int k = 0; k < steps.length(); k++) {
                                for (LatLng point : decodePolyline(steps.getJSONObject(k).getJSONObject("polyline").getString("points"))) {
                                    HashMap<String, String> position = new HashMap<String, String>();
                                    // Coordinates are stored as Double.toString text under the
                                    // keys "lat" and "lng".
                                    position.put("lat", Double.toString(point.latitude));
                                    position.put("lng", Double.toString(point.longitude));
                                    path.add(position);
                                }
                            }
                        }
                        paths.add(path);
                    }
                    // Here distance goes on as a string but duration as a long, unlike the
                    // summary, where both are strings.
                    notifyRouteSteps(RouteCallback.RouteResult.SUCESS, routeId, leg.getString("start_address"), leg.getString("end_address"),
                            String.valueOf(leg.getJSONObject("distance").getInt("value")), leg.getJSONObject("duration").getLong("value"), paths);
                } catch (Exception e) {
                    // A failure sends duration 0 with every other data argument null.
                    notifyRouteSteps(RouteCallback.RouteResult.FAILURE, routeId, null, null, null, 0, null);
                }
            }
        });
    }

    /**
     * Reverse lookup when params hold "latlng", forward lookup when they hold "address". The reply
     * goes on as JSON text, its status included; a failed request gives a null text.
     */
    public void reverseGeocode(final LatLng latLng, final Listener.GeocodeSource source, RequestParams params) {
        pickClient().get(mapsUrl + "geocode/json", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                notifyGeocode(RouteCallback.RouteResult.FAILURE, latLng, null, source);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                notifyGeocode(RouteCallback.RouteResult.FAILURE, latLng, null, source);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Any other status, such as ZERO_RESULTS, still sends the JSON text but marked
                // FAILURE, so a listener can read the status itself.
                notifyGeocode(response.optString("status").equals("OK") ? RouteCallback.RouteResult.SUCESS : RouteCallback.RouteResult.FAILURE,
                        latLng, response.toString(), source);
            }
        });
    }

    /**
     * Google's encoded polyline: per point, the latitude and longitude deltas in 1e-5 degrees,
     * zigzag-signed, in 5-bit chunks plus 63.
     */
    private static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        // Each pass of the loop reads one point, made of two variable-length values: the latitude
        // delta first, then the longitude delta.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int n = 0; n < 2; n++) {
                int shift = 0, result = 0, b;
                do {
                    // Subtracting 63 undoes the printable offset. For example, 'A' (65) gives 2,
                    // and index moves on one character for each chunk read.
                    b = encoded.charAt(index++) - 63;
                    // The low 5 bits are the payload, placed 5 bits higher for each chunk read.
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // An odd result is a negative value. For example, result 2 gives delta 1, result 1
                // gives ~0 = -1, and result 3 gives ~1 = -2.
                delta[n] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            // The deltas add up from 0,0, so every point is relative to the one before it, also
            // across the steps of one call.
            lat += delta[0];
            lng += delta[1];
            // Integer units of 1e-5 degrees; for example, an accumulated lat of 3850000 becomes
            // 38.5.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    private void notifyRouteSummary(RouteCallback.RouteResult status, int routeId, int callbackId, String distance, String duration, Labels end) {
        // Listeners run in the order they were added, on whichever thread delivered the reply.
        for (Listener listener : listeners) {
            listener.onRouteSummary(status, routeId, callbackId, distance, duration, end);
        }
    }

    private void notifyRouteSteps(RouteCallback.RouteResult status, int routeId, String startAddress, String endAddress, String distance, long duration, List<List<HashMap<String, String>>> paths) {
        for (Listener listener : listeners) {
            listener.onRouteSteps(status, routeId, startAddress, endAddress, distance, duration, paths);
        }
    }

    private void notifyGeocode(RouteCallback.RouteResult status, LatLng latLng, String json, Listener.GeocodeSource source) {
        for (Listener listener : listeners) {
            listener.onGeocode(status, latLng, json, source);
        }
    }

    public interface Listener {

        /**
         * Passed back unchanged in onGeocode, so a listener can tell which lookup produced the
         * reply; GOOGLE is its only value.
         */
        public enum GeocodeSource {
            GOOGLE
        }

        public void onRouteSummary(RouteCallback.RouteResult status, int routeId, int callbackId, String distance, String duration, Labels end);

        public void onRouteSteps(RouteCallback.RouteResult status, int routeId, String startAddress, String endAddress, String distance, long duration, List<List<HashMap<String, String>>> paths);

        public void onGeocode(RouteCallback.RouteResult status, LatLng latLng, String json, GeocodeSource source);
    }
}
