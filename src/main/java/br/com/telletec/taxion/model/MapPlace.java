/*
 * Serializable value for a named place on a HERE map: name, label, address text and coordinate,
 * fixed by the constructor since there are no setters.
 */
package br.com.telletec.taxion.model;

import com.here.android.mpa.common.GeoCoordinate;

import java.io.Serializable;

public class MapPlace implements Serializable {

    private String name;
    private String label;
    private String address;
    private GeoCoordinate coordinate;

    /**
     * Stores the arguments as given, without null checks.
     */
    public MapPlace(String name,
                    String label,
                    String address,
                    GeoCoordinate coordinate) {

        this.name = name;
        this.label = label;
        this.address = address;
        this.coordinate = coordinate;
    }

    public String getLabel() {
        return label;
    }

    public String getAddress() {
        return address;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
