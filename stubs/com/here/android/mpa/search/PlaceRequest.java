/*
 * Stand-in for the map SDK's PlaceRequest: fetches the details of a place link.
 */
package com.here.android.mpa.search;

public class PlaceRequest {

    private final SearchIndex.Entry entry;

    PlaceRequest(SearchIndex.Entry entry) {
        this.entry = entry;
    }

    public ErrorCode execute(ResultListener<Place> listener) {
        listener.onCompleted(new Place(entry), ErrorCode.NONE);
        return ErrorCode.NONE;
    }
}
