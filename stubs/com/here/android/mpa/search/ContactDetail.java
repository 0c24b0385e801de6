/*
 * Stand-in for the map SDK's ContactDetail: one way to contact a place.
 */
package com.here.android.mpa.search;

public class ContactDetail {

    private final String label, value;

    ContactDetail(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
