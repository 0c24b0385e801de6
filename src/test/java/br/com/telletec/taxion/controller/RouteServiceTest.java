/*
 * Drives RouteService's reverse geocoding, geocoding and route requests and checks what its
 * RouteCallback listener receives. setUp registers a listener that appends each callback's
 * arguments to answers. answer(n) idles the main looper until the n-th reply exists, so each test
 * reads its replies in the order it made the requests. The last test opens a session and sets the
 * maps query limit to 0, and tearDown sets it back to -1 after every test.
 */
package br.com.telletec.taxion.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import backend.MapsEndpoints;
import backend.Places;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.RouteCallback;

import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class RouteServiceTest {

    private Backend backend;
    private RouteService routes;
    /** Each answer the listener got, as its arguments. */
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = SessionSetup.backend();
        routes = new RouteService();
        routes.addListener(new RouteCallback() {
            public void onRouteReady(RouteResult result, int routeId, int callbackId, String distance, String duration, Labels end) {
                answers.add(new Object[]{result, routeId, callbackId, distance, duration, end});
            }

            public void onRouteDetails(RouteResult result, int routeId, String start, String end, String distance, long duration,
                                       List<List<HashMap<String, String>>> paths) {
                answers.add(new Object[]{result, routeId, start, end, distance, duration, paths});
            }

            public void onLocationResolved(RouteResult result, LatLng at, String address) {
                answers.add(new Object[]{result, at, address});
            }
        });
    }

    @After
    public void tearDown() {
        MapsEndpoints.setQueryLimit(-1);
    }

    /**
     * count is 1-based: answer(2) waits for at least two replies and returns the second. It fails
     * after about 5 s if the reply never arrives.
     */
    private Object[] answer(int count) throws InterruptedException {
        SessionSetup.await(() -> answers.size() >= count);
        return answers.get(count - 1);
    }

    @Test
    public void aPositionComesBackAsTheNearestListedAddressAndAnAddressAsItsPosition() throws Exception {
        LatLng nearMasp = new LatLng(-23.5620, -46.6550);
        routes.reverseGeocode(nearMasp, "-23.5620,-46.6550");
        Object[] reverse = answer(1);
        assertEquals(RouteCallback.RouteResult.SUCESS, reverse[0]);
        assertEquals(nearMasp, reverse[1]);
        // The third argument is address JSON; the point near the given position resolves to the
        // listed Avenida Paulista entry.
        Address address = new Address(new JSONObject((String) reverse[2]));
        assertEquals("Avenida Paulista", address.getStreet());
        assertEquals("1578", address.getHouseNumber());
        assertEquals("Bela Vista", address.getDistrict());

        routes.geocode("mercado municipal");
        Object[] forward = answer(2);
        // A forward lookup passes no position argument, so the position is parsed from the address
        // JSON instead.
        assertNull(forward[1]);
        assertEquals(new LatLng(-23.541726, -46.629749), new Address(new JSONObject((String) forward[2])).toLatLng());
    }

    @Test
    public void aRouteBetweenTwoListedPlacesHasTheLengthOfItsPath() throws Exception {
        // Callback id 3 comes back as the third argument of onRouteReady. The sixth argument holds
        // the destination's labels, whose subtitle is its latitude.
        routes.requestRoute(0, 3, "-23.561414,-46.655881", "Estação da Luz");
        Object[] summary = answer(1);
        assertEquals(RouteCallback.RouteResult.SUCESS, summary[0]);
        assertEquals(3, summary[2]);
        assertEquals("-23.534504", ((Labels) summary[5]).getSubtitle());

        routes.requestRouteAt(0, "-23.561414,-46.655881", "Estação da Luz");
        Object[] details = answer(2);
        assertEquals("Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010, Brasil", details[3]);
        @SuppressWarnings("unchecked")
        List<HashMap<String, String>> path = ((List<List<HashMap<String, String>>>) details[6]).get(0);
        // Sums Places.distance between consecutive points of the first path. The total must exceed
        // 3000 and match the summary's distance string to within 3 in the same units.
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            length += Places.distance(Double.parseDouble(path.get(i - 1).get("lat")), Double.parseDouble(path.get(i - 1).get("lng")),
                    Double.parseDouble(path.get(i).get("lat")), Double.parseDouble(path.get(i).get("lng")));
        }
        assertTrue(length > 3000);
        assertEquals(length, Double.parseDouble((String) summary[3]), 3);
        // Both callbacks report the same distance string. The details give as a long the duration
        // that the summary gave as a string.
        assertEquals(summary[3], details[4]);
        assertEquals(Long.parseLong((String) summary[4]), details[5]);
    }

    @Test
    public void overTheQueryLimitThePositionGoesToTheAddressLookup() throws Exception {
        SessionSetup.open(backend, "maps@example.com");
        // With a limit of 0, the reverse lookup goes to the backend's getAddress call. Its reply
        // has a point field and is read by the same Address parser.
        MapsEndpoints.setQueryLimit(0);
        LatLng nearLuz = new LatLng(-23.5347, -46.6350);
        routes.reverseGeocode(nearLuz, "-23.5347,-46.6350");
        Object[] resolved = answer(1);
        assertEquals(RouteCallback.RouteResult.SUCESS, resolved[0]);
        assertEquals(nearLuz, resolved[1]);
        JSONObject reply = new JSONObject((String) resolved[2]);
        assertTrue(reply.has("point"));
        Address address = new Address(reply);
        assertEquals("Praça da Luz", address.getStreet());
        assertEquals(new LatLng(-23.534504, -46.635225), address.toLatLng());
        List<String> requests = backend.requests();
        assertEquals("getAddress", requests.get(requests.size() - 1));
    }
}
