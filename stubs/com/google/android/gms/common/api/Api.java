/*
 * Stand-in for Google Play services Api (server-backed services that are not served for the support
 * library; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
