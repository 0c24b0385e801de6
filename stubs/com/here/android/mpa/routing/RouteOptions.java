/*
 * Stand-in for the map SDK's RouteOptions: how a route is to be travelled.
 */
package com.here.android.mpa.routing;

public class RouteOptions {

    public enum TransportMode {
        CAR(13.9),
        PEDESTRIAN(1.4),
        PUBLIC_TRANSPORT(8.3);

        /** Average speed in meters per second. */
        final double speed;

        TransportMode(double speed) {
            this.speed = speed;
        }
    }

    public enum Type {
        FASTEST,
        SHORTEST
    }

    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;

    public RouteOptions setTransportMode(TransportMode mode) {
        transportMode = mode;
        return this;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public RouteOptions setRouteType(Type type) {
        routeType = type;
        return this;
    }

    public Type getRouteType() {
        return routeType;
    }
}
