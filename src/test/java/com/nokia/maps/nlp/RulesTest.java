/*
 * Checks intention parsing, route waypoints and legs, the finder registry and the text helpers
 * under Robolectric with a plain Application. Each test builds its own IntentionState, NlpRoute or
 * registry entries, so nothing is shared between tests except the static FinderRegistry, which its
 * test clears first. Most places lie on longitude 13.40, spaced 0.01 degree of latitude apart, so
 * nearness order and leg lengths are easy to predict.
 */
package com.nokia.maps.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.nlp.Intention.Field;
import com.here.android.mpa.nlp.Intention.Function;
import com.here.android.mpa.nlp.Intention.Value;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutingError;
import com.nokia.maps.ChangeNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on: reading an intention, a route's waypoints and legs, the registry's
 * lookups, and the shared formats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RulesTest {

    /**
     * Builds a titled place from latitude and longitude in degrees, for the route and registry
     * tests.
     */
    private static NlpPlace place(String name, double lat, double lon) {
        return new NlpPlace(name, new GeoCoordinate(lat, lon));
    }

    @Test
    public void anIntentionIsReadKeepingKnownFieldsAndFunctions() {
        // The JSON carries an unknown function "fly" and an unknown field "colour" next to known
        // ones, and the request id passed in is empty.
        IntentionState state = new IntentionState("{\"function\":[\"poi\",\"fly\"],\"target\":[\"cafe\"],\"colour\":[\"red\"],\"text\":[\"a cafe\"]}", "");
        // Only POI survives because "fly" is not a known function.
        assertEquals(Arrays.asList(Function.POI), state.getFunctions());
        assertEquals("cafe", state.getText(Field.TARGET));
        // Four keys go in and three are counted, because the unknown "colour" field is dropped.
        assertEquals(3, state.fieldCount());
        // With an empty request id passed in, the id is expected to come from the "text" field.
        assertEquals("a cafe", state.getRequestId());
        // When every function is unknown, the state is expected to fall back to NOTHING with the
        // sorry reply as its REPLY text.
        IntentionState nothing = new IntentionState("{\"function\":[\"fly\"]}", "r1");
        assertTrue(nothing.hasFunction(Function.NOTHING));
        assertEquals(Strings.s_sorryCouldYouRepeat, nothing.getText(Field.REPLY));
        // Input that is not JSON leaves no JSON object, but one field is still counted.
        IntentionState broken = new IntentionState("not json", "r2");
        assertNull(broken.getJson());
        assertEquals(1, broken.fieldCount());
    }

    @Test
    public void aResolvedValueKeepsItsTextUntilTheFieldGoesAndTheStateSerializes() {
        IntentionState state = new IntentionState("{\"function\":[\"route_from_to\"],\"target\":[\"it_or_there\"]}", "r");
        // The field keeps its raw value IT_OR_THERE, and the resolved place title is stored as its
        // display text.
        state.setValueWithText(Field.TARGET, Value.IT_OR_THERE, "Market Cafe");
        assertTrue(state.hasValue(Field.TARGET, Value.IT_OR_THERE));
        assertEquals("Market Cafe", state.getText(Field.TARGET));
        // Round trip: a copy is serialized and parsed back, and it must equal the original.
        IntentionState copy = new IntentionState(new IntentionState(state).serialize(), "r");
        assertEquals(state, copy);
        // After the move and commit, STOPOVER shows the raw "it_or_there", so the resolved text
        // does not travel with the field, and TARGET is no longer requested.
        state.moveField(Field.TARGET, Field.STOPOVER);
        state.commit();
        assertEquals("it_or_there", state.getText(Field.STOPOVER));
        assertFalse(state.isRequested(Field.TARGET));
    }

    @Test
    public void waypointsAreAddedMovedOptimizedAndRemoved() {
        NlpPlace home = place("Home", 52.50, 13.40), a = place("A", 52.51, 13.40), b = place("B", 52.52, 13.40), c = place("C", 52.53, 13.40);
        NlpRoute route = new NlpRoute().setOrigin(home);
        // Adding c a second time must not duplicate it, as the later list [a, c] shows.
        route.addWaypoint(c);
        route.addWaypoint(c);
        route.appendWaypoint(a);
        // moveWaypoint(x, y) places x directly before y, so a, which was appended after c, ends up
        // first.
        route.moveWaypoint(a, c);
        assertEquals(Arrays.asList(a, c), route.getWaypoints());
        route.addWaypoint(b);
        // b is moved before a, giving [b, a, c].
        route.moveWaypoint(b, a);
        assertEquals(Arrays.asList(b, a, c), route.getWaypoints());
        // Measured from home at 52.50, a, b and c are 0.01, 0.02 and 0.03 degree away, so
        // nearest-first order restores [a, b, c].
        route.optimizeWaypoints();
        assertEquals(Arrays.asList(a, b, c), route.getWaypoints());
        // c is the route's end, not a stopover, so removing it as a stopover fails and leaves it
        // in place.
        assertFalse(route.removeStopover(c));
        assertTrue(route.removeStopover(b));
        assertEquals(Arrays.asList(a, c), route.getWaypoints());
        // home stays the start and c the end; a is only a stopover.
        assertTrue(route.isStart(home) && route.isEnd(c) && !route.isEnd(a));
    }

    @Test
    public void aRouteOnlyRequestOnACalculatedRouteOrdersItsStopoversNearestFirst() {
        NlpPlace home = place("Home", 52.50, 13.40), a = place("A", 52.51, 13.40), b = place("B", 52.52, 13.40), c = place("C", 52.53, 13.40);
        NlpRoute base = new NlpRoute().setOrigin(home);
        // The waypoints are added out of order, as b, a, c.
        base.addWaypoint(b);
        base.addWaypoint(a);
        base.addWaypoint(c);
        // The route is calculated before the request is made, which is the case this test checks.
        base.calculateRoute(RouteOptions.TransportMode.CAR, RouteOptions.Type.FASTEST);
        RouteRequest request = new RouteRequest(base).setSimulated(true);
        assertTrue(request.calculate());
        // The request reorders the stopovers nearest first from home, giving a, b, c.
        assertEquals(Arrays.asList(a, b, c), request.currentRoute().getWaypoints());
    }

    @Test
    public void legsAddUpToTheWholeRouteAndTrafficSlowsACar() {
        final List<Object> errors = new ArrayList<Object>();
        // The listener records the error object of each change notification, so the list shows
        // what every calculation reported.
        NlpRoute route = new NlpRoute().setOrigin(place("Home", 52.50, 13.40)).addListener(new ChangeNotifier.ChangeListener() {
            public boolean onChange(Object sender, Object error) {
                return errors.add(error);
            }
        });
        NlpPlace a = place("A", 52.51, 13.40), b = place("B", 52.52, 13.40);
        // Before any leg exists, the whole-route length is -1.
        assertEquals(-1, route.getLegLength(NlpRoute.WHOLE_ROUTE));
        route.addWaypoint(a);
        route.addWaypoint(b);
        route.calculateRoute(RouteOptions.TransportMode.CAR, RouteOptions.Type.FASTEST);
        // One calculation gives exactly one notification, carrying RoutingError.NONE.
        assertEquals(Arrays.asList((Object) RoutingError.NONE), errors);
        long first = route.getDistance(0);
        // Home to a is 0.01 degree of latitude, and at about 111.1 km per degree that is 1111 m.
        assertEquals(1111, first);
        // getDistance(1) equals the whole route within 1 m, so getDistance(i) runs from the start
        // to the end of leg i: two legs of about 1111 m each give about 2222.
        assertEquals(route.getDistance(NlpRoute.WHOLE_ROUTE), route.getDistance(1), 1);
        // Leg index 2 is past the second and last leg, so the result is -1.
        assertEquals(-1, route.getDistance(2));
        assertEquals(0, route.getDistanceTo(a));
        // A null place gives -1, while the first waypoint a gives 0.
        assertEquals(-1, route.getDistanceTo(null));
        // 1111 m in 80 s is about 13.9 m/s, or 50 km/h, without traffic.
        assertEquals(80, route.getDuration(0, Route.TrafficPenaltyMode.DISABLED));
        // The OPTIMAL traffic penalty raises the same leg to 100 s, a factor of 1.25.
        assertEquals(100, route.getDuration(0, Route.TrafficPenaltyMode.OPTIMAL));
        // A route with no origin and no waypoints is calculated, and it reports INVALID_PARAMETERS
        // as the second recorded error.
        new NlpRoute().addListener(new ChangeNotifier.ChangeListener() {
            public boolean onChange(Object sender, Object error) {
                return errors.add(error);
            }
        }).calculateRoute(RouteOptions.TransportMode.CAR, RouteOptions.Type.FASTEST);
        assertEquals(RoutingError.INVALID_PARAMETERS, errors.get(1));
    }

    @Test
    public void theRegistryFindsFindersPlacesAndContacts() {
        // The registry is reached through static calls, so entries left by earlier tests are
        // removed first.
        FinderRegistry.clearAll();
        PlaceFinder cafes = PlaceFinder.createFromPlaces(new ArrayList<NlpPlace>(Arrays.asList(place("Cafe", 52.50, 13.40))))
                .setSubject("cafe").setIntentionField(Field.TARGET);
        PlaceFinder museum = PlaceFinder.createFromPlace(place("Museum", 52.52, 13.41)).setIntentionField(Field.STOPOVER);
        FinderRegistry.addFinder(cafes);
        FinderRegistry.addFinder(museum);
        // The finder added last is on top.
        assertSame(museum, FinderRegistry.getTopFinder());
        // Lookup by name ignores case: "CAFE" finds the finder whose subject is "cafe".
        assertSame(cafes, FinderRegistry.findFinderByName("CAFE"));
        assertSame(cafes, FinderRegistry.findFinderByField(Field.TARGET));
        // Promoting by name moves the cafe finder back to the top.
        FinderRegistry.promoteFinderByName("cafe");
        assertSame(cafes, FinderRegistry.getTopFinder());
        // The point is 0.0001 degree off in each axis, about 11 m north and 7 m east of the
        // museum, close enough to return it.
        assertEquals("Museum", FinderRegistry.findPlaceNear(new GeoCoordinate(52.5201, 13.4101)).getTitle());
        // This point is about 1.1 km north of the museum, so no place is found.
        assertNull(FinderRegistry.findPlaceNear(new GeoCoordinate(52.53, 13.41)));
        Contacts.ContactEntry anna = new Contacts.ContactEntry();
        anna.names.add("Anna");
        anna.phones.add("+49 30 555-0101");
        FinderRegistry.setContacts(Arrays.asList(anna));
        assertSame(anna, FinderRegistry.findContactByName("anna"));
        // The number matches despite spaces, a dash and the country code +49 written as a leading
        // 0.
        assertSame(anna, FinderRegistry.findContactByPhone("030 5550101"));
        // Sharing the digits 0101 is not enough for a match.
        assertNull(FinderRegistry.findContactByPhone("0101 999"));
    }

    @Test
    public void textsAreFormattedAndCompared() {
        // Kitten to sitting takes k→s, e→i and an inserted g, 3 edits in all.
        assertEquals(3, Checks.editDistance("kitten", "sitting"));
        assertEquals(1, Checks.editDistance("cafe", "cafes"));
        assertEquals("850 meters", Checks.formatDistance(850, Strings.s_metric));
        // At 2400 m the metric text switches from meters to kilometers with one decimal.
        assertEquals("2.4 kilometers", Checks.formatDistance(2400, Strings.s_metric));
        // 150 m / 0.9144 = 164.04, shown as 164 yards.
        assertEquals("164 yards", Checks.formatDistance(150, Strings.s_imperial));
        // 2414 m / 1609.344 = 1.4999, shown as 1.5 miles.
        assertEquals("1.5 miles", Checks.formatDistance(2414, Strings.s_imperial));
        // 3900 s is 65 minutes, shown as 1 hour 5 minutes.
        assertEquals("1 hour 5 minutes", Checks.formatDuration(3900));
        assertEquals("40 seconds", Checks.formatDuration(40));
        // Spaces before the comma are dropped, one is added after it, and a run of spaces becomes
        // one.
        assertEquals("Cafe, Main Street", Checks.formatText("Cafe ,Main   Street"));
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTime(Checks.parseTime("5:30 pm"));
        // The parsed time is read back in local hours and minutes: 5:30 pm is 17 × 60 + 30 = 1050
        // minutes.
        assertEquals(17 * 60 + 30, at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE));
        // Text that is not a time gives null.
        assertNull(Checks.parseTime("soon"));
    }

    @Test
    public void statesEqualInAnyValueOrderHashAlikeAndCountRepeatedValues() {
        IntentionState a = new IntentionState("{\"function\":[\"poi\"],\"target\":[\"cafe\",\"bar\"]}", "r1");
        IntentionState b = new IntentionState("{\"function\":[\"poi\"],\"target\":[\"bar\",\"cafe\"]}", "r2");
        // The same values in another order give equal states with equal hashes, and the differing
        // request ids do not matter.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(new IntentionState("{\"function\":[\"poi\"],\"target\":[\"cafe\",\"cafe\"]}", "r3").equals(a));
        IntentionState blank = new IntentionState("{\"function\":[\"poi\"],\"target\":[\"\"]}", "r4");
        // A state holding a blank value hashes the same as its copy.
        assertEquals(blank.hashCode(), new IntentionState(blank).hashCode());
    }

    @Test
    public void aWaypointIsFoundByANearNameAndMovedBeforeItselfAndAnEmptyRouteHasNoEnd() {
        NlpPlace a = place("Market Cafe", 52.51, 13.40), b = place("Old Town Museum", 52.52, 13.40);
        NlpRoute route = new NlpRoute();
        // An empty route has no end, so isEnd is false for any place.
        assertFalse(route.isEnd(a));
        route.addWaypoint(a);
        route.addWaypoint(b);
        // "Old Town Museums" is one edit from the waypoint's title and still finds it.
        assertSame(b, route.findWaypointByName("Old Town Museums"));
        // Moving a waypoint before itself leaves the order unchanged.
        route.moveWaypoint(b, b);
        assertEquals(Arrays.asList(a, b), route.getWaypoints());
    }
}
