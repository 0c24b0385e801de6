/*
 * Stand-in for the map SDK's GeoPosition: a position fix with its speed.
 */
package com.here.android.mpa.common;

public class GeoPosition {

    private final GeoCoordinate coordinate;
    private final double speed;

    public GeoPosition(GeoCoordinate coordinate, double speed) {
        this.coordinate = coordinate;
        this.speed = speed;
    }

    /** Meters per second. */
    public double getSpeed() {
        return speed;
    }
}
