/*
 * Stand-in for Google's Geocoding and Directions web services and for the app's own address lookup
 * (see Backend), answering from the place list in Places: reverse geocoding gives the nearest place,
 * geocoding the places matching the address text, and a route runs from origin to destination along
 * the latitude first, then the longitude, its distance measured over those points and its duration
 * at city driving speed.
 *
 * Google's side answers OVER_QUERY_LIMIT once its quota is used up: setQueryLimit(n) lets n more
 * requests through (0: none, -1: no limit, the default); a run sets it with -Dbackend.maps.queryLimit=n.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

public final class MapsEndpoints {

    /** City driving speed, in meters per second (30 km/h). */
    private static final double SPEED = 30 / 3.6;

    private static int queryLimit = Integer.getInteger("backend.maps.queryLimit", -1);

    private MapsEndpoints() {
    }

    static void install(Backend backend) {
        backend.on("/maps/api/geocode/json", MapsEndpoints::geocode);
        backend.on("/maps/api/directions/json", MapsEndpoints::directions);
        backend.on("/geocoder/getAddress", MapsEndpoints::lookup);
    }

    /** Lets the given number of Google requests through before OVER_QUERY_LIMIT; -1 for no limit. */
    public static synchronized void setQueryLimit(int requests) {
        queryLimit = requests;
    }

    private static synchronized boolean overQueryLimit() {
        if (queryLimit == 0) return true;
        if (queryLimit > 0) queryLimit--;
        return false;
    }

    private static String status(String status) throws Exception {
        JSONObject answer = new JSONObject().put("status", status).put("results", new JSONArray()).put("routes", new JSONArray());
        if (status.equals("OVER_QUERY_LIMIT")) answer.put("error_message", "You have exceeded your daily request quota for this API.");
        return answer.toString();
    }

    /** GET geocode/json?latlng=lat,lng or ?address=text */
    private static String geocode(Backend.Request request) throws Exception {
        if (overQueryLimit()) return status("OVER_QUERY_LIMIT");
        JSONArray results = new JSONArray();
        if (request.query.containsKey("latlng") || point(request.query.get("address")) != null) {
            // an address written as "lat,lng" is geocoded as that point, as Google does
            double[] point = point(request.query.containsKey("latlng") ? request.query.get("latlng") : request.query.get("address"));
            if (point == null) return status("INVALID_REQUEST");
            results.put(result(Places.nearest(point[0], point[1])));
        } else if (request.query.containsKey("address")) {
            for (Places.Place place : Places.search(request.query.get("address"))) results.put(result(place));
        } else {
            return status("INVALID_REQUEST");
        }
        return new JSONObject().put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", results).toString();
    }

    private static JSONObject result(Places.Place place) throws Exception {
        JSONArray components = new JSONArray();
        if (!place.number.isEmpty()) components.put(component(place.number, place.number, "street_number"));
        components.put(component(place.street, place.street, "route"));
        components.put(component(place.district, place.district, "political", "sublocality", "sublocality_level_1"));
        components.put(component(place.city, place.city, "locality", "political"));
        components.put(component(place.state, place.state, "administrative_area_level_1", "political"));
        components.put(component(place.country, "BR", "country", "political"));
        components.put(component(place.zip, place.zip, "postal_code"));
        return new JSONObject().put("address_components", components).put("formatted_address", place.formattedAddress())
                .put("geometry", new JSONObject().put("location", location(place.lat, place.lng)).put("location_type", "ROOFTOP"))
                .put("types", new JSONArray().put("street_address"));
    }

    private static JSONObject component(String longName, String shortName, String... types) throws Exception {
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", new JSONArray(java.util.Arrays.asList(types)));
    }

    private static JSONObject location(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    /** "lat,lng", or null when the text is not a point. */
    private static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** GET directions/json?origin=..&destination=.. (each "lat,lng" or an address text) */
    private static String directions(Backend.Request request) throws Exception {
        if (overQueryLimit()) return status("OVER_QUERY_LIMIT");
        Places.Place fromPlace = place(request.query.get("origin")), toPlace = place(request.query.get("destination"));
        if (fromPlace == null || toPlace == null) return status("NOT_FOUND");
        double[] from = at(request.query.get("origin"), fromPlace), to = at(request.query.get("destination"), toPlace);
        double[][] points = {from, {to[0], from[1]}, to};

        JSONArray steps = new JSONArray();
        int distance = 0, duration = 0;
        for (int i = 0; i + 1 < points.length; i++) {
            int meters = (int) Math.round(Places.distance(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]));
            int seconds = (int) Math.round(meters / SPEED);
            distance += meters;
            duration += seconds;
            steps.put(new JSONObject().put("distance", distance(meters)).put("duration", duration(seconds))
                    .put("start_location", location(points[i][0], points[i][1]))
                    .put("end_location", location(points[i + 1][0], points[i + 1][1]))
                    .put("polyline", new JSONObject().put("points", polyline(points[i], points[i + 1])))
                    .put("travel_mode", "DRIVING"));
        }
        JSONObject leg = new JSONObject().put("distance", distance(distance)).put("duration", duration(duration))
                .put("start_address", fromPlace.formattedAddress()).put("end_address", toPlace.formattedAddress())
                .put("start_location", location(from[0], from[1])).put("end_location", location(to[0], to[1]))
                .put("steps", steps);
        JSONObject route = new JSONObject().put("summary", toPlace.street).put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", polyline(points)))
                .put("warnings", new JSONArray()).put("waypoint_order", new JSONArray());
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }

    /** The place a route end names: the nearest to a point, else the first matching the text. */
    private static Places.Place place(String text) {
        double[] point = point(text);
        if (point != null) return Places.nearest(point[0], point[1]);
        List<Places.Place> found = text == null ? null : Places.search(text);
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    private static double[] at(String text, Places.Place place) {
        double[] point = point(text);
        return point != null ? point : new double[]{place.lat, place.lng};
    }

    private static JSONObject distance(int meters) throws Exception {
        String text = meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
        return new JSONObject().put("text", text).put("value", meters);
    }

    private static JSONObject duration(int seconds) throws Exception {
        return new JSONObject().put("text", Math.max(1, Math.round(seconds / 60.0)) + " min").put("value", seconds);
    }

    /** Google's encoded polyline: each coordinate's change in 1e-5 degrees, zigzag-signed, in 5-bit chunks plus 63. */
    private static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /** POST {Lat, Lng, AppID, CodCli}: the nearest place as {address:{..., city:{...}}, point:{x: lat, y: lng}}. */
    private static String lookup(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        double lat = Double.parseDouble(body.getString("Lat").replace(',', '.'));
        double lng = Double.parseDouble(body.getString("Lng").replace(',', '.'));
        Places.Place place = Places.nearest(lat, lng);
        JSONObject city = new JSONObject().put("name", place.city).put("state", place.state).put("country", place.country);
        JSONObject address = new JSONObject().put("street", place.street).put("houseNumber", place.number)
                .put("district", place.district).put("city", city).put("zip", place.zip);
        return new JSONObject().put("address", address)
                .put("point", new JSONObject().put("x", String.valueOf(place.lat)).put("y", String.valueOf(place.lng))).toString();
    }
}
