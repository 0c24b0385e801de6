/*
 * Stand-in for Google Play services maps' Projection (a map renderer that is not served for the support library;
 * see README "Stand-ins"). Web Mercator over the map's camera and view size.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng point) {
        double scale = 256 * Math.pow(2, map.zoom);
        double[] center = world(map.target);
        double[] at = world(point);
        return new Point((int) Math.round((at[0] - center[0]) * scale + map.width() / 2.0),
                (int) Math.round((at[1] - center[1]) * scale + map.height() / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = 256 * Math.pow(2, map.zoom);
        double[] center = world(map.target);
        double x = center[0] + (point.x - map.width() / 2.0) / scale;
        double y = center[1] + (point.y - map.height() / 2.0) / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    /** A point on the unit world square. */
    static double[] world(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[]{(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }
}
