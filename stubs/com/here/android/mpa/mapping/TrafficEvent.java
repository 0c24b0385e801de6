/*
 * Stand-in for the map SDK's TrafficEvent: one traffic event reported on a route.
 */
package com.here.android.mpa.mapping;

public class TrafficEvent {

    private final String text;

    public TrafficEvent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
