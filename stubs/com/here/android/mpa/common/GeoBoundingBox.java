/*
 * Stand-in for the map SDK's GeoBoundingBox: a latitude/longitude box around a centre, sized in
 * meters.
 */
package com.here.android.mpa.common;

import java.util.List;

public class GeoBoundingBox {

    private static final double METERS_PER_DEGREE = 111320.0;
    private final double north, south, west, east;

    private GeoBoundingBox(double north, double south, double west, double east) {
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
    }

    public GeoBoundingBox(GeoCoordinate center, float width, float height) {
        double dLat = height / 2.0 / METERS_PER_DEGREE;
        double dLon = width / 2.0 / (METERS_PER_DEGREE * Math.max(0.01, Math.cos(Math.toRadians(center.getLatitude()))));
        north = center.getLatitude() + dLat;
        south = center.getLatitude() - dLat;
        west = center.getLongitude() - dLon;
        east = center.getLongitude() + dLon;
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((north + south) / 2, (west + east) / 2);
    }

    /** East-west extent in meters. */
    public double getWidth() {
        return (east - west) * METERS_PER_DEGREE * Math.cos(Math.toRadians((north + south) / 2));
    }

    /** North-south extent in meters. */
    public double getHeight() {
        return (north - south) * METERS_PER_DEGREE;
    }

    public boolean isEmpty() {
        return north == south || west == east;
    }

    public boolean contains(GeoCoordinate c) {
        return c != null && c.getLatitude() <= north && c.getLatitude() >= south
                && c.getLongitude() >= west && c.getLongitude() <= east;
    }

    /** The smallest box holding all the given boxes; null for none. */
    public static GeoBoundingBox mergeBoxes(List<GeoBoundingBox> boxes) {
        GeoBoundingBox merged = null;
        for (GeoBoundingBox b : boxes) {
            merged = merged == null ? b : new GeoBoundingBox(Math.max(merged.north, b.north),
                    Math.min(merged.south, b.south), Math.min(merged.west, b.west), Math.max(merged.east, b.east));
        }
        return merged;
    }
}
