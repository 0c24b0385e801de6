/*
 * Stand-in for the map SDK's ReverseGeocodeRequest2: the address of the listed place nearest to a
 * coordinate, when one lies within SearchIndex.REVERSE_RADIUS_M.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class ReverseGeocodeRequest2 {

    private final GeoCoordinate coordinate;
    private boolean cancelled;

    public ReverseGeocodeRequest2(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public ErrorCode execute(ResultListener<Location> listener) {
        if (cancelled) {
            return ErrorCode.CANCELLED;
        }
        SearchIndex.Entry nearest = SearchIndex.nearest(coordinate);
        listener.onCompleted(nearest == null ? null : new Location(nearest.address, coordinate), ErrorCode.NONE);
        return ErrorCode.NONE;
    }

    public boolean cancel() {
        cancelled = true;
        return true;
    }
}
