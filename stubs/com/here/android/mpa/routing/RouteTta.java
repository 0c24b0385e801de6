/*
 * Stand-in for the map SDK's RouteTta: the time to travel a route.
 */
package com.here.android.mpa.routing;

public class RouteTta {

    private final int duration;

    RouteTta(int duration) {
        this.duration = duration;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }
}
