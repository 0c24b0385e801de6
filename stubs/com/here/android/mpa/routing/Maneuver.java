/*
 * Stand-in for the map SDK's Maneuver: the next thing to do on a route, at a waypoint.
 */
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class Maneuver {

    public enum Action {
        ARRIVE,
        STOPOVER
    }

    public enum Turn {
        NO_TURN
    }

    private final GeoCoordinate coordinate;
    private final Action action;

    public Maneuver(GeoCoordinate coordinate, Action action) {
        this.coordinate = coordinate;
        this.action = action;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public Action getAction() {
        return action;
    }

    public Turn getTurn() {
        return Turn.NO_TURN;
    }

    /** The stand-in has no road names; the maneuver is named by its position. */
    public String getNextRoadName() {
        return coordinate.toString();
    }
}
