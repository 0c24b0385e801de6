package com.nokia.maps.nlp;

import android.media.AudioManager;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.Error;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Nlp;
import com.here.android.mpa.routing.Route;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.TaskDispatcher;
import com.nokia.maps.annotation.HybridPlus;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@HybridPlus
public class IntentHandler
{
    /**
     * Bit values that are combined with | into the flags passed to showRouteInfo.
     */
    static int FLAG_BASE = 1;
    static int FLAG_2 = 2;
    static int FLAG_8 = 8;
    static int FLAG_16 = 16;
    static int FLAG_32 = 32;
    static int FLAG_64 = 64;
    static int FLAG_128 = 128;

    private static volatile Navigator instance;

    private NlpImpl nlpImpl = null;
    private Map map = null;
    private volatile boolean ready = false;
    private ContactsLoader locationProvider = null;
    private SpeechSynthesizer navigationSource = null;
    private volatile ToastNotifier speechOutput = null;
    private DeviceInfo dialogState = null;
    private final ArrayList<IntentionState> pendingIntentions = new ArrayList<>();
    private boolean pendingFlag = false;
    private volatile String lastUtterance = "";
    private NlpPlace currentPlace = null;
    private AudioManager audioManager = null;
    private boolean enabled = true;
    private boolean resetPending = false;
    private final ArrayList<PlaceFinder> matchedItems = new ArrayList<>();
    private final ArrayList<PlaceFinder> candidateEntries = new ArrayList<>();
    private boolean stopPending = false;

    private enum NavMode { NAV_SDK, NAV_APP, NAV_APP_WITH_SDK_FEEDBACK }
    private NavMode navMode = NavMode.NAV_SDK;

    private CollectionWrapper collectionCache = null;

    private final ChangeNotifier.ResultCallback resultListener =
        new ChangeNotifier.ResultCallback() {
            @Override
            public boolean onResult(Object key, Object val2) {
                // A null key is ignored, and false is always returned.
                if (key != null) {
                    PlaceFinder entry = (PlaceFinder)key;
                    onSearchDone(entry);
                }
                return false;
            }
        };

    private final ChangeNotifier.Interceptor routeReadyListener =
        new ChangeNotifier.Interceptor() {
            @Override
            public Object intercept(Object res, Object key, Object val2) {
                // Handle the case of a completed route request
                NlpRoute route = (NlpRoute)key;
                Route routeInfo = (Route)val2;
                isRouteActive(route);
                route.setRoute(routeInfo);
                showRoute(route);
                return null;
            }
        };

    public static class PlacePair {
        NlpPlace first;
        NlpPlace second;
        int count;
        PlacePair(NlpPlace f, NlpPlace s, int c) { first = f; second = s; count = c; }
    }

    public static class CandidatePair {
        NlpPlace first;
        NlpPlace second;
        int count;
        CandidatePair(NlpPlace f, NlpPlace s, int c) { first = f; second = s; count = c; }
    }

    public static class ErrorMessage {
        Error error;
        String message;
        String address;
        ErrorMessage(Error err, String msg, String addr) {
            error = err; message = msg; address = addr;
        }
    }

    public static class ErrorLocation {
        Error error;
        GeoCoordinate location;
        String address;
        ErrorLocation(Error err, GeoCoordinate loc, String addr) {
            error = err; location = loc; address = addr;
        }
    }

    public static class ErrorFlag {
        Error error;
        boolean flag;
        String message;
        ErrorFlag (Error err, boolean fl, String msg) {
            error = err; flag = fl; message = msg;
        }
    }

    public static class ErrorIntention {
        Error error;
        Intention.Field field;
        Intention.Value value;
        ErrorIntention (Error err, Intention.Field fl,
            Intention.Value msg) {
            error = err; field = fl; value = msg;
        }
    }

    private enum CopyMode {
        COPY,
        RENAME;

        public static CopyMode[] copyOfValues() {
            return (CopyMode[]) values().clone();
        }
    }

    // Reports an incoming message, or shows the location it shares
    private void applyPair(String phoneNumber, final String text) {
        final ContactsReader.ContactEntry entry =
            FinderRegistry.findContactByPhone(phoneNumber);
        // Messages from senders not found in the contacts are ignored.
        if (entry == null) {
            return;
        }
        // find() accepts the prefix anywhere in the text, while the location pattern below must
        // match the whole text. DOTALL lets it span line breaks.
        Pattern posPattern = Pattern.compile(Settings.s_smsPrefix);
        Matcher m = posPattern.matcher(text);
        if (!m.find()) {
            String title = Strings.s_youHaveGotMessageFrom +
                (entry != null ? entry.names.get(0) : phoneNumber);
            replyText(title);
            if (Settings.s_readSms) {
                String message = text;
                replyText(message);
            }
            return;
        }
        String pattern = Settings.s_smsPrefix + Settings.s_sendLocationRegex;
        Pattern locationPattern = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = locationPattern.matcher(text);
        if (matcher.matches()) {
            // Groups 1 and 2 must capture decimal numbers, or parseDouble throws.
            String latitude = matcher.group(1);
            String longitude = matcher.group(2);
            GeoCoordinate coordinate = new GeoCoordinate(Double.parseDouble(latitude),
                Double.parseDouble(longitude));
            String name = entry.names.get(0);
            NlpPlace place = new NlpPlace(name, coordinate);
            PlaceFinder finder = PlaceFinder.createFromPlace(place);
            finder.setIntentionField(Intention.Field.TARGET);
            FinderRegistry.storeFinder(finder);
            showFinderOnMap(finder);
            String message = name + Strings.s_locationShownOnTheMap;
            replyText(message);
            return;
        }
        // A prefixed message that does not match the location pattern is answered through sendSms.
        sendSms(true, phoneNumber);
    }

    private void appendPlaces(List<NlpPlace> list) {
        showRouteList(list, 0);
    }

    private boolean isFunctionActive(Intention.Function function) {
        IntentionState intention = getActiveFunctionState();
        return intention.hasFunction(function);
    }

    private boolean navigateToEntry(PlaceFinder entry) {
        boolean result = false;
        if (Checks.isValid(entry)) {
            setRunning(false);
            NlpPlace place = entry.getCurrentPlace();
            result = previewOnMap(place);
        }
        return result;
    }

    private boolean removeFromRoute(NlpPlace target) {
        NlpRoute route = currentRoute();
        String message;
        if (route == null) {
            message = Strings.s_notSureWhatToRemove;
        } else {
            if (route.removeWaypoint(target)) {
                currentPlace = target;
                nlpImpl.removedFromRouteListeners.notifyListeners(this,
                    target.getPlaceLink());
                // Removing the last waypoint clears the route and stops navigation. Otherwise the
                // remaining waypoints are rerouted.
                if (route.getWaypointCount() == 0) {
                    replyText(Strings.s_noDestinationLeftRouteRemoved);
                    clearRoute(route, true);
                    Log2.d("here_nlp",
                        "onRemoveFromRouteL1(place) calls stop navigation");
                    stopNavigation();
                    return true;
                } else {
                    reroute(route);
                    return true;
                }
            } else {
                if (target != null) {
                    message = Strings.s_thereIsNoSuchPlaceOnTheRoad;
                } else {
                    message = Strings.s_notSureWhatToRemove;
                }
            }
        }
        replyText(message);
        // On failure, listeners get null instead of a place link.
        nlpImpl.removedFromRouteListeners.notifyListeners(this, null);
        return false;
    }

    private boolean isRouteTooShort(NlpRoute route) {
        // This is the straight-line distance from the current position to the destination, not the
        // length of the route.
        double distance = route.getDestination()
            .getCoordinate().distanceTo(locationProvider.getPosition());
        boolean result = distance < Settings.s_minRouteLength;
        return result;
    }

    private GeoBoundingBox boundsForField(Intention.Field field) {
        // Uses the first candidate with places for the field and returns a zero-size box at the
        // centre of its merged bounds. Without such a candidate, the nearby box is used.
        for (PlaceFinder candidate : candidateEntries) {
            if (candidate.hasPlaces() && candidate.matchesField(field)) {
                GeoBoundingBox candidateBounds =
                    candidate.getMergedBounds();
                return new GeoBoundingBox(candidateBounds.getCenter(), 0.f, 0.f);
            }
        }
        return getNearbyBoundingBox();
    }

    private PlaceFinder findFavourite(String subject) {
        PlaceFinder result = null;
        if (Checks.hasText(subject)) {
            // Only the top finder is checked against the subject.
            PlaceFinder search = FinderRegistry.getTopFinder();
            if (Checks.isValid(search) && search.matchesSubject(subject)) {
                result = search;
            }
        }
        return result;
    }

    private NlpPlace getCollectionPlace(int number) {
        String name = getFieldValue(Intention.Field.COLLECTION_NAME);
        NlpPlace result = null;
        if (Checks.hasText(name)) {
            // A number of 0 means the last place in the collection. Other numbers are 1-based: 3
            // selects index 2, and 0 with five places selects index 4.
            int index = (number == 0 ? collectionCache.countPlaces(name) : number)-1;
            result = collectionCache.getPlaceAt(name, index);
        }
        return result;
    }

    private static String formatList(List<String> strings) {
        StringBuilder where = new StringBuilder();
        for (int index = 0; index < strings.size(); index++) {
            if (index != 0) {
                where.append(" ");
            }
            where.append(strings.get(index));
            // Puts "and" after the second-to-last item, so ["a","b","c"] becomes "a b and c" and
            // ["a","b"] becomes "a and b". A single item is returned as is, and an empty list
            // gives "".
            if (index == strings.size()-2) {
                where.append(" and");
            }
        }
        return where.toString();
    }

    private void activateEntry(PlaceFinder entry) {
        if (map == null) {
            return;
        }
        setRunning(false); // stop following the current position
        showFinderOnMap(entry);
    }

    /**
     * MAXIMUM sets 100 percent and MINIMUM sets s_minVolumePercent. Otherwise the target text is
     * taken as a percent, and when it does not parse, the volume steps by s_adjustVolumePercent up
     * or down. The test phrase is always spoken afterwards.
     */
    private void adjustVolume(IntentionState intention) {
        if (hasValue(Intention.Value.MAXIMUM)) {
            int maximum = 100;
            setVolumePercent(maximum);
        } else if (hasValue(Intention.Value.MINIMUM)) {
            int minimum = Settings.s_minVolumePercent;
            setVolumePercent(minimum);
        } else {
            try {
                String name = getTargetText();
                int percent = Integer.parseInt(name);
                setVolumePercent(percent);
            } catch (Exception e) {
                boolean toMore = isMoreOrLess(intention);
                changeVolumeBy(toMore ? Settings.s_adjustVolumePercent :
                    -Settings.s_adjustVolumePercent);
            }
        }
        String text = Strings.s_volumeTest;
        replyText(text);
    }

    private void onRouteFromTo(RouteRequest request) {
        Log2.d("here_nlp",
            "*** onRouteFromToL3(mrouter)");
        if (!Checks.isValid(request)) {
            replyText(Strings.s_routeCalculationFailed);
            return;
        }
        if (announceArrivalTime(request.getRoute())) {
            return;
        }
        PlaceFinder targetFinder = findEntryByField(toWhereField(Intention.Field.TARGET));
        if (Checks.isValid(targetFinder)) {
            NlpPlace target = targetFinder.getCurrentPlace();
            request.setDestination(target.getCoordinate());
        }
        NlpRoute route = request.getRoute();
        PlaceFinder stopoverFinder =
            findEntryByField(Intention.Field.STOPOVER);
        boolean stopoverValid = Checks.isValid(stopoverFinder);
        boolean viaStopover = stopoverValid && route.hasWaypoint(stopoverFinder.getSubject());
        // A stopover that was named but is not yet on the route is handed to routeIntention, and
        // this method stops here. The rest of the method runs only when no valid stopover was
        // given or it is already a waypoint.
        if (stopoverValid && !viaStopover) {
            routeIntention(stopoverFinder, request);
            return;
        }
        // Read before updateRoute is called.
        boolean currentLocation = Checks.isValid(route) && route.isTracking();
        updateRoute(route);
        // Stopping navigation and setting stopPending or clearing the pending target happen under
        // the instance lock, the same lock that addIntent uses.
        synchronized (this) {
            boolean stopped = stopNavigation();
            Log2.d("here_nlp",
                "onRouteFromToL3(mrouter) called stop navigation: " + stopped);
            if (stopped) {
                stopPending = true;
            } else {
                clearPendingTarget();
            }
        }
        // Route info is shown only in the SDK modes. NAV_APP shows nothing here.
        if (navMode == NavMode.NAV_SDK ||
            navMode == NavMode.NAV_APP_WITH_SDK_FEEDBACK) {
            NlpPlace target = route.findWaypoint(
                FinderRegistry.findFinderByIntention(Intention.Field.TARGET));
            if (!route.isLastWaypoint(target) ||
                currentLocation) {
                        if (stopoverFinder != null) {
                showRouteInfo(route, target,
                    FLAG_BASE | FLAG_8 | FLAG_16);
            }
            } else {
                int flags = FLAG_BASE | FLAG_2 | FLAG_8 | FLAG_16;
                // FLAG_2 is dropped when the destination is closer than s_minRouteLength to the
                // current position.
                if (isRouteTooShort(route)) {
                    flags = FLAG_BASE | FLAG_8;
                }
                showRouteInfo(route, target, flags);
            }
        }
        clearPendingRequest();
    }

    private void setRunning(boolean running) {
        // pendingFlag is set to true immediately so coordinateOf treats tracking as on before the
        // posted task runs. The task then replaces it with the result of startTracking. When
        // disabled, the call always stops tracking instead.
        if (enabled && running) {
            pendingFlag = true;
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    if (locationProvider != null) {
                        pendingFlag = locationProvider.startTracking();
                    }
                }
            });
        } else {
            Log2.d("here_nlp", Strings.s_trackMyLocationStopped);
            pendingFlag = false;
        }
    }

    private boolean hasFunction(Intention.Function function) {
        IntentionState intention = getLastIntention();
        return intention.hasFunction(function);
    }

    private boolean removePlace(NlpPlace place) {
        // Only a selected place is deselected. Listeners get a one-element list with its link.
        if (map != null && place != null && place.isSelected()) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(place.getPlaceLink());
            place.setSelected(false);
            nlpImpl.placesDeselectedListeners.notifyListeners(this, list);
            return true;
        }
        return false;
    }

    private boolean announceArrivalTime(NlpRoute route) {
        String arrivalTimeText = getFieldValue(Intention.Field.ARRIVAL_TIME);
        if (!Checks.hasText(arrivalTimeText)) {
            return false;
        }
        int trafficTimeSeconds = route.getTrafficDuration(
            268435455, Settings.s_trafficPenaltyMode);
        // Estimated arrival is now plus the traffic-aware duration of the route.
        Calendar arrivalTime = Calendar.getInstance();
        arrivalTime.add(Calendar.SECOND, trafficTimeSeconds);
        Date systemTime = arrivalTime.getTime();
        Date arrivalDate = Checks.parseTime(arrivalTimeText);
        if (systemTime != null) {
            // An arrival time that cannot be parsed returns false, so the caller falls through to
            // its normal route handling.
            if (arrivalDate == null) {
                return false;
            }
            String title = arrivalDate.after(systemTime) ?
                    Strings.s_youShouldLeaveIn : Strings.s_youAreLateBy;
            String diff = Checks.formatDuration(Math.abs(
                (int)(arrivalDate.getTime() - systemTime.getTime())/1000));
            final String embeddedBy = title + diff;
            replyText(embeddedBy);
            return true;
        }
        return false;
    }

    /**
     * Returns the field value as an ordinal number only while one of the removal, route, POI or
     * place-info functions is active. Returns -1 otherwise, or when the value is not an integer.
     * -1 is the "no number" value that getPlaceForField checks.
     */
    private int fieldFlags(Intention.Field field) {
        String fieldValue = getFieldValue(field);
        boolean playlist = getActiveFunctionState().
            hasFunction(Intention.Function.REMOVE_FROM_COLLECTION);
        boolean itinerary = isFunctionActive(Intention.Function.REMOVE_FROM_ROUTE) ||
            isFunctionActive(Intention.Function.DISTANCE_FROM_TO) ||
            isFunctionActive(Intention.Function.TIME_FROM_TO) ||
            isFunctionActive(Intention.Function.ROUTE_FROM_TO);
        boolean map = isFunctionActive(Intention.Function.REMOVE_FROM_MAP);
        boolean global = isFunctionActive(Intention.Function.REMOVE);
        boolean contacts = getActiveFunctionState().hasFunction(Intention.Function.REMOVE_FROM_CONTACTS);
        boolean poi = isFunctionActive(Intention.Function.POI) ||
            isFunctionActive(Intention.Function.PLACE_INFO);
        if (playlist || itinerary || map || contacts || global || poi) {
            try {
                return Integer.parseInt(fieldValue);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    private NlpPlace getPlaceAt(int number) {
        NlpPlace result = null;
        if (number >= 0) {
            PlaceFinder topEntry = FinderRegistry.getTopFinder();
            if (topEntry != null) {
                // Uses the same numbering as getCollectionPlace: 0 picks the last result of the
                // top finder, and n picks index n-1.
                int pos = (number == 0 ? topEntry.getPlaces().size() : number)-1;
                result = topEntry.selectPlace(pos);
            }
        }
        return result;
    }

    private NlpPlace getEntryPlace(PlaceFinder entry) {
        NlpPlace result = null;
        if (Checks.isValid(entry)) {
            result = entry.getCurrentPlace();
        } else {
            result = new NlpPlace(Strings.s_currentLocation,
                locationProvider.getPosition());
        }
        return result;
    }

    private NlpPlace findMatchByName(String name) {
        NlpRoute route = currentRoute();
        return (route != null ? route.findWaypointByName(name) : null);
    }

    private String getTrafficDelayText(NlpRoute route) {
        int optimalTime = findRouteIndexWithPenalty(route,
            268435455,
            Route.TrafficPenaltyMode.DISABLED);
        int delayedTime = findRouteIndexWithPenalty(route,
            268435455, Route.TrafficPenaltyMode.OPTIMAL);
        int delaySeconds =  delayedTime - optimalTime;
        if (delaySeconds > 0) {
            // Delays are rounded up to whole minutes before formatting: 125 s becomes 180 s, while
            // 120 s stays 120 s. A delay of zero or less reports no traffic delay.
            if (delaySeconds % 60 > 0) {
                delaySeconds = (delaySeconds / 60) * 60 + 60;
            }
            String str = Strings.s_estimatedDelayIs +
            Checks.formatDuration(delaySeconds);
            return str;
        }
        return Strings.s_noTrafficDelay;
    }

    private void releaseFunctionState(IntentionState intention) {
        if (map == null || intention == null) {
            return;
        }
        if (isMoreOrLess(intention)) {
            // isMoreOrLess selects zooming in. Both directions clamp to the map's zoom range.
            // While navigating, zoom is handed to the navigator instead of set on the map.
            float zoomLevel = (float)map.getZoomLevel() + (float)Settings.s_zoomDelta;
            if (zoomLevel > map.getMaxZoomLevel()) {
                zoomLevel = (float)map.getMaxZoomLevel();
            }
            if (instance.isNavigating()) {
                instance.zoomIn(zoomLevel);
            } else {
                map.setZoomLevel(zoomLevel,
                        Map.Animation.LINEAR);
            }
        } else {
            float zoomLevel = (float)map.getZoomLevel() - (float)Settings.s_zoomDelta;
            if (zoomLevel < map.getMinZoomLevel()) {
                zoomLevel = (float)map.getMinZoomLevel();
            }
            if (instance.isNavigating()) {
                instance.zoomOut(zoomLevel);
            } else {
                map.setZoomLevel(zoomLevel,
                        Map.Animation.LINEAR);
            }
        }
    }

    private void onRouteCalculated(RouteRequest request) {
        // The pending request is cleared first, so it is gone even when calculation failed.
        clearPendingRequest();
        if (!Checks.isValid(request)) {
            replyText(Strings.s_routeCalculationFailed);
            return;
        }
        NlpRoute route = request.getRoute();
        // Listeners get origin, destination and traffic duration before the arrival-time check, so
        // they are notified even when the reply is only an arrival-time answer.
        nlpImpl.routeInfoListeners.dispatch(this, new PlacePair(getRouteOrigin(route),
            route.getDestination(),
            route.getTrafficDuration(268435455,
                Settings.s_trafficPenaltyMode)));
        if (announceArrivalTime(route)) {
            return;
        }
        int finish = FLAG_BASE;
        // An explicit origin is shown first with FLAG_32, and the destination then carries FLAG_64
        // instead of only FLAG_BASE.
        if (route.getOrigin() != null &&
            route.getOrigin().isExplicit()) {
            finish = FLAG_BASE | FLAG_32;
            showRouteInfo(route, route.getOrigin(), finish);
            finish = FLAG_BASE | FLAG_64;
        }
        int flags = finish | FLAG_2;
        showRouteInfo(route,
            route.getDestination(), flags);
    }

    private boolean createEntryIfMissing(NlpPlace place) {
        boolean result = true;
        GeoCoordinate coordinate = place.getCoordinate();
        String location = place.getAddressText();
        // With no address text, a reverse geocode of the coordinate is started and false is
        // returned. Its result reaches onSearchDone through resultListener.
        if (!Checks.hasText(location)) {
            new PlaceFinder(1).setSubject(
                        place.getTitle()).setIntentionField(
                    Intention.Field.TARGET).setCollections(
                    collectionCache).addInterceptor(placeInterceptor).
                addCompletionListener(
                        resultListener).reverseGeocode(coordinate);
            result = false;
        }
        return result;
    }

    private GeoCoordinate coordinateOf(String where) {
        if (Checks.hasText(where)) {
            GeoCoordinate target = null;
            // hasTargetValue decides whether the text is parsed against the "where" text or the
            // stopover text.
            if (hasTargetValue(where)) {
                target = parseCoordinate(where,
                    getWhereText());
                if (Checks.isValid(target)) {
                    return target;
                }
            } else {
                target = parseCoordinate(where,
                getStopoverText());
                if (Checks.isValid(target)) {
                    return target;
                }
            }
        }
        boolean current = isFunctionActive(Intention.Function.ROUTE_FROM_TO)
            || isFunctionActive(Intention.Function.TIME_FROM_TO)
            || isFunctionActive(Intention.Function.DISTANCE_FROM_TO)
            || isFunctionActive(Intention.Function.ADDRESS)
            || isFunctionActive(Intention.Function.ADD_STOPOVER);
        // Outside route-like functions, with no tracking requested and no navigation running, the
        // map centre is used instead of the device position. This returns null when there is no
        // map.
        if (!current && !pendingFlag && !instance.isNavigating()) {
            if (map != null) {
                return map.getCenter();
            } else {
                return null;
            }
        }
        return locationProvider.getPosition();
    }

    private Nlp.Reply onRouteReply(NlpRoute route) {
        // Always returns PROCEED. Listeners are told only whether the route is suppressed.
        Nlp.Reply result = Nlp.Reply.PROCEED;
        IntentionState intention = getActiveFunctionState();
        if (intention != null && nlpImpl != null) {
            boolean subject = isRouteSuppressed();
            nlpImpl.routeReplyListeners.notifyListeners(route, subject);
        }
        return result;
    }

    private NlpPlace getRoutePlace(int number) {
        NlpPlace result = null;
        NlpRoute route = currentRoute();
        if (route != null) {
            // Uses the same numbering over waypoints: 0 is the last waypoint, and 1 is the first.
            int index = (number == 0 ? route.getWaypoints().size() : number)-1;
            result = route.getWaypointAt(index);
        }
        return result;
    }

    private NlpPlace getPlaceForField(Intention.Field field) {
        int number = fieldFlags(field);
        boolean fromCollection = getActiveFunctionState().
            hasFunction(Intention.Function.REMOVE_FROM_COLLECTION);
        boolean fromRoute = isFunctionActive(Intention.Function.REMOVE_FROM_ROUTE)
            || isFunctionActive(Intention.Function.DISTANCE_FROM_TO)
            || isFunctionActive(Intention.Function.TIME_FROM_TO)
            || isFunctionActive(Intention.Function.ROUTE_FROM_TO);
        boolean fromMap = isFunctionActive(Intention.Function.REMOVE_FROM_MAP);
        boolean fromAnywhere = isFunctionActive(Intention.Function.REMOVE);
        boolean poi = isFunctionActive(Intention.Function.POI)
            || isFunctionActive(Intention.Function.PLACE_INFO);
        boolean fromContacts = getActiveFunctionState().
            hasFunction(Intention.Function.REMOVE_FROM_CONTACTS);
        NlpPlace place = null;
        // Lookup order depends on the function. Collection removal uses the collection. Route
        // functions and plain removal try the route waypoints first and then the top search
        // result. Map removal and POI use only the top search result.
        if (number != -1) {
            if (fromCollection) {
                place = getCollectionPlace(number);
            } else if (fromRoute) {
                place = getRoutePlace(number);
                if (place == null) {
                    place = getPlaceAt(number);
                }
            } else if (fromMap || poi) {
                place = getPlaceAt(number);
            } else if (fromAnywhere) {
                place = getRoutePlace(number);
                if (place == null) {
                    place = getPlaceAt(number);
                }
            }
        }
        return place;
    }

    private void attachItem(PlaceFinder entry) {
        if (!Checks.isValid(entry)) {
            return;
        }
        entry.selectPlace(0);
        NlpPlace place = (NlpPlace) entry.getPlaces().get(0);
        boolean resolved = createEntryIfMissing(place);
        // An unresolved place reports FAILED and its finder is removed from the registry. A
        // resolved one is announced and shown.
        Error result = resolved ? Error.NONE : Error.FAILED;
        nlpImpl.placeResolvedListeners.notifyResult(this, result, place.getAddress());
        if (resolved) {
            place.logDetails();
            announcePlace(place);
            activateEntry(entry);
        } else {
            FinderRegistry.removeFinder(entry);
        }
    }

    private synchronized void addIntent(IntentionState intention) {
        // Newest intention goes to index 0. At most one element is removed per add, so once the
        // list reaches s_maxIntents it stays at that size.
        pendingIntentions.add(0, intention);
        if (pendingIntentions.size() > Settings.s_maxIntents) {
            pendingIntentions.remove(Settings.s_maxIntents-1);
        }
    }

    private void attachState(RouteRequest request) {
        clearPendingRequest();
        if (!Checks.isValid(request)) {
            replyText(Strings.s_routeCalculationFailed);
            return;
        }
        NlpRoute route = request.getRoute();
        int finish = FLAG_BASE;
        if (route.getOrigin() != null &&
            route.getOrigin().isExplicit()) {
            finish = FLAG_BASE | FLAG_32;
            showRouteInfo(route, route.getOrigin(), finish);
            finish = FLAG_BASE | FLAG_64;
        }
        // Unlike onRouteCalculated, the destination is shown without FLAG_2. This is followed by a
        // FLAG_128 call with no place.
        showRouteInfo(route,
            route.getDestination(), finish);
        showRouteInfo(request.getRoute(),
            null, FLAG_128);
    }

    private void announcePlace(NlpPlace place) {
        Log2.e("here_nlp",
            "*** toastPlaceAddress(). Valid:" + Checks.isValid(place));
        if (Checks.isValid(place)) {
            String address = place.getAddressText();
            String message = Checks.hasText(address) ?
                Checks.formatAddress(address) : place.getTitle();
            replyText(message);
        }
    }

    private ContactsReader.ContactEntry contactFor(String name) {
        // Only HOME and WORK are looked up: first by the exact name, then with "my " in front.
        // name must not be null.
        if (name.compareTo(Intention.Value.HOME.getName()) == 0 ||
            name.compareTo(Intention.Value.WORK.getName()) == 0) {
            ContactsReader.ContactEntry result =
                FinderRegistry.findContactByName(name);
            return (result == null ?
                    FinderRegistry.findContactByName("my " + name) :
                    result);
        }
        return null;
    }

    private PlaceFinder findEntryByField(Intention.Field field) {
        // Returns the first match in candidateEntries order, or null.
        for (PlaceFinder entry : candidateEntries) {
            if (entry.matchesField(field)) {
                return entry;
            }
        }
        return null;
    }
}
