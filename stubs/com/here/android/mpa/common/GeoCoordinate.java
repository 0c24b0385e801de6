/*
 * Stand-in for the HERE SDK's GeoCoordinate (the map SDK is not served; see README "Stand-ins").
 */
package com.here.android.mpa.common;

import java.io.Serializable;

public class GeoCoordinate implements Serializable {

    private double latitude;
    private double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
