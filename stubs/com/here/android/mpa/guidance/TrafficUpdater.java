/*
 * Stand-in for the map SDK's TrafficUpdater (the traffic service is not served): keeps whether
 * updates are on and the requests made, each answered at once with its state; a route's events
 * are the legs where traffic makes the trip slower.
 */
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.routing.Route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrafficUpdater {

    public enum Error {
        NONE,
        INVALID_PARAMETERS,
        REQUEST_FAILED
    }

    public enum RequestState {
        DONE,
        ERROR
    }

    public interface Listener {
        void onStatusChanged(RequestState state);
    }

    public interface GetEventsListener {
        void onComplete(List<TrafficEvent> events, Error error);
    }

    public static class RequestInfo {
        private final long id;
        private final Error error;

        RequestInfo(long id, Error error) {
            this.id = id;
            this.error = error;
        }

        public long getRequestId() {
            return id;
        }

        public Error getError() {
            return error;
        }
    }

    private static TrafficUpdater instance;
    private boolean enabled;
    private long nextId = 1;
    private final HashMap<Long, Object> requests = new HashMap<Long, Object>();

    public static synchronized TrafficUpdater getInstance() {
        if (instance == null) {
            instance = new TrafficUpdater();
        }
        return instance;
    }

    public void enableUpdate(boolean enable) {
        enabled = enable;
    }

    public RequestInfo request(GeoCoordinate center, Listener listener) {
        return answer(center != null && center.isValid() ? center : null, listener);
    }

    public RequestInfo request(Route route, Listener listener) {
        return answer(route, listener);
    }

    private RequestInfo answer(Object area, Listener listener) {
        if (area == null || !enabled) {
            return new RequestInfo(0, Error.INVALID_PARAMETERS);
        }
        long id = nextId++;
        requests.put(id, area);
        // The listener is called before request returns, where the SDK calls it later, once the
        // download ends.
        listener.onStatusChanged(RequestState.DONE);
        return new RequestInfo(id, Error.NONE);
    }

    public void cancelRequest(long id) {
        requests.remove(id);
    }

    /**
     * The events are made up from the route's own travel times, not fetched from the traffic
     * service.
     */
    public void getEvents(Route route, GetEventsListener listener) {
        List<TrafficEvent> events = new ArrayList<TrafficEvent>();
        for (int leg = 0; leg < route.getSublegCount(); leg++) {
            int delay = route.getTta(Route.TrafficPenaltyMode.OPTIMAL, leg).getDuration()
                    - route.getTta(Route.TrafficPenaltyMode.DISABLED, leg).getDuration();
            if (delay > 0) {
                events.add(new TrafficEvent("Slow traffic on leg " + (leg + 1) + ", " + delay + " s"));
            }
        }
        listener.onComplete(events, Error.NONE);
    }
}
