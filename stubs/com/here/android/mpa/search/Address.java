/*
 * Stand-in for the map SDK's search Address.
 */
package com.here.android.mpa.search;

public class Address {

    private final String houseNumber, street, city, postalCode;

    public Address(String houseNumber, String street, String city, String postalCode) {
        this.houseNumber = houseNumber;
        this.street = street;
        this.city = city;
        this.postalCode = postalCode;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /** "12 Main Street, 12345 Springfield" */
    public String getText() {
        return houseNumber + " " + street + ", " + postalCode + " " + city;
    }
}
