package com.nokia.maps.nlp;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.Route.TrafficPenaltyMode;
import com.here.android.mpa.routing.RouteOptions.TransportMode;
import com.here.android.mpa.routing.RouteOptions.Type;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A helper class for a route calculator specially for the NLP use.
 */
public class RouteRequest {
    /**
     * Every RouteRequest adds itself here when constructed. Once it is removed (by unregister,
     * cancelAll, or all its routes completing), route callbacks for it are ignored and calculate
     * refuses to run.
     */
    private static volatile ArrayList<RouteRequest> activeCalculators = new ArrayList<>();
    private final List<NlpRoute> routes = new ArrayList<>();

    private PlaceFinder originFinder = null;
    private PlaceFinder destinationFinder = null;

    private NlpPlace origin = null;
    private int completedCount = 0;
    private boolean changed = false;
    private NlpRoute baseRoute = null;
    private volatile boolean updating = false;
    private boolean simulated = false;
    private TransportMode transportMode = TransportMode.CAR;
    private TrafficPenaltyMode trafficPenaltyMode = TrafficPenaltyMode.DISABLED;
    private Type routeType = Settings.s_defaultTransportType;
    private int id = 0;
    private int selectedIndex = -1;
    final ChangeNotifier resultNotifier = new ChangeNotifier();
    final ChangeNotifier stateNotifier = new ChangeNotifier();

    private final ChangeNotifier.ChangeListener routeListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object first, Object second) {
            // Results arriving after the request was removed or cancelled are ignored.
            if (isRemoved()) {
                return false;
            }

            synchronized (RouteRequest.this) {
                // Called once per finished route. Counts up to routes.size(), and cancelRoutes
                // resets it to zero for the next batch.
                completedCount++;
                boolean isBase = updating;

                if (first != null) {
                    NlpRoute nlpRoute = (NlpRoute)first;

                    // The route keeps this listener so that its later updates also reach this
                    // request.
                    nlpRoute.addListener(routeListener);
                    nlpRoute.hasRoute();
                }

                // Once the last route finishes, the request unregisters, sorts the routes and
                // refills originFinder, and only then notifies. Callbacks after this point are
                // ignored.
                if (completedCount == routes.size()) {
                    unregister();
                    updateFinder();

                    if (Checks.isValid(currentRoute())) {
                        currentRoute().logRoute();
                    }

                    // Notify the registered listeners when all routes are completed
                    resultNotifier.notifyListeners(RouteRequest.this, second);
                }
            }

            return false;
        }
    };

    private final Comparator<NlpRoute> routeComparator = new Comparator<NlpRoute>() {
        @Override
        public int compare(NlpRoute n1, NlpRoute n2) {
            return compareRoutes(n1, n2);
        }

        public int compareRoutes(NlpRoute n1, NlpRoute n2) {
            // If neither have route, they're equal
            if (!n1.hasRoute() && !n2.hasRoute()) {
                return 0;
            } else if (!n1.hasRoute()) {
                return 1;
            } else if (!n2.hasRoute()) {
                return -1;
            }

            // Needs originFinder to be set. The destination whose title is closer to the origin
            // finder's subject comes first.
            int simi1 = Checks.distance(n1.getDestination().getTitle(),
                    originFinder.getSubject());
            int simi2 = Checks.distance(n2.getDestination().getTitle(),
                    originFinder.getSubject());

            // If first has smaller deviation from target, use it
            if (simi1 < simi2) {
                return -1;
            } else if (simi1 > simi2) {
                return 1;
            }

            // Compare the leg lengths only if they differ and both are known
            if (n1.getLegLength(0x0FFFFFFF) != n2.getLegLength(0x0FFFFFFF)
                    && n1.getLegLength(0x0FFFFFFF) != -1L) {
                if (n2.getLegLength(0x0FFFFFFF) == -1L) {
                    return 0;
                }

                return n1.getLegLength(0x0FFFFFFF) < n2.getLegLength(0x0FFFFFFF) ? -1 : 1;
            }

            return 0;
        }
    };

    /**
     * Creates an id for this calculator.
     */
    RouteRequest() {
        assignId();
    }

    /**
     * Initializes RouteCalculator properties based on base route
     *
     * @param baseRoute Base route to copy data from
     */
    RouteRequest(NlpRoute baseRoute) {
        // Registration happens here, so a request is active from the moment it is constructed.
        assignId();

        if (baseRoute != null) {
            // This runs before this.baseRoute is assigned. setOrigin therefore sees no base route
            // and stores the origin without calling isSameAs on the still-null current origin.
            setOrigin(baseRoute.getOrigin());
            this.originFinder = baseRoute.getDestinationQuery();
            this.baseRoute = baseRoute;
        }
    }

    /**
     * Adds a new route leg to be calculated.
     *
     * @param baseRoute Base route
     * @param legFinder Destination
     */
    private void addRouteLeg(NlpPlace baseRoute, NlpPlace legFinder) {
        // Each route starts with the base route's waypoints, then gets this place, then the
        // optional leg place.
        NlpRoute route = new NlpRoute();
        routes.add(route);

        route.addListener(routeListener)
                .setRouteType(routeType)
                .setTrafficPenaltyMode(trafficPenaltyMode)
                .setTransportMode(transportMode)
                .setOrigin(origin);

        // Does nothing when there is no base route.
        copyWaypoints(this.baseRoute, route);
        route.addWaypoint(baseRoute);

        if (legFinder != null) {
            route.appendWaypoint(legFinder);
        }

        // If simulated, just optimize the waypoints. Otherwise move the waypoint.
        if (simulated) {
            route.optimizeWaypoints();
        } else {
            route.moveWaypoint(legFinder, baseRoute);
        }
    }

    /**
     * Common helper function to copy waypoints from one route to another.
     *
     * @param sourceRoute Source route
     * @param targetRoute Target route
     */
    private void copyWaypoints(NlpRoute sourceRoute, NlpRoute targetRoute) {
        if (sourceRoute != null && targetRoute != null) {
            ArrayList<NlpPlace> waypoints = sourceRoute.getWaypoints();

            for (int i = 0; i < sourceRoute.getWaypointCount(); ++i) {
                targetRoute.addWaypoint(waypoints.get(i));
            }
        }
    }

    /**
     * Cancels all the route calculations.
     */
    public static void cancelAll() {
        // Clearing the list makes every request count as removed, so late results are dropped.
        // The requests are cancelled outside the registry lock: a route result holds its
        // request's lock and then takes the registry's.
        List<RouteRequest> cancelled;
        synchronized (activeCalculators) {
            cancelled = new ArrayList<>(activeCalculators);
            activeCalculators.clear();
        }

        for (RouteRequest calc : cancelled) {
            calc.cancelRoutes();
        }
    }

    /**
     * Assigns an id to the current calculator and registers it.
     */
    private void assignId() {
        // The ids come from a shared counter, so each request gets a new value.
        this.id = DeviceInfo.nextId.incrementAndGet();
        register();
    }

    /**
     * Starts the route calculation.
     */
    private void startCalculation() {
        // If the only route is equivalent to the base route, reuse the base route.
        if (Checks.isValid(baseRoute) && routes.size() == 1 && routes.get(0).isEquivalentTo(baseRoute)) {
            routes.clear();
            routes.add(baseRoute);
            routeListener.onChange(baseRoute, null);
        } else {
            Log2.debug("here_nlp", "*** Start routes calculation::");
            // Notify the calculating status.
            stateNotifier.notifyListeners(null, null);

            for (NlpRoute nlpRoute : routes) {
                nlpRoute.logRoute();
                nlpRoute.calculateRoute(transportMode, routeType);
            }
        }
    }

    /**
     * Prints the waypoints data on the system log.
     */
    private synchronized void logRoutes() {
        for (NlpRoute nlpRoute : routes) {
            nlpRoute.logRoute();
        }
    }

    /**
     * Sorts the routes and refills the origin finder with their destinations.
     */
    private void updateFinder() {
        if (routes == null) {
            return;
        }

        // Sort the routes by title similarity and leg length
        synchronized (routes) {
            Collections.sort(routes, routeComparator);
        }

        // originFinder is refilled with the destinations in sorted route order, so its places line
        // up with the routes.
        originFinder.getPlaces().clear();

        for (NlpRoute nlpRoute : routes) {
            originFinder.addPlace(nlpRoute.getDestination());
        }
    }

    /**
     * Set the traffic penalty mode for the current route calculation.
     *
     * @param mode Traffic penalty mode
     * @return RouteRequest
     */
    public RouteRequest setTrafficPenaltyMode(TrafficPenaltyMode mode) {
        // With a base route, only a value different from the base route's is stored. Unlike the
        // other setters, this one does not set changed, so a penalty change alone does not make
        // calculate run.
        if (baseRoute == null || baseRoute.getTrafficPenaltyMode() != mode) {
            this.trafficPenaltyMode = mode;
        }

        return this;
    }

    /**
     * Set the transport type to use in routing. The initial value of this property is 'car'.
     *
     * @param mode Transport mode
     * @return RouteRequest
     */
    public RouteRequest setTransportMode(TransportMode mode) {
        // Without a base route, every call marks the request as changed.
        if (baseRoute == null || baseRoute.getTransportMode() != mode) {
            this.transportMode = mode;
            this.changed = true;
        }

        return this;
    }

    /**
     * Sets the route type to use in routing.
     *
     * @param type Type property
     * @return RouteRequest
     */
    public RouteRequest setRouteType(Type type) {
        if (baseRoute == null || baseRoute.getRouteType() != type) {
            this.routeType = type;
            this.changed = true;
        }

        return this;
    }

    /**
     * Set the listener to be notified when all routes are completed.
     *
     * @param listener Listener to register
     * @return Reference to this RouteRequest
     */
    public RouteRequest addResultListener(ChangeNotifier.ChangeListener listener) {
        this.resultNotifier.addListener(listener);
        return this;
    }

    public RouteRequest setDestinationFinder(PlaceFinder destinationFinder) {
        if (destinationFinder != null) {
            // A place already in the base route is replaced by that exact waypoint, so the new
            // route reuses it.
            if (baseRoute != null && baseRoute.containsMatch(destinationFinder)) {
                // If the place is already in the route, use the corresponding waypoint
                // place as a destination
                destinationFinder = PlaceFinder.createFromPlace(
                        baseRoute.getWaypointAt(baseRoute.findWaypointIndex(destinationFinder)));
                this.destinationFinder = destinationFinder;
                changed = true;
            } else {
                // A finder with a selected place is narrowed to that one place. Otherwise all its
                // candidates are kept, and calculate builds one route per origin place for each of
                // them.
                this.destinationFinder = destinationFinder.hasSelection() ?
                        PlaceFinder.createFromPlace(destinationFinder.getCurrentPlace()) :
                        destinationFinder;
                changed = true;
            }
        }

        return this;
    }

    /**
     * Set the origin.
     *
     * @param origin Origin place
     * @return RouteRequest
     */
    public RouteRequest setOrigin(NlpPlace origin) {
        // When a base route is set, the current origin must not be null, because isSameAs is
        // called on it.
        if (baseRoute == null || !this.origin.isSameAs(origin)) {
            this.origin = origin;
            this.changed = true;
        }

        return this;
    }

    /**
     * Set the route calculation property for the NLP class.
     *
     * @param simulated Whether the calculation should be simulated route
     * @return RouteRequest
     */
    public RouteRequest setSimulated(boolean simulated) {
        if (baseRoute == null || this.simulated != simulated) {
            this.simulated = simulated;
            changed = true;
        }

        return this;
    }

    /**
     * Selects a route from the current list of calculated route.
     *
     * @param index Index of the route to activate
     * @return Route object if selection was successful or null if route couldn't be selected
     */
    public NlpRoute selectRoute(int index) {
        // Out-of-range indexes return null and keep the previous selection.
        if (index < 0  || index >= routes.size()) {
            return null;
        }

        selectedIndex = index;
        return routes.get(selectedIndex);
    }

    /**
     * Selects the next, previous, first or last route from the current list of calculated
     * routes.
     *
     * @param function Navigation function to use
     * @return Route object if selection was successful or null if route couldn't be selected
     */
    public synchronized NlpRoute selectRoute(Intention.Function function) {
        // Needs at least one finished route. Moves start from the current selection, or from 0
        // when nothing is selected.
        if (!hasCalculatedRoute()) {
            return null;
        }

        int baseIndex = currentIndex();

        switch (function) {
            case USE_FIRST:
                baseIndex = 0;
                break;

            case USE_LAST:
                baseIndex = routes.size() - 1;
                break;

            case USE_NEXT:
                baseIndex += 1;

                // Wrap to the first route (index=0) if the next index is out of the
                // array range.
                baseIndex %= routes.size();
                break;

            case USE_PREV:
                baseIndex -= 1;

                // If current index is the first route then go to the last route.
                if (baseIndex < 0) {
                    // For example, with 3 routes, index 0 moves to 2.
                    baseIndex = routes.size() - 1;
                }
                break;

            default:
                // Don't do anything but return null.
                return null;
        }

        return selectRoute(baseIndex);
    }

    /**
     * Sorts the routes in the request by their distance to the given coordinate.
     *
     * @param coord Coordinate to use for sorting
     */
    public void sortByDistance(GeoCoordinate coord) {
        if (routes == null || coord == null) {
            return;
        }

        if (!coord.isValid()) {
            return;
        }

        // Routes without a result go last, and otherwise the nearer destination comes first.
        // selectedIndex is not updated, so afterwards it points at whichever route now sits at
        // that position.
        synchronized (routes) {
            Collections.sort(routes, new Comparator<NlpRoute>() {
                @Override
                public int compare(NlpRoute n1, NlpRoute n2) {
                    return compareRoutes(n1, n2);
                }

                public int compareRoutes(NlpRoute n1, NlpRoute n2) {
                    // If neither have route, they're equal
                    if (!n1.hasRoute() && !n2.hasRoute()) {
                        return 0;
                    } else if (!n1.hasRoute()) {
                        return 1;
                    } else if (!n2.hasRoute()) {
                        return -1;
                    }

                    if (coord.distanceTo(n1.getDestination().getCoordinate()) >
                            coord.distanceTo(n2.getDestination().getCoordinate())) {
                        return 1;
                    }

                    return -1;
                }
            });
        }

        logRoutes();
    }

    /**
     * Adds a route to this request
     *
     * @param route Route to add
     */
    public synchronized void addRoute(NlpRoute route) {
        routes.add(route);
    }

    /**
     * Adds the current calculator to the list of active calculators.
     *
     * @return True if successfully added.
     */
    public boolean register() {
        synchronized (activeCalculators) {
            // The list allows duplicates. After a second register, a second unregister is needed
            // before isRemoved returns true.
            return activeCalculators.add(this);
        }
    }

    /**
     * Sets the listener to listen to the routes state change.
     *
     * @param listener The listener
     * @return Reference to this RouteRequest
     */
    public RouteRequest addRouteListener(ChangeNotifier.ChangeListener listener) {
        this.stateNotifier.addListener(listener);
        return this;
    }

    /**
     * Sets the origin finder for the calculator. When the origin exists in the base route,
     * the corresponding waypoint is used.
     *
     * @param originFinder Origin finder to set
     * @return Reference to this RouteRequest
     */
    synchronized RouteRequest setOriginFinder(PlaceFinder originFinder) {
        if (originFinder != null) {
            if (baseRoute != null && baseRoute.containsMatch(originFinder)) {
                // If origin is already in the route, use the corresponding waypoint
                // place as the basis
                originFinder = PlaceFinder.createFromPlace(
                        baseRoute.getWaypointAt(baseRoute.findWaypointIndex(originFinder)));
                this.originFinder = originFinder;
                changed = true;
            } else {
                this.originFinder = originFinder.hasSelection() ?
                        PlaceFinder.createFromPlace(originFinder.getCurrentPlace()) :
                        originFinder;
                changed = true;
            }
        } else if (baseRoute != null) {
            this.originFinder = baseRoute.getDestinationQuery();
        }

        return this;
    }

    /**
     * Cancel route calculations and clear all the routes.
     */
    public synchronized void cancelRoutes() {
        // Routes are cancelled but kept in the list.
        RouteCancellation.onCancel(this);
        updating = true;

        for (NlpRoute nlpRoute : routes) {
            nlpRoute.cancelRouting();
        }

        updating = false;
        // The completion count starts from zero again for the next batch.
        completedCount = 0;

        // Clear the changed property so we don't need to re-calculate routes.
        changed = false;
    }

    /**
     * Returns the index of the current selected route.
     *
     * @return Index of the current active route.
     */
    public synchronized int currentIndex() {
        // With no selection, the first route is used.
        return hasSelectedIndex() ? selectedIndex : 0;
    }

    /**
     * Returns a reference to the current selected route.
     *
     * @return Route or null if doesn't exist
     */
    public synchronized NlpRoute currentRoute() {
        // Non-null as soon as any route has finished, even if the route at the current index has
        // not.
        return hasCalculatedRoute() ? routes.get(currentIndex()) : null;
    }

    /**
     * Retrieves a list of calculated route from interal route list
     *
     * @return List of routes
     */
    public synchronized List<Route> getRouteList() {
        List<Route> backendRoutes = new ArrayList<>();

        for (NlpRoute wrapperRoute : routes) {
            backendRoutes.add(wrapperRoute.getRoute());
        }

        return backendRoutes;
    }

    /**
     * Get route list
     */
    public List<NlpRoute> getRoutes() {
        // The live list, not a copy.
        return routes;
    }

    /**
     * Check if the first route is the base route.
     *
     * @return Whether the first route is the base
     */
    public boolean isBaseFirst() {
        // Compares object identity. The reuse path in startCalculation puts the base route object
        // itself first.
        return Checks.isValid(this) && baseRoute == routes.get(0);
    }

    /**
     * Checks whether this calculator is no longer in the active calculators list.
     *
     * @return Whether the calculator has been removed
     */
    public boolean isRemoved() {
        synchronized (activeCalculators) {
            return !activeCalculators.contains(this);
        }
    }

    /**
     * Checks if the route list is empty.
     *
     * @return Whether there are no routes.
     */
    public synchronized boolean hasNoRoutes() {
        return routes.isEmpty();
    }

    /**
     * Check if at least one of the calculated routes has completed.
     *
     * @return Whether at least one route has completed calculating
     */
    public boolean hasCalculatedRoute() {
        // True if any route has finished, not necessarily the selected one.
        boolean hasRoute = false;

        if (routes.isEmpty()) {
            return false;
        }

        for (NlpRoute route : routes) {
            if (route.hasRoute()) {
                hasRoute = true;
                break;
            }
        }

        return hasRoute;
    }

    /**
     * Unregisters the calculator.
     */
    public synchronized void cancel() {
        // Only unregisters, so later results are ignored. Running calculations are not stopped;
        // cancelRoutes does that.
        unregister();
    }

    /**
     * Unregister the route calculator from the active calculators list.
     *
     * @return Whether the unregister succeeded
     */
    public boolean unregister() {
        synchronized (activeCalculators) {
            return activeCalculators.remove(this);
        }
    }

    /**
     * Returns the number of calculated routes.
     *
     * @return int Number of routes
     */
    public int routeCount() {
        synchronized (routes) {
            return routes.size();
        }
    }

    /**
     * Starts the route calculations.
     *
     * @return Whether the calculation started
     */
    public synchronized boolean calculate() {
        boolean started = false;

        // If no new calculation is needed, unregister the calculator.
        if (!changed || isRemoved() || !Checks.isValid(origin) || !Checks.isValid(originFinder) ||
                !originFinder.hasPlaces()) {
            unregister();
            return started;
        }

        // Stop all the running route calculations and clear them.
        cancelRoutes();
        routes.clear();

        // Add the origin/destination to the route calculator.
        for (NlpPlace base : originFinder.getPlaces()) {
            if (Checks.isValid(destinationFinder)) {
                for (NlpPlace leg : destinationFinder.getPlaces()) {
                    addRouteLeg(base, leg);
                }
            } else {
                addRouteLeg(base, null);
            }
        }

        startCalculation();
        started = true;
        return started;
    }

    /**
     * Checks if the previous calculation has a selected route.
     *
     * @return Whether it has a selected router
     */
    boolean hasSelectedIndex() {
        // -1 means no route has been selected yet.
        return selectedIndex != -1;
    }
}
