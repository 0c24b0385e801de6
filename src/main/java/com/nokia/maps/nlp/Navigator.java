/*
 * Wraps the SDK navigation manager for the natural-language layer. The constructor binds the map
 * and registers the SDK listeners. startWithRouter, or start once a route is set, runs doStart,
 * which sets up guidance and then starts real navigation or a simulation on the UI thread. SDK
 * callbacks become events on the four change notifiers and update the stored speed. The started
 * flag and router are the shared state: started gates the map-follow tasks and endNavigation, and
 * router must be non-null to start or to count as navigating. Most methods, and the end and
 * running-state callbacks, synchronize on the instance.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.guidance.LaneInformation;
import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteTta;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.NavigationManagerImpl;
import com.nokia.maps.UiDispatcher;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;

public class Navigator {
    private NavigationManager navigationManager;
    private IntentHandler nlpOwner;
    private Map map;
    private NlpRoute router = null;
    /**
     * True from start() until endNavigation clears it. While it is false, the map-follow tasks,
     * setMapFollowing and endNavigation do nothing.
     */
    private boolean started = false;
    /**
     * Read inside the task that doStart posts, to choose simulate over startNavigation. Changing
     * it during a session restarts navigation in the new mode.
     */
    private volatile boolean simulationMode = false;
    /**
     * The map view saved when following is switched off. A zoom of zero means nothing was saved,
     * so mapUpdateTask skips re-centering and restores road view with no delay.
     */
    private double savedZoom = 0;
    private float savedOrientation = 0;
    private float savedTilt = 0;
    private double currentSpeed = 0;

    /**
     * Listeners get this navigator and a Boolean: true when audio feedback starts, false when it
     * ends.
     */
    final ChangeNotifier audioEvents = new ChangeNotifier();
    /**
     * Listeners get this navigator, the current NlpRoute as the value, and the SDK's new route as
     * the details.
     */
    final ChangeNotifier rerouteEvents = new ChangeNotifier();
    /**
     * Fired with a null value only when the SDK reports the RUNNING state.
     */
    final ChangeNotifier runningStateEvents = new ChangeNotifier();
    /**
     * Fired from endNavigation once per started session, whether the SDK ended it or the start
     * failed.
     */
    final ChangeNotifier stopEvents = new ChangeNotifier();

    /**
     * Switches back to road view following once the map center fly time has passed.
     */
    final Runnable roadViewTask = new Runnable() {
        @Override
        public void run() {
            // Checked when the task runs, because it is posted with a delay and the session may
            // have ended in between.
            if (!started)
                return;
            navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.ROADVIEW);
        }
    };

    /**
     * Re-centers the map using the saved zoom, orientation and tilt, then switches back to road view following.
     */
    final Runnable mapUpdateTask = new Runnable() {
        @Override
        public void run() {

            if (!started)
                return;

            // Without a location provider there is no position to center on, so road view
            // following is not restored either.
            if (nlpOwner.getLocationProvider() == null)
                return;

            // The delay stays 0 when no view was saved, so road view is set on the next UI turn.
            // Otherwise it waits s_mapCenterFlyTimeMs so the BOW animation can finish first.
            int delay = 0;
            if (savedZoom != 0) {
                delay = Settings.s_mapCenterFlyTimeMs;

                map.setCenter(nlpOwner.getLocationProvider().getPosition(), Map.Animation.BOW, savedZoom, savedOrientation, savedTilt);
            }

            // Wait for map center fly time then set map following mode
            UiDispatcher.postDelayed(roadViewTask, delay);
        }
    };

    // Replaces the text to be spoken with its corrected form
    private ChangeNotifier.ChangeListener ttsCorrector = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object o, Object o1) {
            // The notifier's second argument is used as a mutable buffer of the text to speak. Its
            // content is replaced in place with Checks.correctTtsText of the old text, so the
            // holder of the buffer reads the corrected form.
            StringBuilder sb = (StringBuilder) o1;
            String previous = sb.toString();
            sb.delete(0, previous.length());
            sb.append(Checks.correctTtsText(previous));
            return true;
        }
    };

    /**
     * Each listener is passed as a WeakReference, so the final fields of this navigator are what
     * keep them reachable. Registration happens once, from the constructor.
     */
    private void registerListeners() {
        navigationManager.addNavigationManagerEventListener(new WeakReference<>(navigationManagerListener));
        navigationManager.addPositionListener(new WeakReference<>(positionListener));
        navigationManager.addLaneInformationListener(new WeakReference<>(laneInformationListener));
        navigationManager.addManeuverEventListener(new WeakReference<>(maneuverEventListener));
        navigationManager.addNewInstructionEventListener(new WeakReference<>(newInstructionListener));
        navigationManager.addGpsSignalListener(new WeakReference<>(gpsSignalListener));
        navigationManager.addRerouteListener(new WeakReference<>(rerouteListener));
        navigationManager.addAudioFeedbackListener(new WeakReference<>(audioFeedbackListener));

        // The correction listener is added only if the setting is on when the navigator is built.
        if (Settings.s_useTtsCorrection) {
            NavigationManagerImpl.getInstance().getVoiceOutput().textNotifier.addListener(ttsCorrector);
        }
    }

    /**
     * Gets the SDK singleton first, because setMap needs it. setMap pauses and resumes only while
     * navigating, so at construction it just hands the map to the SDK.
     */
    Navigator (IntentHandler nlp, Map map) {
        nlpOwner = nlp;
        navigationManager = NavigationManager.getInstance();
        setMap(map);
        registerListeners();
    }

    /**
     * Idempotent per session: it notifies stopEvents, clears started and drops the route. After
     * it, hasRoute and isNavigating return false until a new route is set.
     */
    private void endNavigation () {
        if (started) {
            stopEvents.notifyChange(this, null);
            started = false;
            router = null;
        }
    }

    private final NavigationManager.AudioFeedbackListener audioFeedbackListener = new NavigationManager.AudioFeedbackListener() {
        @Override
        public void onAudioEnd () {
            audioEvents.notifyChange(Navigator.this, false);
        }

        @Override
        public void onAudioStart () {
            audioEvents.notifyChange(Navigator.this, true);
        }
    };

    private final NavigationManager.GpsSignalListener gpsSignalListener = new NavigationManager.GpsSignalListener() {
        @Override
        public void onGpsLost () {
        }

        @Override
        public void onGpsRestored () {
        }
    };

    private final NavigationManager.NewInstructionEventListener newInstructionListener = new NavigationManager.NewInstructionEventListener() {
        @Override
        public void onNewInstructionEvent () {
        }
    };

    private final NavigationManager.LaneInformationListener laneInformationListener = new NavigationManager.LaneInformationListener() {
        @Override
        public void onLaneInformation (List<LaneInformation> list, RoadElement roadElement) {
        }
    };

    /**
     * Only logs the next maneuver's turn and action. No event is raised for maneuvers.
     */
    private final NavigationManager.ManeuverEventListener maneuverEventListener = new NavigationManager.ManeuverEventListener() {
        @Override
        public void onManeuverEvent () {
            Maneuver maneuver = navigationManager.getNextManeuver();
            if (maneuver != null) {
                Maneuver.Action action = maneuver.getAction();
                Log2.debug("here_nlp","Turn:" + maneuver.getTurn().name() + " Action:" + action.name());
            }
        }
    };

    private final NavigationManager.NavigationManagerEventListener navigationManagerListener = new NavigationManager.NavigationManagerEventListener() {
        @Override
        public void onEnded (NavigationManager.NavigationMode navMode) {
            // The destination is logged before endNavigation, because endNavigation sets router to
            // null.
            synchronized (Navigator.this) {
                if (router != null)
                    Log2.info("here_nlp", "*** Navigation stopped. Destination :" + router.getDestination());

                endNavigation();
            }
        }

        @Override
        public void onRunningStateChanged () {
            // Every state change is logged, but only entering RUNNING is broadcast on
            // runningStateEvents.
            synchronized (Navigator.this) {
                Log2.info("here_nlp", "*** Navigation STATE changed to :" + navigationManager.getRunningState().toString());
                if ( navigationManager.getRunningState() == NavigationManager.NavigationState.RUNNING ) {
                    runningStateEvents.notifyChange(Navigator.this, null);
                }
            }
        }

        @Override
        public void onStopoverReached (int index) {
            // With a valid route, it removes the route's stopover at position 0 and logs it with
            // the index the SDK reported. A failed removal is logged as an error and nothing else
            // changes.
            if (Checks.isValidRoute(router)) {
                NlpPlace stp = router.getStopover(0);
                if ( ! router.removeStopover(stp) ) {
                    Log2.error ("here_nlp", "Failed to remove stopover "+index+": "+stp.getTitle());
                    return;
                }
                Log2.debug("here_nlp", "Reached stopover "+index+": " + stp.getTitle());
            }
        }
    };

    private final NavigationManager.PositionListener positionListener = new NavigationManager.PositionListener() {
        @Override
        public void onPositionUpdated(final GeoPosition position) {
            double s = position.getSpeed();
            // Readings of 10000 or more are ignored and the previous value is kept. For example,
            // 13.9 is stored while 10000 is dropped.
            if (s < 10000)
                currentSpeed = s;
        }
    };

    private final NavigationManager.RerouteListener rerouteListener = new NavigationManager.RerouteListener() {
        @Override
        public void onRerouteBegin () {
        }

        @Override
        public void onRerouteEnd (final RouteResult routeResult) {
            // A reroute is reported only while a route is held here, so it is dropped after
            // endNavigation.
            if (router != null) {
                rerouteEvents.notifyChangeWithDetails(Navigator.this, router, routeResult.getRoute());
            }
        }

        @Override
        public void onRerouteFailed () {
        }
    };

    synchronized double getAverageSpeed () {
        return navigationManager.getAverageSpeed();
    }

    synchronized int getDestinationDistance () {
        // The SDK distance is cast to int, which truncates toward zero; 1234.9 becomes 1234.
        return (int) navigationManager.getDestinationDistance();
    }

    synchronized int getElapsedDistance () {
        return (int) navigationManager.getElapsedDistance();
    }

    synchronized NlpPlace getNextManeuverInfo () {
        // Returns null unless navigating and the SDK has a next maneuver. The result carries that
        // maneuver and its distance for getDistance.
        if (isNavigating() && navigationManager.getNextManeuver() != null) {
            return new NlpPlace(navigationManager.getNextManeuver(), navigationManager.getNextManeuverDistance());
        }
        return null;
    }

    synchronized boolean isStarted () {
        return started;
    }

    synchronized boolean isNavigating () {
        // All three must hold: a route is held here, the SDK state is not IDLE, and the SDK is in
        // NAVIGATION mode. In any other mode, pause, resume, repeatVoice and stopTts do nothing.
        return (
                (router != null)
                && (navigationManager.getRunningState() != NavigationManager.NavigationState.IDLE)
                && (navigationManager.getNavigationMode() == NavigationManager.NavigationMode.NAVIGATION)
        );
    }

    synchronized void pause () {
        if (isNavigating()) {
            navigationManager.pause();
        }
    }

    synchronized void repeatVoice () {
        if (isNavigating()) {
            navigationManager.repeatVoiceCommand();
        }
    }

    synchronized void resume () {
        if (isNavigating()) {
            navigationManager.resume();
        }
    }

    /**
     * Acts only when started is set, and returns whether it stopped the audio player and the SDK.
     * It never clears started or router itself; only endNavigation does that.
     */
    synchronized boolean stop2 () {
        Log2.info("here_nlp", "Navigator - stop");
        if ( isStarted() ) {
            Log2.info("here_nlp", "*** NAV Stop - sdk was navigating");
            navigationManager.getAudioPlayer().stop();
            navigationManager.stop();
            return true;
        } else {
            Log2.info("here_nlp", "*** NAV Stop: SDK do nothing; Either the app was navigating OR navigation was not in progress");
            return false;
        }
    }

    /**
     * Returns the duration of a TTA for traffic mode t. Any index other than the special one reads
     * the held route's TTA at index i. It returns -1 when no valid route is held or the SDK has no
     * TTA.
     */
    synchronized int getTtaDuration (int i, Route.TrafficPenaltyMode t) {
        if (!Checks.isValidRoute(router)) {
            return -1;
        }

        RouteTta tta = null;
        // this index asks the navigation manager for the TTA of the whole remaining route
        if (i == 268435455) {
            tta = navigationManager.getTta(t, true);
            if (tta == null) {
                return -1;
            }
            return tta.getDuration();
        }
        tta = router.getRoute().getTta(t, i);
        if (tta == null) {
            return -1;
        }
        return tta.getDuration();
    }

    /**
     * The pause and resume around the SDK swap take effect only while navigating. Returns this for
     * chaining.
     */
    public synchronized Navigator setMap (Map m) {
        map = m;
        pause();
        navigationManager.setMap(m);
        resume();
        return this;
    }

    public synchronized Navigator setSimulationMode (boolean sm) {
        // A change during a session keeps the route in a local, stops the SDK and calls
        // startWithRouter again, which posts a start that reads the new flag. Otherwise only the
        // flag is stored, to apply at the next start.
        if (started && (simulationMode != sm)) {
            NlpRoute r = router;
            simulationMode = sm;
            stop2();
            startWithRouter(r);
        } else {
            simulationMode = sm;
        }
        return this;
    }

    synchronized boolean hasRoute () {
        return router != null;
    }

    /**
     * The last speed reported while navigating, in meters per second.
     */
    synchronized double getSpeed () {
        return currentSpeed;
    }

    synchronized NlpRoute getRouter () {
        return router;
    }

    public void setTtsSpeechRate2 (float value)
    {
        navigationManager.getAudioPlayer().setTtsSpeechRate(value);
    }

    /**
     * Only stores the route. Navigation begins when start() is called.
     */
    synchronized void setRouter (NlpRoute r) {
        router = r;
    }

    /**
     * Both tasks are cancelled first, so only the newest request runs. Following posts
     * mapUpdateTask after delay ms. Manual mode saves zoom, orientation and tilt for a later
     * re-centering and stops the SDK from moving the map.
     */
    synchronized void setMapFollowing (boolean follow, int delay) {
        if (!started) {
            return;
        }

        UiDispatcher.cancel(mapUpdateTask);
        UiDispatcher.cancel(roadViewTask);

        if (follow) {
            UiDispatcher.postDelayed(mapUpdateTask, delay);
        } else { // manual mode
            savedZoom = map.getZoomLevel();
            savedOrientation = map.getOrientation();
            savedTilt = map.getTilt();
            navigationManager.setMapUpdateMode(NavigationManager.MapUpdateMode.NONE);
        }
    }

    public synchronized void start () {
        Log2.info("here_nlp", "Navigator - start");
        if (router == null) {
            Log2.error ("here_nlp", "Cannot start navigation without router");
            return;
        }

        // started is set before doStart, so the posted start task and any map-follow calls see a
        // live session. Without a route, it logs an error and changes nothing.
        started = true;
        doStart();
    }

    synchronized void zoomIn (float f) {
        // Uses the road view's own zoom step when the SDK has one. Otherwise it animates the map
        // to level f.
        NavigationManager.RoadView roadView = navigationManager.getRoadView();
        if (roadView != null) {
            roadView.zoomIn();
        } else {
            map.setZoomLevel(f, Map.Animation.LINEAR);
        }
    }

    public synchronized void startWithRouter (NlpRoute r) {
        setRouter(r);
        start();
    }

    public synchronized boolean setSpeedWarning (boolean enable) {
        return navigationManager.setSpeedWarningEnabled(enable);
    }

    public void stopTts ()
    {
        if ( isNavigating() ) {
            navigationManager.getAudioPlayer().stop();
        }
    }

    synchronized void zoomOut (float f) {
        NavigationManager.RoadView roadView = navigationManager.getRoadView();
        if (roadView != null) {
            roadView.zoomOut();
        } else {
            map.setZoomLevel(f, Map.Animation.LINEAR);
        }
    }

    synchronized void doStart () {
        Log2.info("here_nlp", "Navigator - doStart");
        if (router == null) {
            return;
        }

        // Tilt, natural guidance (junction, traffic light, stop sign), traffic avoidance and
        // volume are set on the calling thread, before the posted start.
        map.setTilt((float)Settings.s_defaultMapTilt);
        navigationManager.setNaturalGuidanceMode(EnumSet.of(NavigationManager.NaturalGuidanceMode.JUNCTION,
                NavigationManager.NaturalGuidanceMode.TRAFFIC_LIGHT,
                NavigationManager.NaturalGuidanceMode.STOP_SIGN
        ));

        navigationManager.setTrafficAvoidanceMode(Settings.s_trafficAvoidanceMode);
        navigationManager.getAudioPlayer().setVolume(-1);
        // The start runs later on the UI thread under the same lock, so simulationMode is read
        // then, not at this call. If it fails, stop2 and endNavigation undo the session and fire
        // stopEvents.
        UiDispatcher.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Navigator.this) {
                    Log2.info("here_nlp", "Navigator - UIDispatcher.postEvent startNavigation");
                    if (simulationMode ? !startSimulation() : !startNavigation()) {
                        stop2();
                        endNavigation();
                    }
                }
            }
        });
    }

    private synchronized boolean startNavigation() {
        Log2.info("here_nlp", "Navigator - startNavigation");
        if (router == null) {
            return false;
        }

        // Starts guidance on the held route. The error is logged before it is checked.
        NavigationManager.Error err = navigationManager.startNavigation(router.getRoute());
        Log2.debug("here_nlp", "Started REAL NAVIGATION mode error:" + err.toString());
        // Any returned error counts as failure. Only OPERATION_NOT_ALLOWED is reported to the user.
        if (err != NavigationManager.Error.NONE) {
            if (err == NavigationManager.Error.OPERATION_NOT_ALLOWED) {
                nlpOwner.getSpeechOutput().show(Strings.s_errorAccessDenied);
            }
            return false;
        }
        return true;
    }

    private synchronized boolean startSimulation() {
        if (router == null) {
            return false;
        }

        // Any transport mode other than CAR uses the default walking speed; only car routes use
        // the default driving speed.
        int sp = router.getRoute().getRoutePlan().getRouteOptions().getTransportMode() != RouteOptions.TransportMode.CAR ?
        Settings.s_defaultWalkSpeedMpS : Settings.s_defaultDriveSpeedMpS;
        NavigationManager.Error err = navigationManager.simulate(router.getRoute(), sp);
        Log2.debug("here_nlp","Start SIMULATION mode error:" + err.toString());
        // Unlike startNavigation, a failure here shows nothing to the user; the caller only undoes
        // the session.
        return err == NavigationManager.Error.NONE;
    }
}
