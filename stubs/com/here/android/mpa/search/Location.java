/*
 * Stand-in for the map SDK's search Location: an address at a coordinate.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class Location {

    private final Address address;
    private final GeoCoordinate coordinate;

    Location(Address address, GeoCoordinate coordinate) {
        this.address = address;
        this.coordinate = coordinate;
    }

    public Address getAddress() {
        return address;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
