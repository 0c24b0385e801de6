package com.nokia.maps.nlp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.OnCollectionListener;
import com.here.android.mpa.nlp.SpeechToTextProvider;
import com.here.android.mpa.routing.Route;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.UiThread;
import com.nokia.maps.annotation.HybridPlus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@HybridPlus
public class IntentHandler {
    static int FLAG_BASE = 1;

    static int FLAG_32 = 32;

    static int FLAG_64 = 64;

    static int FLAG_128 = 128;

    /**
     * Static, so it is shared by every IntentHandler.
     */
    private static volatile Navigator instance = null;

    private NlpImpl nlpImpl = null;

    private Map map = null;

    private volatile boolean ready = false;

    private NlpTcpServer contextSession = null;

    private volatile Handler handler = null;

    private SpeechToTextProvider speechToText = null;


    private DialogState listeningIndicator = null;

    private SpeechSynthesizer navigationSource = null;
    
    private volatile ToastNotifier speechOutput = null;

    private DeviceInfo dialogState = null;

    private final ArrayList<IntentionState> pendingIntentions = new ArrayList<>();


    private Context context = null;

    public static class PlacePair
    {
        NlpPlace first;
        NlpPlace second;
        int count;

        PlacePair(NlpPlace place1, NlpPlace place2, int count)
        {
            this.first  = place1;
            this.second = place2;
            this.count   = count;
        }
    }

    public static class CandidatePair
    {
        NlpPlace first;
        NlpPlace second;
        int count;

        CandidatePair(NlpPlace place1, NlpPlace place2, int count)
        {
            this.first  = place1;
            this.second = place2;
            this.count   = count;
        }
    }

    public static class ErrorMessage
    {
        com.here.android.mpa.nlp.Error error;
        String message;
        String address;

        ErrorMessage(com.here.android.mpa.nlp.Error error, String message,
                final String address)
        {
            this.error   = error;
            this.message = message;
            this.address = address;
        }
    }

    public static class ErrorLocation
    {
        com.here.android.mpa.nlp.Error error;
        GeoCoordinate location;
        String        address;

        ErrorLocation(
                com.here.android.mpa.nlp.Error error,
                GeoCoordinate address,
                String       errorMessage)
        {
            this.error       = error;
            this.location    = address;

            this.address      = errorMessage;
        }
    }
 
    public static class ErrorFlag
    {
        com.here.android.mpa.nlp.Error error;
        boolean flag;
        String errorMessage;

        ErrorFlag(com.here.android.mpa.nlp.Error error, boolean flag,
                String errorMessage)
        {
            this.error   = error;
            this.flag = flag;
            this.errorMessage = errorMessage;
        }
    }

    public static class ErrorIntention
    {
        com.here.android.mpa.nlp.Error error;
        Intention.Field   field;
        Intention.Value value;

        ErrorIntention(
                com.here.android.mpa.nlp.Error error,
                Intention.Field   field,
                Intention.Value value)
        {
            this.error = error;
            this.field   = field;
            this.value = value;
        }
    }

    private enum NavMode
    {
        NAV_SDK,
        NAV_APP,
        NAV_APP_WITH_SDK_FEEDBACK;
    }

    private enum CopyMode
    {
        COPY,
        RENAME;

        public static CopyMode[] copyOfValues() {
            return (CopyMode[]) values().clone();
        }
    }

    private volatile boolean mapSchemeSet = false;


    private volatile String lastUtterance = "";

    private boolean busy = false;

    private NlpPlace currentPlace = null;

    private AudioManager audioManager = null;

    private TrafficController announcer = null;

    private boolean delayedNavigation = false;

    private boolean resetPending = false;

    // Finders that are still searching.
    private final ArrayList<PlaceFinder> matchedItems = new ArrayList<PlaceFinder>();

    // Completed place finders
    private final ArrayList<PlaceFinder> candidateEntries = new ArrayList<PlaceFinder>();

    // Collection management interface.
    private CollectionWrapper collectionCache = null;

    private void handleCallNumber(PlaceFinder entry) {
        navigateToEntry(entry);
        activateEntry(entry);

        String errorMessage = null;
        // Several places cannot be called, so the user is asked to choose one first.
        if (entry.getPlaceCount() > 1) {
            replyText(Strings.s_moreThanOnePlaceFound);
            errorMessage = Strings.s_pleaseChooseThePlaceAndSayCallThere;
        } else {
            // With a single place, a handled place link ends the reply. Otherwise the place is
            // reported as having no phone number.
            if (onPlaceLinkSelected(entry.getSelectedPlace())){
                return;
            }

            String placeName = entry.getSubject();
            errorMessage = String.format(Strings.s_doesNotHavePhoneNumber, placeName);
        }

        replyText(errorMessage);
    }

    private boolean isRouteActive(NlpRoute route)
    {
        if (map != null && Checks.isPresent(route))
        {
            // Stop tracking and hand the tracked route to the route notifier.
            Route trackedRoute = route.getTrackedRoute();
            // Tracking is switched off before the route is handed on. True means the notifier
            // received it.
            route.setTracking(false);
            nlpImpl.routeNotifier.notifyRoute(this, trackedRoute);

            return true;
        }

        return false;
    }

    private NlpPlace resolvePlace(Intention.Field where) {
        NlpRoute route = currentRoute();
        NlpPlace place = null;
        if (route != null)
        {
            if (hasFieldValue(getActiveFunctionState(), where))
            {
                // The field has a value - use the top finder to pick the place
                PlaceFinder topFinder = FinderRegistry.getTopFinder();
                if (topFinder != null)
                {
                    // If the top finder's subject is not on the route, fall back to the route's
                    // second place.
                    place = route.getRoutePlace(topFinder.getSubject());
                    if (place == null)
                        place = route.getRoutePlace2();
                }
                else
                    place = route.getRoutePlace2();
            }
            else
            {
                if (getActiveFunctionState().setValue(where, Intention.Value.DESTINATION_OBJ))
                {
                    place = route.getRoutePlace2();
                    if (place == null) // There is no destination
                        getActiveFunctionState().clearField(where);
                }
                else if (getActiveFunctionState().setValue(where, Intention.Value.STOPOVER_OBJ))
                {
                    // Stopover requested
                    place = getDestination();
                    // When getDestination yields nothing, the field is cleared and the second
                    // route place is used instead.
                    if (place == null) { // No stopovers are found
                        getActiveFunctionState().clearField(where);
                        place = route.getRoutePlace2();
                    }
                }
                else if (getActiveFunctionState().setValue(where, Intention.Value.NEXT_MANEUVER_OBJ))
                {
                    place = instance.getNextManeuverInfo();
                }
                else
                {
                    // Try find place subject in the route
                    place = route.getRoutePlace(where == Intention.Field.TARGET
                            ? getTargetText()
                            : getFieldValue(where));
                }
            }

            if (place != null) {
                // The finder is only promoted when a place was actually resolved.
                FinderRegistry.promoteFinderByName(place.getSearchSubject());
            }
            return place;
        }

        // Without a route, destination, next-maneuver and stopover references cannot be resolved.
        // Whichever applied is cleared and committed, and null is returned.
        if (getActiveFunctionState().setValue(where, Intention.Value.DESTINATION_OBJ)
                || getActiveFunctionState().setValue(where, Intention.Value.NEXT_MANEUVER_OBJ)
                || getActiveFunctionState().setValue(where, Intention.Value.STOPOVER_OBJ))
        {
            // Can't resolve any 'it'-related intention without route.
            getActiveFunctionState().clearField(where);
            getActiveFunctionState().commit();
        }
        return null;
    }

    private void handleResolvedFinder(PlaceFinder entry)
    {
        dispatchFinderResult(entry);
    }

    private void reroute(NlpRoute intention) {
        // The active route is replaced before navigation is stopped. The new request is never
        // route-only.
        setActiveRoute(intention, false);

        // Stop previous navigation
        Log2.d("here_nlp", "reRoute(router) calls stop navigation");
        stopNavigation();

        new RouteRequest(intention)
                .setCallback(routingDoneListener)
                .setChangeListener(routingStartedListener)
                .setRouteOnly(false)
                .setRouteType(getRouteType2())
                .setTrafficMode(getTrafficMode())
                .setTransportMode(getTransportMode2())
                .start();
    }

    private boolean isFootUnit(String distance) {
        return (distance.compareTo(Strings.s_foot) == 0)
                || (distance.compareTo(Strings.s_feet) == 0);
    }

    private String getFieldValue(Intention.Field field)
    {
        IntentionState state = getActiveFunctionState();

        return state.getText(field);
    }

    private void collectLocation(final PlaceFinder finder) {
        Log2.e("here_nlp", "*** onCollectLocationL2() search subject: " + finder.getSubject()
                + " target: " + getTargetText());
        // Without collection support, the user is told so and nothing is added.
        if (!collectionCache.isAvailable()) {
            replyText(Strings.s_featureNotSupported);
            return;
        }
        NlpPlace place = finder.getCurrentPlace();

        final String targetText = getTargetText();
        place.setSearchSubject(targetText);
        place.resetTitle(targetText);
        place.setImage(Checks.placeholderImage(context), false);
        // Make sure it is on the map
        previewOnMap(place);

        // The listener is only weakly referenced, so it has to be kept alive by this object's
        // field.
        collectionCache.addPlace(getFieldValue(Intention.Field.COLLECTION_NAME),
                place.toPlace(),
                new WeakReference<OnCollectionListener>(collectionListener));
    }

    /**
     * Show route on the map.
     */
    private void showRoute(final NlpRoute route) {
        buildRouteReply(route);

        route.setTracking(true);

        dropRoute(route);
    }

    private boolean isKilometer(String distance) {
        return (distance.compareTo(Strings.s_km) == 0) || (distance.compareTo(Strings.s_kms) == 0);
    }

    private void showPlaceDetails(PlaceFinder finder) {
        if (Checks.isPresent(finder))
            announcePlace(finder.getCurrentPlace());
    }

    private void updateRoute(NlpRoute route) {
        // Requires a map. showRoute and dropRoute use it without checking again.
        if (map != null && Checks.isPresent(route))
        {
            if (getActiveFunctionState() == null)
            {
                return;
            }
            // Redraw only when tracking is off or the tracked route is out of date. showRoute
            // turns tracking back on, so repeating the call with a current route does nothing.
            if (!route.isTracking() || !route.isTrackedRouteCurrent())
            {
                // Reset old value, disable tracking
                setActiveRoute(null, true);

                setRunning(false);

                // Then set new one
                showRoute(route);
            }
        }
    }

    private boolean hasFinderWithField(Intention.Field where) {
        for (PlaceFinder entry: candidateEntries) {
            if (entry.matchesField(where)) {
                return true;
            }
        }
        return false;
    }

    private boolean isMile(String distance) {
        return (distance.compareTo(Strings.s_mile) == 0) || (distance.compareTo(Strings.s_miles) == 0);
    }

    private PlaceFinder lookupFieldItem(Intention.Field field) {
        PlaceFinder result = null;

        Log2.e("here_nlp", "resolveItValue(): " + field.name());
        if (!hasFieldValue(getActiveFunctionState(), field)) {
            return result;
        }
        result = FinderRegistry.findFinderByField(field);
        if (result == null) {
            return result;
        }
        Log2.e("here_nlp", "Cache.getMostRecentFinder():" + result.getSubject());
        Log2.e("here_nlp", "Cache.getFirstFinder():" + FinderRegistry.getCurrentFinder().getSubject());
        // No substitution is made when the latest finder for this field already matches the WHERE
        // text. Otherwise the field is rewritten as IT_OR_THERE with that finder's subject.
        if (result.matchesSubject(getWhereText())) {
            return null;
        }
        getActiveFunctionState().setValueWithText(field, Intention.Value.IT_OR_THERE, result.getSubject());
        FinderRegistry.printFinders(false);
        Log2.e("here_nlp", "IT resolved to:");
        result.dumpPlaces();
        return result;
    }

    private void dispatchFinderResult(PlaceFinder current)
    {
        if (!Checks.isPresent(current))
            return;

        // Nothing is dispatched until every pending finder has completed. The last one to finish
        // drives the handler below.
        if (moveFinderToResolved(current))
        {
            // There are other finders that have to complete before
            // the top handler is invoked.
            return;
        }

        // Home and work finders return before the completed list is cleared, so their results stay
        // available.
        if (isHomeOrWorkFinder(current)) {
            return;
        }

        // The first matching function wins, in the order POI, map centre, collect location, call
        // number. Other functions get no reply here.
        candidateEntries.clear();

        if (isActiveFunction(Intention.Function.POI)) {
            activateEntry(current);
            announceFinderResult(current);
            return;
        }
        if (isActiveFunction(Intention.Function.CHANGE_MAP_CENTER)) {
            navigateToEntry(current);
            activateEntry(current);
            return;
        }
        if (isActiveFunction(Intention.Function.COLLECT_LOCATION)) {
            NlpPlace place = current.getCurrentPlace();
            collectionCache.addPlace(getFieldValue(Intention.Field.COLLECTION_NAME),
                    place.toPlace(),
                    new WeakReference<OnCollectionListener>(collectionListener));
            return;
        }
        if (isActiveFunction(Intention.Function.CALL_NUMBER)) {
            announceFinderResult(current);
            handleCallNumber(current);
        }
    }

    private boolean hasRoute(NlpRoute route)
    {
        // Without a real route, the straight-line distance between origin and destination is
        // spoken, truncated to whole meters, and the destination is previewed.
        if (!Checks.isPresent(route))
        {
            NlpPlace place1 = getRouteOrigin(route);
            NlpPlace place2 = getRoutePlace(route);
            // There is no 'real' route, just asked for distance/time
            GeoCoordinate coord1 = place1.getCoordinate();
            GeoCoordinate coord2 = place2.getCoordinate();
            double distance = coord1.distanceTo(coord2);
            String errorMessage = Strings.s_straightLineDistance
                    + Checks.formatDistance((int)distance, getDistanceMeasure());
            replyText(errorMessage);
            previewOnMap(place2);

            return true;
        }

        return false;
    }

    private boolean isNameValid(String distance) {
        return (distance.compareTo(Strings.s_yard) == 0) || (distance.compareTo(Strings.s_yards) == 0);
    }

    private void hideItem(final PlaceFinder finder) {
        routeToFinder(finder, (RouteRequest) null);
    }

    private void announceRouteWaypoints(NlpRoute route) {
        if (Checks.isPresent(route) && route.getWaypoints() != null) {
            List<NlpPlace> matches = route.getWaypoints();
            // Several waypoints are listed, a single one is announced as the heading, and none
            // gives no reply.
            if (matches.size() > 1) {
                replyText(Strings.s_routeIncludes);
                appendPlaces(matches);
            } else if (matches.size() == 1) {
                replyText(Strings.s_youAreHeadingTo + Checks.nonNullTitle(matches.get(0).getTitle()));
            }
        }
    }

    private boolean isHomeOrWork(String name) {
        return Checks.hasText(name)
                && ((name.compareToIgnoreCase(Intention.Value.HOME.getName()) == 0)
                || (name.compareToIgnoreCase(Intention.Value.WORK.getName()) == 0));
    }

    /**
     * Center the route on the map.
     */
    private void dropRoute(final NlpRoute route) {
        Route r = null;
        if (route != null && (r = route.getRoute()) != null) {
            map.zoomTo(r.getBoundingBox(), Map.Animation.BOW, 0f);
        }
    }

    private boolean handleFailedSearch(final PlaceFinder entry)
    {
        if (!entry.hasPlaces())
        {
            Log2.d("here_nlp", "=== Search - FAILED???");
            entry.dumpPlaces();
            if (Checks.hasText(entry.getSubject()))
                replyText(entry.getError().getMessage());

            // The retry runs after Settings.s_postDelayMs. It reads WHERE and NEAR when it runs,
            // not when it is scheduled. The error is only spoken when the finder has a subject,
            // but the retry is always scheduled.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    nlpImpl.placeSearcher.search(entry, getFieldValue(Intention.Field.WHERE),
                            getFieldValue(Intention.Field.NEAR));
                }
            }, Settings.s_postDelayMs);

            // True tells the caller the search had no places and a retry is queued.
            return true;
        }

        return false;
    }

    /**
     * Called when a place have to be removed from the map
     */
    private synchronized boolean onRemoveFromMap(final String subject)
    {
        Log2.e("here_nlp", "onRemoveFromMapL1 subject: " + subject);

        boolean result = false;

        // Hides all routes or specified item
        if (!Checks.hasText(subject))
        {
            // With no subject, all routes are hidden. Because findPlacesByName then matches
            // everything, every place link is also sent to the route notifier.
            result |= anyNeedsRouting();
            if (nlpImpl != null)
                nlpImpl.routeNotifier.notifyRoute(this, null);
        }

        // Hides all matched routes
        ArrayList<NlpPlace> places = new ArrayList<NlpPlace>();
        places = findPlacesByName(subject);
        if (!places.isEmpty())
        {
            ArrayList routes = new ArrayList();
            Iterator<NlpPlace> iter = places.iterator();
            while (iter.hasNext())
            {
                NlpPlace r = iter.next();
                routes.add(r.getPlaceLink());
            }
            // The result is true whenever any place matched, whatever the route step returned.
            result = true;
            if (nlpImpl != null)
                nlpImpl.routeNotifier.notifyRoute(this, routes);
        }

        return result;
    }

    private void clearItem(final PlaceFinder finder) {
        // A route-type request hides the route to the finder. Anything else shows traffic around
        // the finder's places.
        if (getActiveFunctionState().setValue(Intention.Field.TYPE, Intention.Value.ROUTE_OBJ)) {
            hideItem(finder);
        } else
        {
            if (Checks.isPresent(finder)) {
                setRunning(false);
                activateEntry(finder);
                ArrayList<NlpPlace> places = finder.getPlaces();
                GeoBoundingBox traffBox = boundingBoxOf(places);
                // Traffic is requested at the centre of the box enclosing all of the finder's
                // places.
                announcer.setTrafficEnabled(true).requestTraffic(traffBox.getCenter());
                replyText(Strings.s_showingTrafficIn + getWhereText());
            }
        }
    }

    private boolean hasTarget(String name) {
        return getLastIntention().fieldEquals(Intention.Field.TARGET, name);
    }

    private ArrayList<NlpPlace> findPlacesByName(String name) {
        ArrayList<NlpPlace> result = new ArrayList<NlpPlace>();
        // An empty or missing name matches every place of every finder.
        final boolean empty = !Checks.hasText(name);

        for (Iterator<PlaceFinder> iter = FinderRegistry.getFinders().iterator(); iter.hasNext(); )
        {
            PlaceFinder finder = iter.next();
            List<NlpPlace> matches = finder.getPlaces();
            for (NlpPlace place : matches) {
                if (empty || place.matchesName(name)) {
                    result.add(place);
                }
            }
        }
        return result;
    }

    /**
     * @return Return false if no more pending items, otherwise true.
     */
    private boolean moveFinderToResolved(PlaceFinder finder)
    {
        if (finder != null)
        {
            // Only for time-from-to without distance-from-to, each resolved finder is also shown
            // on the map.
            if (!getActiveFunctionState().hasFunction(Intention.Function.DISTANCE_FROM_TO)
                    && getActiveFunctionState().hasFunction(Intention.Function.TIME_FROM_TO))
            {
                navigateToEntry(finder);
            }

            if (matchedItems.remove(finder)) {
                candidateEntries.add(finder);
                final PlaceFinder parent = finder.getParent();
                if (parent != null) {
                    finder.setParent(null);
                    parent.setSearchArea(boundsForField(finder.getIntentionField()));
                    parent.execute();
                }
            }
        }

        return !matchedItems.isEmpty();
    }

    private void showFinderOnMap(PlaceFinder finder) {
        if (Checks.isPresent(finder)) {
            nlpImpl.placeSearcher.search(finder, getFieldValue(Intention.Field.WHERE)
                    , getFieldValue(Intention.Field.NEAR));
            if (finder.hasSelection()) {
                previewOnMap(finder.getCurrentPlace());
            } else {
                GeoBoundingBox box = boundingBoxOf(finder.getPlaces());
                map.zoomTo(box, Map.Animation.BOW, 0f);
            }
        }
    }

    private void setMapScheme(String scheme) {
        if (map != null) {
            // The scheme is recorded in lastUtterance only when a map exists to apply it.
            lastUtterance = scheme;
            map.setMapScheme(scheme);
        }
    }

    private boolean checkSearchResult(PlaceFinder finder)
    {
        if (!finder.hasPlaces())
        {
            clearPending2();
            String errorMessage = finder.getError().getMessage();
            replyText(errorMessage);
            return false;
        }

        return true;
    }

    private boolean hasTargetValue(String value) {
        return getActiveFunctionState().fieldEquals(Intention.Field.TARGET, value);
    }

    /**
     * Turns a pending add-stopover request into a route request when there
     * is no route to add the stopover to.
     */
    private void clearPending()
    {
        // All four conditions must hold, otherwise the function is left as it is. The stopover
        // value then becomes the route target.
        if (!getActiveFunctionState().hasFunction(Intention.Function.ADD_STOPOVER))
            return;

        if (currentRoute() != null)
            return;

        if (!getActiveFunctionState().isFieldSet(Intention.Field.STOPOVER))
            return;

        if (canAddStopover())
            return;

        getActiveFunctionState().replaceFunction(Intention.Function.ADD_STOPOVER, Intention.Function.ROUTE_FROM_TO);
        getActiveFunctionState().moveField(Intention.Field.STOPOVER, Intention.Field.TARGET);
        getActiveFunctionState().commit();
    }

    private void announceFinderResult(PlaceFinder finder) {
        if (!Checks.isPresent(finder)) {
            return;
        }
        List<NlpPlace> places = finder.getPlaces();
        if (!Checks.hasItems(places)) {
            return;
        }
        NlpPlace firstPlace = places.get(0);
        String errorMessage = null;
        // One place: the count is followed by the place name. Several places: the count is
        // followed by the first result. Nothing is said for a missing finder or an empty list.
        if (places.size() == 1) {
            errorMessage = String.format(Strings.s_foundOneItem, places.size());
            replyText(errorMessage);
            errorMessage = firstPlace.getDisplayName();
        } else {
            errorMessage = String.format(Strings.s_foundItems, places.size());
            replyText(errorMessage);
            errorMessage = String.format(Strings.s_firstResultIs, firstPlace.getDisplayName());
        }
        replyText(errorMessage);
    }


    private void replyText(final String text)
    {
        // Any ongoing speech is stopped at once on the calling thread. The new text is spoken
        // later on the UI thread using the speechOutput current at that time.
        instance.stopTts();
        UiThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                speechOutput.speak(text);
            }
        });
    }

    private void resetState() {
        // Running searches and route requests are cancelled before the finder lists are emptied.
        PlaceFinder.cancelAll();
        RouteRequest.cancelAll();
        clearPending2();
    }

    private boolean isHomeOrWorkFinder(PlaceFinder finder)
    {
        if (isSubjectOf(finder, Intention.Value.HOME.getName()))
            return true;

        if (isSubjectOf(finder, Intention.Value.WORK.getName()))
            return true;

        return false;
    }

    private boolean askForAddress(String name)
    {
        // Only for route or POI requests whose target is this name and which have no collection of
        // that name. True means the user was asked for an address.
        boolean result = (isFunctionRequested(Intention.Function.ROUTE_FROM_TO)
                || isFunctionRequested(Intention.Function.POI))
                && hasTargetValue(name)
                && !collectionCache.hasCollection(name);

        if (result)
        {
            String errorMessage = Strings.s_tellMeAddressOfYour + name;
            replyText(errorMessage);
            return true;
        }

        return false;
    }

    private static String emptyIfNull(String value)
    {
        // Returns "" for anything hasText rejects, not only null.
        return (!Checks.hasText(value)) ? "" : value;
    }

    private boolean handleException()
    {
        String greeting = getFieldValue(Intention.Field.EXCEPTION);
        if (Checks.hasText(greeting))
        {
            String where = getTargetText();
            if (Checks.hasText(where) &&
                    where.compareToIgnoreCase(greeting) == 0)
            {
                String errorMessage = Strings.s_areYouPlayingWithMe;
                replyText(errorMessage);

                getActiveFunctionState().clearField(Intention.Field.EXCEPTION);
            }
        }

        // Always returns false, even after replying, so callers go on handling the intention. The
        // reply fires when the target text equals the EXCEPTION text, ignoring case. The field is
        // then cleared so the reply is not repeated.
        return false;
    }

    private boolean hasSource()
    {
        // The simulation mode follows the boolean from setValue. The return value only reports
        // whether SIMULATE is set.
        instance.setSimulationMode(getActiveFunctionState().setValue(Intention.Field.SIMULATE, Intention.Value.ON));
        if (getActiveFunctionState().isFieldSet(Intention.Field.SIMULATE))
            return true;
        return false;
    }

    private IntentionState createStopoverIntention()
    {
        IntentionState intention = new IntentionState(getActiveFunctionState());
        intention.setFunction(Intention.Function.ADD_STOPOVER);
        intention.moveField(Intention.Field.TARGET, Intention.Field.STOPOVER);
        intention.moveField(Intention.Field.WHERE, Intention.Field.STOPOVER_WHERE);
        intention.moveField(Intention.Field.NEAR, Intention.Field.STOPOVER_NEAR);
        intention.commit();

        return intention;
    }

    private boolean tryReroute()
    {
        NlpRoute route = currentRoute();
        if (!Checks.isPresent(route))
            return false;

        if (getActiveFunctionState().isFieldSet(Intention.Field.REROUTE))
        {
            // An explicit reroute request always replaces the current route with full navigation.
            reroute(route);
            return true;
        }

        // For a route with several waypoints and a route type, SHOW_ROUTE_ONLY is copied from the
        // previous ROUTE_FROM_TO intention when the current one lacks it. The request is then made
        // in route-only mode.
        boolean showRouteOnly = false;

        if (route.hasMultipleWaypoints() && getActiveFunctionState().isFieldSet(Intention.Field.ROUTE_TYPE)) {
            IntentionState state = getActiveFunctionState();
            if (!state.isFieldSet(Intention.Field.SHOW_ROUTE_ONLY)) {
                IntentionState prev = findIntention(Intention.Function.ROUTE_FROM_TO, 1);
                if (prev != null &&  prev.isFieldSet(Intention.Field.SHOW_ROUTE_ONLY)) {
                    state.setValue(Intention.Field.SHOW_ROUTE_ONLY, prev.getValue(Intention.Field.SHOW_ROUTE_ONLY));
                }
            }
            showRouteOnly = true;
        }

        boolean result = new RouteRequest(route)
                .setCallback(routingDoneListener)
                .setChangeListener(routingStartedListener)
                .setRouteOnly(showRouteOnly)
                .setRouteType(getRouteType2())
                .setTrafficMode(getTrafficMode())
                .setTransportMode(getTransportMode2())
                .start();

        if (result)
        {
            Log2.e("here_nlp", "*** REROUTING started *** ");
        }

        // Returns whether the route request started.
        return result;
    }

    private void clearPending2() {
        matchedItems.clear();
        candidateEntries.clear();
    }

    private GeoBoundingBox getNearbyBoundingBox() {
        GeoBoundingBox result = null;
        GeoCoordinate coord = coordinateOf((String) null);
        if (Checks.isPresent(coord)) {
            // The box side is twice the search radius, for example radius 500 gives a 1000 by 1000
            // box. Returns null when no coordinate is available.
            final int distance = getSearchRadius() * 2;
            result = new GeoBoundingBox(coord, distance, distance);
        }
        return result;
    }

    /**
     * Notified when routing starts.
     */
    private final ChangeNotifier.ChangeListener routingStartedListener = new ChangeNotifier.ChangeListener()
    {
        @Override
        public boolean onChanged(Object sender, Object result)
        {
            Log2.d("here_nlp", "*** ROUTING IS STARTED");

            nlpImpl.navigationHandler.onRoutingStarted(null, null);
            return false;
        }
    };

    /**
     * When nothing is pending, every call returns a new empty IntentionState, so values set or
     * committed on it are not kept for the next call. Callers that chain setValue, clearField and
     * commit act on separate objects in that case.
     */
    private synchronized IntentionState getActiveFunctionState()
    {
        if (!pendingIntentions.isEmpty())
            return pendingIntentions.get(0);

        // Intention is not available
        // Return default container
        return new IntentionState();
    }

    /**
     * Converts a spoken count to meters using the unit text in the given field. Fractions are
     * dropped by the cast, for example 2 miles gives 3218, 10 feet gives 3 and 10 yards gives 9.
     * If the unit is missing or not recognised, the count is returned unchanged as meters.
     */
    long convertToMeters(int count, Intention.Field where)
    {
        String dimension = getFieldValue(where);
        if (!Checks.hasText(dimension)) {
            return count;
        }
        if (isKilometer(dimension)) {
            return count * 1000;
        }
        if (isMile(dimension)) {
            return (long)(count * 1609.34);
        }
        if (isFootUnit(dimension)) {
            return (long)(count * 0.3048);
        }
        // isNameValid compares against the yard strings. The comparisons are exact and
        // case-sensitive.
        if (isNameValid(dimension)) {
            return (long)(count * 0.9144);
        }
        return count;
    }

    /**
     * Used to apply user defined voice settings.
     */
    protected synchronized com.here.android.mpa.nlp.Error applySetting(Intention.Field field, Intention.Value value)
    {
        // The result stays FAILED unless a recognised field and value pair is applied.
        com.here.android.mpa.nlp.Error result = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_notFullySupported);
        if (field == null || value == null)
        {
            return result;
        }

        switch(field)
        {
            case DISTANCE_MEASURE:
            {
                switch(value)
                {
                    // Any kilometer or meter form selects metric. Mile, yard and feet select
                    // imperial. Other values keep FAILED.
                    case KILOMETER:
                    case ABBREVIATED_KILOMETER:
                    case METER:
                    case ABBREVIATED_METER:
                        Settings.s_distanceMeasure = Strings.s_metric;
                        result = com.here.android.mpa.nlp.Error.NONE;
                        break;
                    case MILE:
                    case YARD:
                    case FEET:
                        Settings.s_distanceMeasure = Strings.s_imperial;
                        result = com.here.android.mpa.nlp.Error.NONE;
                        break;
                }
                break;
            }
            case ONLINE_DEDUCTION:
            {
                // Only ON or OFF are accepted. The setting is stored and passed to nlpImpl.
                if (Intention.Value.ON == value || Intention.Value.OFF == value)
                {
                    Settings.s_useBackEndServer = (Intention.Value.ON == value);
                    nlpImpl.setBackEndServer(Settings.s_useBackEndServer);
                    result = com.here.android.mpa.nlp.Error.NONE;
                }

                break;
            }
            default:
                break;
        }

        return result;
    }
}
