package com.nokia.maps.nlp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Handler;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.nlp.CollectionProvider;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Nlp;
import com.here.android.mpa.nlp.OnCollectionListener;
import com.here.android.mpa.nlp.SpeechToTextProvider;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.search.CategoryFilter;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.TaskScheduler;
import java.util.ArrayList;

@HybridPlus
public class IntentHandler {

    private enum CollectionAction {
        COPY,
        RENAME;

        public static CollectionAction[] valuesCopy() {
            return values().clone();
        }
    }
        
    private static class BooleanHolder {
        boolean flag = false;
    }
    
    public static class ErrorIntention {
        com.here.android.mpa.nlp.Error e;
        Intention.Field f;
        Intention.Value v;
        
        ErrorIntention(com.here.android.mpa.nlp.Error e_, Intention.Field f_, Intention.Value v_) {
            e = e_;
            f = f_;
            v = v_;
        }
    }

    public static class ErrorMessage {
        com.here.android.mpa.nlp.Error e;
        String m;
        String uid;
        
        ErrorMessage(com.here.android.mpa.nlp.Error e_, String m_, final String uid_) {
            e = e_;
            m = m_;
            uid = uid_;
        }        
    }
    
    public static class ErrorFlag {
        com.here.android.mpa.nlp.Error e;
        boolean f;
        String uid;
        
        ErrorFlag(com.here.android.mpa.nlp.Error e_, boolean f_, final String uid_) {
            e = e_;
            f = f_;
            uid = uid_;
        }        
    }
    
    public static class ErrorLocation {
        com.here.android.mpa.nlp.Error e;
        GeoCoordinate l;
        String uid;
        
        ErrorLocation(com.here.android.mpa.nlp.Error e_, GeoCoordinate l_, final String uid_) {
            e = e_;
            l = l_;
            uid = uid_;
        }        
    }

	public static class PlacePair {
	    NlpPlace first;
	    NlpPlace second;
	    int count;
	    
	    PlacePair(NlpPlace first_, NlpPlace second_, int count_) {
	        first = first_;
	        second = second_;
	        count = count_;
	    }
	}

    private NlpImpl m_nlpImpl = null;
    private Map m_map = null;
    private MapGesture m_mapGesture = null;
    private volatile boolean m_dbReloaded = false;
    private volatile boolean m_ready = false;
    private NlpTcpServer m_contextSession = null;
    
    private volatile Handler m_handler = null;
    private ContactsLoader m_locationProvider = null;
    private SpeechToTextProvider m_speechToText = null;
    private DialogState m_listeningIndicator = null ;
    private SpeechSynthesizer m_navigationSource = null;
    private volatile ToastNotifier m_speechOutput = null;
    private DeviceInfo m_dialogState = null;
    private final ArrayList<IntentionState> m_dialogStates = new ArrayList<IntentionState>();
    private boolean m_additionFlag= false;
    private Context m_context = null;
    private boolean m_audioOn = false;
    /**
     * Written by the transform listener and read by the position listener.
     */
    private volatile boolean m_mapTransformed = false;
    private volatile String m_oldMapScheme = "";
    private boolean m_talking = false;
    private NlpPlace m_congestionLocation = null;
    private NlpPlace m_mapPivot = null;
    private AudioManager m_am= null;
    private TrafficController m_titleChanger = null;
    private boolean scheduleDifferentMapCenterOnHeadsUp = false;
    private boolean enabled = true; 
    private boolean m_dbRefreshScheduled = false;
    private boolean m_waitUserAnswer = false;
    private final ArrayList<PlaceFinder> m_lastResults = new ArrayList<PlaceFinder>();
    private final ArrayList<PlaceFinder> m_defaultCategories = new ArrayList<PlaceFinder>();
    private boolean m_scheduleNavAfterStop = false;
    private boolean m_routeInitialized;
    
    
    private enum NavMode {
        NAV_SDK,
        NAV_APP,
        NAV_APP_WITH_SDK_FEEDBACK;
    }

    /**
     * Each value is a distinct single bit, so values can be combined with | and tested with &.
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
     * Shared by all handlers. The constructor always assigns it before returning, and the
     * listeners use it without a null check.
     */
    private static volatile Navigator instance;
    
    private NavMode m_navigatorMode = NavMode.NAV_SDK;
    
    private CollectionWrapper m_collectionLoader = null;
    
    final MapGesture.OnGestureListener.OnGestureListenerAdapter mapGestureListener  = new MapGesture.OnGestureListener.OnGestureListenerAdapter() {
        @Override
        public boolean onLongPressEvent(final PointF touchPoint) {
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
            if(m_nlpImpl != null) {
                // Only the scheme this handler is waiting for is reported. The pending name is
                // cleared on the match, so another change to the same scheme is not reported
                // again.
                if(m_oldMapScheme.compareTo(scheme) == 0) {
                    m_oldMapScheme = "";
                    m_nlpImpl.mapSchemeApplied.send(this, scheme);
                }
            }
        }
    };
    
    final Map.OnTransformListener transformListener = new Map.OnTransformListener() {
        @Override
        public void onMapTransformEnd(MapState state_) {
            // Cleared first so that position updates may recentre the map again.
            m_mapTransformed = false;
            if(m_mapPivot != null){
              // The pivot is reported once, at the end of the transform after it was set, and then
              // dropped.
              m_nlpImpl.mapMoved.send(this, m_mapPivot.getCoordinate());
              m_mapPivot = null;
            }            
        }

        @Override
        public void onMapTransformStart() {
            m_mapTransformed = true;

        }
    };

    private final ChangeNotifier.ChangeListener m_contactsReadFinished = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object data_) {
            Log2.d("here_nlp", "NlpContextEngine: m_contactsReadFinished callback");
            if(data_ != null) {
                if(m_nlpImpl == null)
                    return false;
                final ArrayList<ContactReader.ContactEntry> contacts = (ArrayList<ContactReader.ContactEntry>)data_;
                Log2.d("here_nlp", "NlpContextEngine: m_contactsReadFinished callback there are %d contacts", contacts.size());                
                boolean atLeastOneUpdated = false;
                for(final ContactReader.ContactEntry entry : contacts) {
                    for(final String name : entry.names) {
                        // The |= operator does not short-circuit, so every remaining name is still
                        // learned after the first one reports an update.
                        if(m_nlpImpl != null)
                            atLeastOneUpdated |= m_nlpImpl.learnAssociationNative(Intention.Field.CONTACT.getName(), name, false);
                    }
                }
                Log2.d("here_nlp", "NlpContextEngine: m_contactsReadFinished callback atLeastOneUpdated", atLeastOneUpdated);                
                if(atLeastOneUpdated) {
                    NlpImpl impl = m_nlpImpl;
                }
            }
            return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener m_httpNlpDbUpdatedListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object data_) {
            Log2.d("here_nlp", "NlpContextEngine m_httpNlpDbUpdatedListener");
            // data_ must be a non-null Integer, or the cast and unboxing throw.
            int version = ((Integer)data_).intValue();
            boolean success_ = false;
            // The reload happens at most once. After it succeeds, m_dbReloaded stays true and
            // later notifications skip reloadDbNative().
            if(m_nlpImpl != null && !m_dbReloaded)
                m_dbReloaded = m_nlpImpl.reloadDbNative();
            // With a version of -1 nothing is logged and success_ stays false, so dbUpdated is
            // posted with false even when the reload succeeded.
            if(version != -1) {
                if(m_dbReloaded) {
                    success_ = m_dbReloaded;
                    Log2.e("here_nlp", "*** NLP DB updated OK. Version " + version);
                }
                else
                    Log2.w("here_nlp", "*** NLP DB reloadDbNative() FAILED. Version " + version);
            }
            m_nlpImpl.dbUpdated.post(this, success_);
            return true;
        }
    }; 

    private final ChangeNotifier.ResultCallback m_finderListener = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(Object sender_, Object result_) {
            if(sender_ != null) {
                final PlaceFinder finder = (PlaceFinder)sender_;
                handleFinder(finder);
            }
            return false;
        }
    };

    private final ChangeNotifier.ResultCallback m_positionListener = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(Object sender_, Object position_) {
            if(!enabled)
                return false;
            if(position_ != null) {
                if((position_ instanceof GeoCoordinate) == false)
                    return false;
                // Recentres only while following is on and no map transform is in progress. The
                // current tilt is kept and the zoom comes from getDefaultZoom().
                if(m_additionFlag && m_map != null && !m_mapTransformed)
                    m_map.setCenter((GeoCoordinate)position_, Map.Animation.BOW, getDefaultZoom(), 0f, m_map.getTilt());
            }
            return false;
        }
    };
    
    IntentHandler(final Context context, NlpImpl nlpImpl, Map map, CollectionProvider collectionProvider_ , SpeechToTextProvider stt_) {
    	Log2.e("here_nlp", "NlpContextEngine new");
        m_context = context;
        m_nlpImpl = nlpImpl;
        setMap(map);
        // new Handler() binds to the Looper of the thread running this constructor. The
        // constructor must therefore run on a thread that has a Looper, or Android throws a
        // RuntimeException.
        m_handler =  new Handler();
        m_dialogState = new DeviceInfo(m_context);
        initSpeechOutput();
        initPlaceSearch();
        if(instance == null) {
            instance = new Navigator(this, m_map);
            registerNavigatorListeners();
        } else {
            // Keep an ongoing navigation alive across the navigator re-creation
            NlpRoute router = instance.getRouter();
            boolean running = instance.isStarted();
            instance = new Navigator(this, m_map);
            registerNavigatorListeners();
            if(running) {
                // The captured route is updated first and then handed to the new navigator, so the
                // running navigation continues on the same router.
                updateRoute(router);
                instance.startWithRouter(router);
            }
        }
        initTextToSpeech();        
        m_am = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        NlpEvents.confirmAlias.addListener(confirmMapAlias);
        registerContactsListeners();
        if(NlpImpl.isServerEnabled()) {
        	initSocketServer();
        }       
        m_speechToText = stt_;         
        releaseResources();

        m_collectionLoader = new CollectionWrapper(collectionProvider_);
    }

    private final Runnable m_userNotListening = new Runnable() {
        @Override
        public void run() {
            if(m_navigationSource != null && m_navigationSource.isActive()) { 
                clearPendingTarget();
            } else
                resumeListening();     
        }
    };

    private final Runnable m_yourAnswerIsNull = new Runnable() {
        @Override
        public void run() {
            // The flag is tested and cleared under the handler's lock, so one wait produces at
            // most one timeout reply.
            synchronized(IntentHandler.this){
              if(m_waitUserAnswer){    
                m_waitUserAnswer = false;
                clearResponseWait();
                Log2.w("here_nlp", "==> User response TIMEOUT");
                replyText(Strings.s_oopsCouldYouRepeat);
              }
            } 
        }
    };
   
    private final ChangeNotifier.Creator notifyRoute = new ChangeNotifier.Creator() {
        @Override
        public Object create(Object sender_, Object arg1_, Object arg2_) {
            final NlpRoute request = (NlpRoute)arg1_;
            final Route route = (Route)arg2_;
            isRouteActive(request);
            request.setRoute(route);
            showRoute(request);
            return null;
        }
    };
    
    private final ChangeNotifier.ChangeListener m_enableListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            // A delay of 0 resumes map following at once.
            instance.setMapFollowing(true, 0);
            Checks.setActive(m_context, true);
            return false;
        }
    };

    
    private final ChangeNotifier.ChangeListener m_resetAfterNaviStop = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object b_) {
            Log2.d("here_nlp", Strings.s_navigationIsOver+ " resetAfterNaviStop: " + m_dbRefreshScheduled +  " m_scheduleNavAfterStop: " + m_scheduleNavAfterStop);         
            m_nlpImpl.navigationStopped.send(this, null);
            // navigationStopped is always sent first. A scheduled database refresh resets the
            // session and skips the rest.
            if(m_dbRefreshScheduled) {
                resetSession();
                return false;
            }
            synchronized (IntentHandler.this) {
                // The schedule flag is cleared under the lock, so the pending target is cleared
                // once per scheduled stop.
                if(m_scheduleNavAfterStop) {
                    m_scheduleNavAfterStop = false;
                    clearPendingTarget();
                }
            }
            
            // The map and running state are restored only if the navigator reports it is started
            // again.
            if(instance.isStarted()) {
                refreshMap(null, true);
                setRunning(true);
                Checks.setActive(m_context, false);
            }
            return false;
        }
    };    
    
    private final ChangeNotifier.ChangeListener m_speakingListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            m_ready = (Boolean)arg_;
            if( m_ready ) {
                startNavigation();
                showListeningIndicator();
                if(!m_talking) {
                    // The result of disabling speech output is kept in m_talking and only taken
                    // while m_talking is false. When m_ready turns false, that value is passed
                    // back to setEnabled.
                    m_talking = m_speechOutput.setEnabled(false);
                    return false;
                }
            }
            else {
                m_speechOutput.setEnabled(m_talking);
                if(m_speechToText != null) {
                    if(!m_speechToText.isListening()) {
                        // The indicator is hidden only if speech-to-text is not listening, so it
                        // stays visible while recognition is still running.
                        hideListeningIndicator();
                    }
                }      
            }
            return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener m_routingStarted = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg2_){
            Log2.d("here_nlp", "*** ROUTING IS STARTED");
            m_nlpImpl.routingStarted.post(null, null);
            return false;
        }
    };
    
    private final ChangeNotifier.ResultCallback m_routingFinished = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(final Object sender_, final Object result_){
            Log2.d("here_nlp", "*** ROUTING IS FINISHED");
            final RoutingError error = (RoutingError)result_;
            if(error == RoutingError.OPERATION_NOT_ALLOWED){
                m_speechOutput.show(Strings.s_errorAccessDenied);
            }
            // applyState runs on its own thread for every routing result, errors included. Only
            // OPERATION_NOT_ALLOWED also shows a message. sender_ must be a RouteRequest.
            ThreadUtils.startThread(
                new Runnable() {
                    @Override
                    public void run() {
                        applyState((RouteRequest)sender_);
                    }
                }, "nlp_on_routing_done_l3"
            );                    
            return false;
        }
    };    
    
    private final ChangeNotifier.Creator nlpResult = new ChangeNotifier.Creator() {
        @Override
        public Object create(Object sender_, Object arg1_, Object arg2_) {
            if(m_nlpImpl == null) {
                return Nlp.Reply.PROCEED;
            }
            //we have a marker and location coordinate
            if(arg1_ == null) {
                if(arg2_ instanceof GeoCoordinate) {
                    return m_nlpImpl.markerAtLocation.request(this, arg1_, arg2_);
                }
            }
            if(arg1_ instanceof String) {
                //we have a marker and BBox
                if(arg2_ instanceof GeoBoundingBox) {
                    return m_nlpImpl.markerInBox.request(this, arg1_, arg2_);
                }
            }
            if(arg1_ instanceof CategoryFilter) {
                //we have a category and BBox
                if(arg2_ instanceof GeoBoundingBox) {
                    return m_nlpImpl.categoryInBox.request(this, arg1_, arg2_);
                }
            }
            return Nlp.Reply.PROCEED;
        }
    };
    
    private final ChangeNotifier.ChangeListener m_httpNlpVoiceUI = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            boolean listening = (Boolean)arg_;
            if(listening) {
                startNavigation();
                showListeningIndicator();
            }
            else {
                hideListeningIndicator();
            }
            return false;
        }
    };
    
    private final ChangeNotifier.ResultCallback stopOnBackKey = new ChangeNotifier.ResultCallback() {
        @Override
        public boolean onResult(Object sender_, Object details_) {
            Checks.reset(m_context);
            Checks.setActive(m_context, true);
            cancel();
            return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener routeItem = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            m_nlpImpl.routeItem.post(this, arg_);
            return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener cancel = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
                selectPlace((NlpPlace)arg_);
            return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener routeActive = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            isRouteActive((NlpRoute)arg_);
            return false;
        }
    };
    
    private final ChangeNotifier.TripleCallback confirmMapAlias = new ChangeNotifier.TripleCallback() {
        @Override
        public boolean onChange(Object sender_, Object arg1_, Object arg2_) {
             final String alias = (String)arg1_;
             final String mapScheme = (String)arg2_;
             Checks.reset(m_context);
             applyPair(alias, mapScheme);
             return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener nullListener =  new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            return false;
        }
    };

    private final ChangeNotifier.ChangeListener understandSentences = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(final Object sender_, Object arg_) {
            if(arg_ != null) {
                
                // A non-list argument is ignored without stopping speech.
                if((arg_ instanceof ArrayList) == false) 
                    return false;
                
                @SuppressWarnings("unchecked")
                final ArrayList<Object> sentences = (ArrayList<Object>)arg_;
                // Speech is stopped on the calling thread before understanding starts on a worker
                // thread. m_nlpImpl is checked again there, because it is read only when the
                // thread runs.
                instance.stopTts();
                ThreadUtils.startThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(m_nlpImpl != null) {
                                m_nlpImpl.understand(sentences, sender_);
                            }
                        }
                    }, "nlp_understand_sentences"
                );    
                
            }
            return false;
        }
    };
    
    private final ChangeNotifier.ChangeListener m_waitUserAnswerListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object sender_, Object arg_) {
            Log2.e("here_nlp", "m_waitUserAnswer callback, talking: " + arg_);            
            boolean talking = (Boolean)arg_;
            if(talking == false){
                // Removes itself, so only the first end of speech starts a wait. The flag is set
                // before the timeout is scheduled, so the timeout runnable finds it set.
                m_navigationSource.talkingChanged.removeListener(m_waitUserAnswerListener);
                Log2.e("here_nlp", "m_waitUserAnswer stt not null: " + (m_speechToText != null));
                m_waitUserAnswer = true;
                if(m_speechToText != null) {
                    cancel();
                }
                TaskScheduler.schedule(m_yourAnswerIsNull, Settings.s_userResponseTimeoutMs);
            }
            return false;
        }
    };

    private final OnCollectionListener collectionListener = new OnCollectionListener() {
        @Override
        public void onComplete(final com.here.android.mpa.nlp.Error error_) {
            synchronized (IntentHandler.this) {
                // error_ must not be null. A null or empty message produces no reply.
                String message =  error_.getMessage();
                if(message != null) {
                    if(message.length() > 0) {
                        replyText(message); 
                    }
                }
                // ROUTE_FROM_TO takes precedence over POI. Any other function only gets the reply.
                if(isCurrentFunction(Intention.Function.ROUTE_FROM_TO) == true) {
                    PlaceFinder lastFinder = FinderRegistry.getTopFinder();
                    hideItem(lastFinder);
                } else {
                    if(isCurrentFunction(Intention.Function.POI) == true) {
                        PlaceFinder lastFinder = FinderRegistry.getTopFinder();
                        dispatchFinderResult(lastFinder);
                    }
                }
            }
        }
    };

    private NlpRoute getActiveRoute() {
        // The default route is used only when the navigator neither has a route nor is started.
        if(!instance.hasRoute() && !instance.isStarted()) {
            return FinderRegistry.getDefaultRoute();
        }
        return instance.getRouter();
    }

    // Zoom level a fixed share of the zoom range below the maximum
    private double getDefaultZoom() {
        double range = (m_map.getMaxZoomLevel() - m_map.getMinZoomLevel()) * Settings.s_defaultZoomLevelRatio;
        return m_map.getMaxZoomLevel() - range;
    }

    private String getMeasure() {
        if(currentState().hasField(Intention.Field.MEASURE)) {
            return getFieldValue(Intention.Field.MEASURE);
        }
        return Settings.s_distanceMeasure;
    }

    private String getDepartureName() {
        NlpPlace place = getPlace(Intention.Field.FROM);
        if(place != null) {
            return place.getName();
        }
        if(currentState().hasField(Intention.Field.FROM)) {
            getFinder(Intention.Field.FROM);
        }
        return getFieldValue(Intention.Field.FROM);
    }

    // Place built from the active route's places without its last one
    private NlpPlace getPreviousPlace() {
        NlpRoute route = getActiveRoute();
        if(route != null) {
            ArrayList<NlpPlace> places = new ArrayList<>(route.getPlaces());
            places.remove(places.size() - 1);
            return FinderRegistry.createPlace(places);
        }
        return null;
    }

    /**
     * Synchronized like the other accesses to m_dialogStates on this handler.
     */
    private synchronized IntentionState getPreviousState() {
        // Element 1 is taken as the previous state. With fewer than two states, a new empty state
        // is returned instead of null and is not stored.
        if(m_dialogStates.size() > 1) {
            return m_dialogStates.get(1);
        }
        return new IntentionState();
    }

    @SuppressLint("UseValueOf")
    private int getSearchRadius() {
        String radius = getFieldValue(Intention.Field.RADIUS);
        if(radius == null) {
            return Settings.s_defaultSearchRadius;
        }
        return (int) convertDistance(Integer.parseInt(radius), Intention.Field.MEASURE);
    }

    private RouteOptions.Type getRouteType() {
        // FASTEST is tested first, so it wins if both values are present. FASTEST is also the
        // default.
        if(currentState().hasValue(Intention.Field.ROUTE_TYPE, Intention.Value.FASTEST)) {
            return RouteOptions.Type.FASTEST;
        }
        if(currentState().hasValue(Intention.Field.ROUTE_TYPE, Intention.Value.SHORTEST)) {
            return RouteOptions.Type.SHORTEST;
        }
        return RouteOptions.Type.FASTEST;
    }

    private String getStopoverName() {
        // A stopover given as IT_OR_THERE counts only if a finder exists for it. Any other
        // stopover value only needs the field to be present.
        if(currentState().hasValue(Intention.Field.STOPOVER, Intention.Value.IT_OR_THERE) ? getFinder(Intention.Field.STOPOVER) != null
                : currentState().hasField(Intention.Field.STOPOVER)) {
            return getFieldValue(Intention.Field.STOPOVER);
        }
        return null;
    }

    private String getTargetName() {
        NlpPlace place = getPlace(Intention.Field.TARGET);
        if(place != null) {
            return place.getName();
        }
        return getFieldValue(Intention.Field.TARGET);
    }

    private Route.TrafficPenaltyMode getTrafficPenaltyMode() {
        // Traffic penalties follow whether traffic info is shown on the map.
        if(m_map.isTrafficInfoVisible()) {
            return Route.TrafficPenaltyMode.OPTIMAL;
        }
        return Route.TrafficPenaltyMode.DISABLED;
    }

    private RouteOptions.TransportMode getTransportMode() {
        // Tested in the order car, walk, transport. The first match wins, and car is the default.
        if(currentState().hasValue(Intention.Field.BY, Intention.Value.CAR)) {
            return RouteOptions.TransportMode.CAR;
        }
        if(currentState().hasValue(Intention.Field.BY, Intention.Value.WALK)) {
            return RouteOptions.TransportMode.PEDESTRIAN;
        }
        if(currentState().hasValue(Intention.Field.BY, Intention.Value.TRANSPORT)) {
            return RouteOptions.TransportMode.PUBLIC_TRANSPORT;
        }
        return RouteOptions.TransportMode.CAR;
    }

    private int getRouteProgress() {
        // Without a route and an started navigator, progress is 0.
        if(!instance.hasRoute() && !instance.isStarted()) {
            return 0;
        }
        return instance.getProgress();
    }

    private String getWhere() {
        return combineWhere(getFieldValue(Intention.Field.WHERE), getFieldValue(Intention.Field.NEAR));
    }

    private String getDepartureWhere() {
        return combineWhere(getFieldValue(Intention.Field.DEPARTURE_WHERE), getFieldValue(Intention.Field.DEPARTURE_NEAR));
    }

    private String getStopoverWhere() {
        return combineWhere(getFieldValue(Intention.Field.STOPOVER_WHERE), getFieldValue(Intention.Field.STOPOVER_NEAR));
    }

    private boolean isYesNoAnswer() {
        // The answer counts as yes/no only if the previous state asked a yes or no question.
        IntentionState previous = getPreviousState();
        return previous.hasFunction(Intention.Function.Q_YES) || previous.hasFunction(Intention.Function.Q_NO);
    }

    // Completes a pending location question with the target given in the answer
    private boolean tryCompleteTarget() {
        // Applies only while an answer is awaited, the previous state was a COLLECT_LOCATION with
        // a target, and the current state requests a target without having one. The previous state
        // is copied, so its other fields are kept, and the answer's target must pass
        // Checks.isValid.
        if(m_waitUserAnswer && getPreviousState().hasFunction(Intention.Function.COLLECT_LOCATION) && isFieldSet(getPreviousState(), Intention.Field.TARGET)
                && !isFieldSet(currentState(), Intention.Field.TARGET) && currentState().isRequested(Intention.Field.TARGET)) {
            String target = getTargetName();
            if(Checks.isValid(target)) {
                IntentionState state = new IntentionState(getPreviousState());
                state.setValue(Intention.Field.TARGET, target);
                handleIntention(state);
                return true;
            }
        }
        return false;
    }
}
