/*
 * Stand-in for the map SDK's RouteResult: a route handed back by routing or rerouting.
 */
package com.here.android.mpa.routing;

public class RouteResult {

    private final Route route;

    public RouteResult(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }
}
