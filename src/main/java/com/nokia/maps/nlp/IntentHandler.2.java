package com.nokia.maps.nlp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.Error;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Nlp;
import com.here.android.mpa.routing.Route;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.DelayedTasks;
import com.nokia.maps.Log2;
import com.nokia.maps.annotation.HybridPlus;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

@HybridPlus
public class IntentHandler
{
    /**
     * Flag bits are distinct powers of two, so callers combine them with | and showRouteInfo tests
     * each one with &.
     */
    static int FLAG_BASE = 0x00000001;
    static int FLAG_2    = 0x00000002;
    static int FLAG_4    = 0x00000004;
    static int FLAG_8    = 0x00000008;
    static int FLAG_16   = 0x00000010;
    static int FLAG_32   = 0x00000020;
    static int FLAG_64   = 0x00000040;
    static int FLAG_128  = 0x00000080;

    private static volatile Navigator instance = null;
    private NlpImpl nlpImpl = null;
    private Map map = null;
    private volatile boolean ready = false;
    private volatile Handler handler = null;
    private ContactsLoader locationProvider = null;
    private SpeechSynthesizer navigationSource = null;
    private DeviceInfo dialogState = null;
    private final ArrayList<IntentionState> pendingIntentions = new ArrayList<>();
    private Context context = null;
    private volatile String lastUtterance = "";
    private NlpPlace currentPlace = null;
    private AudioManager audioManager = null;
    private TrafficController announcer = null;
    private boolean delayedNavigation = false;
    private boolean enabled = true;
    private boolean awaitingUserResponse = false;
    private boolean routeReady = false;
    private NavMode navMode = NavMode.NAV_SDK;
    private CollectionWrapper collectionCache = null;

    /**
     * Completion listener for place finders. Events with a null source are ignored, and it always
     * returns false.
     */
    private final ChangeNotifier.Listener resultListener = new ChangeNotifier.Listener() {
        @Override
        public boolean onEvent(Object o1, Object o2)
        {
            if (o1 != null)
            {
                PlaceFinder finder = (PlaceFinder) o1;
                IntentHandler.this.onFinderResult(finder);
            }
            return false;
        }
    };

    /**
     * Runs the before and after hooks around replacing the route held by the NlpRoute: o2 is that
     * NlpRoute and o3 is the new Route.
     */
    private final ChangeNotifier.Callback routeUpdateCallback = new ChangeNotifier.Callback() {
        @Override
        public Object call(Object o1, Object o2, Object o3)
        {
            NlpRoute routeInfo = (NlpRoute) o2;
            Route route = (Route) o3;
            IntentHandler.this.beforeRouteUpdate(routeInfo);
            routeInfo.setRoute(route);
            IntentHandler.this.afterRouteUpdate(routeInfo);
            return null;
        }
    };

    private final ChangeNotifier.Observer routingStartedListener = new ChangeNotifier.Observer() {
        @Override
        public boolean update(Object o1, Object o2)
        {
            Log2.d("here_nlp", "*** ROUTING IS STARTED");
            IntentHandler.this.nlpImpl.routingStartedNotifier.notifyListeners(null, null);
            return false;
        }
    };

    public static class PlacePair
    {
        NlpPlace first;
        NlpPlace second;
        int count;

        PlacePair(NlpPlace p1, NlpPlace p2, int i)
        {
            first = p1;
            second = p2;
            count = i;
        }
    }

    public static class CandidatePair
    {
        NlpPlace first;
        NlpPlace second;
        int count;

        CandidatePair(NlpPlace p1, NlpPlace p2, int i)
        {
            first = p1;
            second = p2;
            count = i;
        }
    }

    public static class ErrorMessage
    {
        Error error;
        String message;
        String address;

        ErrorMessage(Error e, String a1, String a2)
        {
            error = e;
            message = a1;
            address = a2;
        }
    }

    public static class ErrorLocation
    {
        Error error;
        GeoCoordinate location;
        String address;

        ErrorLocation(Error e, GeoCoordinate a1, String a2)
        {
            error = e;
            location = a1;
            address = a2;
        }
    }

    public static class ErrorFlag
    {
        Error error;
        boolean flag;
        String message;

        ErrorFlag(Error e, boolean f, String m)
        {
            error = e;
            flag = f;
            message = m;
        }
    }

    public static class ErrorIntention
    {
        Error error;
        Intention.Field field;
        Intention.Value value;

        ErrorIntention(Error e, Intention.Field f, Intention.Value v)
        {
            error = e;
            field = f;
            value = v;
        }
    }

    private enum CollectionAction {
        COPY, RENAME;

        public static CollectionAction[] allValues()
        {
            return values().clone();
        }
    }

    private enum NavMode {
        NAV_SDK, NAV_APP, NAV_APP_WITH_SDK_FEEDBACK;
    }

    /**
     * A request marked USE_LAST_INTENT takes its FUNCTION from the previous intention. The marker
     * is removed before dispatch, so the re-dispatched state no longer carries it.
     */
    private boolean applyLastIntent()
    {
        if (getActiveFunctionState().isSet(Intention.Field.USE_LAST_INTENT))
        {
            getActiveFunctionState().setValue(Intention.Field.FUNCTION, getLastIntention().getValue(Intention.Field.FUNCTION));
            getActiveFunctionState().remove(Intention.Field.USE_LAST_INTENT);
            onIntent(getActiveFunctionState());
            return true;
        }
        return false;
    }

    /**
     * A follow-up question after a PLACE_INFO answer: the new request has target text but no
     * resolved target. It is dispatched again as PLACE_INFO on a copy, so the active state is left
     * unchanged.
     */
    private boolean handlePlaceInfo()
    {
        if (getLastIntention().isFunction(Intention.Function.PLACE_INFO) &&
            hasField(getLastIntention(), Intention.Field.TARGET) &&
            !hasField(getActiveFunctionState(), Intention.Field.TARGET) &&
            getActiveFunctionState().hasText(Intention.Field.TARGET) &&
            Checks.hasText(getTargetText()))
        {
            IntentionState intnt = new IntentionState(getActiveFunctionState());
            intnt.setFunction(Intention.Function.PLACE_INFO);
            onIntent(intnt);
            return true;
        }
        return false;
    }

    /**
     * Only applies while a reply from the user is awaited. An answer without a target inherits the
     * previous function, here ROUTE_FROM_TO.
     */
    private boolean handleRouteFromTo()
    {
        if (awaitingUserResponse &&
            getLastIntention().isFunction(Intention.Function.ROUTE_FROM_TO) &&
            hasField(getLastIntention(), Intention.Field.TARGET) &&
            !hasField(getActiveFunctionState(), Intention.Field.TARGET))
        {
            IntentionState intnt = new IntentionState(getActiveFunctionState());
            intnt.setValue(Intention.Field.FUNCTION, getLastIntention().getValue(Intention.Field.FUNCTION));
            onIntent(intnt);
            return true;
        }
        return false;
    }

    private boolean showPoiCollection()
    {
        if (getActiveFunctionState().isFunction(Intention.Function.POI) &&
            (getActiveFunctionState().isSet(Intention.Field.COLLECTION_NAME) ||
            getActiveFunctionState().isValue(Intention.Field.FROM, Intention.Value.COLLECTION_OBJ) ||
            hasValue(Intention.Value.COLLECTION_OBJ)))
        {
            String targetText;
            String collectionName;
            ArrayList<NlpPlace> matches = new ArrayList<>();
            ArrayList<String> collectionNames = new ArrayList<>();
            boolean notFound = false;

            // Placeholder words such as "it" or "there" cannot select a collection, so the user
            // gets a reply and nothing is shown.
            if (hasValue(Intention.Value.IT_OR_THERE))
            {
                replyText(Strings.s_notSureWhatToShow);
                return true;
            }

            targetText = getTargetText();
            // When the collection itself is the object, the target text is dropped, so every place
            // in the chosen collections is listed.
            if (hasValue(Intention.Value.COLLECTION_OBJ))
            {
                targetText = null;
            }

            collectionName = getFieldValue(Intention.Field.COLLECTION_NAME);
            if (Checks.hasText(collectionName))
            {
                collectionNames.add(collectionName);
            }

            if (Checks.hasText(targetText))
            {
                NlpPlace place;

                // With no collection named, every collection containing the target text is
                // searched. A named collection limits the search to that one.
                if (!Checks.hasText(collectionName))
                {
                    List<String> matchCollNames =
                        collectionCache.findCollectionsContaining(targetText);
                    if (matchCollNames != null &&
                        !matchCollNames.isEmpty())
                    {
                        collectionNames.addAll(matchCollNames);
                    }
                }

                for (String matchCollName : collectionNames)
                {
                    place = collectionCache.findPlace(matchCollName, targetText);
                    if (place == null)
                    {
                        // notFound only picks the wording of the reply. Places found in other
                        // collections are still shown.
                        notFound = true;
                    }
                    else
                    {
                        matches.add(place);
                    }
                }
            }
            else
            {
                if (!Checks.hasText(collectionName))
                {
                    List<String> matchCollNames =
                        collectionCache.getCollectionNames();
                    if (matchCollNames != null &&
                        !matchCollNames.isEmpty())
                    {
                        collectionNames.addAll(matchCollNames);
                    }
                }

                for (String matchCollName : collectionNames)
                {
                    ArrayList<NlpPlace> places =
                        collectionCache.getPlaces(matchCollName);
                    if (places == null)
                    {
                        notFound = true;
                    }
                    else
                    {
                        matches.addAll(places);
                    }
                }
            }

            if (!Checks.hasItems(matches))
            {
                String out;

                if (Checks.hasText(targetText))
                {
                    out = String.format(Strings.s_couldNotFindPlaceWithName, targetText);
                }
                else
                {
                    String tmpl = Strings.s_collectionIsEmpty;
                    // When a lookup returned null, the reply says the collection was not found.
                    // Otherwise it says the collection is empty.
                    if (notFound)
                    {
                        tmpl = Strings.s_collectionNotFound;
                        out = String.format(tmpl,emptyIfNull(collectionName));
                    }
                    else
                    {
                        out = String.format(tmpl,emptyIfNull(collectionName));
                    }
                }
                replyText(out);
                return true;
            }

            GeoBoundingBox bb = boundingBoxOf(matches);

            if (Checks.isPresent(bb))
            {
                boolean batch = false;
                setRunning(batch);

                PlaceFinder finder = PlaceFinder.createFromPlaces(matches).
                    setIntentionField(Intention.Field.TARGET).setSimulated(!batch).
                    addInterceptor(replyListener).
                    addCompletionListener(resultListener);

                FinderRegistry.storeFinder(finder);
                showFinderOnMap(finder);

                // Zooming happens only when a bounding box exists, and it uses the box merged from
                // all matches.
                map.zoomTo(bb, Map.Animation.BOW, 0.0f);
            }

            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the request refers to a route object. An active route is dropped.
     * Otherwise the top finder's subject becomes a show-only ROUTE_FROM_TO target.
     */
    private boolean showActiveRoute()
    {
        if (!hasValue(Intention.Value.ROUTE_OBJ))
        {
            return false;
        }

        NlpRoute activeRouteInfo =
            currentRoute();

        if (activeRouteInfo != null)
        {
            dropRoute(activeRouteInfo);
        }
        else
        {
            PlaceFinder finder = FinderRegistry.getTopFinder();

            if (finder != null && getLastIntention() != null)
            {
                IntentionState nextIntention = new IntentionState(getActiveFunctionState());

                nextIntention.setFunction(Intention.Function.ROUTE_FROM_TO);
                // Clears any earlier target so that only the finder's subject text remains as the
                // target.
                nextIntention.remove(Intention.Field.TARGET);
                nextIntention.setText(Intention.Field.TARGET,
                    finder.getSubject());
                nextIntention.setValue(Intention.Field.SHOW_ROUTE_ONLY, Intention.Value.TRUE);
                nextIntention.complete();
                onIntent(nextIntention);
            }
            else
            {
                replyText(Strings.s_dontSeeActiveRoute);
            }
        }
        return true;
    }

    //
    // Swallows a repeated activation key press within the sticky key timeout.
    //
    private boolean checkStickyKey()
    {
        // routeReady is the sticky-key flag here. The first press sets it and schedules its reset
        // after s_stickyKeyTimeoutMs. Presses arriving before the reset are swallowed.
        if (!routeReady)
        {
            routeReady = true;
            DelayedTasks.postDelayed(new Runnable() {

                @Override
                public void run() {
                    IntentHandler.this.routeReady = false;
                }

            }, Settings.s_stickyKeyTimeoutMs);

            return false; // ignore activation
        }

        // ignore further key clicks
        Log2.e("here_nlp", "*** STICKY ACTIVATION KEY");
        return true;
    }

    /**
     * True only when the previous intention was a Q_YES.
     */
    private boolean isCollectionBusy()
    {
        return getLastIntention().isFunction(Intention.Function.Q_YES);
    }

    /**
     * Distance and time queries, and delayed navigation, are never suppressed. A pending
     * ROUTE_FROM_TO suppresses the route unless it is marked SHOW_ROUTE_ONLY. With no such
     * intention, the route is suppressed.
     */
    private boolean isRouteSuppressed()
    {
        if (getActiveFunctionState().isFunction(Intention.Function.DISTANCE_FROM_TO) ||
            getActiveFunctionState().isFunction(Intention.Function.TIME_FROM_TO) ||
            delayedNavigation)
        {
            return false;
        }

        IntentionState routeIntnt = findFunctionState(Intention.Function.ROUTE_FROM_TO);
        if (routeIntnt != null)
        {
            return !routeIntnt.isValue(Intention.Field.SHOW_ROUTE_ONLY, Intention.Value.TRUE);
        }
        return true;
    }

    /**
     * A null route means the current route. The index is the distance value minus the current
     * step, clamped at zero. For example, 120 − 150 gives 0.
     */
    private int findRouteIndex(NlpRoute r, int meters)
    {
        NlpRoute route = r == null?currentRoute():r;
        int at = (int) route.getDistance(meters) -
            getCurrentStep();
        if (at < 0) at = 0;
        return at;
    }

    private int findRouteIndexWithPenalty(NlpRoute r, int meters, Route.TrafficPenaltyMode penalty)
    {
        int result = -1;
        // -1 is mapped to 268435455, the same value passed to getDistance elsewhere when asking
        // about the whole route.
        int m = meters == -1 ? 268435455 :
                    meters;
        NlpRoute current = instance.getRoute();

        // The navigator's live remaining duration is used only while navigating this same route
        // for the whole distance. If it returns -1, the static route estimate is used instead. A
        // null route yields 0.
        if (instance.isNavigating() &&
            current != null && current.isSameAs(r) && m == 268435455)
        {

            result = instance.getRemainingDuration(m, penalty);
            if (result != -1) return result;
        }

        if (r != null)
        {
            result = r.getDuration(m, penalty);
        }
        else
        {
            result = 0;
        }
        return result;
    }

    /**
     * Returns null for a null or empty list. Otherwise each place gets a square box of
     * s_defaultGeoBoxSizeM, and all the boxes are merged into one.
     */
    private GeoBoundingBox boundingBoxOf(List<NlpPlace> places)
    {
        GeoBoundingBox result = null;
        if (places != null && !places.isEmpty())
        {
            ArrayList<GeoBoundingBox> bbs = new ArrayList<>();
            for (NlpPlace place : places)
            {
                bbs.add(new GeoBoundingBox(place.getCoordinate(), Settings.s_defaultGeoBoxSizeM, Settings.s_defaultGeoBoxSizeM));
            }
            result = GeoBoundingBox.mergeBoxes(bbs);
        }
        return result;
    }

    private GeoCoordinate parseCoordinate(String slice, String targetText)
    {
        // The favourite lookup runs only when the target text differs from the slice, ignoring
        // case. Otherwise the result is null.
        if (Checks.hasText(targetText) && slice.compareToIgnoreCase(targetText) != 0)
        {
            PlaceFinder finder = findFavourite(targetText);
            if (finder != null) return finder.getPlace().getCoordinate();
        }
        return null;
    }

    /**
     * Synchronized on this instance while walking pendingIntentions. A start outside 0..size-1
     * returns null.
     */
    private synchronized IntentionState findIntention(
            Intention.Function key, int start)
    {
        IntentionState result = null;
        if (start >= 0 && start < pendingIntentions.size())
        {
            ListIterator<IntentionState> p = pendingIntentions.listIterator(start);

            while (p.hasNext())
            {
                result = p.next();
                if (result.isFunction(key)) break;
            }
        }
        return result;
    }

    /**
     * CONSUMED switches to app navigation and PROCEED to SDK navigation. Any other reply keeps the
     * current mode, and a null reply resets it to NAV_SDK.
     */
    private NavMode mapReply(Nlp.Reply reply)
    {
        if (reply != null)
        {
            switch (reply)
            {
                case CONSUMED:
                    navMode = NavMode.NAV_APP;
                    break;
                case PROCEED:
                    navMode = NavMode.NAV_SDK;
                    break;
                default:
                    break;
            }
        }
        else
        {
            navMode = NavMode.NAV_SDK;
        }
        return navMode;
    }

    /**
     * The route group is marked completed and registered before the navigator takes the route.
     * Listeners are notified last, after the route is known.
     */
    private void addRouteMatches(Route route, ArrayList<NlpPlace> matches)
    {
        NlpRoute routeInfo = new NlpRoute(route, matches);
        RouteRequest routeGroup = new RouteRequest();
        routeGroup.addRoute(routeInfo);
        routeGroup.setCompleted();
        FinderRegistry.storeRouteGroup(routeGroup);
        routeInfo.setAppRoute(true); // app route

        instance.setRoute(routeInfo);

        Log2.e("here_nlp", "*** APP route known by NLP now");

        Log2.e("here_nlp", "*** Route type #:" +
            route.getRoutePlan().getRouteOptions().getRouteType().toString());
        Log2.e("here_nlp", "*** Route tr mode #:" +
            route.getRoutePlan().getRouteOptions().getTransportMode().toString());
        Log2.e("here_nlp", "*** Route places #:" +
            route.getRouteWaypoints().size());
        Log2.e("here_nlp", "*** Start:" +
            routeInfo.getStart().getName());
        Log2.e("here_nlp", "*** End:" +
                routeInfo.getEnd().getName());
        Log2.e("here_nlp", (FinderRegistry.findActiveNavigation() != null ? "*** Route is SHOWN" : "*** Route is NOT SHOWN???"));
        nlpImpl.appRouteNotifier.postToListeners(this, route);
    }

    private void startRouteCalc(PlaceFinder from, PlaceFinder via, PlaceFinder to, final boolean alternative)
    {
        // A lone stopover with no target is promoted to be the target.
        if (to == null && via != null)
        {
            via.setIntentionField(Intention.Field.TARGET);
            to = via;
            via = null;
        }

        NlpPlace entry = getEntryPlace(from);

        replyText(Strings.s_calculatingTheRoute);
        RouteRequest routeRequest =
        new RouteRequest().
            setDoneListener(routingDoneListener).
            setStartedListener(routingStartedListener).
            setAlternative(alternative).
            setFrom(entry).
            setTo(to).
            setTrafficMode(getTrafficMode()).
            setTransportMode(getTransportMode2()).
            setRouteType(getRouteType2());
        // The stopover is kept only if the route combinations stay within s_maxRoutesToCalculate,
        // or if either side has a single result. For example, 3 × 4 = 12 is checked against that
        // limit.
        if (Checks.isPresent(via) &&
            (via.getResultCount() * to.getResultCount() <= Settings.s_maxRoutesToCalculate ||
                via.getResultCount() == 1 ||
                to.getResultCount() == 1))
        {
            routeRequest.setVia(via);
        }
        routeRequest.start();
    }

    private void startRouteCalcWith(PlaceFinder from, PlaceFinder via, PlaceFinder to, final boolean alternative,
                                    RouteRequest src)
    {
        // Without a base route, nothing is started and no reply is given.
        NlpRoute base = src.getRoute();
        if (!Checks.isPresent(base))
        {
            return;
        }

        // The existing route is extended only when it already contains the stopover or the target,
        // or when the request is ADD_STOPOVER. Otherwise a new route is calculated.
        NlpRoute newBase = !base.contains(via) && !base.contains(to) &&
            !getActiveFunctionState().isFunction(Intention.Function.ADD_STOPOVER) ? null : base;

        new RouteRequest(newBase).
            setDoneListener(routingDoneListener).
            setStartedListener(routingStartedListener).
            setAlternative(alternative).
            setFrom(getEntryPlace(from)).
            setVia(via).
            setTo(to).
            setTransportMode(getTransportMode2()).
            setTrafficMode(getTrafficMode()).
            setRouteType(getRouteType2()).
            start();
    }

    private void routeIntention(PlaceFinder topFinder, RouteRequest routeGroup)
    {
        // A failed search clears the pending intentions and stops. A finder moved to resolved also
        // ends this pass, before any route is calculated.
        if (!checkSearchResult(topFinder))
        {
            clearPending2();
            return;
        }

        if (moveFinderToResolved(topFinder))
        {
            return;
        }

        PlaceFinder from = findEntryByField(Intention.Field.FROM);
        PlaceFinder to = findEntryByField(Intention.Field.TARGET);
        PlaceFinder via = findEntryByField(Intention.Field.STOPOVER);

        boolean alternative = getActiveFunctionState().isValue(Intention.Field.ALTERNATIVE_ROUTE, Intention.Value.TRUE);

        if (routeGroup == null)
        {
            routeGroup = FinderRegistry.findActiveRouteGroup();
        }

        // An existing route group is reused only for non-alternative requests.
        if (Checks.isPresent(routeGroup) && !alternative)
        {
            startRouteCalcWith(from, via, to, false, routeGroup);
        }
        else
        {
            startRouteCalc(from, via, to, false);
        }
    }

    private void onRouteResult(RouteRequest routeGroup)
    {
        clearPending2();

        if (!Checks.isPresent(routeGroup))
        {
            replyText(Strings.s_routeCalculationFailed);
            if (routeGroup.getRouteCount() > 0)
            {
                hasRoute((NlpRoute) routeGroup.getRoutes().get(0));
            }
        }
        else
        {
            final int primaryFlags = FLAG_BASE;

            NlpRoute routeInfo = routeGroup.getRoute();
            nlpImpl.routeCalculatedNotifier.notifyListeners(this,
                new CandidatePair(getRouteOrigin(routeInfo), routeInfo.getEnd(), (int) routeInfo.getDistance(268435455)));

            int flags = primaryFlags;

            // With an explicit start, the start is announced with BASE|32 (0x21) and the end with
            // BASE|64|8 (0x49). Otherwise the end alone gets BASE|8 (0x09).
            if (routeInfo.getStart() != null && routeInfo.getStart().isExplicit())
            {
                flags |= FLAG_32;
                showRouteInfo(routeInfo, routeInfo.getStart(), flags);
                flags = primaryFlags | FLAG_64;
            }

            flags |= FLAG_8;
            showRouteInfo(routeInfo, routeInfo.getEnd(), flags);
        }
    }

    private void showRouteInfo(NlpRoute routeInfo, NlpPlace targetPlace, int primaryFlags)
    {
        if (!Checks.isPresent(routeInfo))
        {
            return;
        }

        int flags = primaryFlags;

        // Reply order follows these checks: traffic delay, then the stop, time, distance, arrival
        // and waypoints.
        if ((flags & FLAG_128) != 0)
        {
            replyText(getTrafficDelayText(routeInfo));
        }
        if (Checks.isPresent(targetPlace) && (flags & FLAG_BASE) != 0)
        {
            String stop = describeStop(routeInfo, targetPlace);
            Log2.e("here_nlp", "Toast routeInfo for: " + stop);
            if (targetPlace.isManeuver())
            {
                stop = Strings.s_nextManeuverIs + stop;
                replyText(stop);
            }
            else if (routeInfo.isStart(targetPlace))
            {
                if ((flags & FLAG_32) != 0)
                {
                    stop = Strings.s_from + stop;
                }
                replyText(stop);
            }
            else if (routeInfo.isEnd(targetPlace))
            {
                if (Checks.hasText(stop))
                {
                    // FLAG_64 marks an end that follows an announced start, so it is prefixed
                    // "towards" rather than "destination is".
                    if ((flags & FLAG_64) != 0)
                    {
                        stop = Strings.s_towards + stop;
                    }
                    else
                    {
                        Log2.e("here_nlp",Strings.s_destinationIs + stop);
                        stop = Strings.s_destinationIs + stop;
                    }
                    replyText(stop);
                }
            }
            else
            {
                stop = Strings.s_stopover + stop;
                replyText(stop);
            }
        }

        // Distance and duration are computed even when targetPlace is null or the BASE bit is
        // clear.
        int distM = routeInfo.getDistanceTo(targetPlace);
        int durationSec = findRouteIndexWithPenalty(routeInfo, distM, Settings.s_trafficPenaltyMode);
        if ((flags & FLAG_2) != 0)
        {
            replyText(Strings.s_estimatedTimeIs + Checks.formatDuration(durationSec));
        }
        if ((flags & FLAG_8) != 0)
        {
            String unitMeasure = Checks.isPresent(targetPlace) && targetPlace.isManeuver() ?
                    targetPlace.getDistanceText(getDistanceMeasure()) :
                    describeLegDistance(routeInfo, distM);
            if (Checks.hasText(unitMeasure))
            {
                replyText(Strings.s_travelDistanceIs + unitMeasure);
            }
        }
        if ((flags & FLAG_4) != 0 && durationSec > 0)
        {
            replyText(Strings.s_estimatedArrivalTime + Checks.formatClock(durationSec));
        }
        // FLAG_16 - list the route waypoints
        if ((flags & FLAG_16) != 0 && routeInfo.getWaypointCount() > 2)
        {
            announceRouteWaypoints(routeInfo);
        }
    }

    /**
     * Null or empty text is ignored. The duplicate test is a substring match on the comma-joined
     * list, so "afe" is skipped if "cafe" is already queued.
     */
    private void pushQuery(ArrayList<String> queries, String text)
    {
        if (queries != null && text != null)
        {
            if (text.isEmpty())
            {
                return;
            }
            String onQueries = TextUtils.join(",", queries);
            if (onQueries.contains(text))
            {
                return; // skip if already have this
            }
            // drop trailing queries that the new text already contains
            String first = queries.isEmpty() ? null : queries.get(queries.size() - 1);
            while (first != null && text.contains(first))
            {
                queries.remove(queries.size() - 1);
                first = queries.isEmpty() ? null : queries.get(queries.size() - 1);
            }
            queries.add(text);
        }
    }

    private void showRouteList(List<NlpPlace> myPlaces, int maxItems)
    {
        if (!Checks.hasItems(myPlaces)) return;
        // A maxItems of 0 means no limit. For example, five places with a limit of 3 give
        // "A\nB\nC", with no trailing newline.
        int maxItemCount = maxItems == 0 ? myPlaces.size():maxItems;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < myPlaces.size() && i < maxItemCount; ++i)
        {
            NlpPlace place = myPlaces.get(i);
            out.append(i != myPlaces.size() - 1 && i != maxItemCount - 1 ? place.getName() + "\n" :
                    place.getName());
        }
        replyText(Checks.normalize(out.toString()));
    }

    private void sendSms(boolean addCoordinate, final String recipient)
    {
        Error err = Error.NONE;
        GeoCoordinate coordinate = null;

        StringBuilder smsBody = new StringBuilder(Settings.s_smsPrefix);

        if (addCoordinate)
        {
            // The coordinate is appended as "latitude, longitude" directly after s_smsPrefix.
            coordinate = locationProvider.getCurrentPosition();
            smsBody.append(coordinate.getLatitude());
            smsBody.append(", ");
            smsBody.append(coordinate.getLongitude());
        }

        if (!Checks.isContextValid(context) ||
            !SmsReceiver.sendSms(context, recipient, smsBody.toString()))
        {
            err = Error.create(Error.FAILED, Strings.s_cannotSendSms);
        }

        if (err != Error.NONE)
        {
            replyText(err.getMessage());
        }
        // Listeners are notified on success and on failure. The coordinate is null when none was
        // requested.
        nlpImpl.smsSentNotifier.notifyListeners(this, new ErrorLocation(err, coordinate, recipient));
    }
}
