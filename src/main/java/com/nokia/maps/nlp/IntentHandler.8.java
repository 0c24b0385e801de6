package com.nokia.maps.nlp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Pair;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Place;
import com.here.android.mpa.nlp.SpeechToTextProvider;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.search.PlaceLink;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.UiThread;
import com.nokia.maps.annotation.HybridPlus;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@HybridPlus
public class IntentHandler {

    private static final String TAG = "here_nlp";

    static int FLAG_BASE = 1;
    static int FLAG_32 = 32;
    static int FLAG_64 = 64;
    static int FLAG_128 = 128;

    private volatile static Navigator instance;

    private NlpImpl nlpImpl = null;
    private Map map = null;
    private MapGesture mapGesture = null;
    private volatile boolean ready = false;

    private NlpTcpServer contextSession = null;

    private volatile Handler handler = null;
    private ContactsLoader locationProvider = null;
    private SpeechToTextProvider speechToText = null;
    private SpeechSynthesizer navigationSource = null;
    private volatile ToastNotifier speechOutput = null;
    private DeviceInfo dialogState = null;

    private final ArrayList<IntentionState> pendingIntentions = new ArrayList<>();
    private boolean pendingFlag = false;

    private Context context = null;
    private boolean audioEnabled = false;

    private AudioManager audioManager = null;
    private TrafficController announcer = null;
    private boolean enabled = true;
    private boolean resetPending = false;
    private boolean awaitingUserResponse = false;
    private final ArrayList<PlaceFinder> matchedItems = new ArrayList<>();

    private final ChangeNotifier.ChangeListener enableListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            instance.refresh(true, 0);
            Checks.setListeningState(context, true);
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener routingStartedListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            Log2.debug(TAG, "*** ROUTING IS STARTED");
            nlpImpl.routeStartedNotifier.fire(null, null);
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener onUserResponseChanged = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            // When a user response is expected, recognition is stopped and the indicator stays
            // visible; otherwise the indicator is hidden.
            if (((Boolean) newValue)) {
                stopSpeechRecognition();
                showListeningIndicator();
            } else {
                hideListeningIndicator();
            }
            return false;
        }
    };

    private final ChangeNotifier.ResultCallback resetListener = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(Object oldValue, Object newValue) {
            // After a reset, the listening state is restored and recognition restarts right away.
            Checks.signal(context);
            Checks.setListeningState(context, true);
            startSpeechRecognition();
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener forwardingListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            nlpImpl.forwardNotifier.fire(this, newValue);
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener destinationListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            // A notified destination is removed through the same path as an explicit removal.
            removePlace((NlpPlace) newValue);
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener routeListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            removeRoute((NlpRoute) newValue);
            return false;
        }
    };

    private final ChangeNotifier.PairListener contextListener = new ChangeNotifier.PairListener() {
        @Override
        public boolean onChange(Object source, Object oldValue, Object newValue) {
            // For this pair notification the old value carries the key and the new value carries
            // its value.
            String key = (String) oldValue;
            String value = (String) newValue;
            Checks.signal(context);
            applyPair(key, value);
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener defaultListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            return false;
        }
    };

    // Starts navigation once the speech synthesizer is no longer talking
    private final Runnable navigationStarter = new Runnable() {
        @Override
        public void run() {
            // Navigation start is deferred for as long as the synthesizer is still speaking, so
            // guidance never begins over a spoken reply.
            if (navigationSource != null && navigationSource.isSpeaking()) {
                rescheduleNavigationStart();
                return;
            }
            beginNavigation();
        }
    };

    private final Runnable userResponseTimeout = new Runnable() {
        @Override
        public void run() {
            // This locks the same monitor as the synchronized methods, so it cannot interleave
            // with onIntent. Checking the flag makes a timeout that arrives after the wait has
            // been cleared do nothing.
            synchronized (IntentHandler.this) {
                if (awaitingUserResponse) {
                    awaitingUserResponse = false;
                    abortUserResponse();
                    Log2.warn(TAG, "==> User response TIMEOUT");
                    replyText(Strings.s_oopsCouldYouRepeat);
                }
            }
        }
    };

    protected synchronized Intention.Value resolveFieldValue(Intention.Field field) {

        // A null field yields null. Any field other than the two handled below also yields null.
        if (field == null) {
            return null;
        }

        switch (field) {
            case ONLINE_DEDUCTION:
                return Settings.s_useBackEndServer ? Intention.Value.ON : Intention.Value.OFF;
            case DISTANCE_MEASURE:
                // Any setting other than metric, compared ignoring case, is treated as miles.
                if (Settings.s_distanceMeasure.compareToIgnoreCase(Strings.s_metric) == 0) {
                    return Intention.Value.KILOMETER;
                } else {
                    return Intention.Value.MILE;
                }
            default:
                ;
        }
        return null;
    }

    public NlpPlace getCurrentPlace() {
        NlpRoute route = currentRoute();
        if (route != null) {
            return FinderRegistry.findPlaceNear(route.getCurrentPosition());
        }
        return null;
    }

    public NlpPlace getRoutePlace(NlpRoute route) {
        if (route != null) {
            return route.getDestination();
        }
        return null;
    }

    String describePlace(NlpRoute route, NlpPlace place) {
        // The place must not be null. The current location gets an empty label, and a place that
        // is neither departure nor target, or has no route, is labelled a stopover.
        if (place.isCurrentLocation()) {
            return "";
        } else if (route != null) {

            if (route.isDeparture(place)) {
                return getDepartureText();
            } else if (route.isTarget(place)) {
                return getWhereText();
            }
        }
        return getStopoverText();
    }

    public List<Place> getPlacesForRoute(Route route) {
        if (route == null) {
            return null;
        }
        // Returns null when the route is null, not known to the registry, or has no place list.
        NlpRoute nlpRoute = FinderRegistry.findNavigationByRoute(route);
        if (nlpRoute != null) {
            ArrayList<NlpPlace> placeList = nlpRoute.getPlaces();
            if (placeList != null) {
                return Checks.toPlaces(placeList);
            }
        }
        return null;
    }

    public synchronized void changeVolumeBy(int aPercent) {
        int streamType = AudioManager.STREAM_MUSIC;

        if (audioManager != null) {

            // Requests of more than 100 percent either way are ignored, not clamped.
            if (Math.abs(aPercent) > 100) {
                return;
            }

            // The change is a share of the stream maximum, not of the current level. With a
            // maximum of 15, a level of 7 and -10 percent, the delta is -1.5, which gives 5.5 and
            // then 6 after ceil.
            double deltaVolume = (double) audioManager.getStreamMaxVolume(streamType) * aPercent / 100.0;
            double curVolume = (double) audioManager.getStreamVolume(streamType);
            curVolume += deltaVolume;

            audioManager.setStreamVolume(streamType, (int) Math.ceil(curVolume), AudioManager.FLAG_PLAY_SOUND);
        }
    }

    public void resume(Context localContext) {
        this.context = localContext;

        // The suite is only set running when navigation is idle and the current position lies
        // inside the visible map bounds. The context is stored first because setActiveState uses
        // it.
        if ((instance != null && !instance.isNavigating()) && map.getBoundingBox().contains(locationProvider.getPosition())) {
            // Activate the NLP suite only while the user is inside the map view port
            setRunning(true);
            Checks.setActiveState(context, false);
        }

        if (speechToText != null) {
            speechToText.resume(context);
        }
        if (navigationSource != null) {
            navigationSource.resume(context);
        }
    }

    public synchronized void setMap(Map newMap) {
        if (newMap != null) {
            // Listeners are detached from the previous map before switching, so the old map does
            // not keep calling into this handler. A null map is ignored and keeps the current one.
            if (map != null) {
                map.removeTransformListener(transformListener);
                map.removeSchemeChangedListener(schemeChangedListener);
            }
            map = newMap;
            map.addTransformListener(transformListener);
            map.addSchemeChangedListener(schemeChangedListener);
            handleDayMode();
            // A new traffic controller is created for every map that is set, so it always refers
            // to the current map.
            announcer = new TrafficController(map);
        }
    }

    public synchronized void setMapGesture(MapGesture mapGesture) {
        // A null gesture object is ignored and the previous one stays in place.
        if (mapGesture == null) {
            return;
        }
        this.mapGesture = mapGesture;
        this.mapGesture.addOnGestureListener(gestureListener, 0, false);
    }

    public synchronized void updateRoute(Route result, List<Pair<String, String>> strings) {
        onRouteReady(result, strings);
    }

    public void updatePlaceLink(PlaceLink link) {
        if (link != null) {
            // Only a finder that is already registered for this link is updated; unknown links are
            // ignored.
            PlaceFinder finder = FinderRegistry.findFinderByLink(link);
            if (finder != null) {
                finder.setPlaceLink(link);
            }
        }
    }

    public synchronized void onSearchDone(PlaceFinder finder) {
        FinderRegistry.addFinder(finder);
        Log2.debug(TAG, "onSearchDone === LEVEL 2");
        // A result claimed by consumeSearchResult is not dispatched to any per-function handler.
        if (consumeSearchResult(finder)) {
            return;
        }
        // Every active function sees the same finder, so one search result can feed several
        // handlers in turn.
        for (Intention.Function function : getActiveFunctionState().getFunctions()) {
            // Dispatch on the ordinal of the active function
            switch (function.ordinal()) {
                // These cases depend on the declaration order of Intention.Function. Inserting or
                // reordering constants there silently moves a function to another handler.
                // Ordinals 7 and 52 share one handler, as do 10 to 13.
                case 6:
                    processPlaceResult(finder);
                    break;
                case 24:
                    processLocationResult(finder);
                    break;
                case 7:
                case 52:
                    processPoiResult(finder);
                    break;
                case 14:
                    processCollectionResult(finder);
                    break;
                case 23:
                    processTargetResult(finder);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    processRouteResult(finder);
                    break;
                case 16:
                    processInfoResult(finder);
                    break;
                default:
                    break;
            }
        }
    }

    public synchronized void onIntent(IntentionState intentionState) {
        // The state is stored before anything else because handlers below read it through
        // getActiveFunctionState. Speech, pending tasks and reply state are cleared even when the
        // intention carries no functions.
        storeFunctionState(intentionState);
        stopSpeaking();
        cancelPendingTasks();
        resetReplyState();
        ArrayList<Intention.Function> functions = intentionState.getFunctions();
        if (functions == null) {
            return;
        }
        Log2.debug(TAG, "onIntentL1 === LEVEL 1 " + intentionState.toString() + " need user response: " + awaitingUserResponse);
        // Only the functions that assign this flag affect it, and the last one to assign it wins.
        // An intention with a trailing TRAFFIC that needs no answer overrides an earlier POI that
        // did.
        boolean needsResponse = false;
        for (Intention.Function function : functions) {
            switch (function) {
                case NOTHING:
                    handleNothing();
                    continue;
                case ADDRESS:
                    handleAddress();
                    continue;
                case POI:
                    prepareSearch();
                    needsResponse = handlePoi();
                    continue;
                case PLACE_INFO:
                    prepareSearch();
                    needsResponse = handlePlaceInfo();
                    continue;
                case TRAFFIC:
                    needsResponse = handleTraffic();
                    continue;
                case TIME_FROM_TO:
                    prepareSearch();
                    needsResponse = handleTimeFromTo();
                    continue;
                case DISTANCE_FROM_TO:
                    prepareSearch();
                    needsResponse = handleDistanceFromTo();
                    continue;
                case ADD_STOPOVER:
                case ROUTE_FROM_TO:
                    prepareSearch();
                    needsResponse = handleRoute();
                    continue;
                case WEATHER:
                    handleWeather();
                    continue;
                case DELAY_NAVIGATION_START:
                    handleDelayNavigationStart();
                    continue;
                case VOLUME:
                    handleVolume(getActiveFunctionState());
                    continue;
                case SPEED_WARNING:
                    handleSpeedWarning();
                    continue;
                case CHECK_SPEED:
                    handleCheckSpeed();
                    continue;
                case ACCOUNT_NAME:
                    handleAccountName();
                    continue;
                case CALL_NUMBER:
                    handleCallNumber();
                    continue;
                case COLLECT_LOCATION:
                    prepareSearch();
                    needsResponse = handleCollectLocation();
                    continue;
                case COPY_COLLECTION:
                    prepareSearch();
                    needsResponse = handleCollectionAction(CollectionAction.COPY);
                    continue;
                case RENAME_COLLECTION:
                    prepareSearch();
                    needsResponse = handleCollectionAction(CollectionAction.RENAME);
                    continue;
                case CREATE_COLLECTION:
                    handleCreateCollection();
                    continue;
                case LIST_COLLECTION:
                    handleListCollection();
                    continue;
                case CHECK_COLLECTION:
                    handleCheckCollection();
                    continue;
                case LIST_ROUTE:
                    handleListRoute();
                    continue;
                case LIST_SEARCH_RESULTS:
                    handleListSearchResults();
                    continue;
                case COMPASS_MODE:
                    handleCompassMode();
                    continue;
                case TRACK_GPS:
                    handleTrackGps();
                    continue;
                case DAY_MODE:
                    handleDayMode();
                    continue;
                case NIGHT_MODE:
                    handleNightMode();
                    continue;
                case SAT_MODE:
                    handleSatMode();
                    continue;
                case USE_LANGUAGE:
                    handleUseLanguage();
                    continue;
                case GPS_LOCATION:
                    handleGpsLocation();
                    continue;
                case MORE:
                case LESS:
                    handleMoreLess();
                    continue;
                case PAUSE:
                    handlePause();
                    continue;
                case RESUME:
                    handleResume();
                    continue;
                case Q_A:
                    handleQuestion();
                    continue;
                case NEG_FEEDBACK:
                    handleNegativeFeedback();
                    continue;
                case Q_NO:
                    handleNo();
                    continue;
                case Q_YES:
                    handleYes();
                    continue;
                case REMOVE_FROM_MAP:
                    handleRemoveFromMap();
                    continue;
                case REMOVE_FROM_COLLECTION:
                    needsResponse = handleRemoveFromCollection();
                    continue;
                case REMOVE_FROM_ROUTE:
                    handleRemoveFromRoute();
                    continue;
                case REMOVE_FROM_CONTACTS:
                    handleRemoveFromContacts();
                    continue;
                case REMOVE:
                    handleRemove();
                    continue;
                case REPEAT_AFTER_ME:
                    handleRepeatAfterMe();
                    continue;
                case REPEAT:
                    handleRepeat();
                    continue;
                case SAVE_PHONE_NUMBER:
                    handleSavePhoneNumber();
                    continue;
                case SEARCH_RESULT_LIMIT:
                    handleSearchResultLimit();
                    continue;
                case WEB_SEARCH:
                    handleWebSearch();
                    continue;
                case CHANGE_MAP_CENTER:
                    prepareSearch();
                    needsResponse = handleChangeMapCenter();
                    continue;
                case START_TALKING:
                    handleStartTalking();
                    continue;
                case RESET:
                    handleReset();
                    continue;
                case STOP:
                    if (stopIntent()) {
                        replyText(Strings.s_sure);
                    }
                    continue;
                case STOP_TALKING:
                    handleStopTalking();
                    continue;
                case SYS_BATTERY:
                    handleBattery();
                    continue;
                case SYS_TIME:
                    handleTime();
                    continue;
                case TALK_SPEED:
                    handleTalkSpeed(getActiveFunctionState());
                    continue;
                case USE_FIRST:
                    handleUseFirst();
                    continue;
                case USE_LAST:
                    handleUseLast();
                    continue;
                case USE_NEXT:
                    handleUseNext();
                    continue;
                case USE_PREV:
                    handleUsePrevious();
                    continue;
                case ZOOM:
                    handleZoom(getActiveFunctionState());
                    continue;
                case SEND_LOCATION:
                    needsResponse = handleSendLocation();
                    continue;
                case SEND_MESSAGE:
                    needsResponse = handleSendMessage();
                    continue;
                case SET_PARAM:
                    handleSetParam();
                    continue;
                case NUMBER_OF:
                    handleNumberOf();
                    continue;
                default:
                    replyText(Strings.s_featureNotSupported);
                    continue;
            }
        }
        // Every intention either arms the response wait or clears the flag and cancels any timeout
        // still pending. A stale timeout therefore cannot fire after a follow-up intention that
        // needs no answer.
        if (needsResponse) {
            Log2.info(TAG, "onIntentL1 need user response");
            startUserResponseWait();
        } else {
            Log2.info(TAG, "onIntentL1 NO need for user response");
            awaitingUserResponse = false;
            UiThread.cancel(userResponseTimeout);
        }
    }

    void sendReply(Object originator, final IntentionState state) {
        if (originator == null) {
            return;
        }
        // Requests that came from speech input get no reply here. Only TCP clients receive the
        // serialized state.
        if (originator instanceof SpeechToTextProvider) {
            return;
        }
        if (originator instanceof NlpTcpServer.ClientConnection) {
            final NlpTcpServer.ClientConnection connection = (NlpTcpServer.ClientConnection) originator;
            // Sending runs off the calling thread. The connection is closed after the single
            // reply, and any send error is dropped.
            ThreadRunner.start(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.send(state.serialize());
                        connection.close();
                    } catch (Exception exception) {
                    }
                }
            }, "nlp_socket_server_response");
            return;
        }
        Log2.warn(TAG, "NlpContextEngine: unknown originator of the #understand call");
    }

    public void addTargetPlace(String name, GeoCoordinate coordinate) {
        // A null name or null coordinate adds nothing. A place already registered under the same
        // name and coordinate is moved to the front instead of being added twice.
        if (name != null) {
            if (coordinate == null) {
                return;
            }
            NlpPlace place = FinderRegistry.findPlace(name, coordinate);
            if (place != null) {
                FinderRegistry.bringToFront(place);
                return;
            }
            PlaceFinder finder = PlaceFinder.fromPlace(new NlpPlace(name, coordinate));
            // New places entered here are always tagged as the route target.
            finder.setField(Intention.Field.TARGET);
            FinderRegistry.addFinder(finder);
        }
    }

    public synchronized void setEnabled(boolean enable) {
        enabled = enable;
        // Disabling also drops the pending flag, so re-enabling does not resume an earlier pending
        // state.
        if (!enabled) {
            pendingFlag = false;
        }
    }

    Intention.Field toWhereField(Intention.Field original) {
        // Only TARGET, STOPOVER and FROM have a WHERE counterpart; any other field maps to null. A
        // null argument throws, because switch on a null enum fails.
        switch (original) {
            case TARGET:
                return Intention.Field.WHERE;
            case STOPOVER:
                return Intention.Field.STOPOVER_WHERE;
            case FROM:
                return Intention.Field.DEPARTURE_WHERE;
            default:
                return null;
        }
    }

    public SpeechToTextProvider getSpeechToTextProvider() {
        return speechToText;
    }

    public NlpPlace getRouteOrigin(NlpRoute route) {
        if (route != null) {
            return route.getOrigin();
        }
        return null;
    }

    public void setSearchIndex(int i) {
        // The index applies only to the finder at the front of the registry. With no finder it
        // does nothing.
        PlaceFinder finder = FinderRegistry.getTopFinder();
        if (finder != null) {
            finder.selectPlace(i);
        }
    }

    public void setActiveRoute(Route route) {
        if (route == null) {
            return;
        }
        // The route that currently has focus is removed before the new route is looked up. The new
        // route only gains focus if it is already in the cache, so passing an unknown route only
        // removes the old focus.
        NlpRoute focused = FinderRegistry.getFocusedRoute();
        if (focused != null) {
            removeRoute(focused);
        }
        NlpRoute nlpRoute = FinderRegistry.findNavigationByRoute(route);
        if (nlpRoute != null) {
            Log2.info(TAG, "*** NLP sets focus to the ROUTE already present in the cache");
            nlpRoute.setFocused(true);
            instance.setRoute(nlpRoute);
        }
    }

    public synchronized void onFinderReady(PlaceFinder finder) {
        if (finder != null && finder.hasResults()) {
            // A finder whose query matches an earlier one, ignoring case, has its results merged
            // into that earlier finder, and the earlier finder is dispatched instead. If no query
            // matches, the new finder is dispatched unchanged.
            if (matchedItems != null && !matchedItems.isEmpty()) {
                Iterator<PlaceFinder> iterator = matchedItems.iterator();
                PlaceFinder matched;
                do {
                    if (!iterator.hasNext()) {
                        onSearchDone(finder);
                        return;
                    }
                    matched = iterator.next();
                } while (matched.getQuery().compareToIgnoreCase(finder.getQuery()) != 0);
                // Merge into the finder already known for the same query
                matched.addResults(finder.getResults());
                finder = matched;
            }
            onSearchDone(finder);
            return;
        }
        // A finder with no results, or a null finder, starts no dispatch. Instead the search is
        // fired again after Settings.s_postDelayMs, using the current WHERE and NEAR texts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nlpImpl.searchNotifier.fireSearch(null, getFieldText(Intention.Field.WHERE), getFieldText(Intention.Field.NEAR));
            }
        }, Settings.s_postDelayMs);
    }

    public synchronized void setAudioEnabled(boolean enable) {
        audioEnabled = enable;
    }

    public SpeechSynthesizer getSpeechSynthesizer() {
        return navigationSource;
    }

    /**
     * Values above 100 are clamped to 100. Negative values become Settings.s_minVolumePercent
     * rather than 0. The step count is rounded up, so with a maximum of 15, 50 percent gives 7.5
     * and then 8.
     */
    public synchronized void setVolumePercent(int aPercent) {
        int streamType = AudioManager.STREAM_MUSIC;

        if (audioManager != null) {

            if (aPercent > 100) {
                aPercent = 100;
            } else if (aPercent < 0) {
                aPercent = Settings.s_minVolumePercent;
            }

            double curVolume = (double) audioManager.getStreamMaxVolume(streamType) * aPercent / 100.0;

            audioManager.setStreamVolume(streamType, (int) Math.ceil(curVolume), AudioManager.FLAG_PLAY_SOUND);
        }
    }

    public synchronized void setSpeechOutputEnabled(boolean enable) {
        if (speechOutput != null) {
            speechOutput.setEnabled(enable);
        }
    }

    public boolean stopIntent() {
        Log2.debug(TAG, "onStopL1");
        stopSpeaking();
        // When no navigation is stopped, the NLP suite is resumed and the current route is removed
        // instead. The result is true if either step did something.
        if (!stopNavigation()) {
            setRunning(true);
            return removeRoute(currentRoute());
        }
        return true;
    }

    public void pause() {
        if (locationProvider != null) {
            locationProvider.pause();
        }
        if (navigationSource != null) {
            navigationSource.pause();
        }
        if (speechToText != null) {
            speechToText.pause();
        }
    }

    public void reset() {
        handleReset();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isAudioEnabled() {
        return audioEnabled;
    }

    public synchronized boolean isSpeechOutputEnabled() {
        return speechOutput != null ? speechOutput.isEnabled() : false;
    }

    public synchronized int getVolumePercent() {
        // Without an audio manager this reports the configured minimum, not 0.
        if (audioManager == null) {
            return Settings.s_minVolumePercent;
        }
        // Rounds the percentage down, so it rarely matches the value passed to setVolumePercent.
        // With a maximum of 15, setting 50 gives 8 steps, and 8 / 15 * 100 = 53.3 reads back as
        // 53.
        return (int) Math.floor((double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0);
    }

    public synchronized void startSpeechRecognition() {
        // The work is posted to the UI thread. Recognition only starts when not busy, and
        // synthesized speech and guidance are stopped first so the reply does not overlap
        // listening.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (speechToText != null && !isBusy()) {
                    if (navigationSource != null) {
                        navigationSource.stop();
                    }
                    instance.pauseGuidance();
                    showListeningIndicator();
                    speechToText.start();
                }
            }
        });
    }

    public boolean stopNavigation() {
        Log2.info(TAG, "*** stopNavigation");
        // The delayed start is removed first. Otherwise a start still queued could restart
        // navigation right after this stop.
        handler.removeCallbacks(navigationStarter);
        return instance.stop();
    }

    public void stopSpeechRecognition() {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (speechToText != null) {
                    speechToText.stop();
                }
            }
        });
    }

    ContactsLoader getLocationProvider() {
        return locationProvider;
    }

    int getSearchCount() {
        // A missing or non-numeric count reads as 0.
        String count = getFieldText(Intention.Field.SEARCH_COUNT);
        try {
            return Integer.parseInt(count);
        } catch (Exception exception) {
            return 0;
        }
    }

    ToastNotifier getSpeechOutput() {
        return speechOutput;
    }

    public static class CandidatePair {
        NlpPlace first;
        NlpPlace second;
        int count;

        CandidatePair(NlpPlace first, NlpPlace second, int count) {
            this.first = first;
            this.second = second;
            this.count = count;
        }
    }

    public static class PlacePair {
        NlpPlace first;
        NlpPlace second;
        int count;

        PlacePair(NlpPlace first, NlpPlace second, int count) {
            this.first = first;
            this.second = second;
            this.count = count;
        }
    }

    public static class ErrorMessage {

        com.here.android.mpa.nlp.Error error;
        String message;
        String address;

        ErrorMessage(com.here.android.mpa.nlp.Error error, String message, String address) {
            this.error = error;
            this.message = message;
            this.address = address;
        }
    }

    public static class ErrorLocation {

        com.here.android.mpa.nlp.Error error;
        GeoCoordinate location;
        String address;

        ErrorLocation(com.here.android.mpa.nlp.Error error, GeoCoordinate location, String address) {
            this.error = error;
            this.location = location;
            this.address = address;
        }
    }

    public static class ErrorFlag {

        com.here.android.mpa.nlp.Error error;
        boolean flag;
        String message;

        ErrorFlag(com.here.android.mpa.nlp.Error error, boolean flag, String message) {
            this.error = error;
            this.flag = flag;
            this.message = message;
        }
    }

    public static class ErrorIntention {

        com.here.android.mpa.nlp.Error error;
        Intention.Field field;
        Intention.Value value;

        ErrorIntention(com.here.android.mpa.nlp.Error error, Intention.Field field, Intention.Value value) {

            this.error = error;
            this.field = field;
            this.value = value;
        }
    }

    private static class BooleanHolder {
        boolean value = false;
    }

    private enum NavMode {
        NAV_SDK,
        NAV_APP,
        NAV_APP_WITH_SDK_FEEDBACK
    }

    private enum CollectionAction {

        COPY,
        RENAME;

        public static CollectionAction[] copyOfValues() {
            return (CollectionAction[]) values().clone();
        }
    }
}
