/*
 * Stand-in for the map SDK's Route (its router is not served): a route through the plan's
 * waypoints, each leg as long as the great-circle distance between its ends, travelled at the
 * transport mode's average speed; with traffic penalties a car goes at 80% of that speed.
 */
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class Route {

    /** Asks for the whole route instead of one leg. */
    public static final int WHOLE_ROUTE = 0x0FFFFFFF;
    private static final double TRAFFIC_SPEED_SHARE = 0.8;

    public enum TrafficPenaltyMode {
        DISABLED,
        OPTIMAL,
        AVOID_LONG_TERM_CLOSURES
    }

    private final RoutePlan plan;
    private final double[] legLengths;

    private Route(RoutePlan plan) {
        this.plan = plan;
        List<GeoCoordinate> points = plan.getWaypoints();
        legLengths = new double[points.size() - 1];
        for (int i = 0; i < legLengths.length; i++) {
            legLengths[i] = points.get(i).distanceTo(points.get(i + 1));
        }
    }

    /** Routes the plan; null when it has fewer than two valid waypoints. */
    public static Route calculate(RoutePlan plan) {
        if (plan.getWaypoints().size() < 2) {
            return null;
        }
        for (GeoCoordinate c : plan.getWaypoints()) {
            if (c == null || !c.isValid()) {
                return null;
            }
        }
        return new Route(plan);
    }

    public RoutePlan getRoutePlan() {
        return plan;
    }

    public List<GeoCoordinate> getWaypoints() {
        return plan.getWaypoints();
    }

    public List<GeoCoordinate> getRouteWaypoints() {
        return plan.getWaypoints();
    }

    public int getSublegCount() {
        return legLengths.length;
    }

    /** Length in meters of one leg, or of the whole route. */
    public int getLength(int leg) {
        double length = 0;
        for (int i = 0; i < legLengths.length; i++) {
            if (leg == WHOLE_ROUTE || leg == i) {
                length += legLengths[i];
            }
        }
        return (int) length;
    }

    public RouteTta getTta(TrafficPenaltyMode mode, int leg) {
        RouteOptions.TransportMode transport = plan.getRouteOptions().getTransportMode();
        double speed = transport.speed;
        if (mode == TrafficPenaltyMode.OPTIMAL && transport == RouteOptions.TransportMode.CAR) {
            speed *= TRAFFIC_SPEED_SHARE;
        }
        return new RouteTta((int) Math.round(getLength(leg) / speed));
    }

    public GeoBoundingBox getBoundingBox() {
        List<GeoBoundingBox> boxes = new ArrayList<GeoBoundingBox>();
        for (GeoCoordinate c : plan.getWaypoints()) {
            boxes.add(new GeoBoundingBox(c, 0, 0));
        }
        return GeoBoundingBox.mergeBoxes(boxes);
    }
}
