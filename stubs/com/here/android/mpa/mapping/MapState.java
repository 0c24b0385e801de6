/*
 * Stand-in for the map SDK's MapState: the map's centre and zoom after a transform.
 */
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public class MapState {

    private final GeoCoordinate center;
    private final double zoomLevel;

    MapState(GeoCoordinate center, double zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }
}
