/*
 * Stand-in for the map SDK's speech-understanding engine (com.nokia.maps.nlp.NlpImpl, which runs
 * natively and is not served). It builds the IntentHandler, hands it each request, and holds the
 * notifiers the host listens to. Its understanding is plain: a request must already be in the
 * intention form IntentionState reads, e.g. {"function":["sys_time"]}.
 */
package com.nokia.maps.nlp;

import android.content.Context;

import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.CollectionProvider;
import com.here.android.mpa.nlp.Nlp;
import com.here.android.mpa.nlp.SpeechToTextProvider;
import com.nokia.maps.ChangeNotifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NlpImpl {

    /** An engine event the host may listen to; every name sends it to the listeners. */
    public static class Notifier extends ChangeNotifier {
        public void post(Object sender, Object data) { notifyListeners(sender, data); }
        public void send(Object sender, Object data) { notifyListeners(sender, data); }
        public void fire(Object sender, Object data) { notifyListeners(sender, data); }
        public void dispatch(Object sender, Object data) { notifyListeners(sender, data); }
        public void onError(Object sender, Object data) { notifyListeners(sender, data); }
        public void onReset(Object sender, Object data) { notifyListeners(sender, data); }
        public void postValue(Object sender, Object data) { notifyListeners(sender, data); }
        public void notifyRoute(Object sender, Object data) { notifyListeners(sender, data); }
        public void postToListeners(Object sender, Object data) { notifyListeners(sender, data); }
        public void onRouteResult(Object sender, Object data) { notifyListeners(sender, data); }
        public void postResult(Object sender, Object first, Object second) { intercept(sender, first, second); }
        public void notifyResult(Object sender, Object first, Object second) { intercept(sender, first, second); }
        public void postWithError(Object sender, Object first, Object second) { intercept(sender, first, second); }
        public void search(Object sender, Object first, Object second) { intercept(sender, first, second); }
        public void fireSearch(Object sender, Object first, Object second) { intercept(sender, first, second); }

        /** Asks the host; PROCEED unless a listener answers otherwise. */
        public Nlp.Reply request(Object sender, Object first, Object second) {
            Object reply = intercept(sender, first, second);
            return reply instanceof Nlp.Reply ? (Nlp.Reply) reply : Nlp.Reply.PROCEED;
        }
    }

    private static boolean serverEnabled = false;
    private static boolean loggingEnabled = false;
    private static boolean debugEnabled = false;

    public final Notifier mapSchemeApplied = new Notifier();
    public final Notifier mapMoved = new Notifier();
    public final Notifier dbUpdated = new Notifier();
    public final Notifier navigationStopped = new Notifier();
    public final Notifier markerAtLocation = new Notifier();
    public final Notifier markerInBox = new Notifier();
    public final Notifier categoryInBox = new Notifier();
    public final Notifier routeStartedNotifier = new Notifier();
    public final Notifier forwardNotifier = new Notifier();
    public final Notifier routeCalculatedNotifier = new Notifier();
    public final Notifier targetChecked = routeCalculatedNotifier;
    public final Notifier routeInfoListeners = new Notifier();
    public final Notifier arrivalChecked = routeInfoListeners;
    public final Notifier smsSentNotifier = new Notifier();
    public final Notifier errorListeners = smsSentNotifier;
    public final Notifier addressFound = new Notifier();
    public final Notifier placeResolvedListeners = addressFound;
    public final Notifier placeSearcher = new Notifier();
    public final Notifier searchNotifier = placeSearcher;
    public final Notifier appRouteNotifier = new Notifier();
    public final Notifier appCallback = appRouteNotifier;
    public final Notifier messageSent = new Notifier();
    public final Notifier resetListener = new Notifier();
    public final Notifier settingChanged = new Notifier();
    public final Notifier speedWarningChanged = new Notifier();
    public final Notifier batteryChecked = new Notifier();
    public final Notifier clipboardRead = new Notifier();
    public final Notifier trafficShown = new Notifier();
    public final Notifier speedChecked = new Notifier();
    public final Notifier removedFromRouteListeners = new Notifier();
    public final Notifier placesDeselectedListeners = new Notifier();
    public final Notifier routeReplyListeners = new Notifier();
    public final Notifier routeNotifier = new Notifier();

    private final Set<String> associations = new HashSet<String>();
    private boolean backEndServer = false;
    private final IntentHandler handler;

    /** Must run on a thread with a Looper, as the handler it builds posts to it. */
    public NlpImpl(Context context, Map map, CollectionProvider collections, SpeechToTextProvider speechToText) {
        handler = new IntentHandler(context, this, map, collections, speechToText);
    }

    public IntentHandler getIntentHandler() {
        return handler;
    }

    public static boolean isServerEnabled() {
        return serverEnabled;
    }

    public static void setServerEnabled(boolean enabled) {
        serverEnabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** Hands each request, in intention form, to the handler and sends the reply to its originator. */
    public void understand(ArrayList<Object> sentences, Object originator) {
        for (Object sentence : sentences) {
            IntentionState state = new IntentionState(String.valueOf(sentence), null);
            handler.onIntent(state);
            handler.sendReply(originator, state);
        }
    }

    /** Teaches the engine that a name is a value of a field; true when it was new. */
    public boolean learnAssociationNative(String field, String name, boolean persistent) {
        return associations.add(field + ":" + name.toLowerCase());
    }

    public boolean reloadDbNative() {
        return true;
    }

    public void setBackEndServer(boolean enabled) {
        backEndServer = enabled;
    }
}
