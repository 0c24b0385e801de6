/*
 * Stand-in for the map SDK's NavigationManager (guidance is not served): keeps the state of one
 * navigation along a route (running, paused, stopped), measures the distance left from the
 * travelled distance, and tells its listeners when the state changes. It moves nowhere by itself.
 */
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteTta;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Only the NavigationManagerEventListener callbacks are kept and called. The other add…Listener
 * methods, setNaturalGuidanceMode, setTrafficAvoidanceMode and repeatVoiceCommand ignore their
 * arguments, where the SDK registers and uses them.
 */
public class NavigationManager {

    public enum Error {
        NONE,
        INVALID_PARAMETERS,
        OPERATION_NOT_ALLOWED
    }

    public enum NavigationState {
        IDLE,
        RUNNING,
        PAUSED
    }

    public enum NavigationMode {
        NONE,
        NAVIGATION,
        SIMULATION
    }

    public enum MapUpdateMode {
        NONE,
        ROADVIEW
    }

    public enum NaturalGuidanceMode {
        JUNCTION,
        TRAFFIC_LIGHT,
        STOP_SIGN
    }

    public enum TrafficAvoidanceMode {
        DISABLE,
        DYNAMIC
    }

    public interface NavigationManagerEventListener {
        void onEnded(NavigationMode mode);

        void onRunningStateChanged();

        void onStopoverReached(int index);
    }

    public interface PositionListener {
        void onPositionUpdated(GeoPosition position);
    }

    public interface LaneInformationListener {
        void onLaneInformation(List<LaneInformation> lanes, RoadElement road);
    }

    public interface ManeuverEventListener {
        void onManeuverEvent();
    }

    public interface NewInstructionEventListener {
        void onNewInstructionEvent();
    }

    public interface GpsSignalListener {
        void onGpsLost();

        void onGpsRestored();
    }

    public interface RerouteListener {
        void onRerouteBegin();

        void onRerouteEnd(RouteResult result);

        void onRerouteFailed();
    }

    public interface AudioFeedbackListener {
        void onAudioStart();

        void onAudioEnd();
    }

    /** The voice of the guidance. */
    public static class AudioPlayer {
        private float speechRate = 1.0f;
        private int volume = -1;
        private boolean playing;

        public void stop() {
            playing = false;
        }

        public void setTtsSpeechRate(float rate) {
            speechRate = rate;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }
    }

    /** The camera that follows the position while navigating. */
    public static class RoadView {
        private int zoomSteps;

        public void zoomIn() {
            zoomSteps++;
        }

        public void zoomOut() {
            zoomSteps--;
        }
    }

    private static NavigationManager instance;
    private final List<WeakReference<NavigationManagerEventListener>> eventListeners = new ArrayList<WeakReference<NavigationManagerEventListener>>();
    private final AudioPlayer audioPlayer = new AudioPlayer();
    private final RoadView roadView = new RoadView();
    private Route route;
    private NavigationState state = NavigationState.IDLE;
    private NavigationMode mode = NavigationMode.NONE;
    private MapUpdateMode mapUpdateMode = MapUpdateMode.ROADVIEW;
    private Map map;
    private double elapsed;
    private boolean speedWarning;

    public static synchronized NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    public Error startNavigation(Route route) {
        return start(route, NavigationMode.NAVIGATION);
    }

    /** Simulation runs the route like a navigation; the speed is not used by the stand-in. */
    public Error simulate(Route route, long speedMps) {
        return start(route, NavigationMode.NAVIGATION);
    }

    private Error start(Route route, NavigationMode mode) {
        if (route == null) {
            return Error.INVALID_PARAMETERS;
        }
        this.route = route;
        this.mode = mode;
        elapsed = 0;
        setState(NavigationState.RUNNING);
        return Error.NONE;
    }

    public void pause() {
        if (state == NavigationState.RUNNING) {
            setState(NavigationState.PAUSED);
        }
    }

    public void resume() {
        if (state == NavigationState.PAUSED) {
            setState(NavigationState.RUNNING);
        }
    }

    public void stop() {
        if (state == NavigationState.IDLE) {
            return;
        }
        NavigationMode ended = mode;
        route = null;
        mode = NavigationMode.NONE;
        setState(NavigationState.IDLE);
        for (NavigationManagerEventListener l : eventListeners()) {
            l.onEnded(ended);
        }
    }

    private void setState(NavigationState newState) {
        state = newState;
        for (NavigationManagerEventListener l : eventListeners()) {
            l.onRunningStateChanged();
        }
    }

    private List<NavigationManagerEventListener> eventListeners() {
        List<NavigationManagerEventListener> live = new ArrayList<NavigationManagerEventListener>();
        for (WeakReference<NavigationManagerEventListener> r : eventListeners) {
            if (r.get() != null) {
                live.add(r.get());
            }
        }
        return live;
    }

    public void repeatVoiceCommand() {
    }

    public NavigationState getRunningState() {
        return state;
    }

    public NavigationMode getNavigationMode() {
        return mode;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public RoadView getRoadView() {
        return state == NavigationState.IDLE ? null : roadView;
    }

    /**
     * The wholeRoute flag is ignored, so the time is always for the whole route, where the SDK
     * gives only the part still ahead when the flag is false.
     */
    public RouteTta getTta(Route.TrafficPenaltyMode penalty, boolean wholeRoute) {
        return route == null ? null : route.getTta(penalty, Route.WHOLE_ROUTE);
    }

    /** The next waypoint of the route ahead, or null when not navigating. */
    public Maneuver getNextManeuver() {
        if (route == null) {
            return null;
        }
        // This is always the last waypoint with ARRIVE, so a stopover is never the next maneuver
        // here, unlike the SDK's turn-by-turn maneuvers.
        int last = route.getWaypoints().size() - 1;
        return new Maneuver(route.getWaypoints().get(last), Maneuver.Action.ARRIVE);
    }

    public long getNextManeuverDistance() {
        return (long) getDestinationDistance();
    }

    public double getDestinationDistance() {
        return route == null ? 0 : Math.max(0, route.getLength(Route.WHOLE_ROUTE) - elapsed);
    }

    public double getElapsedDistance() {
        return elapsed;
    }

    /**
     * This is fixed at 0 here, where the SDK measures the speed while travelling.
     */
    public double getAverageSpeed() {
        return 0;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public void setMapUpdateMode(MapUpdateMode mode) {
        mapUpdateMode = mode;
    }

    public void setNaturalGuidanceMode(EnumSet<NaturalGuidanceMode> modes) {
    }

    public void setTrafficAvoidanceMode(TrafficAvoidanceMode mode) {
    }

    public boolean setSpeedWarningEnabled(boolean enabled) {
        speedWarning = enabled;
        return true;
    }

    public void addNavigationManagerEventListener(WeakReference<NavigationManagerEventListener> l) {
        eventListeners.add(l);
    }

    public void addPositionListener(WeakReference<PositionListener> l) {
    }

    public void addLaneInformationListener(WeakReference<LaneInformationListener> l) {
    }

    public void addManeuverEventListener(WeakReference<ManeuverEventListener> l) {
    }

    public void addNewInstructionEventListener(WeakReference<NewInstructionEventListener> l) {
    }

    public void addGpsSignalListener(WeakReference<GpsSignalListener> l) {
    }

    public void addRerouteListener(WeakReference<RerouteListener> l) {
    }

    public void addAudioFeedbackListener(WeakReference<AudioFeedbackListener> l) {
    }
}
