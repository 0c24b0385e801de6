/*
 * Stand-in for the map SDK's DiscoveryResult: one item of a page of search results (the search
 * stand-ins answer with places only).
 */
package com.here.android.mpa.search;

public abstract class DiscoveryResult {

    public enum ResultType {
        PLACE,
        DISCOVERY
    }

    public abstract ResultType getResultType();
}
