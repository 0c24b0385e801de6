/*
 * Stand-in for the map SDK's nlp.Place: a place as the host's collections hold it.
 */
package com.here.android.mpa.nlp;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.Address;
import com.here.android.mpa.search.PlaceLink;

public class Place {

    private final String name;
    private final GeoCoordinate coordinate;
    private Address address;
    private PlaceLink placeLink;

    public Place(String name, GeoCoordinate coordinate) {
        this.name = name;
        this.coordinate = coordinate;
    }

    public Place setAddress(Address address) {
        this.address = address;
        return this;
    }

    public Place setPlaceLink(PlaceLink placeLink) {
        this.placeLink = placeLink;
        return this;
    }

    public String getName() {
        return name;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public Address getAddress() {
        return address;
    }

    public PlaceLink getPlaceLink() {
        return placeLink;
    }
}
