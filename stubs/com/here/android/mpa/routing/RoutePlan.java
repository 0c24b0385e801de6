/*
 * Stand-in for the map SDK's RoutePlan: the waypoints of a route and its options.
 */
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class RoutePlan {

    private final List<GeoCoordinate> waypoints = new ArrayList<GeoCoordinate>();
    private RouteOptions options = new RouteOptions();

    public RoutePlan addWaypoint(GeoCoordinate waypoint) {
        waypoints.add(waypoint);
        return this;
    }

    public List<GeoCoordinate> getWaypoints() {
        return waypoints;
    }

    public RoutePlan setRouteOptions(RouteOptions options) {
        this.options = options;
        return this;
    }

    public RouteOptions getRouteOptions() {
        return options;
    }
}
