/*
 * Keeps an optional origin, an ordered list of waypoints and a calculated SDK Route. Every change
 * to the places (origin, add, move, optimize, remove) sets the route back to null, so hasRoute
 * stays false until calculateRoute runs again. calculateRoute builds a RoutePlan from the origin
 * and then the waypoints, stores the result and notifies listeners with (this, RoutingError).
 * Distance and duration queries sum the calculated route's legs from the first up to a waypoint
 * index. Tracking keeps the route shown at that time, so isTrackedRouteCurrent can tell when a
 * later calculation replaced it.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.Route.TrafficPenaltyMode;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RouteOptions.TransportMode;
import com.here.android.mpa.routing.RouteOptions.Type;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RoutingError;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.util.ArrayList;

/**
 * One candidate route: an origin, the ordered waypoints after it (the last one is the
 * destination, the others are stopovers), its options and, once calculated, the SDK route.
 * Leg i runs to waypoint i; an index of WHOLE_ROUTE asks for the whole route.
 */
public class NlpRoute {
    /**
     * A sentinel far above any waypoint index: getDistance and getDuration test for it before
     * their range check and then ask the SDK for Route.WHOLE_ROUTE instead of summing legs.
     */
    static final int WHOLE_ROUTE = 0x0FFFFFFF;

    /**
     * Null means no start: getPlaces leaves it out and calculateRoute then starts the plan at the
     * first waypoint.
     */
    private NlpPlace origin = null;
    private final ArrayList<NlpPlace> waypoints = new ArrayList<NlpPlace>();
    /**
     * Null until calculated, and again after any change to the places or cancelRouting.
     */
    private Route route = null;
    /**
     * Reference to the route captured by setTracking(true); compared by identity with route.
     */
    private Route trackedRoute = null;
    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;
    private TrafficPenaltyMode trafficPenaltyMode = TrafficPenaltyMode.DISABLED;
    private boolean tracking = false;
    private boolean focused = false;
    private boolean appRoute = false;
    private final ChangeNotifier listeners = new ChangeNotifier();

    NlpRoute() {
    }

    /** A route already calculated elsewhere; the first place is its origin. */
    NlpRoute(Route route, ArrayList<NlpPlace> places) {
        // The route must not be null, since its plan is read below; an empty places list leaves no
        // origin and no waypoints.
        this.route = route;
        if (!places.isEmpty()) {
            origin = places.get(0);
            waypoints.addAll(places.subList(1, places.size()));
        }
        // Mode and type come from the route's own options; the traffic penalty mode keeps its
        // DISABLED default.
        RouteOptions options = route.getRoutePlan().getRouteOptions();
        transportMode = options.getTransportMode();
        routeType = options.getRouteType();
    }

    NlpRoute addListener(ChangeNotifier.ChangeListener listener) {
        listeners.addListener(listener);
        return this;
    }

    NlpRoute removeListener(ChangeNotifier.ChangeListener listener) {
        listeners.removeListener(listener);
        return this;
    }

    NlpRoute setOrigin(NlpPlace origin) {
        this.origin = origin;
        route = null;
        return this;
    }

    NlpRoute setRouteType(Type type) {
        routeType = type;
        return this;
    }

    NlpRoute setTransportMode(TransportMode mode) {
        transportMode = mode;
        return this;
    }

    NlpRoute setTrafficPenaltyMode(TrafficPenaltyMode mode) {
        trafficPenaltyMode = mode;
        return this;
    }

    Type getRouteType() {
        return routeType;
    }

    TransportMode getTransportMode() {
        return transportMode;
    }

    TrafficPenaltyMode getTrafficPenaltyMode() {
        return trafficPenaltyMode;
    }

    // Waypoints

    /** Adds a waypoint at the end, as the new destination; a place already on the route is not added again. */
    void addWaypoint(NlpPlace place) {
        // Null is ignored, and so is a place that getWaypointIndex finds by identity or isSameAs,
        // which keeps the list free of such duplicates when places are added this way.
        if (place != null && getWaypointIndex(place) < 0) {
            waypoints.add(place);
            route = null;
        }
    }

    void appendWaypoint(NlpPlace place) {
        addWaypoint(place);
    }

    /** Moves a waypoint to just before another one. */
    void moveWaypoint(NlpPlace place, NlpPlace before) {
        // The target index is taken before removal because removing place can shift before one
        // step left. Example: [A, B, C], move A before C: to = 2, removal gives [B, C], at = 1,
        // result [B, A, C]. If place and before are the same, at is -1 after removal and the place
        // goes back at its old index to.
        int to = waypoints.indexOf(before);
        if (place == null || to < 0 || !waypoints.remove(place)) {
            return;
        }
        int at = waypoints.indexOf(before);
        waypoints.add(at < 0 ? to : at, place);
        route = null;
    }

    /** Orders the stopovers nearest first from the origin; the destination stays last. */
    void optimizeWaypoints() {
        // Three waypoints mean at least two stopovers before the destination; with fewer, or with
        // no origin to measure from, the order is left unchanged.
        if (origin == null || waypoints.size() < 3) {
            return;
        }
        // Copies every waypoint but the last; the destination is held apart and appended after the
        // loop.
        ArrayList<NlpPlace> left = new ArrayList<NlpPlace>(waypoints.subList(0, waypoints.size() - 1));
        NlpPlace destination = getDestination();
        waypoints.clear();
        GeoCoordinate from = origin.getCoordinate();
        // Greedy nearest neighbour: each round takes the remaining stopover closest to the last
        // place chosen, starting from the origin, and the strict comparison keeps the earlier one
        // on a tie. Example: origin at 0 km, stopovers at 5 km and 2 km along a line give the
        // order 2 km, 5 km.
        while (!left.isEmpty()) {
            NlpPlace nearest = left.get(0);
            for (NlpPlace p : left) {
                if (p.getCoordinate().distanceTo(from) < nearest.getCoordinate().distanceTo(from)) {
                    nearest = p;
                }
            }
            left.remove(nearest);
            waypoints.add(nearest);
            from = nearest.getCoordinate();
        }
        waypoints.add(destination);
        route = null;
    }

    boolean removeWaypoint(NlpPlace place) {
        int index = getWaypointIndex(place);
        if (index < 0) {
            return false;
        }
        waypoints.remove(index);
        route = null;
        return true;
    }

    /** Removes a place that is a stopover; the destination is no stopover. */
    boolean removeStopover(NlpPlace place) {
        int index = getWaypointIndex(place);
        // index < size - 1 excludes the destination, so a route with one waypoint has no stopover
        // to remove.
        return index >= 0 && index < waypoints.size() - 1 && removeWaypoint(place);
    }

    // Routing

    /** Routes origin and waypoints and tells the listeners (this route, RoutingError). */
    void calculateRoute(TransportMode mode, Type type) {
        transportMode = mode;
        routeType = type;
        // The traffic penalty mode is not put into the plan.
        RoutePlan plan = new RoutePlan().setRouteOptions(new RouteOptions().setTransportMode(mode).setRouteType(type));
        if (origin != null) {
            plan.addWaypoint(origin.getCoordinate());
        }
        for (NlpPlace place : waypoints) {
            plan.addWaypoint(place.getCoordinate());
        }
        // The call returns the route here, so listeners are told before this method returns; a
        // null result is reported as INVALID_PARAMETERS.
        route = Route.calculate(plan);
        listeners.notifyListeners(this, route != null ? RoutingError.NONE : RoutingError.INVALID_PARAMETERS);
    }

    /** Routing answers at once, so only a result not yet taken is dropped. */
    void cancelRouting() {
        route = null;
    }

    boolean hasRoute() {
        return route != null;
    }

    boolean isReady() {
        return hasRoute();
    }

    Route getRoute() {
        return route;
    }

    void setRoute(Route route) {
        this.route = route;
    }

    // Places

    NlpPlace getOrigin() {
        return origin;
    }

    NlpPlace getStart() {
        return origin;
    }

    NlpPlace getDestination() {
        return waypoints.isEmpty() ? null : waypoints.get(waypoints.size() - 1);
    }

    NlpPlace getEnd() {
        return getDestination();
    }

    NlpPlace getRoutePlace2() {
        return getDestination();
    }

    String getDestinationName() {
        return getDestination() != null ? getDestination().getTitle() : "";
    }

    /** The origin followed by the waypoints. */
    ArrayList<NlpPlace> getPlaces() {
        // A new list on each call, so editing it leaves the route unchanged; getWaypoints, by
        // contrast, returns the live list.
        ArrayList<NlpPlace> places = new ArrayList<NlpPlace>();
        if (origin != null) {
            places.add(origin);
        }
        places.addAll(waypoints);
        return places;
    }

    ArrayList<NlpPlace> getWaypoints() {
        return waypoints;
    }

    int getWaypointCount() {
        return waypoints.size();
    }

    boolean hasMultipleWaypoints() {
        return waypoints.size() > 1;
    }

    NlpPlace getWaypointAt(int index) {
        return index >= 0 && index < waypoints.size() ? waypoints.get(index) : null;
    }

    NlpPlace getStopover(int index) {
        // The last index is the destination and yields null; a negative index passes this test and
        // gets null from getWaypointAt.
        return index < waypoints.size() - 1 ? getWaypointAt(index) : null;
    }

    int getWaypointIndex(NlpPlace place) {
        for (int i = 0; i < waypoints.size(); i++) {
            // Identity is tried first, then isSameAs; the first matching index wins.
            if (waypoints.get(i) == place || waypoints.get(i).isSameAs(place)) {
                return i;
            }
        }
        return -1;
    }

    /** The leg index that ends at the place; -1 for no place or one not on the route. */
    int getDistanceTo(NlpPlace place) {
        return place == null ? -1 : getWaypointIndex(place);
    }

    NlpPlace findWaypointByName(String name) {
        for (NlpPlace place : waypoints) {
            // The first waypoint whose matches accepts the name wins; the origin is not searched
            // here.
            if (place.matches(name)) {
                return place;
            }
        }
        return null;
    }

    /** The place with the name, the origin included. */
    NlpPlace getRoutePlace(String name) {
        if (origin != null && origin.matches(name)) {
            return origin;
        }
        return findWaypointByName(name);
    }

    boolean hasWaypoint(String name) {
        return findWaypointByName(name) != null;
    }

    int findWaypointIndex(PlaceFinder finder) {
        return finder == null ? -1 : getWaypointIndex(findWaypointByName(finder.getSubject()));
    }

    NlpPlace findWaypoint(PlaceFinder finder) {
        return finder == null ? null : findWaypointByName(finder.getSubject());
    }

    boolean containsMatch(PlaceFinder finder) {
        return findWaypoint(finder) != null;
    }

    boolean contains(PlaceFinder finder) {
        return containsMatch(finder);
    }

    boolean containsFinder(PlaceFinder finder) {
        return containsMatch(finder);
    }

    /** A finder for the destination. */
    PlaceFinder getDestinationQuery() {
        return PlaceFinder.createFromPlace(getDestination());
    }

    GeoCoordinate getCurrentPosition() {
        return origin != null ? origin.getCoordinate() : null;
    }

    boolean isStart(NlpPlace place) {
        return place != null && origin != null && (origin == place || origin.isSameAs(place));
    }

    boolean isDeparture(NlpPlace place) {
        return isStart(place);
    }

    boolean isEnd(NlpPlace place) {
        return place != null && !waypoints.isEmpty() && getWaypointIndex(place) == waypoints.size() - 1;
    }

    boolean isTarget(NlpPlace place) {
        return isEnd(place);
    }

    boolean isLastWaypoint(NlpPlace place) {
        return isEnd(place);
    }

    /** Same origin, same waypoints in the same order and the same way of travel. */
    boolean isEquivalentTo(NlpRoute other) {
        // The traffic penalty mode and the calculated route are not compared.
        if (other == null || other.waypoints.size() != waypoints.size() || other.transportMode != transportMode
                || other.routeType != routeType || !(origin == other.origin || (origin != null && origin.isSameAs(other.origin)))) {
            return false;
        }
        for (int i = 0; i < waypoints.size(); i++) {
            // Compared position by position, so the same places in another order are not
            // equivalent.
            if (waypoints.get(i) != other.waypoints.get(i) && !waypoints.get(i).isSameAs(other.waypoints.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean isSameAs(NlpRoute other) {
        return other == this || isEquivalentTo(other);
    }

    // Distances and times, summed over the legs up to the index.

    long getDistance(int index) {
        // -1 when nothing is calculated or the index is neither WHOLE_ROUTE nor a waypoint index.
        if (route == null || (index != WHOLE_ROUTE && (index < 0 || index >= waypoints.size()))) {
            return -1;
        }
        if (index == WHOLE_ROUTE) {
            return route.getLength(Route.WHOLE_ROUTE);
        }
        long length = 0;
        // Leg i ends at waypoint i, so summing legs 0..index gives the length from the start to
        // that waypoint. Example: legs of 1200 m and 800 m give getDistance(1) = 2000.
        for (int leg = 0; leg <= index; leg++) {
            length += route.getLength(leg);
        }
        return length;
    }

    long getLegDistance(int index) {
        return getDistance(index);
    }

    long getLegLength(int index) {
        return getDistance(index);
    }

    long getLeg(int index) {
        return getDistance(index);
    }

    int getDuration(int index, TrafficPenaltyMode mode) {
        // Same rules as getDistance; the penalty mode comes from the caller, not from the
        // trafficPenaltyMode field.
        if (route == null || (index != WHOLE_ROUTE && (index < 0 || index >= waypoints.size()))) {
            return -1;
        }
        if (index == WHOLE_ROUTE) {
            return route.getTta(mode, Route.WHOLE_ROUTE).getDuration();
        }
        int duration = 0;
        for (int leg = 0; leg <= index; leg++) {
            duration += route.getTta(mode, leg).getDuration();
        }
        return duration;
    }

    int getTrafficDuration(int index, TrafficPenaltyMode mode) {
        return getDuration(index, mode);
    }

    // Shown on the map

    /** Tracking shows the route; the route shown is kept so a recalculation can be told. */
    void setTracking(boolean tracking) {
        this.tracking = tracking;
        // A later calculateRoute or setRoute replaces route but not trackedRoute, so
        // isTrackedRouteCurrent turns false until tracking is set again.
        trackedRoute = tracking ? route : null;
    }

    boolean isTracking() {
        return tracking;
    }

    Route getTrackedRoute() {
        return trackedRoute;
    }

    boolean isTrackedRouteCurrent() {
        return trackedRoute == route;
    }

    void setFocused(boolean focused) {
        this.focused = focused;
    }

    boolean isFocused() {
        return focused;
    }

    void setAppRoute(boolean appRoute) {
        this.appRoute = appRoute;
    }

    void logRoute() {
        Log2.d("here_nlp", "Route " + (origin != null ? origin.getTitle() : "?") + " -> " + waypoints.size()
                + " waypoints, " + transportMode + ", " + routeType + (appRoute ? ", app route" : "")
                + (route != null ? ", " + route.getLength(Route.WHOLE_ROUTE) + " m" : ""));
    }
}
