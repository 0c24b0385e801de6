package com.nokia.maps.nlp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.nlp.CollectionProvider;
import com.here.android.mpa.nlp.Error;
import com.here.android.mpa.nlp.Intention.Field;
import com.here.android.mpa.nlp.Intention.Function;
import com.here.android.mpa.nlp.Intention.Value;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Nlp;
import com.here.android.mpa.nlp.OnCollectionListener;
import com.here.android.mpa.nlp.Place;
import com.here.android.mpa.nlp.SpeechToTextProvider;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.search.CategoryFilter;
import com.here.android.mpa.search.PlaceLink;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.DelayedTasks;
import com.nokia.maps.Log2;
import com.nokia.maps.TaskDispatcher;
import com.nokia.maps.TaskScheduler;
import com.nokia.maps.UiThread;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.nlp.Contacts.ContactEntry;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Created inside the package from a context, the NLP implementation, a map, a collection provider
 * and a speech-to-text provider. The Navigator it drives is held in a static field, so it outlives
 * any one handler.
 */
@HybridPlus
public class IntentHandler {

    /**
     * Target of every result notification posted by this handler. Several listeners check it for
     * null before use.
     */
    private NlpImpl nlpImpl = null;
    private Map map = null;
    private MapGesture mapGesture = null;
    /**
     * Becomes true once reloadDbNative succeeds. It is volatile because the resource notifier
     * callback writes it on its own thread.
     */
    private volatile boolean dbReloaded = false;
    /**
     * Latest speaking state reported by the synthesizer. isBusy returns it, so recognition does
     * not start while a reply is being spoken.
     */
    private volatile boolean ready = false;
    /**
     * TCP server that is created only when NlpImpl.isServerEnabled() holds. Its messages are
     * understood like spoken sentences.
     */
    private NlpTcpServer contextSession = null;
    
    /**
     * Created in the constructor, so it posts to the looper of the thread that built this handler.
     * Delayed work goes through it: starting navigation, retrying searches and checking calls.
     */
    private volatile Handler handler = null;
    /**
     * Supplies the current position, the speed and the contact list, and reports position changes
     * through m_positionListener.
     */
    private ContactsLoader locationProvider = null;
    private SpeechToTextProvider speechToText = null;
    /**
     * Dialog that shows the listening text while recognition or speech is active.
     */
    private DialogState listeningIndicator = null ;
    /**
     * Synthesizer that speaks every reply, because speakReply forwards whatever speechOutput
     * shows.
     */
    private SpeechSynthesizer navigationSource = null;
    /**
     * Every replyText call goes through this notifier. It is volatile because UI-thread runnables
     * read it.
     */
    private volatile ToastNotifier speechOutput = null;
    /**
     * Device information used for the battery level, the charging state, the account name and the
     * time string.
     */
    private DeviceInfo dialogState = null;
    /**
     * Intention history with the newest at index 0. addIntent caps its size at
     * Settings.s_maxIntents. All reads go through synchronized accessors.
     */
    private final ArrayList<IntentionState> pendingIntentions = new ArrayList<IntentionState>();
    /**
     * True while the map should recenter on each position update. setRunning sets it,
     * setEnabled(false) clears it, and coordinateOf uses it to prefer the current position.
     */
    private boolean pendingFlag= false;
    private Context context = null;
    private boolean audioEnabled = false;
    /**
     * True between the start and the end of a map transform. Position updates do not recenter the
     * map while it is set.
     */
    private volatile boolean mapTransformed = false;
    /**
     * Scheme most recently requested through setMapScheme. schemeChangedListener compares the
     * reported scheme against it, so only requested changes are forwarded.
     */
    private volatile String lastUtterance = "";
    /**
     * Value returned by speechOutput.setEnabled(false) when speaking begins. It is handed back to
     * setEnabled when speaking ends.
     */
    private boolean talking = false;
    /**
     * Place last removed from a route. onRouteRemoved announces it once and then clears it.
     */
    private NlpPlace currentPlace = null;
    /**
     * Place that previewOnMap last centered on. It is reported through mapMoved after the
     * transform animation ends, then cleared.
     */
    private NlpPlace pendingCenter = null;
    private AudioManager audioManager= null;
    /**
     * Traffic controller for the current map. setMap creates a new one for each map.
     */
    private TrafficController announcer = null;
    /**
     * When true, beginNavigation never starts guidance, and isRouteSuppressed returns false.
     */
    private boolean delayedNavigation = false;
    private boolean enabled = true; 
    /**
     * Set when handleReset has to stop a running navigation first. The navigator stop event then
     * completes the reset.
     */
    private boolean resetPending = false;
    /**
     * True from the moment a question has been spoken until it is answered or times out. Handlers
     * branch on it to tell a first request, which asks for confirmation, from a confirmed one.
     */
    private boolean awaitingUserResponse = false;
    /**
     * Finders that are still executing for the current intention. moveFinderToResolved moves each
     * one to candidateEntries as it completes.
     */
    private final ArrayList<PlaceFinder> matchedItems = new ArrayList<PlaceFinder>();
    /**
     * Finders that have completed for the current intention. Route code looks them up by intention
     * field.
     */
    private final ArrayList<PlaceFinder> candidateEntries = new ArrayList<PlaceFinder>();
    /**
     * Set when onRouteFromTo stops a running navigation. The stop event then schedules the start
     * of the new navigation.
     */
    private boolean stopPending = false;
    /**
     * Debounce flag used by checkStickyKey.
     */
    private boolean routeReady;
    
    

    /**
     * Bits combined into the flags argument of showRouteInfo: FLAG_BASE names the stop, FLAG_2
     * speaks the travel time, FLAG_4 the arrival clock time, FLAG_8 the distance and FLAG_16 the
     * waypoint list. FLAG_32 adds the from prefix to the start, FLAG_64 the towards prefix to the
     * end, and FLAG_128 speaks the traffic delay.
     */
    static int FLAG_BASE = 1;
    static int FLAG_2 = 2;
    static int FLAG_4 = 4;
    static int FLAG_8 = 8;
    static int FLAG_16 = 16;
    static int FLAG_32 = 32;
    static int FLAG_64 = 64;
    static int FLAG_128 = 128;
    
    /**
     * Navigator shared by every handler. Each constructor replaces it and registers this handler's
     * listeners on the new instance.
     */
    private static volatile Navigator instance;
    
    /**
     * Says who handles navigation. onRouteRemoved and onRouteFromTo speak route details only in
     * NAV_SDK or NAV_APP_WITH_SDK_FEEDBACK.
     */
    private NavMode navMode = NavMode.NAV_SDK;
    
    /**
     * Wraps the app's collection provider. Every collection query and change goes through it.
     */
    private CollectionWrapper collectionCache = null;
    
    /**
     * A pan or multi-finger gesture stops the map from following the position, both here and in
     * the navigator. When the gesture ends, only the navigator resumes following, after
     * Settings.s_navigatorToFollowPositionAfterMs. pendingFlag stays cleared until
     * setRunning(true) is called again.
     */
    final MapGesture.OnGestureListener.OnGestureListenerAdapter gestureListener  = new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
        @Override
        public boolean onLongPressEvent(final PointF touchPoint) {
            // A long press only stops position following and leaves the navigator's map following
            // as it is.
            IntentHandler.this.setRunning(false);
            return false;
        }

        @Override
        public void onMultiFingerManipulationEnd() {
            instance.setMapFollowing(true, Settings.s_navigatorToFollowPositionAfterMs);
        }

        @Override
        public void onMultiFingerManipulationStart() {
            IntentHandler.this.setRunning(false);
            instance.setMapFollowing(false, 0);
        }

        @Override
        public void onPanEnd() {
            instance.setMapFollowing(true, Settings.s_navigatorToFollowPositionAfterMs);
        }

        @Override
        public void onPanStart() {
            IntentHandler.this.setRunning(false);
            instance.setMapFollowing(false, 0);
        }
    };
    
	private static boolean s_enabled = false;      

    final Map.OnSchemeChangedListener schemeChangedListener = new Map.OnSchemeChangedListener() {
        @Override
        public void onMapSchemeChanged(String scheme) {
            Log2.e("here_nlp", "Map new MapScheme:s %s", scheme);
            if(nlpImpl != null) {
                // Only the scheme this handler asked for is reported. Clearing lastUtterance makes
                // the report happen once, even if the map repeats the event.
                if(lastUtterance.compareTo(scheme) == 0) {
                    lastUtterance = "";
                    nlpImpl.mapSchemeApplied.send(this, scheme);
                }
            }
        }
    };
    
    final Map.OnTransformListener transformListener = new Map.OnTransformListener() {
        @Override
        public void onMapTransformEnd(MapState state_) {
            // Cleared before pendingCenter is reported, so position updates may recenter the map
            // again from here on.
            mapTransformed = false;
            // Reports the center chosen by previewOnMap only after the animation has ended, so
            // listeners see the final position.
            if(pendingCenter != null){
              nlpImpl.mapMoved.send(this, pendingCenter.getCoordinate());
              pendingCenter = null;
            }            
        }

        @Override
        public void onMapTransformStart() {
            mapTransformed = true;

        }
    };

    /**
     * Receives the contact list once the ContactsLoader has read it. Each name of each contact is
     * taught to the native engine as a CONTACT value.
     */
    private final ChangeNotifier.ChangeListener m_contactsReadFinished = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object data_) {
            Log2.d("here_nlp", "NlpContextEngine: m_contactsReadFinished callback");
            if(data_ != null) {
                if(nlpImpl == null)
                    return false;
                // data_ has to be an ArrayList of ContactEntry. Any other non-null type raises
                // ClassCastException.
                final ArrayList<ContactEntry> contacts = (ArrayList<ContactEntry>)data_;
                Log2.d("here_nlp", "NlpContextEngine: m_contactsReadFinished callback there are %d contacts", contacts.size());                
                boolean atLeastOneUpdated = false;
                for(final ContactEntry entry : contacts) {
                    for(final String name : entry.names) {
                        // The OR keeps atLeastOneUpdated true once any single name returns true.
                        if(nlpImpl != null)
                            atLeastOneUpdated |= nlpImpl.learnAssociationNative(Intention.Field.CONTACT.getName(), name, false);
                    }
                }
                Log2.d("here_nlp", "NlpContextEngine: m_contactsReadFinished callback atLeastOneUpdated", atLeastOneUpdated);                
                if(atLeastOneUpdated) {
                    NlpImpl impl = nlpImpl;
                }
            }
            return false;
        }
    };
    
    /**
     * Receives the version number of a downloaded NLP database, or -1 when there is none, and
     * posts the outcome to dbUpdated.
     */
    private final ChangeNotifier.ChangeListener m_httpNlpDbUpdatedListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object data_) {
            Log2.d("here_nlp", "NlpContextEngine m_httpNlpDbUpdatedListener");
            // data_ must be an Integer. A null value throws NullPointerException when it is
            // unboxed.
            int version = ((Integer)data_).intValue();
            boolean success_ = false;
            // The reload happens at most once. After it succeeds, dbReloaded stays true and
            // later notifications skip reloadDbNative().
            if(nlpImpl != null && !dbReloaded)
                dbReloaded = nlpImpl.reloadDbNative();
            // With version -1, success_ stays false even after a successful reload, and nothing is
            // logged.
            if(version != -1) {
                if(dbReloaded) {
                    success_ = dbReloaded;
                    Log2.e("here_nlp", "*** NLP DB updated OK. Version " + version);
                }
                else
                    Log2.w("here_nlp", "*** NLP DB reloadDbNative() FAILED. Version " + version);
            }
            nlpImpl.dbUpdated.post(this, success_);
            return true;
        }
    }; 


    /**
     * Recenters the map on each new position while following is on. A null position or a
     * non-coordinate value is ignored.
     */
    private final ChangeNotifier.ResultCallback m_positionListener = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(Object sender_, Object position_) {
            if(!enabled)
                return false;
            if(position_ != null) {
                if((position_ instanceof GeoCoordinate) == false)
                    return false;
                // The map is not moved while a user gesture or animation transform is under way.
                // getDefaultZoom is applied and the current tilt is kept.
                if(pendingFlag && map != null && !mapTransformed)
                    map.setCenter((GeoCoordinate)position_, Map.Animation.BOW, getDefaultZoom(), 0f, map.getTilt());
            }
            return false;
        }
    };
    
    /**
     * The order of the steps matters. initSpeechOutput must run before initTextToSpeech, which
     * registers speakReply on speechOutput. The map is set before a Navigator is built with it.
     */
    IntentHandler(final Context context, NlpImpl nlpImpl, Map map, CollectionProvider collectionProvider_ , SpeechToTextProvider stt_) {
    	Log2.e("here_nlp", "NlpContextEngine new");
        this.context = context;
        this.nlpImpl = nlpImpl;
        setMap(map);
        handler =  new Handler();
        dialogState = new DeviceInfo(context);
        initSpeechOutput();
        initPlaceSearch();
        // The first handler creates the shared navigator. Later handlers replace it and carry its
        // state over.
        if(instance == null) {
            instance = new Navigator(this, map);
            registerNavigatorListeners();
        } else {
            // Keep an ongoing navigation alive across the navigator re-creation
            NlpRoute router = instance.getRouter();
            boolean running = instance.isStarted();
            instance = new Navigator(this, map);
            registerNavigatorListeners();
            if(running) {
                updateRoute(router);
                instance.startWithRouter(router);
            }
        }
        initTextToSpeech();        
        // May be null. The volume methods check for that before use.
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Incoming alias confirmations go to confirmMapAlias, which passes both strings on to
        // applyPair.
        NlpEvents.confirmAlias.addListener(confirmMapAlias);
        registerContactsListeners();
        // Sentences sent to the socket take the same understanding path as spoken ones.
        if(NlpImpl.isServerEnabled()) {
        	initSocketServer();
        }       
        speechToText = stt_;         
        // releaseResources removes the database listener and releases the resource manager. The
        // next line then registers the listener again.
        releaseResources();
        NlpResourceManager.notifier.addListener(m_httpNlpDbUpdatedListener);

        collectionCache = new CollectionWrapper(collectionProvider_);
    }

   
    /**
     * Called when the navigator reroutes. arg1_ is the NlpRoute and arg2_ its new SDK Route. The
     * old tracked route is hidden, replaced and shown again. The return value is null.
     */
    private final ChangeNotifier.Creator notifyRoute = new ChangeNotifier.Creator() {
        @Override
        public Object create(Object sender_, Object arg1_, Object arg2_) {
            final NlpRoute request = (NlpRoute)arg1_;
            final Route route = (Route)arg2_;
            removeRoute(request);
            request.setRoute(route);
            showRoute(request);
            return null;
        }
    };
    
    
    /**
     * Runs when the navigator reports that navigation stopped. In order, it completes a deferred
     * reset, schedules a navigation that was waiting on this stop, or restores plain position
     * following.
     */
    private final ChangeNotifier.ChangeListener m_resetAfterNaviStop = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object b_) {
            Log2.d("here_nlp", Strings.s_navigationIsOver+ " resetAfterNaviStop: " + resetPending +  " stopPending: " + stopPending);         
            nlpImpl.navigationStopped.send(this, null);
            // A reset deferred by handleReset runs here and ends the handling, so no pending start
            // is scheduled.
            if(resetPending) {
                resetSession();
                return false;
            }
            // stopPending is read and cleared under the handler lock, because onRouteFromTo sets
            // it inside a synchronized(this) block.
            synchronized (IntentHandler.this) {
                if(stopPending) {
                    stopPending = false;
                    clearPendingTarget();
                }
            }
            
            // While the navigator still counts as started, its route is detached and the map goes
            // back to following the position.
            if(instance.isStarted()) {
                setActiveRoute(null, true);
                setRunning(true);
                Checks.setActive(context, false);
            }
            return false;
        }
    };    
    
    /**
     * arg_ is the synthesizer's speaking state as a Boolean. While speaking, recognition is
     * stopped and the indicator is shown. Speech output is switched off once and its previous
     * state kept in talking.
     */
    private final ChangeNotifier.ChangeListener m_speakingListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            ready = (Boolean)arg_;
            if( ready ) {
                stopSpeechRecognition();
                showListeningIndicator();
                if(!talking) {
                    // The result of disabling speech output is kept in talking and only taken
                    // while talking is false. When ready turns false, that value is passed
                    // back to setEnabled.
                    talking = speechOutput.setEnabled(false);
                    return false;
                }
            }
            else {
                speechOutput.setEnabled(talking);
                // After speaking, the indicator is hidden only if the recognizer is not listening.
                // With no recognizer, the indicator is left as it is.
                if(speechToText != null) {
                    if(!speechToText.isListening()) {
                        hideListeningIndicator();
                    }
                }      
            }
            return false;
        }
    };
    
    /**
     * sender_ is the RouteRequest and result_ its RoutingError. Only OPERATION_NOT_ALLOWED gets
     * its own reply here. Every result is then handed to applyState on a new thread.
     */
    private final ChangeNotifier.ResultCallback routingDoneListener = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(final Object sender_, final Object result_){
            Log2.d("here_nlp", "*** ROUTING IS FINISHED");
            final RoutingError error = (RoutingError)result_;
            if(error == RoutingError.OPERATION_NOT_ALLOWED){
                speechOutput.show(Strings.s_errorAccessDenied);
            }
            ThreadUtils.startThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // applyState is synchronized, so all route result handling runs under the
                        // handler lock on this worker thread.
                        applyState((RouteRequest)sender_);
                    }
                }, "nlp_on_routing_done_l3"
            );                    
            return false;
        }
    };    
    
    /**
     * Interceptor given to every PlaceFinder. The argument types decide which app hook may take
     * over a lookup, and the hook's reply is returned. Combinations that match no hook, or a
     * missing nlpImpl, return PROCEED and the SDK search goes on.
     */
    private final ChangeNotifier.Creator replyListener = new ChangeNotifier.Creator() {
        @Override
        public Object create(Object sender_, Object arg1_, Object arg2_) {
            if(nlpImpl == null) {
                return Nlp.Reply.PROCEED;
            }
            //we have a marker and location coordinate
            if(arg1_ == null) {
                if(arg2_ instanceof GeoCoordinate) {
                    return nlpImpl.markerAtLocation.request(this, arg1_, arg2_);
                }
            }
            if(arg1_ instanceof String) {
                //we have a marker and BBox
                if(arg2_ instanceof GeoBoundingBox) {
                    return nlpImpl.markerInBox.request(this, arg1_, arg2_);
                }
            }
            if(arg1_ instanceof CategoryFilter) {
                //we have a category and BBox
                if(arg2_ instanceof GeoBoundingBox) {
                    return nlpImpl.categoryInBox.request(this, arg1_, arg2_);
                }
            }
            return Nlp.Reply.PROCEED;
        }
    };
    
    
    private final ChangeNotifier.TripleCallback confirmMapAlias = new ChangeNotifier.TripleCallback() {
        @Override
        public boolean onChange(Object sender_, Object arg1_, Object arg2_) {
             final String alias = (String)arg1_;
             final String mapScheme = (String)arg2_;
             // Checks.reset runs before applyPair, so any alias state is cleared even when
             // applyPair returns early for an unknown sender.
             Checks.reset(context);
             applyPair(alias, mapScheme);
             return false;
        }
    };
    
    /**
     * Receives sentences from the TCP server. The sender_ handler is passed along, so sendReply
     * can later answer the same connection.
     */
    private final ChangeNotifier.ChangeListener understandSentences = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(final Object sender_, Object arg_) {
            if(arg_ != null) {
                
                // Values that are not an ArrayList are dropped without any reply.
                if((arg_ instanceof ArrayList) == false) 
                    return false;
                
                @SuppressWarnings("unchecked")
                final ArrayList<Object> sentences = (ArrayList<Object>)arg_;
                // Speech is stopped on the calling thread before understanding starts on a worker
                // thread. nlpImpl is checked again there, because it is read only when the
                // thread runs.
                instance.stopTts();
                ThreadUtils.startThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(nlpImpl != null) {
                                nlpImpl.understand(sentences, sender_);
                            }
                        }
                    }, "nlp_understand_sentences"
                );    
                
            }
            return false;
        }
    };
    
    /**
     * Registered by startUserResponseWait and triggered by the synthesizer. The local talking flag
     * is the event value and shadows the field. Once speaking stops, the listener removes itself,
     * so it acts only once per question.
     */
    private final ChangeNotifier.ChangeListener m_waitUserAnswerListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            Log2.e("here_nlp", "awaitingUserResponse callback, talking: " + arg_);            
            boolean talking = (Boolean)arg_;
            if(talking == false){
                navigationSource.listeners.removeListener(m_waitUserAnswerListener);
                Log2.e("here_nlp", "awaitingUserResponse stt not null: " + (speechToText != null));
                // Set before recognition starts, so the spoken answer is processed as a reply to
                // the question.
                awaitingUserResponse = true;
                if(speechToText != null) {
                    startSpeechRecognition();
                }
                // The timeout runs after Settings.s_userResponseTimeoutMs. onIntent and
                // clearResponseWait call UiThread.cancel on the same runnable.
                TaskScheduler.schedule(userResponseTimeout, Settings.s_userResponseTimeoutMs);
            }
            return false;
        }
    };

    /**
     * Completion callback for every collection operation, passed through a WeakReference. A
     * non-empty error message is spoken. Then a waiting route or POI flow continues with the most
     * recent finder.
     */
    private final OnCollectionListener collectionListener = new OnCollectionListener() {
        @Override
        public void onComplete(final com.here.android.mpa.nlp.Error error_) {
            // Holds the handler lock because the route and POI handlers called below touch
            // matchedItems and candidateEntries.
            synchronized (IntentHandler.this) {
                String message =  error_.getMessage();
                if(message != null) {
                    if(message.length() > 0) {
                        replyText(message); 
                    }
                }
                if(isFunctionActive(Intention.Function.ROUTE_FROM_TO) == true) {
                    PlaceFinder lastFinder = FinderRegistry.getTopFinder();
                    hideItem(lastFinder);
                } else {
                    if(isFunctionActive(Intention.Function.POI) == true) {
                        PlaceFinder lastFinder = FinderRegistry.getTopFinder();
                        dispatchFinderResult(lastFinder);
                    }
                }
            }
        }
    };

    /**
     * Uses the navigator's router once it has a route or has started. Otherwise it falls back to
     * the registry's default route, which may be null.
     */
    private NlpRoute getActiveRoute() {
        if(!instance.hasRoute() && !instance.isStarted()) {
            return FinderRegistry.getDefaultRoute();
        }
        return instance.getRouter();
    }

    // Zoom level a fixed share of the zoom range below the maximum
    private double getDefaultZoom() {
        // Example: zoom range 2 to 20 with a ratio of 0.25 gives (20 - 2) * 0.25 = 4.5, and the
        // result is 20 - 4.5 = 15.5.
        double range = (map.getMaxZoomLevel() - map.getMinZoomLevel()) * Settings.s_defaultZoomLevelRatio;
        return map.getMaxZoomLevel() - range;
    }

    /**
     * Uses the unit the user named in this intention. Otherwise it uses the global measure
     * setting.
     */
    private String getMeasure() {
        if(getActiveFunctionState().hasValues(Intention.Field.MEASURE)) {
            return getFieldValue(Intention.Field.MEASURE);
        }
        return Settings.s_distanceMeasure;
    }

    /**
     * An ordinal such as "the second one" wins first. lookupFieldItem only acts when FROM holds it
     * or there, and it then rewrites the field text to a previous search subject, which the final
     * read returns.
     */
    private String getDepartureName() {
        NlpPlace place = getPlaceForField(Intention.Field.FROM);
        if(place != null) {
            return place.getTitle();
        }
        if(getActiveFunctionState().hasValues(Intention.Field.FROM)) {
            lookupFieldItem(Intention.Field.FROM);
        }
        return getFieldValue(Intention.Field.FROM);
    }

    // Place built from the active route's places without its last one
    private NlpPlace getPreviousPlace() {
        NlpRoute route = getActiveRoute();
        if(route != null) {
            ArrayList<NlpPlace> places = new ArrayList<>(route.getPlaces());
            // The route must hold at least one place. ArrayList.remove(-1) on an empty list throws
            // IndexOutOfBoundsException.
            places.remove(places.size() - 1);
            return FinderRegistry.createPlace(places);
        }
        return null;
    }

    /**
     * Synchronized like the other accesses to pendingIntentions on this handler.
     */
    private synchronized IntentionState getPreviousState() {
        // When handleYes reruns a question, index 1 holds the yes intention. With fewer than two
        // entries, a fresh empty state is returned, so callers never receive null.
        if(pendingIntentions.size() > 1) {
            return pendingIntentions.get(1);
        }
        return new IntentionState();
    }

    @SuppressLint("UseValueOf")
    private int getSearchRadius() {
        String radius = getFieldValue(Intention.Field.RADIUS);
        if(radius == null) {
            return Settings.s_defaultSearchRadius;
        }
        return (int) convertToMeters(Integer.parseInt(radius), Intention.Field.MEASURE);
    }

    private RouteOptions.Type getRouteType() {
        // FASTEST is checked first, so it wins when both values are present. Without either value,
        // FASTEST is also the default.
        if(getActiveFunctionState().hasValue(Intention.Field.ROUTE_TYPE, Intention.Value.FASTEST)) {
            return RouteOptions.Type.FASTEST;
        }
        if(getActiveFunctionState().hasValue(Intention.Field.ROUTE_TYPE, Intention.Value.SHORTEST)) {
            return RouteOptions.Type.SHORTEST;
        }
        return RouteOptions.Type.FASTEST;
    }

    private String getStopoverName() {
        // If the stopover is it or there, a name is returned only when lookupFieldItem resolves it
        // and rewrites the text. Any other stopover value is returned as is. null means there is
        // no stopover.
        if(getActiveFunctionState().hasValue(Intention.Field.STOPOVER, Intention.Value.IT_OR_THERE) ? lookupFieldItem(Intention.Field.STOPOVER) != null
                : getActiveFunctionState().hasValues(Intention.Field.STOPOVER)) {
            return getFieldValue(Intention.Field.STOPOVER);
        }
        return null;
    }

    private String getTargetName() {
        // An ordinal reference resolved by getPlaceForField gives the title of that place.
        // Otherwise the spoken target text is returned.
        NlpPlace place = getPlaceForField(Intention.Field.TARGET);
        if(place != null) {
            return place.getTitle();
        }
        return getFieldValue(Intention.Field.TARGET);
    }

    private Route.TrafficPenaltyMode getTrafficPenaltyMode() {
        // Route calculation applies traffic penalties only while traffic is visible on the map.
        if(map.isTrafficInfoVisible()) {
            return Route.TrafficPenaltyMode.OPTIMAL;
        }
        return Route.TrafficPenaltyMode.DISABLED;
    }

    private RouteOptions.TransportMode getTransportMode() {
        // Checked in the order car, walk, public transport. Car is also the default when the
        // intention names no mode.
        if(getActiveFunctionState().hasValue(Intention.Field.BY, Intention.Value.CAR)) {
            return RouteOptions.TransportMode.CAR;
        }
        if(getActiveFunctionState().hasValue(Intention.Field.BY, Intention.Value.WALK)) {
            return RouteOptions.TransportMode.PEDESTRIAN;
        }
        if(getActiveFunctionState().hasValue(Intention.Field.BY, Intention.Value.TRANSPORT)) {
            return RouteOptions.TransportMode.PUBLIC_TRANSPORT;
        }
        return RouteOptions.TransportMode.CAR;
    }

    private int getRouteProgress() {
        // Distance already travelled according to the navigator, or 0 when it has neither a route
        // nor a running navigation.
        if(!instance.hasRoute() && !instance.isStarted()) {
            return 0;
        }
        return instance.getElapsedDistance();
    }

    private String getWhere() {
        // Example: WHERE "cafe" and NEAR "station" give "cafe station". If one of them is null,
        // the other is returned alone.
        return joinNames(getFieldValue(Intention.Field.WHERE), getFieldValue(Intention.Field.NEAR));
    }

    private String getDepartureWhere() {
        return joinNames(getFieldValue(Intention.Field.DEPARTURE_WHERE), getFieldValue(Intention.Field.DEPARTURE_NEAR));
    }

    private String getStopoverWhere() {
        return joinNames(getFieldValue(Intention.Field.STOPOVER_WHERE), getFieldValue(Intention.Field.STOPOVER_NEAR));
    }

    private boolean isYesNoAnswer() {
        IntentionState previous = getPreviousState();
        // Used together with isCollectionBusy. A Q_NO without a Q_YES in the previous intention
        // makes the confirmation handlers ask the user to repeat.
        return previous.hasFunction(Intention.Function.Q_YES) || previous.hasFunction(Intention.Function.Q_NO);
    }

    // Completes a pending location question with the target given in the answer
    private boolean tryCompleteTarget() {
        // All conditions must hold: an answer is awaited, the previous intention collected a
        // location whose target was it or there, and the current intention asks for a target
        // without naming it as it. The previous intention is then rerun with the answer's target
        // name, which pushes a further intention through onIntent.
        if(awaitingUserResponse && getPreviousState().hasFunction(Intention.Function.COLLECT_LOCATION) && hasFieldValue(getPreviousState(), Intention.Field.TARGET)
                && !hasFieldValue(getActiveFunctionState(), Intention.Field.TARGET) && getActiveFunctionState().isRequested(Intention.Field.TARGET)) {
            String target = getTargetName();
            if(Checks.isValid(target)) {
                IntentionState state = new IntentionState(getPreviousState());
                state.setSingleValue(Intention.Field.TARGET, target);
                onIntent(state);
                return true;
            }
        }
        return false;
    }

    private static final String TAG = "here_nlp";

    /**
     * Runs on each navigator running-state event. Map following resumes at once and the listening
     * state is turned on.
     */
    private final ChangeNotifier.ChangeListener enableListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            instance.setMapFollowing(true, 0);
            Checks.setListeningState(context, true);
            return false;
        }
    };

    /**
     * Forwards the navigator's route start to the app without any reply.
     */
    private final ChangeNotifier.ChangeListener routingStartedListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
            Log2.debug(TAG, "*** ROUTING IS STARTED");
            nlpImpl.routeStartedNotifier.fire(null, null);
            return false;
        }
    };

    /**
     * newValue is a Boolean navigator audio state. true stops recognition and shows the indicator,
     * false hides it.
     */
    private final ChangeNotifier.ChangeListener onUserResponseChanged = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object oldValue, Object newValue) {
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
            // While the synthesizer still has queued replies, clearPendingTarget posts this
            // runnable again after Settings.s_postDelayMs. Navigation therefore starts only once
            // the queue is empty.
            if (navigationSource != null && navigationSource.hasPendingUtterances()) {
                clearPendingTarget();
                return;
            }
            beginNavigation();
        }
    };

    private final Runnable userResponseTimeout = new Runnable() {
        @Override
        public void run() {
            // Holds the handler lock so it cannot interleave with onIntent. Only a question still
            // waiting is cancelled, with a request to repeat.
            synchronized (IntentHandler.this) {
                if (awaitingUserResponse) {
                    awaitingUserResponse = false;
                    clearResponseWait();
                    Log2.warn(TAG, "==> User response TIMEOUT");
                    replyText(Strings.s_oopsCouldYouRepeat);
                }
            }
        }
    };

    /**
     * Turns the current settings into intention values, so a question about a setting can be
     * answered. Other fields, or null, give null. The measure comparison ignores case.
     */
    protected synchronized Intention.Value resolveFieldValue(Intention.Field field) {

        if (field == null) {
            return null;
        }

        switch (field) {
            case ONLINE_DEDUCTION:
                return Settings.s_useBackEndServer ? Intention.Value.ON : Intention.Value.OFF;
            case DISTANCE_MEASURE:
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
        NlpRoute route = getActiveRoute();
        if (route != null) {
            // The registry looks up the known place nearest to the route's current position.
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

    /**
     * place must not be null. The current location gets an empty text, so describeStop falls back
     * to the title or address. Departures use DEPARTURE_WHERE and DEPARTURE_NEAR, targets use
     * WHERE and NEAR, and all other places, or any place without a route, use the stopover texts.
     */
    String describePlace(NlpRoute route, NlpPlace place) {
        if (place.isCurrentLocation()) {
            return "";
        } else if (route != null) {

            if (route.isDeparture(place)) {
                return getDepartureWhere();
            } else if (route.isTarget(place)) {
                return getWhere();
            }
        }
        return getStopoverWhere();
    }

    /**
     * Maps an SDK route back to the registered NlpRoute and returns its places as public Place
     * objects. Unknown routes, null routes or routes without places give null.
     */
    public List<Place> getPlacesForRoute(Route route) {
        if (route == null) {
            return null;
        }
        NlpRoute nlpRoute = FinderRegistry.findNavigationByRoute(route);
        if (nlpRoute != null) {
            ArrayList<NlpPlace> placeList = nlpRoute.getPlaces();
            if (placeList != null) {
                return Checks.toPlaces(placeList);
            }
        }
        return null;
    }

    /**
     * The change is a percentage of the stream maximum. Example with maximum 15: +10 from 7 gives
     * 7 + 1.5 = 8.5, rounded up to 9, and -10 gives 5.5, rounded up to 6. Values with an absolute
     * size over 100 are ignored.
     */
    public synchronized void changeVolumeBy(int aPercent) {
        int streamType = AudioManager.STREAM_MUSIC;

        if (audioManager != null) {

            if (Math.abs(aPercent) > 100) {
                return;
            }

            double deltaVolume = (double) audioManager.getStreamMaxVolume(streamType) * aPercent / 100.0;
            double curVolume = (double) audioManager.getStreamVolume(streamType);
            curVolume += deltaVolume;

            audioManager.setStreamVolume(streamType, (int) Math.ceil(curVolume), AudioManager.FLAG_PLAY_SOUND);
        }
    }

    public void resume(Context localContext) {
        this.context = localContext;

        // Following resumes only when a navigator exists and is not navigating, and the current
        // position lies inside the visible bounding box.
        if ((instance != null && !instance.isNavigating()) && map.getBoundingBox().contains(locationProvider.getPosition())) {
            // Activate the NLP suite only while the user is inside the map view port
            setRunning(true);
            Checks.setActiveState(context, false);
        }

        if (speechToText != null) {
            speechToText.resume(context);
        }
        if (navigationSource != null) {
            navigationSource.restart(context);
        }
    }

    /**
     * A null map is ignored. The transform and scheme listeners move from the old map to the new
     * one, the day scheme is requested, and a new traffic controller is bound to the new map.
     */
    public synchronized void setMap(Map newMap) {
        if (newMap != null) {
            if (map != null) {
                map.removeTransformListener(transformListener);
                map.removeSchemeChangedListener(schemeChangedListener);
            }
            map = newMap;
            map.addTransformListener(transformListener);
            map.addSchemeChangedListener(schemeChangedListener);
            setMapNormalDay();
            announcer = new TrafficController(map);
        }
    }

    public synchronized void setMapGesture(MapGesture mapGesture) {
        if (mapGesture == null) {
            return;
        }
        // Each call registers gestureListener on the gesture object it is given.
        this.mapGesture = mapGesture;
        this.mapGesture.addOnGestureListener(gestureListener, 0, false);
    }

    public synchronized void updateRoute(Route result, List<Pair<String, String>> strings) {
        // Entry point for a route calculated by the app. It becomes an NlpRoute whose waypoints
        // are named from the first string of each pair.
        onRouteReady(result, strings);
    }

    public void updatePlaceLink(PlaceLink link) {
        if (link != null) {
            PlaceFinder finder = FinderRegistry.findFinderByLink(link);
            if (finder != null) {
                // Lets the finder that owns the link locate it among its places.
                finder.indexOfLink(link);
            }
        }
    }

    public synchronized void onSearchDone(PlaceFinder finder) {
        // The finder is registered even if it found nothing, so later "it" references can still
        // reach its subject.
        FinderRegistry.addFinder(finder);
        Log2.debug(TAG, "onSearchDone === LEVEL 2");
        // A search that found nothing is retried later and not dispatched to any handler.
        if (handleFailedSearch(finder)) {
            return;
        }
        // Each function of the active intention handles the result. Address lookups attach it, POI
        // and similar requests show it, traffic shows around it, routing functions route with it
        // and place info announces it. An intention with several functions handles the same finder
        // several times.
        for (Intention.Function function : getActiveFunctionState().getFunctions()) {
            switch (function) {
                case ADDRESS:
                    attachItem(finder);
                    break;
                case POI:
                case CALL_NUMBER:
                case CHANGE_MAP_CENTER:
                case COLLECT_LOCATION:
                    dispatchFinderResult(finder);
                    break;
                case TRAFFIC:
                    clearItem(finder);
                    break;
                case ROUTE_FROM_TO:
                case ADD_STOPOVER:
                case TIME_FROM_TO:
                case DISTANCE_FROM_TO:
                    routeIntention(finder, null);
                    break;
                case PLACE_INFO:
                    showPlaceDetails(finder);
                    break;
                default:
                    break;
            }
        }
    }

    public synchronized void onIntent(IntentionState intentionState) {
        // Recorded first, because every helper reads the intention it handles through
        // getActiveFunctionState.
        addIntent(intentionState);
        // Ongoing speech, a scheduled navigation start, the response timeout and any wait on the
        // previous reply are all cancelled before the new intention runs.
        stopSpeaking();
        cancelPendingTasks();
        resetReplyState();
        ArrayList<Intention.Function> functions = intentionState.getFunctions();
        // With no functions, the method returns here and awaitingUserResponse keeps its earlier
        // value.
        if (functions == null) {
            return;
        }
        Log2.debug(TAG, "onIntentL1 === LEVEL 1 " + intentionState.toString() + " need user response: " + awaitingUserResponse);
        // Each function that returns whether an answer is needed overwrites this flag, so the last
        // such function in the list decides.
        boolean needsResponse = false;
        for (Intention.Function function : functions) {
            switch (function) {
                case NOTHING:
                    replyAll();
                    continue;
                case ADDRESS:
                    lookupAddress();
                    continue;
                case POI:
                    resetState();
                    needsResponse = handleNavigationQuery();
                    continue;
                case PLACE_INFO:
                    resetState();
                    needsResponse = handleTargetRequest();
                    continue;
                case TRAFFIC:
                    needsResponse = showTraffic();
                    continue;
                case TIME_FROM_TO:
                    resetState();
                    needsResponse = reportEta();
                    continue;
                case DISTANCE_FROM_TO:
                    resetState();
                    needsResponse = navigateToTarget();
                    continue;
                case ADD_STOPOVER:
                case ROUTE_FROM_TO:
                    resetState();
                    needsResponse = handleNavigateRequest();
                    continue;
                case WEATHER:
                    featureNotSupported();
                    continue;
                case DELAY_NAVIGATION_START:
                    toggleDelayedNavigation();
                    continue;
                case VOLUME:
                    adjustVolume(getActiveFunctionState());
                    continue;
                case SPEED_WARNING:
                    toggleSpeedWarning();
                    continue;
                case CHECK_SPEED:
                    reportSpeed();
                    continue;
                // Speaks the device account name that DeviceInfo reads.
                case ACCOUNT_NAME:
                    reportTime();
                    continue;
                case CALL_NUMBER:
                    callContact();
                    continue;
                case COLLECT_LOCATION:
                    resetState();
                    needsResponse = collectLocation();
                    continue;
                case COPY_COLLECTION:
                    resetState();
                    needsResponse = handleCollectionAction(CollectionAction.COPY);
                    continue;
                case RENAME_COLLECTION:
                    resetState();
                    needsResponse = handleCollectionAction(CollectionAction.RENAME);
                    continue;
                case CREATE_COLLECTION:
                    showCollection();
                    continue;
                case LIST_COLLECTION:
                    sayCollections();
                    continue;
                case CHECK_COLLECTION:
                    checkCollection();
                    continue;
                case LIST_ROUTE:
                    sayRouteOnMap();
                    continue;
                case LIST_SEARCH_RESULTS:
                    sayLastResult();
                    continue;
                case COMPASS_MODE:
                    featureNotSupported();
                    continue;
                case TRACK_GPS:
                    toggleOption();
                    continue;
                case DAY_MODE:
                    setMapNormalDay();
                    continue;
                case NIGHT_MODE:
                    setMapNormalNight();
                    continue;
                case SAT_MODE:
                    setMapSatelliteDay();
                    continue;
                case USE_LANGUAGE:
                    featureNotSupported();
                    continue;
                case GPS_LOCATION:
                    sayPosition();
                    continue;
                case MORE:
                case LESS:
                    applyIntentAdjustment();
                    continue;
                case PAUSE:
                    pauseNavigation2();
                    continue;
                case RESUME:
                    resumeNavigation();
                    continue;
                case Q_A:
                    replyAll();
                    continue;
                case NEG_FEEDBACK:
                    doNothing();
                    continue;
                case Q_NO:
                    handleNo();
                    continue;
                case Q_YES:
                    handleYes();
                    continue;
                case REMOVE_FROM_MAP:
                    removeFromMap();
                    continue;
                case REMOVE_FROM_COLLECTION:
                    needsResponse = deleteCollection();
                    continue;
                case REMOVE_FROM_ROUTE:
                    handleRemoveFromRoute();
                    continue;
                case REMOVE_FROM_CONTACTS:
                    featureNotSupported();
                    continue;
                case REMOVE:
                    handleRemove();
                    continue;
                case REPEAT_AFTER_ME:
                    replyTargetText();
                    continue;
                case REPEAT:
                    // Repeats the navigator's last voice instruction while navigating.
                    pauseNavigation();
                    continue;
                case SAVE_PHONE_NUMBER:
                    featureNotSupported();
                    continue;
                case SEARCH_RESULT_LIMIT:
                    // Sets the default result count of later searches from SEARCH_COUNT. Text that
                    // is not a number sets 0.
                    showRouteOverview();
                    continue;
                case WEB_SEARCH:
                    featureNotSupported();
                    continue;
                case CHANGE_MAP_CENTER:
                    resetState();
                    needsResponse = routeFromCurrentLocation();
                    continue;
                case START_TALKING:
                    // Turns the speech output back on.
                    enableSpeedMonitor();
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
                    // Turns the speech output off.
                    disableSpeedMonitor();
                    continue;
                case SYS_BATTERY:
                    reportBattery();
                    continue;
                case SYS_TIME:
                    // Speaks the current time string from DeviceInfo and posts it to
                    // clipboardRead.
                    readClipboard();
                    continue;
                case TALK_SPEED:
                    adjustSpeechRate(getActiveFunctionState());
                    continue;
                case USE_FIRST:
                    selectResult(Intention.Function.USE_FIRST);
                    continue;
                case USE_LAST:
                    selectResult(Intention.Function.USE_LAST);
                    continue;
                case USE_NEXT:
                    selectResult(Intention.Function.USE_NEXT);
                    continue;
                case USE_PREV:
                    selectResult(Intention.Function.USE_PREV);
                    continue;
                case ZOOM:
                    // Zooms in or out, using the active intention as the direction.
                    releaseFunctionState(getActiveFunctionState());
                    continue;
                case SEND_LOCATION:
                    needsResponse = sendLocation();
                    continue;
                case SEND_MESSAGE:
                    needsResponse = sendMessage();
                    continue;
                case SET_PARAM:
                    changeSetting();
                    continue;
                case NUMBER_OF:
                    sayCollectionTotals();
                    continue;
                default:
                    replyText(Strings.s_featureNotSupported);
                    continue;
            }
        }
        // The wait begins only after the question has been spoken, through
        // m_waitUserAnswerListener. Otherwise any earlier wait and its timeout are dropped.
        if (needsResponse) {
            Log2.info(TAG, "onIntentL1 need user response");
            startUserResponseWait();
        } else {
            Log2.info(TAG, "onIntentL1 NO need for user response");
            awaitingUserResponse = false;
            UiThread.cancel(userResponseTimeout);
        }
    }

    /**
     * Only TCP clients get a reply. The serialized intention is sent on a worker thread and the
     * connection is then scheduled to stop. Send failures are swallowed. Speech originators and
     * null get nothing.
     */
    void sendReply(Object originator, final IntentionState state) {
        if (originator == null) {
            return;
        }
        if (originator instanceof SpeechToTextProvider) {
            return;
        }
        if (originator instanceof NlpTcpServer.ClientHandler) {
            final NlpTcpServer.ClientHandler connection = (NlpTcpServer.ClientHandler) originator;
            ThreadUtils.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.sendMessage(state.serialize());
                        connection.scheduleStop();
                    } catch (Exception exception) {
                    }
                }
            }, "nlp_socket_server_response");
            return;
        }
        Log2.warn(TAG, "NlpContextEngine: unknown originator of the #understand call");
    }

    public void addTargetPlace(String name, GeoCoordinate coordinate) {
        // Both a name and a coordinate are required. A place already known under that name and
        // position is brought to the front, so later references use it, instead of being added
        // twice.
        if (name != null) {
            if (coordinate == null) {
                return;
            }
            NlpPlace place = FinderRegistry.findPlace(name, coordinate);
            if (place != null) {
                FinderRegistry.bringToFront(place);
                return;
            }
            // A single-place finder tagged as TARGET lets "it" or "there" refer to the added
            // place.
            PlaceFinder finder = PlaceFinder.createFromPlace(new NlpPlace(name, coordinate));
            finder.setIntentionField(Intention.Field.TARGET);
            FinderRegistry.addFinder(finder);
        }
    }

    public synchronized void setEnabled(boolean enable) {
        enabled = enable;
        // Disabling stops following at once. m_positionListener and setRunning both check enabled.
        if (!enabled) {
            pendingFlag = false;
        }
    }

    /**
     * Maps a route role to the field holding its "near" place. createPlaceForField tags the
     * near-place finder with it, so it can later be found by field.
     */
    Intention.Field toWhereField(Intention.Field original) {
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
        PlaceFinder finder = FinderRegistry.getTopFinder();
        if (finder != null) {
            // Selects the i-th result of the most recent search.
            finder.selectPlace(i);
        }
    }

    public void setActiveRoute(Route route) {
        if (route == null) {
            return;
        }
        // The focused route is hidden before the cached route matching the SDK route gets focus
        // and goes to the navigator. If no cached route matches, the old one is hidden and nothing
        // replaces it.
        NlpRoute focused = FinderRegistry.getFocusedRoute();
        if (focused != null) {
            removeRoute(focused);
        }
        NlpRoute nlpRoute = FinderRegistry.findNavigationByRoute(route);
        if (nlpRoute != null) {
            Log2.info(TAG, "*** NLP sets focus to the ROUTE already present in the cache");
            nlpRoute.setFocused(true);
            instance.setRouter(nlpRoute);
        }
    }

    public synchronized void onFinderReady(PlaceFinder finder) {
        // A finder without places is not merged. The else path below asks the app to search
        // instead.
        if (finder != null && finder.hasPlaces()) {
            if (matchedItems != null && !matchedItems.isEmpty()) {
                Iterator<PlaceFinder> iterator = matchedItems.iterator();
                PlaceFinder matched;
                // Walks matchedItems for a finder with the same subject, ignoring case. When the
                // iterator runs out, the new finder is passed on unmerged.
                do {
                    if (!iterator.hasNext()) {
                        onSearchDone(finder);
                        return;
                    }
                    matched = iterator.next();
                } while (matched.getSubject().compareToIgnoreCase(finder.getSubject()) != 0);
                // Merge into the finder already known for the same query
                matched.addPlaces(finder.getPlaces());
                // The merged finder already tracked in matchedItems replaces the new one, so
                // moveFinderToResolved can find and remove it.
                finder = matched;
            }
            onSearchDone(finder);
            return;
        }
        // After Settings.s_postDelayMs, the app's searchNotifier receives the WHERE and NEAR texts
        // read at that moment, with a null sender.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nlpImpl.searchNotifier.fireSearch(null, getFieldValue(Intention.Field.WHERE), getFieldValue(Intention.Field.NEAR));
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
     * Values above 100 become 100, and negative values become Settings.s_minVolumePercent. Example
     * with maximum 15: 50 percent gives 7.5, rounded up to 8.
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

    /**
     * If stop2 reports no stopped navigation, following resumes and the active route is removed
     * from the map, and the result of that removal is returned. A stopped navigation returns true,
     * and the stop event takes over.
     */
    public boolean stopIntent() {
        Log2.debug(TAG, "onStopL1");
        stopSpeaking();
        if (!stopNavigation()) {
            setRunning(true);
            return removeRoute(getActiveRoute());
        }
        return true;
    }

    /**
     * Pauses position updates, speech and recognition. resume restarts them with a new context.
     */
    public void pause() {
        if (locationProvider != null) {
            locationProvider.pause();
        }
        if (navigationSource != null) {
            navigationSource.stopSpeaking();
        }
        if (speechToText != null) {
            speechToText.pause();
        }
    }

    public void reset() {
        // Same path as a spoken reset: deferred while a navigation has to stop, immediate
        // otherwise.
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
        if (audioManager == null) {
            return Settings.s_minVolumePercent;
        }
        // The volume is divided as a double before scaling. Example: 8 of 15 gives 53.33, which
        // floors to 53.
        return (int) Math.floor((double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0);
    }

    public synchronized void startSpeechRecognition() {
        // Runs on the UI thread. While the synthesizer is speaking, nothing starts. Both speech
        // outputs are stopped before the recognizer starts, so no reply plays while it listens.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (speechToText != null && !isBusy()) {
                    if (navigationSource != null) {
                        navigationSource.stopSpeaking();
                    }
                    instance.stopTts();
                    showListeningIndicator();
                    speechToText.start();
                }
            }
        });
    }

    public boolean stopNavigation() {
        Log2.info(TAG, "*** stopNavigation");
        // A queued navigationStarter is removed first, so it cannot restart guidance after the
        // stop. Callers treat a true result from stop2 as a stop event still to come.
        handler.removeCallbacks(navigationStarter);
        return instance.stop2();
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
        String count = getFieldValue(Intention.Field.SEARCH_COUNT);
        // A missing or non-numeric SEARCH_COUNT gives 0. Integer.parseInt(null) throws
        // NumberFormatException, which is caught here.
        try {
            return Integer.parseInt(count);
        } catch (Exception exception) {
            return 0;
        }
    }

    ToastNotifier getSpeechOutput() {
        return speechOutput;
    }

    /**
     * Payload of two places and an integer posted to listeners. onRouteResult and navigateToTarget
     * put a distance in count.
     */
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

    /**
     * Payload of two places and an integer posted to listeners. The integer is a duration from the
     * route or navigator, or 0 when only a maneuver distance is known.
     */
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

    /**
     * Result of sendMessage: the error, the message text and the target name.
     */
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

    /**
     * Result of sending or requesting a location. location is null when no coordinate was
     * attached.
     */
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

    /**
     * Result of showing or hiding traffic: flag is the new on state and message the WHERE text.
     */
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

    /**
     * Result of a setting change: the error plus the field and value that were applied.
     */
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

    /**
     * Out-parameter through which the search helpers report that the user must be asked before
     * searching.
     */
    private static class BooleanHolder {
        boolean enabled = false;
    }

    /**
     * Set by a reply from the app: NAV_APP when the app consumed the route, NAV_SDK when it let
     * the SDK proceed.
     */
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

    private boolean applyLastIntent()
    {
        // The previous intention's function is borrowed. USE_LAST_INTENT is removed before the
        // rerun, so the rerun does not enter this branch again.
        if (getActiveFunctionState().hasValues(Intention.Field.USE_LAST_INTENT))
        {
            getActiveFunctionState().setSingleValue(Intention.Field.FUNCTION, getPreviousState().getValue(Intention.Field.FUNCTION));
            getActiveFunctionState().removeField(Intention.Field.USE_LAST_INTENT);
            onIntent(getActiveFunctionState());
            return true;
        }
        return false;
    }

    private boolean handlePlaceInfo()
    {
        // Handles a follow-up to a place-info question: the previous target was it or there, and
        // the new intention names a target as text. The current intention is rerun as PLACE_INFO.
        if (getPreviousState().hasFunction(Intention.Function.PLACE_INFO) &&
            hasFieldValue(getPreviousState(), Intention.Field.TARGET) &&
            !hasFieldValue(getActiveFunctionState(), Intention.Field.TARGET) &&
            getActiveFunctionState().hasText(Intention.Field.TARGET) &&
            Checks.hasText(getTargetName()))
        {
            IntentionState intnt = new IntentionState(getActiveFunctionState());
            intnt.setFunction(Intention.Function.PLACE_INFO);
            onIntent(intnt);
            return true;
        }
        return false;
    }

    private boolean handleRouteFromTo()
    {
        // An answer to a route question that named no target as it or there. The answer is rerun
        // under the previous function, so its fields complete the route request.
        if (awaitingUserResponse &&
            getPreviousState().hasFunction(Intention.Function.ROUTE_FROM_TO) &&
            hasFieldValue(getPreviousState(), Intention.Field.TARGET) &&
            !hasFieldValue(getActiveFunctionState(), Intention.Field.TARGET))
        {
            IntentionState intnt = new IntentionState(getActiveFunctionState());
            intnt.setSingleValue(Intention.Field.FUNCTION, getPreviousState().getValue(Intention.Field.FUNCTION));
            onIntent(intnt);
            return true;
        }
        return false;
    }

    private boolean showPoiCollection()
    {
        // Applies to POI requests about collections: a collection name, a collection word as FROM,
        // or a collection word as the target.
        if (getActiveFunctionState().hasFunction(Intention.Function.POI) &&
            (getActiveFunctionState().hasValues(Intention.Field.COLLECTION_NAME) ||
            getActiveFunctionState().hasValue(Intention.Field.FROM, Intention.Value.COLLECTION_OBJ) ||
            applyTarget(Intention.Value.COLLECTION_OBJ)))
        {
            String targetText;
            String collectionName;
            ArrayList<NlpPlace> matches = new ArrayList<>();
            ArrayList<String> collectionNames = new ArrayList<>();
            boolean notFound = false;

            // "Show it" is too vague to match against collections, so the user is told and no
            // search runs.
            if (applyTarget(Intention.Value.IT_OR_THERE))
            {
                replyText(Strings.s_notSureWhatToShow);
                return true;
            }

            targetText = getTargetName();
            // A collection word as the target means whole collections, not a place called that.
            if (applyTarget(Intention.Value.COLLECTION_OBJ))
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

                // Without a named collection, every collection that contains the target name is
                // searched.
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
                        // notFound records that at least one collection lookup returned null. It
                        // only changes which reply is given when nothing matched.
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

            // With a target name the reply says that place was not found. Otherwise it says the
            // collection was not found, or that it is empty when every lookup succeeded.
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
                // false stops position following. The same flag inverted marks the finder as
                // simulated, so the places come from collections and are not searched again.
                boolean batch = false;
                setRunning(batch);

                PlaceFinder finder = PlaceFinder.createFromPlaces(matches).
                    setIntentionField(Intention.Field.TARGET).setSimulated(!batch).
                    addInterceptor(replyListener).
                    addCompletionListener(resultListener);

                FinderRegistry.storeFinder(finder);
                showFinderOnMap(finder);

                // The box around all matched places is shown with no tilt.
                map.zoomTo(bb, Map.Animation.BOW, 0.0f);
            }

            return true;
        }
        return false;
    }

    private boolean showActiveRoute()
    {
        // Only a target that refers to the route is handled here. The return value of true tells
        // callers the request is finished.
        if (!applyTarget(Intention.Value.ROUTE_OBJ))
        {
            return false;
        }

        NlpRoute activeRouteInfo =
            getActiveRoute();

        if (activeRouteInfo != null)
        {
            // An existing route is only zoomed into view.
            dropRoute(activeRouteInfo);
        }
        else
        {
            PlaceFinder finder = FinderRegistry.getTopFinder();

            if (finder != null && getPreviousState() != null)
            {
                // Without a route, a show-only route request to the last searched subject is built
                // and run through onIntent. beginNavigation then skips starting guidance for it.
                IntentionState nextIntention = new IntentionState(getActiveFunctionState());

                nextIntention.setFunction(Intention.Function.ROUTE_FROM_TO);
                nextIntention.removeField(Intention.Field.TARGET);
                nextIntention.setSingleValue(Intention.Field.TARGET,
                    finder.getSubject());
                nextIntention.setSingleValue(Intention.Field.SHOW_ROUTE_ONLY, Intention.Value.TRUE.getName());
                nextIntention.commit();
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
        // The first press sets the flag and a delayed task clears it after
        // Settings.s_stickyKeyTimeoutMs. Presses while it is set return true.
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

    private boolean isCollectionBusy()
    {
        // True when the previous intention answered yes, which lets confirmation handlers go
        // ahead.
        return getPreviousState().hasFunction(Intention.Function.Q_YES);
    }

    private boolean isRouteSuppressed()
    {
        // Distance and time questions, and delayed navigation, never count as suppressed.
        if (getActiveFunctionState().hasFunction(Intention.Function.DISTANCE_FROM_TO) ||
            getActiveFunctionState().hasFunction(Intention.Function.TIME_FROM_TO) ||
            delayedNavigation)
        {
            return false;
        }

        // Starting at index 0, the newest routing intention decides: suppressed unless it asked to
        // show the route only. With no routing intention in the history, the route counts as
        // suppressed.
        IntentionState routeIntnt = findIntention(Intention.Function.ROUTE_FROM_TO, 0);
        if (routeIntnt != null)
        {
            return !routeIntnt.hasValue(Intention.Field.SHOW_ROUTE_ONLY, Intention.Value.TRUE);
        }
        return true;
    }

    private int findRouteIndex(NlpRoute r, int meters)
    {
        // A null route falls back to the active route, which must then exist.
        NlpRoute route = r == null?getActiveRoute():r;
        // The remaining distance is the route distance up to meters minus the progress, floored at
        // 0. Example: 5000 - 1200 gives 3800, and a progress of 6000 gives 0.
        int at = (int) route.getDistance(meters) -
            getRouteProgress();
        if (at < 0) at = 0;
        return at;
    }

    private int findRouteIndexWithPenalty(NlpRoute r, int meters, Route.TrafficPenaltyMode penalty)
    {
        int result = -1;
        // -1 is replaced by 268435455, the same value other callers pass in.
        int m = meters == -1 ? 268435455 :
                    meters;
        NlpRoute current = instance.getRouter();

        // The navigator's time to arrival is used only while it navigates a route matching r and
        // the value is 268435455. A -1 result from the navigator falls through to the route's own
        // duration.
        if (instance.isNavigating() &&
            current != null && current.isSameAs(r) && m == 268435455)
        {

            result = instance.getTtaDuration(m, penalty);
            if (result != -1) return result;
        }

        if (r != null)
        {
            // A null route gives 0.
            result = r.getDuration(m, penalty);
        }
        else
        {
            result = 0;
        }
        return result;
    }

    private GeoBoundingBox boundingBoxOf(List<NlpPlace> places)
    {
        GeoBoundingBox result = null;
        if (places != null && !places.isEmpty())
        {
            ArrayList<GeoBoundingBox> bbs = new ArrayList<>();
            for (NlpPlace place : places)
            {
                // Each place gets a square of Settings.s_defaultGeoBoxSizeM per side, and the
                // squares are merged into one box. A null or empty list gives null.
                bbs.add(new GeoBoundingBox(place.getCoordinate(), Settings.s_defaultGeoBoxSizeM, Settings.s_defaultGeoBoxSizeM));
            }
            result = GeoBoundingBox.mergeBoxes(bbs);
        }
        return result;
    }

    private GeoCoordinate parseCoordinate(String slice, String targetText)
    {
        // A coordinate is returned only when targetText differs from slice, ignoring case, and the
        // most recent search matches targetText. Its current place is used.
        if (Checks.hasText(targetText) && slice.compareToIgnoreCase(targetText) != 0)
        {
            PlaceFinder finder = findFavourite(targetText);
            if (finder != null) return finder.getCurrentPlace().getCoordinate();
        }
        return null;
    }

    private synchronized IntentionState findIntention(
            Intention.Function key, int start)
    {
        IntentionState result = null;
        // Searches from start toward older entries and returns the newest intention with the
        // function. An out-of-range start, or no match, gives null.
        if (start >= 0 && start < pendingIntentions.size())
        {
            ListIterator<IntentionState> p = pendingIntentions.listIterator(start);

            while (p.hasNext())
            {
                result = p.next();
                if (result.hasFunction(key)) return result;
            }
        }
        return null;
    }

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

    private void addRouteMatches(Route route, ArrayList<NlpPlace> matches)
    {
        // The app's route gets its own request group, is stored in the registry and is marked as
        // an app route, so later commands such as distance questions can use it.
        NlpRoute routeInfo = new NlpRoute(route, matches);
        RouteRequest routeGroup = new RouteRequest();
        routeGroup.addRoute(routeInfo);
        routeGroup.unregister();
        FinderRegistry.storeRouteGroup(routeGroup);
        routeInfo.setAppRoute(true); // app route

        // Handing the route to the navigator makes it the active route of getActiveRoute.
        instance.setRouter(routeInfo);

        Log2.e("here_nlp", "*** APP route known by NLP now");

        Log2.e("here_nlp", "*** Route type #:" +
            route.getRoutePlan().getRouteOptions().getRouteType().toString());
        Log2.e("here_nlp", "*** Route tr mode #:" +
            route.getRoutePlan().getRouteOptions().getTransportMode().toString());
        Log2.e("here_nlp", "*** Route places #:" +
            route.getRouteWaypoints().size());
        Log2.e("here_nlp", "*** Start:" +
            routeInfo.getStart().getTitle());
        Log2.e("here_nlp", "*** End:" +
                routeInfo.getEnd().getTitle());
        Log2.e("here_nlp", (FinderRegistry.findActiveNavigation() != null ? "*** Route is SHOWN" : "*** Route is NOT SHOWN???"));
        // The app is told the route is now known, after it has been stored and handed to the
        // navigator.
        nlpImpl.appRouteNotifier.postToListeners(this, route);
    }

    private void startRouteCalc(PlaceFinder from, PlaceFinder via, PlaceFinder to, final boolean alternative)
    {
        // A lone stopover becomes the target, and its finder is retagged so field lookups find it
        // as TARGET.
        if (to == null && via != null)
        {
            via.setIntentionField(Intention.Field.TARGET);
            to = via;
            via = null;
        }

        // A valid from-finder gives the origin. Otherwise the current position, titled as the
        // current location, is used.
        NlpPlace entry = getEntryPlace(from);

        replyText(Strings.s_calculatingTheRoute);
        RouteRequest routeRequest =
        new RouteRequest().
            addResultListener(routingDoneListener).
            addRouteListener(routingStartedListener).
            setSimulated(alternative).
            setOrigin(entry).
            setOriginFinder(to).
            setTrafficPenaltyMode(getTrafficPenaltyMode()).
            setTransportMode(getTransportMode()).
            setRouteType(getRouteType());
        // The via finder is added only when via places times target places stays within
        // Settings.s_maxRoutesToCalculate, or when either side has exactly one place. Example: 3
        // times 4 is 12, so with a limit of 10 via is added only if one side has a single place.
        if (Checks.isPresent(via) &&
            (via.getPlaceCount() * to.getPlaceCount() <= Settings.s_maxRoutesToCalculate ||
                via.getPlaceCount() == 1 ||
                to.getPlaceCount() == 1))
        {
            routeRequest.setDestinationFinder(via);
        }
        routeRequest.calculate();
    }

    private void startRouteCalcWith(PlaceFinder from, PlaceFinder via, PlaceFinder to, final boolean alternative,
                                    RouteRequest src)
    {
        NlpRoute base = src.currentRoute();
        // Without a current route in the group, nothing is calculated and nothing is said.
        if (!Checks.isPresent(base))
        {
            return;
        }

        // The existing route is extended only when it already holds via or to, or the intention
        // adds a stopover. Otherwise a new route starts from the origin.
        NlpRoute newBase = !base.contains(via) && !base.contains(to) &&
            !getActiveFunctionState().hasFunction(Intention.Function.ADD_STOPOVER) ? null : base;

        new RouteRequest(newBase).
            addResultListener(routingDoneListener).
            addRouteListener(routingStartedListener).
            setSimulated(alternative).
            setOrigin(getEntryPlace(from)).
            setDestinationFinder(via).
            setOriginFinder(to).
            setTransportMode(getTransportMode()).
            setTrafficPenaltyMode(getTrafficPenaltyMode()).
            setRouteType(getRouteType()).
            calculate();
    }

    private void routeIntention(PlaceFinder topFinder, RouteRequest routeGroup)
    {
        // A finder without places ends the attempt: checkSearchResult has already spoken the
        // error, and the pending lists are cleared.
        if (!checkSearchResult(topFinder))
        {
            clearPending2();
            return;
        }

        // While other finders of this intention are still running, routing waits for them.
        if (moveFinderToResolved(topFinder))
        {
            return;
        }

        PlaceFinder from = findEntryByField(Intention.Field.FROM);
        PlaceFinder to = findEntryByField(Intention.Field.TARGET);
        PlaceFinder via = findEntryByField(Intention.Field.STOPOVER);

        // Both branches pass false as the simulated flag. alternative only decides whether an
        // existing route group is extended.
        boolean alternative = getActiveFunctionState().hasValue(Intention.Field.ALTERNATIVE_ROUTE, Intention.Value.TRUE);

        if (routeGroup == null)
        {
            routeGroup = FinderRegistry.findActiveRouteGroup();
        }

        if (Checks.isPresent(routeGroup) && !alternative)
        {
            startRouteCalcWith(from, via, to, false, routeGroup);
        }
        else
        {
            startRouteCalc(from, via, to, false);
        }
    }

    /**
     * Handles a distance question once routing has finished.
     */
    private void onRouteResult(RouteRequest routeGroup)
    {
        clearPending2();

        if (!Checks.isPresent(routeGroup))
        {
            replyText(Strings.s_routeCalculationFailed);
            // If the group still holds a route, hasRoute is given that first route, so it can
            // answer with the straight-line distance between its ends.
            if (routeGroup != null && routeGroup.routeCount() > 0)
            {
                hasRoute((NlpRoute) routeGroup.getRoutes().get(0));
            }
        }
        else
        {
            final int primaryFlags = FLAG_BASE;

            NlpRoute routeInfo = routeGroup.currentRoute();
            // Listeners receive the origin, the end and the distance passed with the value
            // 268435455.
            nlpImpl.routeCalculatedNotifier.notifyListeners(this,
                new CandidatePair(getRouteOrigin(routeInfo), routeInfo.getEnd(), (int) routeInfo.getDistance(268435455)));

            int flags = primaryFlags;

            // An explicit start is spoken first with the from prefix, flags 1 | 32 = 33. The end
            // then gets 1 | 64 | 8 = 73, so it says towards and the distance. Without an explicit
            // start, the end gets 1 | 8 = 9.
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

    /**
     * Speaks route facts in a fixed order: traffic delay, stop description, travel time, distance,
     * arrival clock time, waypoint list. Example: 1 | 2 | 8 | 16 = 27 names the stop, then speaks
     * time, distance and waypoints.
     */
    private void showRouteInfo(NlpRoute routeInfo, NlpPlace targetPlace, int primaryFlags)
    {
        if (!Checks.isPresent(routeInfo))
        {
            return;
        }

        int flags = primaryFlags;

        if ((flags & FLAG_128) != 0)
        {
            replyText(getTrafficDelayText(routeInfo));
        }
        if (Checks.isPresent(targetPlace) && (flags & FLAG_BASE) != 0)
        {
            String stop = describeStop(routeInfo, targetPlace);
            Log2.e("here_nlp", "Toast routeInfo for: " + stop);
            // The prefix depends on what the place is: a maneuver, the start (from prefix only
            // with FLAG_32), the end (towards with FLAG_64, destination otherwise) or a stopover.
            if (targetPlace.hasManeuver())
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
                // An end without description text is not announced at all.
                if (Checks.hasText(stop))
                {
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

        // The duration is computed for every call, even when no time or arrival bit is set.
        int distM = routeInfo.getDistanceTo(targetPlace);
        int durationSec = findRouteIndexWithPenalty(routeInfo, distM, Settings.s_trafficPenaltyMode);
        if ((flags & FLAG_2) != 0)
        {
            replyText(Strings.s_estimatedTimeIs + Checks.formatDuration(durationSec));
        }
        if ((flags & FLAG_8) != 0)
        {
            // A maneuver place formats its own distance. Other places use the leg distance left on
            // the route.
            String unitMeasure = Checks.isPresent(targetPlace) && targetPlace.hasManeuver() ?
                    targetPlace.formatDistance(getMeasure()) :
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
     * Adds text unless it already appears anywhere in the joined list. Trailing entries that text
     * contains are dropped first. Example: ["Main St"] plus "12 Main St" gives ["12 Main St"], and
     * ["Main St"] plus "Main" stays unchanged.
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
        // 0 means no limit.
        int maxItemCount = maxItems == 0 ? myPlaces.size():maxItems;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < myPlaces.size() && i < maxItemCount; ++i)
        {
            NlpPlace place = myPlaces.get(i);
            // Titles are separated by newlines with none after the last one. Example: five places
            // with a limit of 3 give "A\nB\nC".
            out.append(i != myPlaces.size() - 1 && i != maxItemCount - 1 ? place.getTitle() + "\n" :
                    place.getTitle());
        }
        replyText(Checks.normalize(out.toString()));
    }

    private void sendSms(boolean addCoordinate, final String recipient)
    {
        Error err = Error.NONE;
        GeoCoordinate coordinate = null;

        // The body starts with Settings.s_smsPrefix, which applyPair looks for in incoming
        // messages.
        StringBuilder smsBody = new StringBuilder(Settings.s_smsPrefix);

        // Adds "latitude, longitude" from the current position.
        if (addCoordinate)
        {
            coordinate = locationProvider.getPosition();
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
        // Listeners always hear the outcome. The coordinate is null when none was attached.
        nlpImpl.smsSentNotifier.notifyListeners(this, new ErrorLocation(err, coordinate, recipient));
    }


    private boolean applyField(Field field, BooleanHolder enabled) {
        // Builds a finder for the field's near place and one for the field itself. When both
        // exist, the near finder runs first with the main finder as its parent, and
        // moveFinderToResolved later runs the parent in the area found. Both are tracked in
        // matchedItems.
        PlaceFinder location = createPlaceForField(field);
        PlaceFinder place = fieldItemOf(field, enabled);
        boolean result = false;
        if (location == null && place == null) {
            result = false;
        } else if (location != null) {
            matchedItems.add(location);
            if (place != null) {
                location.setParent(place);
                matchedItems.add(place);
            }
            // The result is execute() of whichever finder was started.
            result = location.execute();
        } else if (place != null) {
            matchedItems.add(place);
            result = place.execute();
        }
        return result;
    }

    private boolean applyTarget(Value values) {
        return getActiveFunctionState().hasValue(Field.TARGET, values);
    }

    /**
     * The first name is announced before dialling. With indirectRef, the number comes from the
     * contact's alias. Otherwise the first phone is used, and a contact without phones gets a
     * reply and false.
     */
    private boolean applyContact(ContactEntry contactInfo, String indirectRef) {
        if (contactInfo == null) {
            return false;
        }
        if (Checks.hasItems(contactInfo.names)) {
            replyText(Strings.s_calling +contactInfo.names.get(0));
        }
        String phoneNo = null;
        if (Checks.hasText(indirectRef)) {
            phoneNo = FinderRegistry.findContactAlias(contactInfo, indirectRef);
        } else if (Checks.hasItems(contactInfo.phones)) {
            phoneNo = contactInfo.phones.get(0);
        } else {
            replyText(String.format(Strings.s_doesNotHavePhoneNumber, Checks.hasItems(contactInfo.names) ? contactInfo.names.get(0) : ""));
            return false;
        }
        return callNumber(phoneNo);
    }

    private boolean applyEntryText(PlaceFinder session, String name) {
        boolean nextStatus = isFunctionActive(Function.POI)
            && (hasFunction(Function.ROUTE_FROM_TO) || hasFunction(Function.POI))
            && hasTarget(name)
            && !collectionCache.hasCollection(name);
        if (nextStatus) {
            session.setSubject(name);
            getActiveFunctionState().setLastText(getPreviousState());
            if (collectionCache.isAvailable()) {
                collectLocation(session);
            } else {
                hideItem(session);
            }
        }
        return nextStatus;
    }

    /**
     * A missing field is filled with IT_OR_THERE and counts as true. A present field is true only
     * if it already holds IT_OR_THERE.
     */
    private boolean applyStateField(IntentionState session, Field field) {
        if (!session.hasValues(field)) {
            session.setSingleValue(field, Value.IT_OR_THERE.getName());
            return true;
        }
        return session.hasValue(field, Value.IT_OR_THERE);
    }

    /**
     * Resolves FROM, TARGET and STOPOVER in this order. As soon as one needs the user's answer,
     * the pending lists are cleared and the later fields are skipped. The booleans from execute()
     * are ORed together.
     */
    private boolean handleBooleanHolder(BooleanHolder result) {

        boolean intentionStatus = applyField(Field.FROM, result);
        if (result != null && result.enabled) {
            clearPending2();
            return intentionStatus;
        }
        intentionStatus |= applyField(Field.TARGET, result);
        if (result != null && result.enabled) {
            clearPending2();
            return intentionStatus;
        }
        intentionStatus |= applyField(Field.STOPOVER, result);
        if (result != null && result.enabled)
            clearPending2();
        return intentionStatus;
    }

    private boolean handleCollectionAction(CollectionAction action) {
        if (!collectionCache.isAvailable()) {
            replyText(Strings.s_featureNotSupported);
            return false;
        }
        // destination holds the FROM field, the collection moved from, and info holds the TARGET
        // field, the new collection or name.
        String name = getFieldValue(Field.COLLECTION_ITEM);
        String destination = getFieldValue(Field.FROM);
        String info = getFieldValue(Field.TARGET);

        // An item that is it or there is replaced by the subject of the matching earlier search.
        // When nothing matches, the user is asked what was meant.
        if (name != null && applyStateField(getActiveFunctionState(),
                Field.COLLECTION_ITEM)) {
            PlaceFinder source = lookupFieldItem(Field.COLLECTION_ITEM);
            if (source == null) {
                replyText((action == CollectionAction.COPY)
                        ? Strings.s_notSureWhatToCopy :
                        Strings.s_notSureWhatToRename);
                return false;
            }
            name = getFieldValue(Field.COLLECTION_ITEM);
        } else if (getActiveFunctionState().hasValue(
                Field.COLLECTION_ITEM, Value.ALL_OBJ)) {
            // An item of ALL_OBJ means the whole collection, so name is dropped.
            name = null;
        }
        Log2.e("here_nlp","*** onCollectionL1():"+action.name());
        Log2.e("here_nlp","    From col:[" + destination + "]");
        Log2.e("here_nlp","    Target:[" + info + "]");
        Log2.e("here_nlp","    Item:[" + name + "]");

        // Only a confirmed rerun changes collections. A first request asks for confirmation
        // through performCollectionAction.
        if (awaitingUserResponse) {
            if (isYesNoAnswer() && !isCollectionBusy()) {
                replyText(Strings.s_sorryCouldYouRepeat);
                return false;
            }
            // collectionListener is a field of this handler, so the weak reference stays reachable
            // as long as the handler is.
            WeakReference<OnCollectionListener> ref = new WeakReference<>(collectionListener);
            switch (action) {
                case COPY:
                    if (Checks.hasText(name)) {
                        collectionCache.copyPlace(destination, name, info,
                                ref);
                    } else {
                        collectionCache.copyCollection(destination, info,
                                ref);
                    }
                    break;

                case RENAME:
                    if (Checks.hasText(name)) {
                        collectionCache.renamePlace(destination, name,
                                info, ref);
                    } else {
                        collectionCache.renameCollection(destination, info,
                                ref);
                    }
                    break;

                default:
                    replyText(Strings.s_featureNotSupported);
                    return false;
            }

        } else {
            return performCollectionAction(action, name, destination, info);
        }
        return false;
    }

    /**
     * Builds the confirmation question and returns true so onIntent waits for the answer. Example:
     * COPY with name "Cafe", destination "Favourites" and info "Work" uses the three-value
     * message.
     */
    private boolean performCollectionAction(CollectionAction action, String name, String destination, String info) {
        String msg = null;
        switch (action) {
            case COPY:
                // A copy needs an item or a source collection, and a TARGET to copy to. A missing
                // part gets a question and false.
                if (Checks.hasText(name) || Checks.hasText(destination)) {
                    if (!Checks.hasText(info)) {
                        replyText(Strings.s_notSureWhereToCopyTo);
                        return false;
                    }
                    if (Checks.hasText(name) && Checks.hasText(destination)) {
                        msg = String.format(Strings.s_youWantToCopyXXXFromYYYToZZZ, name, destination, info);
                    } else if (Checks.hasText(name)) {
                        msg = String.format(Strings.s_youWantToCopyXXXToYYY, name, info);
                    } else {
                        msg = String.format(Strings.s_youWantToCopyFromXXXToYYY, destination, info);
                    }
                } else {
                    replyText(Strings.s_notSureWhatToCopy);
                    return false;
                }
                break;
            case RENAME:
                if (Checks.hasText(name) || Checks.hasText(destination)) {
                    if (!Checks.hasText(info)) {
                        replyText(Strings.s_notSureWhatToRenameTo);
                        return false;
                    }
                    if (Checks.hasText(name) && Checks.hasText(destination)) {
                        msg = String.format(Strings.s_youWantToRenameXXXFromYYYToZZZ, name, destination, info);
                    } else if (Checks.hasText(name)) {
                        msg = String.format(Strings.s_youWantToRenameXXXToYYY, name, info);
                    } else {
                        msg = String.format(Strings.s_youWantToRenameFromXXXToYYY, destination, info);
                    }
                } else {
                    replyText(Strings.s_notSureWhatToRename);
                    return false;
                }
                break;
        }
        if (msg != null) {
            replyText(msg);
            replyText(Strings.s_isThatRight);
            return true;
        }
        // Unknown action
        replyText(Strings.s_sorryCouldYouRepeat);
        return false;
    }

    /**
     * Replies with the place's title and calls its phone number, if it has one.
     */
    private boolean callPlace(NlpPlace place) {
        if (Checks.isPresent(place)) {
            // Only a place with a non-empty phone is announced and called.
            String number = place.getPhone();
            if (Checks.hasText(number)) {
                replyText(place.getTitle());
                callNumber(number);
                return true;
            }
        }
        return false;
    }

    private boolean checkRouteRemoved(NlpRoute router, boolean dispose) {
        // A null route means the active route. Only a route being tracked on the map is removed.
        if (router == null) {
            router = getActiveRoute();
        }
        if (Checks.isPresent(router) && router.isTracking() && removeRoute(router)) {
            Log2.d("here_nlp","*** Route removed from the map:" + router.getDestinationName());
            return true;
        }
        return false;
    }

    private boolean callNumber(final String contactData) {
        if (!Checks.hasText(contactData)) {
            return false;
        }
        // The number is announced at once. After 3.5 seconds, Checks.canCall is checked on the
        // handler's thread and a failure is spoken. The method returns true whatever that later
        // check says.
        replyText(Strings.s_calling + contactData);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Checks.canCall(context, contactData)) {
                    replyText(Strings.s_cannotCall);
                }
            }
        }, 3500);
        return true;
    }

    private void doNothing() {
    }

    private void handleRemove() {
        // A missing target is filled with IT_OR_THERE here, so a bare "remove" counts as "remove
        // it".
        if (applyStateField(getActiveFunctionState(), Field.TARGET)) {
            // After a collect-location question, "remove" turns the previous request into removal
            // from the collection.
            if (hasFunction(Function.COLLECT_LOCATION)) {
                clearResponseWait();
                if (getActiveFunctionState() != null) {
                    getActiveFunctionState().replaceFunction(Function.COLLECT_LOCATION, Function.REMOVE_FROM_COLLECTION);
                    deleteCollection();
                }
                return;
            }
            PlaceFinder finder = FinderRegistry.getTopFinder();
            NlpRoute route = getActiveRoute();

            // Neither search nor route: nothing happens. Tracked route only: the route is removed
            // and navigation stopped. Search only: its places leave the map. Both: the waypoint
            // named like the search subject leaves the route.
            if (finder == null && route == null) {
                return;
            } else if (route != null && route.isTracking() && finder == null) {
                checkRouteRemoved(route, true);
                Log2.d("here_nlp","onRemoveL1 calls stop navigation");

                stopNavigation();
            } else if (route == null && finder != null) {
                Log2.e("here_nlp","onRemoveL1 router null, finder not null, ");

                onRemoveFromMap(finder.getSubject());
            } else if (finder != null) {
                removeFromRoute(findMatchByName(finder.getSubject()));
            }
        } else {
            // An ordinal target such as "the second" is removed directly.
            NlpPlace destination = getPlaceForField(Field.TARGET);
            if (destination != null) {
                removePlace(destination);
            } else {
                String subject = getTargetName();

                if (Checks.hasText(subject)) {
                    // A stopover word, or a name found on the route, removes that waypoint from
                    // the route.
                    boolean intentionStatus = applyTarget(Value.STOPOVER_OBJ);
                    destination = resolvePlace(Field.TARGET);
                    if ((destination != null) || (intentionStatus)) {
                        removeFromRoute(destination);
                        return;
                    }
                    // A name not on the route while a route exists is reported as not seen.
                    // Otherwise its places are removed from the map by name.
                    if (Checks.isPresent(getActiveRoute())) {
                        replyText(Strings.s_iDontSeeItOnTheMap);
                        return;
                    }
                }
                onRemoveFromMap(subject);
            }
        }
    }

    private boolean deleteCollection() {
        if (!collectionCache.isAvailable()) {
            replyText(Strings.s_featureNotSupported);
            return false;
        }
        if (applyTarget(Value.IT_OR_THERE)) {
            replyText(Strings.s_notSureWhatToRemove);
            return false;
        }
        String msg = null;
        String name;
        // Clearing every collection needs ALL_OBJ as both the collection and the target. The first
        // request asks and returns true, and the confirmed rerun clears without a further reply.
        if (getActiveFunctionState().hasValue(Field.COLLECTION_NAME, Value.ALL_OBJ)
                && applyTarget(Value.ALL_OBJ)) {

            if (awaitingUserResponse) {
                if (isYesNoAnswer() && !isCollectionBusy()) {
                    replyText(Strings.s_sorryCouldYouRepeat);
                    return false;
                }
                collectionCache.clearCollections(
                        new WeakReference<OnCollectionListener>(
                                collectionListener)
                );
                return false;

            } else {
                msg = Strings.s_youWantToDeleteAllCollections;
                replyText(msg);
                replyText(Strings.s_isThatRight);
            }
            return true;
        }

        String col = getFieldValue(Field.COLLECTION_NAME);
        name = getTargetName();
        // A named item is removed from the named collection, or from all when the collection is
        // ALL_OBJ. The first request only asks.
        if (Checks.hasText(name) && 0 != name.compareTo(Value.ALL_OBJ.getName())) {
            if (!awaitingUserResponse) {
                if (Checks.hasText(col) && 0 == col.compareTo(Value.ALL_OBJ.getName()))
                    msg = Strings.s_youWantToDelete + name + Strings.s_from + "all"
                            + Strings.s_collections;
                else
                    msg = Strings.s_youWantToDelete + name
                            + Strings.s_from + emptyIfNull(col) + Strings.s_collection;
                replyText(msg);
                replyText(Strings.s_isThatRight);
                return true;
            }
        } else {

            // No item means the whole collection, recorded as ALL_OBJ for the branch below.
            name = Value.ALL_OBJ.getName();
            String summary = Strings.s_allObjects;

            if (!awaitingUserResponse) {
                msg = Strings.s_youWantToDeleteCollection + emptyIfNull(col);
                replyText(msg);
                replyText(Strings.s_isThatRight);
                return true;
            }
        }

        // From here on the request is a confirmed rerun, unless the previous answer was no.
        if (isYesNoAnswer() && !isCollectionBusy()) {
            replyText(Strings.s_sorryCouldYouRepeat);
            return false;
        }
        if (0 == name.compareTo(Value.ALL_OBJ.getName())) {
            // The collection's places are taken off the map by title before the collection itself
            // is removed.
            ArrayList<NlpPlace> places = collectionCache.getPlaces(col);
            if (places != null) {
                for(NlpPlace place : places) {
                    onRemoveFromMap(place.getTitle());
                }
            }
            collectionCache.removeCollection(col,
                    new WeakReference<OnCollectionListener>(
                            collectionListener)
            );
        } else {
            if (collectionCache.containsPlace(col, name)) {
                onRemoveFromMap(name);
            }
            collectionCache.removePlace(col, name,
                    new WeakReference<OnCollectionListener>(
                            collectionListener)
            );
        }
        return false;
    }

    private void replyTargetText() {
        replyText(getTargetName());
    }

    private boolean removeFromMap() {
        String subject = null;
        // ALL_OBJ passes a null subject, which clears every route and place from the map.
        if (applyTarget(Value.ALL_OBJ)) {
            subject = null;
        } else if (applyTarget(Value.ROUTE_OBJ)) {
            NlpRoute router = getActiveRoute();
            if (checkRouteRemoved(router, true)) {
                Log2.d("here_nlp","onRemoveFromMapL1 calls stop navigation");

                stopNavigation();
                replyText(Strings.s_routeRemoved);
                return true;
            }
            return false;
        } else {
            // An it or there target is first resolved to the last search subject.
            lookupFieldItem(Field.TARGET);
            subject = getTargetName();
        }
        return onRemoveFromMap(subject);
    }

    private void handleRemoveFromRoute() {
        // it or there is resolved before the target value is examined.
        lookupFieldItem(Field.TARGET);

        if (applyTarget(Value.ALL_OBJ)) {
            NlpRoute router = getActiveRoute();
            // Nothing is said when there is no tracked route to remove.
            if (checkRouteRemoved(router, true)) {
                Log2.d("here_nlp","onRemoveFromRouteL1 calls stop navigation");

                stopNavigation();
                replyText(Strings.s_routeRemoved);
                return;
            }
        } else if (applyTarget(Value.IT_OR_THERE)) {
            replyText(Strings.s_notSureWhatToRemove);
            return;
        } else {
            removeFromRoute(resolvePlace(Field.TARGET));
        }
    }

    private void toggleAudio() {
        if (isToggled(Value.ON)) {
            audioEnabled = true;
        } else if (isToggled(Value.OFF)) {
            audioEnabled = false;
        }
        replyText(Strings.s_sure);
    }

    private void pauseNavigation() {
        // While navigating, the last voice instruction is repeated. Otherwise null is passed to
        // replyText.
        if (instance.isNavigating()) {
            instance.repeatVoice();
        } else {
            replyText((String)null);
        }
    }

    private void replyAll() {
        // Each REPLY value is spoken in order. Without values, nothing is said.
        ArrayList<String> values = getActiveFunctionState().getValues(Field.REPLY);
        if (values != null) {
            for(String reply : values) {
                replyText(reply);
            }
        }
    }

    private void handleReset() {
        Log2.d("here_nlp","onResetL1 calls stop navigation");
        // When a navigation has to stop first, the stop event finishes the reset through
        // resetPending.
        if (this.stopNavigation()) {
            this.resetPending = true;
        } else {
            resetSession();
        }
    }

    private void resetSession() {
        Log2.d("here_nlp","onResetL2");
        awaitingUserResponse = false;
        resetPending = false;
        // Removes the tracked route, clears every place from the map, the pending finders and the
        // registry, then resumes following.
        checkRouteRemoved(null, true);
        onRemoveFromMap((String)null);
        clearPending2();
        FinderRegistry.clearAll();
        this.setRunning(true);
        // Only a spoken RESET is reported to the app's reset listener. reset() called directly
        // from code is not.
        if (this.nlpImpl != null && getActiveFunctionState().hasFunction(Function.RESET)) {
            this.nlpImpl.resetListener.onReset(this, null);
        }
    }

    private void resumeNavigation() {
        if (instance.isNavigating()) {
            instance.resume();
            replyText(Strings.s_navResumed);
        }
    }

    private boolean handleNavigateRequest() {

        // A target that refers to the route is answered by showing it.
        if (showActiveRoute()) {
            return true;
        }
        // Switches the navigator's simulation mode from the SIMULATE field before any route is
        // requested.
        hasSource();

        // An add-stopover request without a route becomes a route to that stopover.
        clearPending();
        BooleanHolder holder = new BooleanHolder();
        boolean intentionStatus = handleBooleanHolder(holder);
        // If a place reference could not be resolved, the user is asked where to go. If no search
        // started, the active route is recalculated with the new options.
        if (holder.enabled) {
            replyText(Strings.s_whereToGo);
        } else if (!intentionStatus) {
            tryReroute();
        }
        return holder.enabled;

    }

    private void featureNotSupported() {
        replyText(Strings.s_featureNotSupported);
    }

    private void showRouteOverview() {
        int N2 = this.getSearchCount();
        PlaceFinder.setDefaultLimit(N2);
    }

    /**
     * With a TARGET, the user's own location is sent to that contact. Without one, a request goes
     * to the FROM contact without a coordinate.
     */
    private boolean sendLocation() {
        String number = null;
        String phoneNumber = getTargetName();
        String reply = null;
        String name = getFieldValue(Field.FROM);
        boolean sendLocation = Checks.hasText(phoneNumber);

        if (sendLocation) {
            reply = Strings.s_sendingYourLocationTo;
            name = phoneNumber;
        } else {
            reply = Strings.s_requestingLocationFrom;
        }
        ContactEntry contactInfo = FinderRegistry.findContactByName(name);

        Error error = Error.NONE;

        // An unknown contact, or one without a phone, is reported to the user and to the error
        // listeners, and nothing is sent.
        if (null == contactInfo) {
            error = Error.create(Error.FAILED, String.format(Strings.s_isNotInYourContacts, name));
        } else if (!Checks.hasItems(contactInfo.phones)) {
            error = Error.create(Error.FAILED, String.format(Strings.s_doesNotHavePhoneNumber, name));
        }

        if (error != Error.NONE) {
            replyText(error.getMessage());
            nlpImpl.errorListeners.onError(this,
                    new ErrorLocation(
                            error,
                            (sendLocation) ? locationProvider.getPosition() : null,
                            name
                    ));
            return false;
        }

        // Only the phrasing changes: a relation such as one matched by Settings.s_relativesPattern
        // gets "your", and exactly "yourself" gets "you".
        if (Pattern.matches(Settings.s_relativesPattern, name)) {
            reply += Strings.s_your;
        } else if (Pattern.matches("yourself", name)) {
            reply += Strings.s_you;
        }

        // Sending the user's location asks first and returns true. The confirmed rerun sends it
        // unless the answer was no.
        if (sendLocation) {
            if (awaitingUserResponse) {
                if (isYesNoAnswer() && !isCollectionBusy()) {
                    replyText(Strings.s_sorryCouldYouRepeat);
                    return false;
                }
            } else {
                replyText(Strings.s_iWant2BSure);
                replyText(reply + phoneNumber);
                replyText(Strings.s_isThatRight);
                return true;
            }
        }
        number = contactInfo.phones.get(0);
        sendSms(sendLocation, number);
        return false;
    }


	/**
	 * Sends the message text to the target contact as an SMS. The first call only
	 * asks the user to confirm; the message goes out once the answer is confirmed.
	 *
	 * @return true while a confirmation is awaited
	 */
	private boolean sendMessage() {
		com.here.android.mpa.nlp.Error error = com.here.android.mpa.nlp.Error.NONE;
		String message = null;
		String target = null;
		ContactEntry entry = null;
		// canAddStopover only checks that a target name is present, which here is the recipient.
		if (!canAddStopover()) {
			error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_recipientNotAvailable);
		}
		if (error == com.here.android.mpa.nlp.Error.NONE) {
			if (!getActiveFunctionState().hasValues(Intention.Field.MESSAGE)) {
				error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_contentNotAvailable);
			}
		}
		if (error == com.here.android.mpa.nlp.Error.NONE) {
			target = getTargetName();
			message = getFieldValue(Intention.Field.MESSAGE);
			entry = FinderRegistry.findContactByName(target);	  
			if (entry == null) {
				error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, String.format(Strings.s_isNotInYourContacts, target));
			} else if (!Checks.hasItems(entry.phones)) {
				error = 
						com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, 
								String.format(Strings.s_doesNotHavePhoneNumber, target));
			}
		}
		// Reached only when no earlier check failed. Devices without telephony cannot send the
		// message.
		if (error == com.here.android.mpa.nlp.Error.NONE && !Checks.hasTelephony(context)) { 
			error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_cannotSendSms);
		}
		if (error != com.here.android.mpa.nlp.Error.NONE) {
			replyText(error.getMessage());
			nlpImpl.messageSent.post(this, new ErrorMessage(error, message, target)); 
			return false;
		}
		// The first request reads back the recipient and text and waits for yes.
		if (!awaitingUserResponse) {
			replyText(Strings.s_iWant2BSure);
			replyText(Strings.s_sendingTheMessageTo + target);
			replyText(message);
			replyText(Strings.s_isThatRight);
			return true;
		} else {
			// A Q_NO without a Q_YES in the previous intention asks to repeat. Anything else sends
			// to the contact's first phone.
			if (isYesNoAnswer() && !isCollectionBusy()) {
				replyText(Strings.s_sorryCouldYouRepeat);
			} else {
				if (!SmsReceiver.sendSms(context, entry.phones.get(0), message)) {
					replyText(Strings.s_cannotSendSms);
					error = 
							com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_cannotSendSms); 
				}
				nlpImpl.messageSent.post(this, new ErrorMessage(error, message, target)); 		
			}
		}
		return false;
	}

	/**
	 * Applies the first setting field of the active intention, skipping the
	 * descriptive fields, and reports the result.
	 */
	private void changeSetting() {
		Intention.Field field = null;
		Intention.Value value = null;
		// Fields come in the order of fieldSet iteration, and the first one that is not
		// descriptive is taken.
		Iterator<Intention.Field> iterator = getActiveFunctionState().fieldSet().iterator();
		while (iterator.hasNext()) {
			Intention.Field candidate = iterator.next();
			if (candidate == Intention.Field.VENDOR || candidate == Intention.Field.VERSION
					|| candidate == Intention.Field.LANGUAGE || candidate == Intention.Field.DOMAIN
					|| candidate == Intention.Field.DURATION || candidate == Intention.Field.FUNCTION
					|| candidate == Intention.Field.TEXT || candidate == Intention.Field.REPLY) {
				continue;
			}
			field = candidate;
			value = Intention.Value.get(getFieldValue(candidate));
			// Both kilometre spellings are reported and applied as KILOMETER.
			if (value == Intention.Value.ABBREVIATED_KILOMETER) {
				value = Intention.Value.KILOMETER;
			}
			break;
		}
		// applySetting fails on a null field, so the switch below is reached only with a field.
		com.here.android.mpa.nlp.Error error = applySetting(field, value);
		if (error == com.here.android.mpa.nlp.Error.NONE) {
			switch (field) {
				case ONLINE_DEDUCTION:
					replyText(Settings.s_useBackEndServer ? Strings.s_usingOnlineDeduction : Strings.s_usingOfflineDeduction);
					break;
				case DISTANCE_MEASURE:
					replyText(Settings.s_distanceMeasure.compareToIgnoreCase(Strings.s_metric) == 0
							? Strings.s_usingMetricSystem : Strings.s_usingImperialSystem);
					break;
				default:
					break;
			}
		} else {
			replyText(error.getMessage());
		}
		nlpImpl.settingChanged.post(this, new ErrorIntention(error, field, value));
	}

	private void toggleSpeedWarning() {
		// Any toggle value other than ON turns the warning off.
		boolean enabled = isToggled(Intention.Value.ON);
		boolean done = instance.setSpeedWarning(enabled);
		nlpImpl.speedWarningChanged.postWithError(this, Boolean.valueOf(enabled),
				done ? com.here.android.mpa.nlp.Error.NONE : com.here.android.mpa.nlp.Error.FAILED);
		replyText(done ? Strings.s_speedWarningIs + (enabled ? Strings.s_on : Strings.s_off)
				: Strings.s_speedWarningFailed);
	}

	private void enableSpeedMonitor() {
		speechOutput.setEnabled(true);
	}

	private void disableSpeedMonitor() {
		speechOutput.setEnabled(false);
	}

	private void reportBattery() {
		// The level is a percentage. 100 is reported as full without the charging state. Otherwise
		// charging is mentioned before the percentage.
		final int batteryLevel = dialogState.getBatteryLevel();
		com.here.android.mpa.nlp.Error error = com.here.android.mpa.nlp.Error.NONE;
		// -1 means the level could not be read
		if (batteryLevel == -1) {
			replyText(Strings.s_batteryStatusUnknown);	
			error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_batteryStatusUnknown);

		} else if (batteryLevel == 100){
			replyText(Strings.s_batteryFull);
		} else {
			if (dialogState.isBatteryCharging()) {
				replyText(Strings.s_batteryCharging);
			}		
			replyText(String.format(Strings.s_iamXXpercentFull, (int)batteryLevel));
		}
		// The raw level, -1 included, is posted to the app together with the error.
		nlpImpl.batteryChecked.postResult(this, error, batteryLevel);
	}

	private void readClipboard() {
		com.here.android.mpa.nlp.Error error;
		// The current time string, read from DeviceInfo.
		String clipboard = DeviceInfo.getCurrentTimeString();
		if (Checks.hasText(clipboard)) {
			replyText(clipboard);
			error = com.here.android.mpa.nlp.Error.NONE;
		} else {
			error = com.here.android.mpa.nlp.Error.FAILED;
			clipboard = null;
			replyText(Strings.s_somethingWentWrong);
		}
		nlpImpl.clipboardRead.postResult(this, error, clipboard);
	}

	private boolean reportEta() {
		// A target not found on the active route is treated as a navigation request, which
		// calculates a route and answers from it.
		NlpPlace destination = resolvePlace(Intention.Field.TARGET);
		if (destination == null) {
			return handleNavigateRequest();
		}
		// For a maneuver only a distance exists, so the app gets an empty pair and the user the
		// distance.
		if (destination.hasManeuver()) {
            nlpImpl.arrivalChecked.post(this, new PlacePair(null, null, 0));
			replyText(Strings.s_sorryOnlyDistanceAvailable);
	           	String distance = destination.formatDistance(getMeasure());
            	if (Checks.hasText(distance)) {
            		replyText(destination.getTitle() + " " + distance);
            	}
		} else {
			// resolvePlace returns a place only when a route is active. The waypoint index is
			// passed on as the distance argument.
			int destId = getActiveRoute().getWaypointIndex(destination);
			int routeId = findRouteIndexWithPenalty(getActiveRoute(), destId, Settings.s_trafficPenaltyMode);
            nlpImpl.arrivalChecked.post(this, new PlacePair(getCurrentPlace(), destination, routeId));
            String info = routeLabelWithMode(getActiveRoute(), destId, Settings.s_trafficPenaltyMode);
           	if (Checks.hasText(info)) {	
           		replyText(destination.getTitle() + " " + info);
           		// The arrival clock time is spoken only when a duration text was produced.
           		replyText(Strings.s_estimatedArrivalTime + Checks.formatTime(routeId));
           	}
			Log2.d("here_nlp", "Subject:" + destination.getTitle() + ":" + destination.getAddressText());
		}
		return false;	
	}

	private boolean navigateToTarget() {
		// omit marks targets that refer to the route itself. They can only be answered while a
		// route exists.
		boolean omit = applyTarget(Intention.Value.DESTINATION_OBJ) || applyTarget(Intention.Value.NEXT_MANEUVER_OBJ) || applyTarget(Intention.Value.STOPOVER_OBJ);
		NlpPlace place = resolvePlace(Intention.Field.TARGET);
        if (place != null) {
		int routeId;
        	NlpRoute route = getActiveRoute();
        	if (place.hasManeuver()) {
        		// A maneuver distance comes from the place itself. Other places use the remaining
        		// distance up to their waypoint index.
        		routeId = place.getDistance();
        	} else {
        		int placeId = route.getWaypointIndex(place);
        		routeId = findRouteIndex(route, placeId);
       		}
			nlpImpl.targetChecked.post(this, new CandidatePair(getCurrentPlace(), place, routeId));
			// Flags 1 | 8 = 9: name and distance only.
			showRouteInfo(route, place, FLAG_BASE | FLAG_8);
			return false;
        } else if (omit) {
        		replyText(Strings.s_iWouldOnlyKnowWhenNavigating);
        		return false;
        }
		return handleNavigateRequest();
	}

	private void toggleOption() {
		if (isToggled(Intention.Value.ON)) {
			setRunning(true);
		} else if (isToggled(Intention.Value.OFF)) {
			setRunning(false);
		}
	}

	/**
	 * Shows or hides traffic: along the active route, around a named place or
	 * around the visible area.
	 */
	private boolean showTraffic() {
		ErrorFlag answer = null;
		// A route traffic question without a route target becomes a navigation request. While
		// navigating, only the traffic delay of the current route is spoken.
		if (getActiveFunctionState().hasValue(Intention.Field.TYPE, Intention.Value.ROUTE_OBJ)) {
			if (!applyTarget(Intention.Value.ROUTE_OBJ)) {
				return handleNavigateRequest();
			} else if (instance.isNavigating()) {
				final NlpRoute route = instance.getRouter();
				showRouteInfo(route, route.getDestination(), FLAG_128);
				return false;
			}
		}
		final String WHERE = getWhere();
		// OFF turns traffic off. A named place starts a search whose result clearItem turns into
		// traffic around that place.
		if (isToggled(Intention.Value.OFF)) {
			announcer.setTrafficEnabled(false);
			answer = new ErrorFlag(announcer.getError(), false, WHERE);
		} else if (Checks.hasText(WHERE)) {
			new PlaceFinder(1)
				.setCollections(collectionCache)
		 		.setCollectionName(getFieldValue(Intention.Field.COLLECTION_NAME))
				.addInterceptor(replyListener)
				.addCompletionListener(resultListener)
				.setSubject(WHERE)
				.execute();
			return false;
		} else {
			// With a route but no navigation, traffic events along the route are requested.
			// Without a route, traffic around the center of the nearby search box is requested.
			final NlpRoute route = getActiveRoute();
			String answerText;
			if (route != null) {
				if (instance.isNavigating()) {
					showRouteInfo(route, route.getDestination(), FLAG_128);
					return false;
				}
				announcer.setTrafficEnabled(true).requestTrafficEvents(route);
				answerText = Strings.s_showingTrafficAlongTheRoute;
			} else {
				announcer.setTrafficEnabled(true).requestTraffic(getNearbyBoundingBox().getCenter());
				answerText = Strings.s_showingTrafficHere;
			}
			replyText(answerText);
			answer = new ErrorFlag(announcer.getError(), true, WHERE);
		}
		// The outcome is posted only when traffic was switched here. The search path returns
		// earlier.
		nlpImpl.trafficShown.postValue(this, answer);
		return false;
	}

	/**
	 * Tells the device IP address when asked for "ip", otherwise looks up and
	 * announces the address of the target place.
	 */
	private void lookupAddress() {
		Log2.e("here_nlp", "onAddressL1");
		String address;
		// A target of exactly "ip" speaks the device's Wi-Fi address.
		if (hasTargetValue("ip")) {
			address = NlpTcpServer.getWifiIpAddress(context);
			replyText(address);
		} else {
			// Without a target, the address of the current coordinate is reverse-geocoded and
			// following resumes.
			if (!canAddStopover()) {
				setRunning(true);
				createEntryIfMissing(new NlpPlace(Settings.s_revGeoCodingSearchSubject, coordinateOf(null)));
				return;
			} 
			NlpPlace destination = resolvePlace(Intention.Field.TARGET);
			if (destination == null) {
				// A copy of the intention's JSON is checked, because resolvePlace has already
				// removed route-role targets from the active state when no route exists.
				IntentionState restore = new IntentionState(getActiveFunctionState().getJson());
		        if (restore.hasValue(Intention.Field.TARGET, Intention.Value.DESTINATION_OBJ) ||
		        		restore.hasValue(Intention.Field.TARGET, Intention.Value.STOPOVER_OBJ) ||
		                restore.hasValue(Intention.Field.TARGET, Intention.Value.NEXT_MANEUVER_OBJ)) {
		            String msg = Strings.s_iDontSeeRouteOnMap;
		            replyText(msg);
		            return;
		        }
				// A target searched before reuses that search's place.
				PlaceFinder previous = FinderRegistry.findFinderByName(getTargetName());
				if (previous != null) {
					destination = previous.getCurrentPlace();
				}
			}
			// An unknown target starts a new search in the area of any earlier search for the
			// name.
			if (destination == null) {
				final String name = getTargetName();
				new PlaceFinder(0)
					.setCollections(collectionCache)
			 		.setCollectionName(getFieldValue(Intention.Field.COLLECTION_NAME))
					.addInterceptor(replyListener)
					.addCompletionListener(resultListener)
					.setSearchArea(boundingBoxFor(name))
					.setSubject(name)
					.execute(); 
			} else if (createEntryIfMissing(destination)) {
    			nlpImpl.addressFound.postResult(this, com.here.android.mpa.nlp.Error.NONE, destination.getAddress()); 
    			announcePlace(destination);
			}
		}
	}

	private void reportTime() {
		// Prefixes "It is " to the account name DeviceInfo returns for the given account type.
		replyText("It is " + dialogState.getAccountName("com.google"));
	}

	/**
	 * Calls the target, trying a selected search result, a phone number, the
	 * contacts and known places in turn.
	 */
	private boolean callContact() {
		String msg = null;
		if (!Checks.hasTelephony(context)) {
			msg = Strings.s_noSimCard;
		} else {
			// A selected search result with a phone is called first.
			PlaceFinder finder = lookupFieldItem(Intention.Field.TARGET);
			if (finder != null && callPlace(finder.getSelectedPlace())) {
				return false;
			}
			String name = getTargetName();
			if (canAddStopover()) {
				// With BY_NUMBER, the target text is a number. A contact owning that number is
				// called through applyContact, and otherwise the number is dialled directly.
				if (getActiveFunctionState().hasValues(Intention.Field.BY_NUMBER)) {
					if (applyContact(FinderRegistry.findContactByPhone(name), name)) {
						return false;
					}
					callNumber(name);
					return false;
				} else {
					// Home and work contacts are tried first, then a contact with the exact name,
					// then a known place with a phone.
					if (applyContact(contactFor(name), (String) null)) {
						return false;
					}
					ContactEntry entry = FinderRegistry.findContactByName(name);
					if (applyContact(entry, (String) null)) { 
						return false;
					}
					if (callPlace(FinderRegistry.findPlaceByName(name))) {
						return false;
					}
					// When nothing can be called, the target is searched as a POI, and its result
					// reaches handleCallNumber.
					return handleNavigationQuery();
				}
			}
			msg = Strings.s_notSureWhereToCall;
		}
		replyText(msg);
		return false;
	}

	private boolean routeFromCurrentLocation() {
		// An ORIGIN target centers the map on the current position. Anything else is handled as a
		// POI request.
		if (applyTarget(Intention.Value.ORIGIN)) {
			previewOnMap(new NlpPlace(Strings.s_currentLocation, locationProvider.getPosition()));
			return false;
		}
		return handleNavigationQuery();
	}

	/**
	 * Tells whether the target is in the named collection, or in which
	 * collections it is when none is named.
	 */
	private void checkCollection() {
		String message = null;
		if (!collectionCache.isAvailable()) {
			message = Strings.s_featureNotSupported;
		} else {
			String item = getTargetName();
			if (!Checks.hasText(item)) {
				message = Strings.s_sorryCouldYouRepeat;
			} else {
				String collection = getFieldValue(Intention.Field.COLLECTION_NAME);
				// A named collection is checked directly. Without one, every collection containing
				// the item is listed.
				if (Checks.hasText(collection)) {
					if (collectionCache.findPlace(collection, item) != null) {
						message = Strings.s_youHaveIt + emptyIfNull(collection) + " collection";
					} else {
						message = Strings.s_youDontHaveIt;
					}
				} else {
					List<String> collections = collectionCache.findCollectionsContaining(item);
					if (collections != null && collections.size() > 0) {
						// formatList joins names with spaces and puts "and" before the last one.
						message = Strings.s_youHaveIt + formatList(collections);
					} else {
						message = Strings.s_youDontHaveIt;
					}
				}
			}
		}
		replyText(message);
	}

	private void reportSpeed() {
		// Speed is converted to km/h, taken from the navigator while it navigates and from the
		// location provider otherwise. Negative values become 0.
		final int speed = averageSpeed(Strings.s_kmPerHour);
		final String avgSpeedText = Strings.s_yourAverageSpeedIs + speed + Strings.s_kmPerHour;
		Log2.e("here_nlp", "*** onCheckSpeedL1():" + avgSpeedText);
		nlpImpl.speedChecked.post(this, speed);
		if (speed == 0) {
			replyText(Strings.s_youAreNotMoving);
		} else {
			replyText(avgSpeedText);
		}
	}

	/**
	 * Adds the target place to a collection after the user has confirmed it.
	 *
	 * @return true while an answer from the user is awaited
	 */
	private boolean collectLocation() {
		String text = null;
		Log2.e("here_nlp", "*** onCollectLocationL1()");
		if (!collectionCache.isAvailable()) {
			text = Strings.s_featureNotSupported;
		} else {
			final String WHERE = getWhere();
			// Without a target, WHERE becomes the target. Without WHERE either, the user is asked
			// to name the item.
			if (!canAddStopover()) {
				if (!Checks.hasText(WHERE)) {
					text = Strings.s_specifyCollectedItemName;
					replyText(text);
					return true;
				}
				getActiveFunctionState().setSingleValue(Intention.Field.TARGET, WHERE);
				// Home and work lose their WHERE field, so they are not searched near themselves.
				if (isHomeOrWork(WHERE)) {
					getActiveFunctionState().removeField(Intention.Field.WHERE);
				}
			}
			String targetPlace = getTargetName();
			// The first request reads back what will be collected and waits for yes.
			if (!awaitingUserResponse) {
				String collectionName = getFieldValue(Intention.Field.COLLECTION_NAME);
				replyText(Strings.s_iWant2BSure);
				replyText(Strings.s_targetIs + " " + targetPlace);
				if (Checks.hasText(collectionName)) {
					replyText(Strings.s_collectionName + collectionName);
				}
				replyText(Strings.s_isThatRight);
				return true;
			} else if (isYesNoAnswer() && !isCollectionBusy()) {
				text = Strings.s_sorryCouldYouRepeat;
				replyText(text);
				return false;
			} else {
				PlaceFinder lastFinder = FinderRegistry.getTopFinder();
				// On confirmation, the most recent search is used when its subject matches WHERE
				// or no WHERE was given. Otherwise WHERE is searched, or, without it, the current
				// position is collected under the target name.
				if (Checks.isNotNull(lastFinder) && lastFinder.getPlaces().size() > 0 &&
						(!Checks.hasText(WHERE) || (lastFinder.matchesSubject(WHERE)))) {
					collectLocation(lastFinder);
					return false;
				} else if (Checks.hasText(WHERE)) {
					handleNavigationQuery();
					return false;
				}
				createEntryIfMissing(new NlpPlace(targetPlace, locationProvider.getPosition()));
				return false;
			}
		}
		replyText(text);
		return false;
	}

	private void showCollection() {
		if (!collectionCache.isAvailable()) {
			replyText(Strings.s_featureNotSupported);	
			return;
		}
		// Creates a collection with the name given.
		collectionCache.addCollection(getFieldValue(Intention.Field.COLLECTION_NAME), new WeakReference<OnCollectionListener>(collectionListener));
	}

	private void toggleDelayedNavigation() {
		String text = null;
		// Neither ON nor OFF leaves the setting unchanged and says nothing.
		if (isToggled(Intention.Value.ON)) {
			delayedNavigation = true;
			text = Strings.s_delayedNavigation;
		} else if (isToggled(Intention.Value.OFF)) {
			delayedNavigation = false;
			text = Strings.s_navigateRightAway;
		} else {
			return;
		}
		replyText(text);	
	}

	private void sayPosition() {
		GeoCoordinate cp = this.locationProvider.getPosition();
		// An invalid position is reported as unknown. Otherwise latitude and longitude are spoken.
		replyText(!cp.isValid() ? Strings.s_positionUnknown
				: Strings.s_yourLatitude + cp.getLatitude() + Strings.s_yourLongitude + cp.getLongitude());
	}

	private void sayCollections() {
		if (!this.collectionCache.isAvailable()){
			replyText(Strings.s_featureNotSupported);
			return;
		}
		String collectionName = getFieldValue(Intention.Field.COLLECTION_NAME);
		// ALL_OBJ lists the collections. A null name list says nothing. With exactly one
		// collection, its item count or single item is given.
		if (getActiveFunctionState().hasValue(Intention.Field.COLLECTION_NAME, Intention.Value.ALL_OBJ)){
			List<String>  collectionNames = this.collectionCache.getCollectionNames();
			if(collectionNames == null)
			{
				return;
			}
			String answer = "";
			switch(collectionNames.size()){
				case 0: answer = Strings.s_youHaveNoCollections;break;
				case 1: {
					ArrayList<NlpPlace> item;
					//If Collection has only one item, say item name
					item = this.collectionCache.getPlaces(collectionNames.get(0));
					replyText(String.format(Strings.s_youHaveOneCollection, collectionNames.get(0)));
					if(item != null && item.size() == 1){
						replyText(Strings.s_itHasOneItem);
						answer = item.get(0).getTitle();
					}
					else if (item != null && item.size() > 1)
						answer = String.format(Strings.s_itHasNItems, item.size());
					else
						answer = Strings.s_itHasNoItems;
					break;
				}
				default:
					replyText(String.format(Strings.s_youHaveNCollections, collectionNames.size()));
					answer = joinLines(collectionNames);
					break;
			}
			replyText(answer);
		}
		else {
			// A named collection reports its items. Above Settings.s_maxFavItemsToTell items, only
			// that many are read out.
			ArrayList<NlpPlace> places = this.collectionCache.getPlaces(collectionName);
			String answer = "";
			if (places == null) {
				answer = String.format(Strings.s_collectionNotFound, emptyIfNull(collectionName));
			} else if (places.isEmpty()){
				answer = String.format(Strings.s_collectionIsEmpty, emptyIfNull(collectionName));
			} else if (places.size() == 1){
				replyText(Strings.s_itHasOneItem);
				answer = places.get(0).getTitle();
			}else{
				replyText(String.format(Strings.s_itHasNItems, places.size()));
				if(places.size() > Settings.s_maxFavItemsToTell){
					replyText(Strings.s_first + Settings.s_maxFavItemsToTell + Strings.s_ofThemAre);
					showRouteList(places, Settings.s_maxFavItemsToTell);
					return;
				}
				else
					appendPlaces(places);
				return;
			}
			replyText(answer);
		}
	}

	private void sayLastResult() {
		PlaceFinder finder = FinderRegistry.getTopFinder();
		if (finder != null) {
			announceFinderResult(finder);
		}
	}

	private void sayRouteOnMap() {
		NlpRoute route = getActiveRoute();
		if (route != null) {
			announceRouteWaypoints(route);
		}
		else
			replyText(Strings.s_iDontSeeRouteOnMap);
	}

	private void setMapNormalDay() {
		// setMapScheme records the name, so the scheme-changed event is reported to the app.
		setMapScheme("normal.day");
	}

	private void setMapNormalNight() {
		setMapScheme("normal.night");
	}

	private void setMapSatelliteDay() {
		setMapScheme("satellite.day");
	}

	private void applyIntentAdjustment() {
		// MORE or LESS adjusts whichever of zoom, speech rate or volume the previous intention
		// set. The wait for an answer is cleared only when one of them applied.
		if (getPreviousState().hasFunction(Intention.Function.ZOOM) == true)
			releaseFunctionState(getPreviousState());
		else if (getPreviousState().hasFunction(Intention.Function.TALK_SPEED) == true)
			adjustSpeechRate(getPreviousState());
		else if (getPreviousState().hasFunction(Intention.Function.VOLUME) == true)
			adjustVolume(getPreviousState());
		else
			return;
		clearResponseWait();
	}

	private void showRouteWaypoints() {
		showRoute(getActiveRoute());
	}

	private void sayCollectionTotals() {
		// Counts the items of every collection, or of the named one. Collections that cannot be
		// read are skipped, and null means none could be read.
		if (getActiveFunctionState().hasValue(Intention.Field.TYPE, Intention.Value.COLLECTION_OBJ)){
			if (!this.collectionCache.isAvailable()){
				replyText(Strings.s_featureNotSupported);
				return;
			}
			List<String>  collectionNames;
			if (getActiveFunctionState().hasValue(Intention.Field.COLLECTION_NAME, Intention.Value.ALL_OBJ)){
				collectionNames = this.collectionCache.getCollectionNames();	
			}
			else {
				 collectionNames = new ArrayList<String>();
				 collectionNames.add(getFieldValue(Intention.Field.COLLECTION_NAME));
			}
			ArrayList<NlpPlace> places = null;
			if(collectionNames != null) {
				for(String collection: collectionNames) {
					ArrayList<NlpPlace> items = this.collectionCache.getPlaces(collection);
					if(null != items) {
						if (null == places) {
							places = new ArrayList<>();
						}
						places.addAll(items);
					}
				}
			}
			String answer = "";
			if (places == null) {
				answer = String.format(Strings.s_collectionNotFound, "");
			} else if (places.isEmpty()){
				answer = String.format(Strings.s_collectionIsEmpty, "");
			} else if (places.size() > 1){
				if (getActiveFunctionState().hasValue(Intention.Field.COLLECTION_NAME, Intention.Value.ALL_OBJ))
					answer = String.format(Strings.s_youHaveTotalOfNItems, places.size());
				else 
					answer = String.format(Strings.s_itHasNItems, places.size());
			}else {	
				if (getActiveFunctionState().hasValue(Intention.Field.COLLECTION_NAME, Intention.Value.ALL_OBJ))
					answer = Strings.s_youHaveTotalOfOneItem;
				else
					answer = Strings.s_itHasOneItem;
			}
			replyText(answer);
		}
	}

	private void pauseNavigation2() {
		// Pauses guidance while navigating. Otherwise nothing is said.
		if (IntentHandler.instance.isNavigating()) {
			IntentHandler.instance.pause();
			replyText(Strings.s_navPaused);
		}
	}
	
	private boolean handleTargetRequest(){
		int flag = 0;
		// flag records that the target refers to the route. Such targets cannot fall back to a
		// search.
		if (applyTarget(Intention.Value.DESTINATION_OBJ) || 
			applyTarget(Intention.Value.NEXT_MANEUVER_OBJ) || 
			applyTarget(Intention.Value.STOPOVER_OBJ))
			flag = 1;
	
		NlpPlace place;
		
		// If no target name is given, lookupFieldItem resolves it or there to an earlier search
		// and the loop reads the name again. When it resolves nothing, the user is asked.
		do {
			if (Checks.hasText(getTargetName())) {			
				place = resolvePlace(Intention.Field.TARGET);
				String name = getTargetName();
				if (place == null) {
					if (flag != 0) {
						replyText(Strings.s_iWouldOnlyKnowWhenNavigating);
						return false;
					}
					PlaceFinder placeFinder = FinderRegistry.findFinderByName(name);
					if (placeFinder != null) {
						place = placeFinder.getCurrentPlace();
						if (place == null)
							place = getPlaceForField(Intention.Field.TARGET);
					}
				}
				// An unknown place is searched, and its details are announced later by
				// showPlaceDetails.
				if (place == null) {
					new PlaceFinder(0)
							.setCollections(this.collectionCache)
							.setCollectionName(getFieldValue(Intention.Field.COLLECTION_NAME))
							.addInterceptor(this.replyListener)
							.addCompletionListener(resultListener)
							.setSearchArea(boundingBoxFor(name))
							.setSubject(name)
							.execute();
					return false;
				}
				if (place.hasManeuver()) {
					showRouteInfo(getActiveRoute(), place, FLAG_BASE | FLAG_8);
					return false;
				}
				// The prefix tells which route role the place has. Plain places get none.
				String nameType = "";
				if (applyTarget(Intention.Value.DESTINATION_OBJ))
					nameType = Strings.s_destinationIs;
				else if (applyTarget(Intention.Value.NEXT_MANEUVER_OBJ))
					nameType = Strings.s_nextManeuverIs;	
				else if (applyTarget(Intention.Value.STOPOVER_OBJ))
					nameType = Strings.s_stopoverIs;
				replyText(nameType + describeStop(getActiveRoute(), place));
				return false;
			}
		} while (lookupFieldItem(Intention.Field.TARGET) != null);
		replyText(Strings.s_whatAreWeLookingFor);
		return true;
	}
	
	private boolean handleNavigationQuery() {
		Log2.e("here_nlp", "*** onPOiL1()");

		// Special cases are tried in order, and the first that applies ends the request. The order
		// decides which interpretation wins when several match.
		if (this.showActiveRoute())
			return true;

		if (tryCompleteTarget())
			return false;

		if ((applyLastIntent()))
			return false;

		// A confirmed yes rerun of a POI does nothing more here.
		if (isCollectionBusy())
			return false;

		if (handlePlaceInfo())
			return false;

		if (previewOnMap(getPlaceForField(Intention.Field.TARGET)))
			return false;

		if (handleRouteFromTo())
			return false;

		BooleanHolder need = new BooleanHolder();
		// With an active route, a POI request first asks whether to add the place as a stopover.
		if (handleStopover(need))
			return need.enabled;

		if (this.collectionCache.isAvailable() && showPoiCollection()) {
			return false;
		}
    
        if(handleException()) {
            return false;
        }

		// Only when no special case applied are the place fields searched. An unresolved it or
		// there asks the user.
		handleBooleanHolder(need);
		if (need.enabled == true)
			replyText(Strings.s_anythingInParticular);
		return need.enabled;
    }

	private int averageSpeed(String str) {
		Log2.e("here_nlp", "getAverageSpeed isNavigatorRunning: " + IntentHandler.instance.isNavigating());
		int averageSpeed = (int) Checks.convertSpeed(IntentHandler.instance.isNavigating()
				? IntentHandler.instance.getSpeed() : locationProvider.getSpeed(), str);
		return averageSpeed < 0 ? 0: averageSpeed;
	}

	/**
	 * Builds the search for one route role, or returns null when nothing needs searching.
	 * needUserResponse is set when the user has to name the place first.
	 */
	private PlaceFinder fieldItemOf(Intention.Field field, BooleanHolder needUserResponse) {
		String search = "";
		PlaceFinder placeFinder = null;
		String excludes = null;
		int pos = -1;
		switch (field) {
		case STOPOVER: {
			placeFinder = null;
			search = getStopoverName();
			break;
		}
		case TARGET:
			// Route targets and targets that are it or there next to a stopover are not searched.
			if (applyTarget(Intention.Value.ROUTE_OBJ)){
				return placeFinder;
			}
			IntentionState last = getActiveFunctionState();
			if ((last.hasValues(Intention.Field.STOPOVER)) && hasFieldValue(last, Intention.Field.TARGET))
				return placeFinder;
			placeFinder = lookupFieldItem(field);
			NlpRoute ar = getActiveRoute();
			// A target already on the active route is not searched again.
			if (Checks.isValidRoute(ar) && ar.containsFinder(placeFinder)) {
				placeFinder = null;
				return placeFinder;
			}
			search = getTargetName();
			// Only routing intentions take an ordinal target as a position. pos then forces the
			// earlier-search branch below.
			if (last.hasFunction(Intention.Function.ROUTE_FROM_TO))
				pos = fieldFlags(field);
			excludes = getFieldValue(Intention.Field.EXCEPTION);
			break;
		case FROM:
			placeFinder = null;
			search = getDepartureName();
			if (Checks.hasText(search) && search.compareToIgnoreCase(Intention.Value.COLLECTION_OBJ.getName()) == 0)
				return null;
			break;
		default:
			return null;
		}
		// Simulated finders hold fixed places, for example from collections, and are used as they
		// are.
		if ((placeFinder != null) && placeFinder.isSimulated()) {
			return placeFinder;
		}
		if (Checks.hasText(search)) {
			// An it or there reference, or an ordinal, takes the subject of the resolved finder or
			// of the most recent one. Without any finder, the user must be asked.
			if ((search.compareToIgnoreCase(Intention.Value.IT_OR_THERE.getName()) == 0) || (-1 != pos)) {
				PlaceFinder finder = FinderRegistry.getTopFinder();
				if (placeFinder != null) {
					search = placeFinder.getSubject();
				} else {
					if (finder != null) {
						search = finder.getSubject();
						placeFinder = finder;
					} else {
						if (needUserResponse != null)
							needUserResponse.enabled = true;
						return null;
					}
				}
			}
			GeoBoundingBox area;
			int pageSize = getSearchCount();
			// A repeat of a known search keeps its area. Outside POI requests it also keeps its
			// page size when no count was asked for.
			if (Checks.isValidFinder(placeFinder) && placeFinder.matchesSubject(search)) {
				
				area = placeFinder.getSearchArea();
				if((0 == pageSize) && (!getActiveFunctionState().hasFunction(Intention.Function.POI)))
					pageSize = placeFinder.getPlaces().size(); 
			} else {
				area = boundingBoxFor(search);
			}
			String name = getFieldValue(Intention.Field.COLLECTION_NAME);
			// A collection word given as FROM means the search runs in collections.
			if ( !Checks.hasText(name)){
				String fname = getDepartureName();
				if (Checks.hasText(fname) && fname.compareToIgnoreCase(Intention.Value.COLLECTION_OBJ.getName()) == 0)
					name = Intention.Value.COLLECTION_OBJ.getName();
			}

			placeFinder = new PlaceFinder(pageSize)
					.setCollections(this.collectionCache)
					.setCollectionName(name)
					.addInterceptor(this.replyListener)
					.addCompletionListener(resultListener)
					.setIntentionField(field)
					.setExcludeText(excludes)
					.setSubject(search)
					.setSearchArea(area);

			// A completed finder for this field already exists, so the new one is cancelled and
			// not returned.
			if(hasFinderWithField(field)){
				placeFinder.cancel();
				return null;
			}

			if (placeFinder != null) {
				// The search text is shown without being spoken.
				speechOutput.showQuietly(search);
			}
			return placeFinder;
		}
		return null;
	}

	private String describeLegDistance(NlpRoute route, int index) {
		String answer = null;

		NlpRoute ar = route != null ? route : getActiveRoute();
		// No valid route or leg gives null.
		if (!Checks.isValidRoute(ar)) {
			return answer;
		}

		if (!Checks.isValidLeg(ar.getLeg(index)))
			return answer;

		int distance = 0;

		// For this index, and only while the navigator runs on a route equivalent to this one, the
		// remaining distance comes from the navigator; any other case subtracts getRouteProgress()
		// from the leg distance.
		if (index == 268435455 && instance.isNavigating() && instance.getRouter().isEquivalentTo(ar)) {
			distance = instance.getDestinationDistance();
		} else {
			int legDistance = (int) ar.getLegDistance(index);
			int traveledDistance = getRouteProgress(); 
			distance = legDistance - traveledDistance;
			// A negative difference is set to 0. While the navigator still reports a positive time
			// to arrival, both distances are spoken first.
			if (distance < 0 ) {
				//If time to arrival = 0. i.e At destination
				if(instance.getTtaDuration(268435455, Settings.s_trafficPenaltyMode) > 0)
					replyText("Oops,,,Leg distance is "+ legDistance +" but the traveled distance is " + traveledDistance);
				distance = 0;
			}
			Log2.e("here_nlp", "Leg distance " + legDistance + " traveled distance " + traveledDistance);
		}

		answer = Checks.formatDistance(distance, getMeasure());

		return answer;
	}


	private String routeLabelWithMode(NlpRoute ar, int index, Route.TrafficPenaltyMode trafficPenaltyMode) {
		// The duration text for the given index and penalty mode.
		return Checks.formatDuration(findRouteIndexWithPenalty(ar, index, trafficPenaltyMode));
	}

	private String describeStop(NlpRoute route, NlpPlace entity) {
		String label = "";
		// Builds "name,where" text without repeated parts. Example: name "Cafe" and where text
		// "Cafe Main St" give "Cafe Main St", because pushQuery drops "Cafe". An invalid route or
		// place gives an empty string.
		if (Checks.isValidRoute(route) && Checks.isValidPlace(entity)) {
			String name = entity.getTitle();
			String street = describePlace(route, entity);
			ArrayList<String> parts = new ArrayList<>();
			if (Checks.hasText(street)) {
				pushQuery(parts, name);
				pushQuery(parts, street);
			} else {
				// Without where text, the name, street and city are used. Failing that, the free
				// address text. Failing that, the name alone.
				if (entity.hasAddress()) {
					pushQuery(parts, name);
					pushQuery(parts, entity.getStreet());
					street = entity.getCity();
					pushQuery(parts, street);
				} else {
					if (Checks.hasText(entity.getAddressText())) {
						street = entity.getAddressText();
						pushQuery(parts, street);
					} else
						parts.add(name);
				}
			}
			label = TextUtils.join(",", parts);
			label = Checks.formatText(label);
		}
		return label;
	}

	private String joinNames(String name1, String name2) {
		if (name1 == null)
			return ((name2 == null) ? null : name2);
		if (name2 == null)
			return name1;
		return name1 + " " + name2;
	}

	private String joinLines(List<String> list) {
		if (Checks.hasItems(list)) {
			StringBuilder collected = new StringBuilder();
			// Each name gets a trailing newline, the last one included.
			for (String name : list)
				collected.append(name + "\n");
			return collected.toString();
		}
		return "";
	}

	private void onRouteReady(Route route, List<Pair<String, String>> series) {
		Log2.e("here_nlp", "*** APP route GeoCoordinate:");
		// A null route is answered to the app with null after Settings.s_postDelayMs.
		if (route == null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nlpImpl.appCallback.onRouteResult(this, null);
				}

			}, Settings.s_postDelayMs);
			return;
		}
		List<GeoCoordinate> coords = route.getWaypoints();
		for (GeoCoordinate coord : coords) {
			Log2.e("here_nlp", ">>" + coord.toString());
		}
		List<String> labels = new ArrayList<>();
		// Labels are used only when their count equals the waypoint count. Otherwise every
		// waypoint gets an empty title.
		if (Checks.hasItems(series) && series.size() == route.getWaypoints().size()) {
			for (int c = 0; c < series.size(); c++)
				labels.add(series.get(c).first);
		}
		applyRouteNames(route, labels);
	}

	private void onRouteRemoved(RouteRequest request) {
		// Fallback in applyState when no routing function is active. The route is shown, a
		// navigation start is scheduled, and the last removed place is announced.
		if (!Checks.isValidRequest(request))
			return;

		updateRoute(request.currentRoute());
		clearPendingTarget();
		if (currentPlace != null) {
			if (navMode == NavMode.NAV_SDK || navMode == NavMode.NAV_APP_WITH_SDK_FEEDBACK)
			{
				String testReply = Checks.formatText(currentPlace.getTitle())+Strings.s_removed;
				replyText(testReply);
			}
			currentPlace = null;
		}
	}

	private boolean isToggled(Intention.Value name) {
		return getActiveFunctionState().hasValue(Intention.Field.TOGGLE, name);
	}

	/**
	 * True for a MORE target when the state passed is not the previous one, or for MORE and LESS
	 * targets while the matching function is active.
	 */
	private boolean isMoreOrLess(IntentionState last){
		boolean isZoomed = false;
		boolean isLess = false;
		boolean isMore = false;
		if (last != getPreviousState()){
			isZoomed = last.hasValue(Intention.Field.TARGET, Intention.Value.MORE);
		}
		isMore = (last.hasValue(Intention.Field.TARGET,Intention.Value.MORE) && isFunctionActive(Intention.Function.MORE));
		isLess = (last.hasValue(Intention.Field.TARGET,Intention.Value.LESS) && isFunctionActive(Intention.Function.LESS));
		return (isZoomed || isMore || isLess);
	}

	private boolean handleStopover(BooleanHolder needUserResponse) {
    	Log2.e("here_nlp", "isStopoverL1 needUserResponse: " +  needUserResponse);

		// Applies only to POI requests or yes/no answers while a route exists.
		if (!(isFunctionActive(Intention.Function.POI) || isYesNoAnswer())){
			return false;
		}

		NlpRoute route = getActiveRoute();
		if (route == null) {
			return false;
		}

		if (isYesNoAnswer() == false) {
			// The first time, the user is asked whether to add the target to the route.
			if (canAddStopover()) {
				replyText(Strings.s_doYouWantToAdd + getTargetName() + Strings.s_toYourRoute);
				needUserResponse.enabled = true;
				return true;
			} else {
				return false;
			}
		}

		// On the answer, a single search result is turned into an add-stopover intention, which
		// becomes the active one for the calls that follow.
		if (hasSingleMatch()) {
			addIntent(createStopoverIntention());
			needUserResponse.enabled = false;
		}
		return true;
	}

	private boolean previewOnMap(NlpPlace place) {
		// Not done while navigating, so guidance keeps control of the map. The zoom and tilt are
		// kept, and pendingCenter is reported when the move ends.
		if ((place != null) && !IntentHandler.instance.isNavigating()) {
			this.map.setCenter(place.getCoordinate(), Map.Animation.BOW, this.map.getZoomLevel(), 0, this.map.getTilt());
			pendingCenter = place;
			return true;
		}
		return false;
	}

	private void releaseResources() {
		NlpResourceManager.notifier.removeListener(this.m_httpNlpDbUpdatedListener);
		NlpResourceManager.release(this.context);
	}


    private final ChangeNotifier.ResultCallback resultListener =
        new ChangeNotifier.ResultCallback() {
            @Override
            public boolean onResult(Object key, Object val2) {
                // Completion listener for every finder started here. Each completed finder goes to
                // onSearchDone.
                if (key != null) {
                    PlaceFinder entry = (PlaceFinder)key;
                    onSearchDone(entry);
                }
                return false;
            }
        };

    // Reports an incoming message, or shows the location it shares
    private void applyPair(String phoneNumber, final String text) {
        final ContactEntry entry =
            FinderRegistry.findContactByPhone(phoneNumber);
        // Messages from numbers that are not in the contacts are ignored.
        if (entry == null) {
            return;
        }
        Pattern posPattern = Pattern.compile(Settings.s_smsPrefix);
        Matcher m = posPattern.matcher(text);
        // Text without the location prefix is announced as a message, and read out when
        // Settings.s_readSms is set.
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
        // Groups 1 and 2 of the location pattern are the latitude and longitude. The sender's
        // location is shown as a place titled with their name.
        if (matcher.matches()) {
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
        // Text with the prefix that does not match the location pattern is answered by sending the
        // user's own location.
        sendSms(true, phoneNumber);
    }

    private void appendPlaces(List<NlpPlace> list) {
        showRouteList(list, 0);
    }

    private boolean isFunctionActive(Intention.Function function) {
        // Reads the active intention. hasFunction reads the previous one.
        IntentionState intention = getActiveFunctionState();
        return intention.hasFunction(function);
    }

    private boolean navigateToEntry(PlaceFinder entry) {
        boolean result = false;
        if (Checks.isValid(entry)) {
            // Stops following before moving the map to the entry's current place.
            setRunning(false);
            NlpPlace place = entry.getCurrentPlace();
            result = previewOnMap(place);
        }
        return result;
    }

    private boolean removeFromRoute(NlpPlace target) {
        NlpRoute route = getActiveRoute();
        String message;
        if (route == null) {
            message = Strings.s_notSureWhatToRemove;
        } else {
            // On success, the place is remembered for the removal notice, listeners get its link,
            // and the route is removed if it is empty or recalculated otherwise.
            if (route.removeWaypoint(target)) {
                currentPlace = target;
                nlpImpl.removedFromRouteListeners.notifyListeners(this,
                    target.getPlaceLink());
                if (route.getWaypointCount() == 0) {
                    replyText(Strings.s_noDestinationLeftRouteRemoved);
                    checkRouteRemoved(route, true);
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
        // Failure sends null to the listeners.
        replyText(message);
        nlpImpl.removedFromRouteListeners.notifyListeners(this, null);
        return false;
    }

    private boolean isRouteTooShort(NlpRoute route) {
        // Straight-line distance from the current position to the destination, compared with
        // Settings.s_minRouteLength.
        double distance = route.getDestination()
            .getCoordinate().distanceTo(locationProvider.getPosition());
        boolean result = distance < Settings.s_minRouteLength;
        return result;
    }

    private GeoBoundingBox boundsForField(Intention.Field field) {
        // The first completed finder for the field that has places gives a zero-size box at the
        // center of its merged bounds. Otherwise the nearby box is used.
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
        // Only the most recent search can match.
        if (Checks.hasText(subject)) {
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
            // The number counts from 1, and 0 means the last place. Example with 4 places: 0 gives
            // index 3, and 2 gives index 1.
            int index = (number == 0 ? collectionCache.countPlaces(name) : number)-1;
            result = collectionCache.getPlaceAt(name, index);
        }
        return result;
    }

    private static String formatList(List<String> strings) {
        StringBuilder where = new StringBuilder();
        // Example: ["Home", "Work", "Trips"] gives "Home Work and Trips", and two names give "A
        // and B".
        for (int index = 0; index < strings.size(); index++) {
            if (index != 0) {
                where.append(" ");
            }
            where.append(strings.get(index));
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

    private void adjustVolume(IntentionState intention) {
        // A numeric target sets that percent. Any other text, null included, makes parseInt throw,
        // and the volume then moves by Settings.s_adjustVolumePercent.
        if (applyTarget(Intention.Value.MAXIMUM)) {
            int maximum = 100;
            setVolumePercent(maximum);
        } else if (applyTarget(Intention.Value.MINIMUM)) {
            int minimum = Settings.s_minVolumePercent;
            setVolumePercent(minimum);
        } else {
            try {
                String name = getTargetName();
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
        // Handles a routing result for a route or stopover request.
        Log2.d("here_nlp",
            "*** onRouteFromToL3(mrouter)");
        if (!Checks.isValid(request)) {
            replyText(Strings.s_routeCalculationFailed);
            return;
        }
        // A requested arrival time is answered instead of the route details.
        if (announceArrivalTime(request.currentRoute())) {
            return;
        }
        // Routes are ordered by distance to the near place of the target.
        PlaceFinder targetFinder = findEntryByField(toWhereField(Intention.Field.TARGET));
        if (Checks.isValid(targetFinder)) {
            NlpPlace target = targetFinder.getCurrentPlace();
            request.sortByDistance(target.getCoordinate());
        }
        NlpRoute route = request.currentRoute();
        PlaceFinder stopoverFinder =
            findEntryByField(Intention.Field.STOPOVER);
        boolean stopoverValid = Checks.isValid(stopoverFinder);
        boolean viaStopover = stopoverValid && route.hasWaypoint(stopoverFinder.getSubject());
        // A stopover that is still missing from the route is added by routing again from this
        // request.
        if (stopoverValid && !viaStopover) {
            routeIntention(stopoverFinder, request);
            return;
        }
        boolean currentLocation = Checks.isValid(route) && route.isTracking();
        updateRoute(route);
        // Stopping and setting stopPending happen together under the lock that the stop listener
        // also takes. Navigation then starts from the stop event or from a directly scheduled
        // start.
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
        if (navMode == NavMode.NAV_SDK ||
            navMode == NavMode.NAV_APP_WITH_SDK_FEEDBACK) {
            NlpPlace target = route.findWaypoint(
                FinderRegistry.findFinderByField(Intention.Field.TARGET));
            // A target that is not the last waypoint, or a route from the current position, is
            // described only when a stopover was involved. A final target gets time, distance and
            // waypoints, but only name and distance for a very short route.
            if (!route.isLastWaypoint(target) ||
                currentLocation) {
                        if (stopoverFinder != null) {
                showRouteInfo(route, target,
                    FLAG_BASE | FLAG_8 | FLAG_16);
            }
            } else {
                int flags = FLAG_BASE | FLAG_2 | FLAG_8 | FLAG_16;
                if (isRouteTooShort(route)) {
                    flags = FLAG_BASE | FLAG_8;
                }
                showRouteInfo(route, target, flags);
            }
        }
        // The intention's finders are dropped once the route is handled.
        clearPending2();
    }

    private void setRunning(boolean running) {
        if (enabled && running) {
            // pendingFlag is set at once, then replaced on the dispatcher thread by whatever
            // startTracking returns.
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
        // Reads the previous intention, unlike isFunctionActive.
        IntentionState intention = getPreviousState();
        return intention.hasFunction(function);
    }

    private boolean removePlace(NlpPlace place) {
        // Only selected places are deselected and reported. Others return false.
        if (map != null && place != null && place.isSelected()) {
            ArrayList<PlaceLink> list = new ArrayList<PlaceLink>();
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
        // The arrival is now plus the traffic duration. Example: 1800 s of driving with the wanted
        // arrival 3600 s from now says leave in 30 minutes, and with 900 s from now says late by
        // 15 minutes.
        int trafficTimeSeconds = route.getTrafficDuration(
            268435455, Settings.s_trafficPenaltyMode);
        Calendar arrivalTime = Calendar.getInstance();
        arrivalTime.add(Calendar.SECOND, trafficTimeSeconds);
        Date systemTime = arrivalTime.getTime();
        Date arrivalDate = Checks.parseTime(arrivalTimeText);
        if (systemTime != null) {
            // Unreadable time text returns false, so normal route details follow.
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

    private int fieldFlags(Intention.Field field) {
        // Parses an ordinal field value, such as "2", only for the functions that accept one. "it"
        // or any other text gives -1.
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
        // The number counts from 1 among the results of the most recent search, 0 means the last,
        // and the place is also selected. Example: 3 selects index 2.
        if (number >= 0) {
            PlaceFinder topEntry = FinderRegistry.getTopFinder();
            if (topEntry != null) {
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
        NlpRoute route = getActiveRoute();
        return (route != null ? route.findWaypointByName(name) : null);
    }

    private String getTrafficDelayText(NlpRoute route) {
        // The difference between the time with traffic penalties and without them, rounded up to
        // whole minutes. Example: 130 s becomes 180 s, and 120 s stays 120 s.
        int optimalTime = findRouteIndexWithPenalty(route,
            268435455,
            Route.TrafficPenaltyMode.DISABLED);
        int delayedTime = findRouteIndexWithPenalty(route,
            268435455, Route.TrafficPenaltyMode.OPTIMAL);
        int delaySeconds =  delayedTime - optimalTime;
        if (delaySeconds > 0) {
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
        // The zoom goes in by Settings.s_zoomDelta, capped at the maximum, when isMoreOrLess
        // holds, and out by it, capped at the minimum, otherwise. While navigating, the navigator
        // applies the zoom.
        if (isMoreOrLess(intention)) {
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

    /**
     * Handles a travel time question once routing has finished.
     */
    private void onRouteCalculated(RouteRequest request) {
        clearPending2();
        if (!Checks.isValid(request)) {
            replyText(Strings.s_routeCalculationFailed);
            return;
        }
        NlpRoute route = request.currentRoute();
        // Listeners get the origin, the destination and the traffic duration.
        nlpImpl.routeInfoListeners.dispatch(this, new PlacePair(getRouteOrigin(route),
            route.getDestination(),
            route.getTrafficDuration(268435455,
                Settings.s_trafficPenaltyMode)));
        if (announceArrivalTime(route)) {
            return;
        }
        int finish = FLAG_BASE;
        // An explicit origin is spoken first, flags 1 | 32 = 33. The destination then gets 1 | 64
        // | 2 = 67. Without an explicit origin, 1 | 2 = 3.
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
        // A place without address text starts a reverse-geocode finder tagged as TARGET, whose
        // result reaches onSearchDone, and false is returned.
        if (!Checks.hasText(location)) {
            new PlaceFinder(1).setSubject(
                        place.getTitle()).setIntentionField(
                    Intention.Field.TARGET).setCollections(
                    collectionCache).addInterceptor(replyListener).
                addCompletionListener(
                        resultListener).reverseGeocode(coordinate);
            result = false;
        }
        return result;
    }

    private GeoCoordinate coordinateOf(String where) {
        // A where text first tries the coordinate of a matching earlier search, against the
        // target's or the stopover's near text.
        if (Checks.hasText(where)) {
            GeoCoordinate target = null;
            if (hasTargetValue(where)) {
                target = parseCoordinate(where,
                    getWhere());
                if (Checks.isValid(target)) {
                    return target;
                }
            } else {
                target = parseCoordinate(where,
                getStopoverWhere());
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
        // Searches that do not involve routing, made while not following or navigating, center on
        // the visible map. All others use the current position.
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
        Nlp.Reply result = Nlp.Reply.PROCEED;
        IntentionState intention = getActiveFunctionState();
        if (intention != null && nlpImpl != null) {
            // Route listeners are told whether guidance for this route is suppressed. The returned
            // reply is always PROCEED.
            boolean subject = isRouteSuppressed();
            nlpImpl.routeReplyListeners.notifyListeners(route, subject);
        }
        return result;
    }

    private NlpPlace getRoutePlace(int number) {
        NlpPlace result = null;
        NlpRoute route = getActiveRoute();
        if (route != null) {
            // The number counts from 1, and 0 means the last waypoint.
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
        // Which list an ordinal picks from depends on the function: collections, the route then
        // the search, or only the search. Example: "2" while removing from the route takes the
        // second waypoint, or the second result when there is none.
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
        // The first result is selected and used.
        entry.selectPlace(0);
        NlpPlace place = (NlpPlace) entry.getPlaces().get(0);
        boolean resolved = createEntryIfMissing(place);
        Error result = resolved ? Error.NONE : Error.FAILED;
        // The app hears whether the address could be resolved now.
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
        // The newest entry goes first, and the oldest is dropped beyond the cap. Example: with a
        // cap of 5, the sixth addition removes index 5.
        pendingIntentions.add(0, intention);
        if (pendingIntentions.size() > Settings.s_maxIntents) {
            pendingIntentions.remove(pendingIntentions.size() - 1);
        }
    }

    /**
     * Handles a traffic question about a route: the route details first, then the traffic delay
     * through FLAG_128 without a place.
     */
    private void attachState(RouteRequest request) {
        clearPending2();
        if (!Checks.isValid(request)) {
            replyText(Strings.s_routeCalculationFailed);
            return;
        }
        NlpRoute route = request.currentRoute();
        int finish = FLAG_BASE;
        if (route.getOrigin() != null &&
            route.getOrigin().isExplicit()) {
            finish = FLAG_BASE | FLAG_32;
            showRouteInfo(route, route.getOrigin(), finish);
            finish = FLAG_BASE | FLAG_64;
        }
        showRouteInfo(route,
            route.getDestination(), finish);
        showRouteInfo(request.currentRoute(),
            null, FLAG_128);
    }

    private void announcePlace(NlpPlace place) {
        Log2.e("here_nlp",
            "*** toastPlaceAddress(). Valid:" + Checks.isValid(place));
        if (Checks.isValid(place)) {
            String address = place.getAddressText();
            // Formatted address text when present, the title otherwise.
            String message = Checks.hasText(address) ?
                Checks.formatAddress(address) : place.getTitle();
            replyText(message);
        }
    }

    private ContactEntry contactFor(String name) {
        // Only the exact names of the HOME and WORK values are accepted. The name is tried first,
        // then "my " followed by the name.
        if (name.compareTo(Intention.Value.HOME.getName()) == 0 ||
            name.compareTo(Intention.Value.WORK.getName()) == 0) {
            ContactEntry result =
                FinderRegistry.findContactByName(name);
            return (result == null ?
                    FinderRegistry.findContactByName("my " + name) :
                    result);
        }
        return null;
    }

    private PlaceFinder findEntryByField(Intention.Field field) {
        // The first completed finder tagged with the field, or null.
        for (PlaceFinder entry : candidateEntries) {
            if (entry.matchesField(field)) {
                return entry;
            }
        }
        return null;
    }

    private void handleCallNumber(PlaceFinder entry) {
        navigateToEntry(entry);
        activateEntry(entry);

        String errorMessage = null;
        // A call needs a single place, so several results ask the user to choose and call there.
        if (entry.getPlaceCount() > 1) {
            replyText(Strings.s_moreThanOnePlaceFound);
            errorMessage = Strings.s_pleaseChooseThePlaceAndSayCallThere;
        } else {
            if (callPlace(entry.getSelectedPlace())){
                return;
            }

            String placeName = entry.getSubject();
            errorMessage = String.format(Strings.s_doesNotHavePhoneNumber, placeName);
        }

        replyText(errorMessage);
    }

    private boolean removeRoute(NlpRoute route)
    {
        if (map != null && Checks.isPresent(route))
        {
            // Stop tracking and hand the tracked route to the route notifier.
            Route trackedRoute = route.getTrackedRoute();
            route.setTracking(false);
            nlpImpl.routeNotifier.notifyRoute(this, trackedRoute);

            return true;
        }

        return false;
    }

    /**
     * Finds the route place meant by the field: an it or there reference, a route role such as
     * destination, stopover or next maneuver, or a name on the route. The matching search is then
     * moved to the front.
     */
    private NlpPlace resolvePlace(Intention.Field where) {
        NlpRoute route = getActiveRoute();
        NlpPlace place = null;
        if (route != null)
        {
            if (hasFieldValue(getActiveFunctionState(), where))
            {
                // The field has a value - use the top finder to pick the place
                PlaceFinder topFinder = FinderRegistry.getTopFinder();
                if (topFinder != null)
                {
                    place = route.getRoutePlace(topFinder.getSubject());
                    if (place == null)
                        place = route.getRoutePlace2();
                }
                else
                    place = route.getRoutePlace2();
            }
            else
            {
                if (getActiveFunctionState().hasValue(where, Intention.Value.DESTINATION_OBJ))
                {
                    place = route.getRoutePlace2();
                    if (place == null) // There is no destination
                        getActiveFunctionState().removeField(where);
                }
                else if (getActiveFunctionState().hasValue(where, Intention.Value.STOPOVER_OBJ))
                {
                    // Stopover requested
                    place = getPreviousPlace();
                    if (place == null) { // No stopovers are found
                        getActiveFunctionState().removeField(where);
                        place = route.getRoutePlace2();
                    }
                }
                else if (getActiveFunctionState().hasValue(where, Intention.Value.NEXT_MANEUVER_OBJ))
                {
                    place = instance.getNextManeuverInfo();
                }
                else
                {
                    // Try find place subject in the route
                    place = route.getRoutePlace(where == Intention.Field.TARGET
                            ? getTargetName()
                            : getFieldValue(where));
                }
            }

            if (place != null) {
                // Moving the search that found the place to the front makes later "it" references
                // point to it.
                FinderRegistry.promoteFinderByName(place.getSearchSubject());
            }
            return place;
        }

        // Route roles are removed and committed when there is no route, so later steps do not
        // treat them as place names.
        if (getActiveFunctionState().hasValue(where, Intention.Value.DESTINATION_OBJ)
                || getActiveFunctionState().hasValue(where, Intention.Value.NEXT_MANEUVER_OBJ)
                || getActiveFunctionState().hasValue(where, Intention.Value.STOPOVER_OBJ))
        {
            // Can't resolve any 'it'-related intention without route.
            getActiveFunctionState().removeField(where);
            getActiveFunctionState().commit();
        }
        return null;
    }

    private void handleResolvedFinder(PlaceFinder entry)
    {
        dispatchFinderResult(entry);
    }

    private void reroute(NlpRoute intention) {
        // The route becomes the navigator's router and replaces any other shown route before the
        // old navigation stops and the route is recalculated.
        setActiveRoute(intention, false);

        // Stop previous navigation
        Log2.d("here_nlp", "reRoute(router) calls stop navigation");
        stopNavigation();

        new RouteRequest(intention)
                .addResultListener(routingDoneListener)
                .addRouteListener(routingStartedListener)
                .setSimulated(false)
                .setRouteType(getRouteType())
                .setTrafficPenaltyMode(getTrafficPenaltyMode())
                .setTransportMode(getTransportMode())
                .calculate();
    }

    private boolean isFootUnit(String distance) {
        return (distance.compareTo(Strings.s_foot) == 0)
                || (distance.compareTo(Strings.s_feet) == 0);
    }

    /**
     * Text of the field in the active intention. Every field read in this handler goes through
     * here.
     */
    private String getFieldValue(Intention.Field field)
    {
        IntentionState state = getActiveFunctionState();

        return state.getText(field);
    }

    private void collectLocation(final PlaceFinder finder) {
        Log2.e("here_nlp", "*** onCollectLocationL2() search subject: " + finder.getSubject()
                + " target: " + getTargetName());
        if (!collectionCache.isAvailable()) {
            replyText(Strings.s_featureNotSupported);
            return;
        }
        NlpPlace place = finder.getCurrentPlace();

        final String targetText = getTargetName();
        // The place is renamed to the spoken target before it is stored, so the collection keeps
        // the name the user used.
        place.setSearchSubject(targetText);
        place.resetTitle(targetText);
        place.setImage(Checks.placeholderImage(context), false);
        // Make sure it is on the map
        previewOnMap(place);

        collectionCache.addPlace(getFieldValue(Intention.Field.COLLECTION_NAME),
                place.toPlace(),
                new WeakReference<OnCollectionListener>(collectionListener));
    }

    /**
     * Show route on the map.
     */
    private void showRoute(final NlpRoute route) {
        // Listeners are told about the route before tracking starts and the map zooms to it.
        onRouteReply(route);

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
        // A route already tracked with a current SDK route stays as it is. Otherwise other routes
        // are hidden, following stops and this route is shown.
        if (map != null && Checks.isPresent(route))
        {
            if (getActiveFunctionState() == null)
            {
                return;
            }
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
        // Only an it or there value is resolved.
        if (!hasFieldValue(getActiveFunctionState(), field)) {
            return result;
        }
        result = FinderRegistry.findFinderByField(field);
        if (result == null) {
            return result;
        }
        Log2.e("here_nlp", "Cache.getMostRecentFinder():" + result.getSubject());
        Log2.e("here_nlp", "Cache.getFirstFinder():" + FinderRegistry.getCurrentFinder().getSubject());
        // A finder whose subject is the near text of the request is not used for "it".
        if (result.matchesSubject(getWhere())) {
            return null;
        }
        // The field keeps the IT_OR_THERE value, but its text becomes the resolved subject, which
        // later reads of the field return.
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

        // With other finders still pending, the result waits.
        if (moveFinderToResolved(current))
        {
            // There are other finders that have to complete before
            // the top handler is invoked.
            return;
        }

        // Home and work searches serve as the base of other requests and are not shown on their
        // own.
        if (isHomeOrWorkFinder(current)) {
            return;
        }

        // Completed finders are dropped before the result is handled.
        candidateEntries.clear();

        if (isFunctionActive(Intention.Function.POI)) {
            activateEntry(current);
            announceFinderResult(current);
            return;
        }
        if (isFunctionActive(Intention.Function.CHANGE_MAP_CENTER)) {
            navigateToEntry(current);
            activateEntry(current);
            return;
        }
        if (isFunctionActive(Intention.Function.COLLECT_LOCATION)) {
            NlpPlace place = current.getCurrentPlace();
            collectionCache.addPlace(getFieldValue(Intention.Field.COLLECTION_NAME),
                    place.toPlace(),
                    new WeakReference<OnCollectionListener>(collectionListener));
            return;
        }
        if (isFunctionActive(Intention.Function.CALL_NUMBER)) {
            announceFinderResult(current);
            handleCallNumber(current);
        }
    }

    private boolean hasRoute(NlpRoute route)
    {
        // For a route that is not present, the straight-line distance between its origin and
        // destination is spoken and the destination is previewed.
        if (!Checks.isPresent(route))
        {
            NlpPlace place1 = getRouteOrigin(route);
            NlpPlace place2 = getRoutePlace(route);
            // There is no 'real' route, just asked for distance/time
            GeoCoordinate coord1 = place1.getCoordinate();
            GeoCoordinate coord2 = place2.getCoordinate();
            double distance = coord1.distanceTo(coord2);
            String errorMessage = Strings.s_straightLineDistance
                    + Checks.formatDistance((int)distance, getMeasure());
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
        routeIntention(finder, (RouteRequest) null);
    }

    private void announceRouteWaypoints(NlpRoute route) {
        if (Checks.isPresent(route) && route.getWaypoints() != null) {
            List<NlpPlace> matches = route.getWaypoints();
            // Several waypoints are listed. A single waypoint is spoken as the place being headed
            // to.
            if (matches.size() > 1) {
                replyText(Strings.s_routeIncludes);
                appendPlaces(matches);
            } else if (matches.size() == 1) {
                replyText(Strings.s_youAreHeadingTo + Checks.nonNullTitle(matches.get(0).getTitle()));
            }
        }
    }

    private boolean isHomeOrWork(String name) {
        // Compares without case against the names of the HOME and WORK values.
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
        // A finder without places speaks its error when it had a subject. After
        // Settings.s_postDelayMs it is handed to the app's placeSearcher with the current WHERE
        // and NEAR texts.
        if (!entry.hasPlaces())
        {
            Log2.d("here_nlp", "=== Search - FAILED???");
            entry.dumpPlaces();
            if (Checks.hasText(entry.getSubject()))
                replyText(entry.getError().getMessage());

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    nlpImpl.placeSearcher.search(entry, getFieldValue(Intention.Field.WHERE),
                            getFieldValue(Intention.Field.NEAR));
                }
            }, Settings.s_postDelayMs);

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
            result |= anyNeedsRouting();
            if (nlpImpl != null)
                nlpImpl.routeNotifier.notifyRoute(this, null);
        }

        // Hides all matched routes
        ArrayList<NlpPlace> places = new ArrayList<NlpPlace>();
        // An empty subject matches every known place, so everything is cleared from the map. The
        // links of matching places go to the route notifier.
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
            result = true;
            if (nlpImpl != null)
                nlpImpl.routeNotifier.notifyRoute(this, routes);
        }

        return result;
    }

    private void clearItem(final PlaceFinder finder) {
        // A traffic request of the route type routes to the found place. Otherwise traffic is
        // shown around the found places.
        if (getActiveFunctionState().hasValue(Intention.Field.TYPE, Intention.Value.ROUTE_OBJ)) {
            hideItem(finder);
        } else
        {
            if (Checks.isPresent(finder)) {
                setRunning(false);
                activateEntry(finder);
                ArrayList<NlpPlace> places = finder.getPlaces();
                GeoBoundingBox traffBox = boundingBoxOf(places);
                announcer.setTrafficEnabled(true).requestTraffic(traffBox.getCenter());
                replyText(Strings.s_showingTrafficIn + getWhere());
            }
        }
    }

    private boolean hasTarget(String name) {
        return getPreviousState().fieldEquals(Intention.Field.TARGET, name);
    }

    private ArrayList<NlpPlace> findPlacesByName(String name) {
        ArrayList<NlpPlace> result = new ArrayList<NlpPlace>();
        // An empty name matches every place of every registered finder.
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
            // A time question without a distance question already moves the map to each finder as
            // it completes.
            if (!getActiveFunctionState().hasFunction(Intention.Function.DISTANCE_FROM_TO)
                    && getActiveFunctionState().hasFunction(Intention.Function.TIME_FROM_TO))
            {
                navigateToEntry(finder);
            }

            // The finder counts as done only once. A parent waiting on it runs in the area its
            // results mark.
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
            // The app's searcher gets the finder before the map moves, to the selected place or to
            // the box around all places.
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
            // Recorded before the change, so the change event can be matched to this request.
            lastUtterance = scheme;
            map.setMapScheme(scheme);
        }
    }

    private boolean checkSearchResult(PlaceFinder finder)
    {
        // A finder without places clears the pending lists and speaks its error.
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
        // Only an add-stopover request without a route, with a stopover and without a target is
        // rewritten.
        if (!getActiveFunctionState().hasFunction(Intention.Function.ADD_STOPOVER))
            return;

        if (getActiveRoute() != null)
            return;

        if (!getActiveFunctionState().hasValues(Intention.Field.STOPOVER))
            return;

        if (canAddStopover())
            return;

        // The request becomes a route to the stopover: the function changes and the stopover moves
        // into the target field.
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
        // The count is spoken first, then the first result's name, alone for one result and as the
        // first result for several.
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
        // Navigator speech stops at once. The reply is shown on the UI thread, and speakReply then
        // speaks it, in the order replies were posted.
        instance.stopTts();
        UiThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                speechOutput.show(text);
            }
        });
    }

    private void resetState() {
        // Every running search and route request is cancelled before a new search-based request
        // starts.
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
        boolean result = (isFunctionActive(Intention.Function.ROUTE_FROM_TO)
                || isFunctionActive(Intention.Function.POI))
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
        // Text that Checks.hasText rejects, null included, becomes "".
        return (!Checks.hasText(value)) ? "" : value;
    }

    private boolean handleException()
    {
        // A target equal to the EXCEPTION text gets a playful reply and loses that field. The
        // method still returns false, so the request goes on.
        String greeting = getFieldValue(Intention.Field.EXCEPTION);
        if (Checks.hasText(greeting))
        {
            String where = getTargetName();
            if (Checks.hasText(where) &&
                    where.compareToIgnoreCase(greeting) == 0)
            {
                String errorMessage = Strings.s_areYouPlayingWithMe;
                replyText(errorMessage);

                getActiveFunctionState().removeField(Intention.Field.EXCEPTION);
            }
        }

        return false;
    }

    private boolean hasSource()
    {
        // Simulation is switched on only for SIMULATE with ON, and off in every other case.
        instance.setSimulationMode(getActiveFunctionState().hasValue(Intention.Field.SIMULATE, Intention.Value.ON));
        if (getActiveFunctionState().hasValues(Intention.Field.SIMULATE))
            return true;
        return false;
    }

    private IntentionState createStopoverIntention()
    {
        // A copy of the active intention with the target and its near texts moved into the
        // stopover fields.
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
        NlpRoute route = getActiveRoute();
        if (!Checks.isPresent(route))
            return false;

        // REROUTE recalculates the whole route and starts it again.
        if (getActiveFunctionState().hasValues(Intention.Field.REROUTE))
        {
            reroute(route);
            return true;
        }

        boolean showRouteOnly = false;

        // A new route type on a route with several waypoints recalculates it for display.
        // SHOW_ROUTE_ONLY is copied from the latest earlier routing intention, searched from index
        // 1 so the active one is skipped.
        if (route.hasMultipleWaypoints() && getActiveFunctionState().hasValues(Intention.Field.ROUTE_TYPE)) {
            IntentionState state = getActiveFunctionState();
            if (!state.hasValues(Intention.Field.SHOW_ROUTE_ONLY)) {
                IntentionState prev = findIntention(Intention.Function.ROUTE_FROM_TO, 1);
                if (prev != null &&  prev.hasValues(Intention.Field.SHOW_ROUTE_ONLY)) {
                    state.setSingleValue(Intention.Field.SHOW_ROUTE_ONLY, prev.getValue(Intention.Field.SHOW_ROUTE_ONLY));
                }
            }
            showRouteOnly = true;
        }

        boolean result = new RouteRequest(route)
                .addResultListener(routingDoneListener)
                .addRouteListener(routingStartedListener)
                .setSimulated(showRouteOnly)
                .setRouteType(getRouteType())
                .setTrafficPenaltyMode(getTrafficPenaltyMode())
                .setTransportMode(getTransportMode())
                .calculate();

        if (result)
        {
            Log2.e("here_nlp", "*** REROUTING started *** ");
        }

        return result;
    }

    private void clearPending2() {
        // Drops both pending and completed finders of the current intention.
        matchedItems.clear();
        candidateEntries.clear();
    }

    private GeoBoundingBox getNearbyBoundingBox() {
        GeoBoundingBox result = null;
        GeoCoordinate coord = coordinateOf((String) null);
        // A square twice the search radius around the search coordinate. Example: a radius of 1000
        // m gives 2000 by 2000. Without a coordinate, null.
        if (Checks.isPresent(coord)) {
            final int distance = getSearchRadius() * 2;
            result = new GeoBoundingBox(coord, distance, distance);
        }
        return result;
    }


    private synchronized IntentionState getActiveFunctionState()
    {
        // Without any intention, a fresh empty state is returned. Changes made to it are not kept.
        if (!pendingIntentions.isEmpty())
            return pendingIntentions.get(0);

        // Intention is not available
        // Return default container
        return new IntentionState();
    }

    long convertToMeters(int count, Intention.Field where)
    {
        // Example: 3 with a kilometre word gives 3000, with a foot word (long)(3 * 0.3048) = 0,
        // and with a yard word (long)(3 * 0.9144) = 2. An unknown or missing unit keeps the count.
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
        // The result starts as a not-supported failure, so unknown fields or values keep it.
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
                    case KILOMETER:
                    case ABBREVIATED_KILOMETER:
                    case METER:
                    case ABBREVIATED_METER:
                        // Stored in the global settings, so every later distance uses it.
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
                if (Intention.Value.ON == value || Intention.Value.OFF == value)
                {
                    // Switches the native engine between online and offline deduction as well as
                    // the setting.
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

    private void initSpeechOutput() {
        // Must run before initTextToSpeech, which registers on speechOutput's listeners.
        speechOutput = new ToastNotifier(context, this);
        listeningIndicator = new DialogState(context);
    }

    // What is shown is also spoken
    private final ChangeNotifier.ChangeListener speakReply = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender, Object text) {
            // text must be a String. The synthesizer speaks exactly what was shown.
            navigationSource.speak((String) text);
            return false;
        }
    };

    private void initTextToSpeech() {
        navigationSource = new SpeechSynthesizer(context, this);
        // The synthesizer's speaking state drives m_speakingListener, and every reply shown is
        // spoken through speakReply.
        navigationSource.listeners.addListener(m_speakingListener);
        speechOutput.listeners.addListener(speakReply);
    }

    private void initPlaceSearch() {
        // Later searches return Settings.s_defaultSearchLimit results unless a count is asked for.
        PlaceFinder.setDefaultLimit(Settings.s_defaultSearchLimit);
    }

    // Requests sent to the TCP port are understood like spoken ones
    private void initSocketServer() {
        contextSession = new NlpTcpServer();
        contextSession.messageListeners.addListener(understandSentences);
        // Listens on Settings.s_nlpServerPort.
        contextSession.startServer(Settings.s_nlpServerPort);
    }

    private void registerNavigatorListeners() {
        // Registered on the current navigator. The constructor calls this again after each new
        // navigator.
        instance.stopEvents.addListener(m_resetAfterNaviStop);
        instance.runningStateEvents.addListener(enableListener);
        instance.audioEvents.addListener(onUserResponseChanged);
        instance.rerouteEvents.addListener(notifyRoute);
    }

    private void registerContactsListeners() {
        // The contacts load starts at once, and its result and position updates come back through
        // the two listeners.
        locationProvider = new ContactsLoader(context);
        locationProvider.contactsRead.addListener(m_contactsReadFinished);
        locationProvider.positionChanged.addListener(m_positionListener);
        locationProvider.loadContacts();
    }

    DialogState getNotifier() {
        return listeningIndicator;
    }

    private boolean isBusy() {
        // True while the synthesizer is speaking.
        return ready;
    }

    private void showListeningIndicator() {
        if (listeningIndicator != null) {
            listeningIndicator.show(Strings.s_listening);
        }
    }

    private void hideListeningIndicator() {
        if (listeningIndicator != null) {
            listeningIndicator.dismiss();
        }
    }

    private void stopSpeaking() {
        // Stops both the navigator's voice and the reply synthesizer.
        instance.stopTts();
        if (navigationSource != null) {
            navigationSource.stopSpeaking();
        }
    }

    private void cancelPendingTasks() {
        // Drops a scheduled navigation start and the response timeout.
        handler.removeCallbacks(navigationStarter);
        UiThread.cancel(userResponseTimeout);
    }

    // A new intention no longer waits for the end of the previous reply
    private void resetReplyState() {
        if (navigationSource != null) {
            navigationSource.listeners.removeListener(m_waitUserAnswerListener);
        }
    }

    // The wait starts once the reply has been spoken (m_waitUserAnswerListener)
    private void startUserResponseWait() {
        if (navigationSource != null) {
            navigationSource.listeners.addListener(m_waitUserAnswerListener);
        }
    }

    private void clearResponseWait() {
        // Ends a question without an answer: the flag, the listener on the reply and the timeout
        // are all cleared.
        awaitingUserResponse = false;
        resetReplyState();
        UiThread.cancel(userResponseTimeout);
    }

    // Navigation starts a moment later, once the reply has been spoken
    private void clearPendingTarget() {
        handler.removeCallbacks(navigationStarter);
        handler.postDelayed(navigationStarter, Settings.s_postDelayMs);
    }

    // Navigates the active route when a route was asked for to be driven, not only shown
    private void beginNavigation() {
        NlpRoute route = getActiveRoute();
        // Guidance does not start with delayed navigation on, without a valid route, outside route
        // or stopover requests, or when only showing the route was asked for.
        if (delayedNavigation || !Checks.isValidRoute(route)
                || !(isFunctionActive(Intention.Function.ROUTE_FROM_TO) || isFunctionActive(Intention.Function.ADD_STOPOVER))
                || getActiveFunctionState().hasValue(Intention.Field.SHOW_ROUTE_ONLY, Intention.Value.TRUE)) {
            return;
        }
        instance.startWithRouter(route);
        setRunning(true);
    }

    // Hides the route shown now, if another is to take its place, and hands the route to the navigator
    private void setActiveRoute(NlpRoute route, boolean dispose) {
        NlpRoute active = getActiveRoute();
        // With dispose, another active route is hidden first. A null route only hides and leaves
        // the navigator's router as it is.
        if (dispose && active != null && active != route) {
            removeRoute(active);
        }
        if (route != null) {
            instance.setRouter(route);
        }
    }

    // Route results go to the handler of the function that asked for them
    private synchronized void applyState(RouteRequest request) {
        // Storing a valid group lets later commands find the route.
        if (Checks.isValid(request)) {
            FinderRegistry.storeRouteGroup(request);
        }
        // The first function that matches decides which handler gets the result. Anything else
        // falls back to onRouteRemoved.
        if (isFunctionActive(Intention.Function.DISTANCE_FROM_TO)) {
            onRouteResult(request);
        } else if (isFunctionActive(Intention.Function.TIME_FROM_TO)) {
            onRouteCalculated(request);
        } else if (isFunctionActive(Intention.Function.TRAFFIC)) {
            attachState(request);
        } else if (isFunctionActive(Intention.Function.ROUTE_FROM_TO) || isFunctionActive(Intention.Function.ADD_STOPOVER)) {
            onRouteFromTo(request);
        } else {
            onRouteRemoved(request);
        }
    }

    // The field refers to "it" or "there"
    private boolean hasFieldValue(IntentionState state, Intention.Field field) {
        return state.hasValue(field, Intention.Value.IT_OR_THERE);
    }

    private boolean canAddStopover() {
        // True when a target name is present. Several handlers use it as that check.
        return Checks.hasText(getTargetName());
    }

    private boolean hasSingleMatch() {
        PlaceFinder finder = FinderRegistry.getTopFinder();
        // True only for a most recent search with exactly one place.
        return finder != null && finder.getPlaceCount() == 1;
    }

    private boolean isSubjectOf(PlaceFinder finder, String subject) {
        return finder != null && finder.matchesSubject(subject);
    }

    // A known search for the name keeps its area; anything else is looked for around here
    private GeoBoundingBox boundingBoxFor(String name) {
        // The area of an earlier search for the same name is reused if valid. Otherwise the area
        // around the search coordinate is used.
        PlaceFinder known = FinderRegistry.findFinderByName(name);
        if (known != null && Checks.isValidArea(known.getSearchArea())) {
            return known.getSearchArea();
        }
        return getNearbyBoundingBox();
    }

    // A search for the place the field is near ("a cafe near the station"), or null without one
    private PlaceFinder createPlaceForField(Intention.Field field) {
        // Maps the route role to its near text. Other fields get null and so no finder.
        String where = field == Intention.Field.TARGET ? getWhere()
                : field == Intention.Field.STOPOVER ? getStopoverWhere()
                : field == Intention.Field.FROM ? getDepartureWhere() : null;
        if (!Checks.hasText(where)) {
            return null;
        }
        return new PlaceFinder(1)
                .setCollections(collectionCache)
                .addInterceptor(replyListener)
                .addCompletionListener(resultListener)
                .setIntentionField(toWhereField(field))
                .setSubject(where)
                .setSearchArea(getNearbyBoundingBox());
    }

    // Hides every route shown on the map
    private boolean anyNeedsRouting() {
        boolean hidden = false;
        NlpRoute shown;
        // Stops when no shown route is left or a removal fails, so the loop cannot repeat forever.
        while ((shown = FinderRegistry.findActiveNavigation()) != null && removeRoute(shown)) {
            hidden = true;
        }
        return hidden;
    }

    // The app's route, with a place for each of its waypoints named by the labels given
    private void applyRouteNames(Route route, List<String> labels) {
        ArrayList<NlpPlace> places = new ArrayList<>();
        List<GeoCoordinate> waypoints = route.getWaypoints();
        for (int i = 0; i < waypoints.size(); i++) {
            // Waypoints beyond the labels get an empty title.
            places.add(new NlpPlace(i < labels.size() ? labels.get(i) : "", waypoints.get(i)));
        }
        addRouteMatches(route, places);
    }

    // "Yes" runs the intention that asked for it again, now confirmed
    private void handleYes() {
        IntentionState asked = getPreviousState();
        // A yes outside a question, or after an intention without functions, does nothing.
        if (awaitingUserResponse && asked.getFunctions() != null) {
            onIntent(new IntentionState(asked));
        }
    }

    private void handleNo() {
        // A no only acknowledges. The question's wait is cleared when onIntent handles the next
        // intention.
        if (awaitingUserResponse) {
            replyText(Strings.s_sure);
        }
    }

    // First, last, next or previous of the places found last
    private void selectResult(Intention.Function direction) {
        PlaceFinder finder = FinderRegistry.getTopFinder();
        // The finder moves its selection in the asked direction. Nothing to select gets a reply.
        NlpPlace place = finder != null ? finder.moveSelection(direction) : null;
        if (place == null) {
            replyText(Strings.s_notSureWhatToShow);
            return;
        }
        previewOnMap(place);
        replyText(place.getDisplayName());
    }

    // Speaks faster for MORE, slower otherwise; the navigation voice follows
    private void adjustSpeechRate(IntentionState intention) {
        if (navigationSource == null) {
            return;
        }
        // The rate changes by Settings.s_speechRateDelta, and the navigator's voice is set to the
        // synthesizer's new rate.
        navigationSource.adjustSpeechRate(isMoreOrLess(intention) ? Settings.s_speechRateDelta : -Settings.s_speechRateDelta);
        instance.setTtsSpeechRate2(navigationSource.getSpeechRate());
        replyText(Strings.s_sure);
    }
}
