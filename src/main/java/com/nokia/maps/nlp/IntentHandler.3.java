package com.nokia.maps.nlp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.Error;
import com.here.android.mpa.nlp.Intention.Field;
import com.here.android.mpa.nlp.Intention.Function;
import com.here.android.mpa.nlp.Intention.Value;
import com.here.android.mpa.nlp.OnCollectionListener;
import com.nokia.maps.Log2;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.nlp.Contacts.ContactEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

// Handles recognised intentions: removing places and routes, collection actions, reset,
// navigation and sharing the user's location.
@HybridPlus
public class IntentHandler {

    public static class PlacePair {
        NlpPlace value;
        NlpPlace addr;
        int placeId;

        PlacePair(NlpPlace value, NlpPlace addr, int id) {
            this.value = value;
            this.addr = addr;
            this.placeId = id;
        }
    }

    public static class CandidatePair {
        NlpPlace value;
        NlpPlace addr;
        int conf;

        CandidatePair(NlpPlace value, NlpPlace addr, int pop) {
            this.value = value;
            this.addr = addr;
            this.conf = pop;
        }
    }

    public static class ErrorMessage {
        Error error;
        String message;
        String address;

        ErrorMessage(Error error, String message, String address) {
            this.error = error;
            this.message = message;
            this.address = address;
        }
    }

    /**
     * Reported to error listeners from sendLocation. The position is set only when sending a
     * location, and intents holds the contact name.
     */
    public static class ErrorLocation {
        Error error;
        GeoCoordinate geoPosition;
        String intents;

        ErrorLocation(Error error, GeoCoordinate geoPosition, String intents) {
            this.error = error;
            this.geoPosition = geoPosition;
            this.intents = intents;
        }
    }

    public static class ErrorFlag {
        Error error;
        boolean dispose;
        String message;

        ErrorFlag(Error error, boolean dispose, String message) {
            this.error = error;
            this.dispose = dispose;
            this.message = message;
        }
    }

    public static class ErrorIntention {
        Error error;
        Field field;
        Value value;

        ErrorIntention(Error error, Field field, Value value) {
            this.error = error;
            this.field = field;
            this.value = value;
        }
    }

    static int FLAG_BASE = 1;
    static int FLAG_32 = 32;
    static int FLAG_64 = 64;
    static int FLAG_128 = 128;
    private static volatile NavigationController instance;
    private NlpImpl nlpImpl = null;
    private Map map = null;
    private volatile boolean active = false;
    private volatile Handler handler = null;
    private LocationProvider locationProvider = null;
    private VoiceInput voiceInput = null;
    private SpeechOutput speechOutput = null;
    private QueryParser queryParser = null;
    private final ArrayList<IntentionState> intentionStates = new ArrayList<>();
    private Context context = null;
    private boolean audioEnabled = false;
    private volatile String lastIntentionText = "";
    private AudioManager audioManager = null;
    private boolean resetPending = false;
    private boolean awaitingUserResponse = false;
    private final ArrayList<PlaceFinder> matchedItems = new ArrayList<>();
    private final ArrayList<PlaceFinder> collectedItems = new ArrayList<>();
    private CollectionCache collectionCache = null;

    private static class BooleanHolder
    {
        boolean enabled = false;
    }

    private enum NavMode
    {
        NAV_SDK, NAV_APP, NAV_APP_WITH_SDK_FEEDBACK
    }

    private enum CollectionAction
    {
        COPY, RENAME;

        public static CollectionAction[] copyOfValues() {
            return values().clone();
        }
    }

    /**
     * A finder created for the field runs with the existing field item as its parent. Both go into
     * matchedItems, child first. When only the field item exists it runs alone. The result is
     * whatever the executed finder returns; false when neither exists.
     */
    private boolean applyField(Field field, BooleanHolder enabled) {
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
            result = location.execute();
        } else if (place != null) {
            matchedItems.add(place);
            result = place.execute();
        }
        return result;
    }

    private boolean applyFunction(Function function) {
        return getActiveFunctionState().isFunctionSet(function);
    }

    private boolean applyTarget(Value values) {
        return getActiveFunctionState().isValueSet(Field.TARGET, values);
    }

    private boolean applyContact(ContactEntry contactInfo, String indirectRef) {
        if (contactInfo == null) {
            return false;
        }
        if (Checks.hasItems(contactInfo.names)) {
            replyText(Strings.s_calling +contactInfo.names.get(0));
        }
        String phoneNo = null;
        // With an indirect reference, the number comes only from the alias lookup, and a null
        // result makes callNumber return false. Without one, the first stored phone is used.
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
        // The condition short-circuits, so collection lookups run only after the POI and target
        // checks pass.
        boolean nextStatus = applyFunction(Function.POI)
            && (hasFunction(Function.ROUTE_FROM_TO) || hasFunction(Function.POI))
            && hasTarget(name)
            && !collectionCache.hasCollection(name);
        if (nextStatus) {
            session.setSubject(name);
            getActiveFunctionState().setLastText(getLastIntention());
            if (collectionCache.isAvailable()) {
                collectLocation(session);
            } else {
                hideItem(session);
            }
        }
        return nextStatus;
    }

    /**
     * A missing field is written back as IT_OR_THERE. Callers therefore treat "no value given" the
     * same as "it" or "there", and the state is changed as a side effect.
     */
    private boolean applyStateField(IntentionState session, Field field) {
        if (!session.hasField(field)) {
            session.setValue(field, Value.IT_OR_THERE);
            return true;
        }
        return session.isValueSet(field, Value.IT_OR_THERE);
    }

    private boolean handleBooleanHolder(BooleanHolder result) {

        // FROM, TARGET and STOPOVER are tried in that order. The first field that sets the holder
        // ends the search and clears pending state. Results of the fields that did run are ORed,
        // so one executed finder is enough for true.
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
        String name = getFieldValue(Field.COLLECTION_ITEM);
        String destination = getFieldValue(Field.FROM);
        String info = getFieldValue(Field.TARGET);

        // A COLLECTION_ITEM given as "it" is resolved through the finders, and the name is read
        // again afterwards. ALL_OBJ clears the name so that the whole collection is copied or
        // renamed.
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
        } else if (getActiveFunctionState().isValueSet(
                Field.COLLECTION_ITEM, Value.ALL_OBJ)) {
            name = null;
        }
        Log2.e("here_nlp","*** onCollectionL1():"+action.name());
        Log2.e("here_nlp","    From col:[" + destination + "]");
        Log2.e("here_nlp","    Target:[" + info + "]");
        Log2.e("here_nlp","    Item:[" + name + "]");

        // Collection changes take two turns. Without a pending answer, performCollectionAction
        // only asks the user to confirm. Once the user answers, the change is handed to the cache
        // with a weak listener reference, and this method returns false.
        if (awaitingUserResponse) {
            if (hasPendingCollection() && !isCollectionBusy()) {
                replyText(Strings.s_sorryCouldYouRepeat);
                return false;
            }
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
     * A copy or rename needs an item or a source collection, and it always needs a target. The
     * message wording depends on which of item and source are present. Returns true only after
     * asking the user to confirm.
     */
    private boolean performCollectionAction(CollectionAction action, String name, String destination, String info) {
        String msg = null;
        switch (action) {
            case COPY:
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
            String number = place.getPhone();
            if (Checks.hasText(number)) {
                replyText(place.getTitle());
                callNumber(number);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for a present route that is tracking and active. Callers stop navigation
     * themselves when it does.
     */
    private boolean checkRouteRemoved(NlpRoute router, boolean dispose) {
        if (router == null) {
            router = currentRoute();
        }
        if (Checks.isPresent(router) && router.isTracking() && isRouteActive(router)) {
            Log2.d("here_nlp","*** Route removed from the map:" + router.getDestinationName());
            return true;
        }
        return false;
    }

    private boolean callNumber(final String contactData) {
        if (!Checks.hasText(contactData)) {
            return false;
        }
        replyText(Strings.s_calling + contactData);

        // The call check runs 3.5 s later on the handler, so handler must already be set. The
        // method returns true as soon as the check is posted, whatever that check finds.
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
        // An absent or IT_OR_THERE target means "remove this". In collection context the function
        // is rewritten to REMOVE_FROM_COLLECTION so that deleteCollection sees a removal.
        if (applyStateField(getActiveFunctionState(), Field.TARGET)) {
            if (hasFunction(Function.COLLECT_LOCATION)) {
                clearResponseWait();
                if (getActiveFunctionState() != null) {
                    getActiveFunctionState().replaceFunction(Function.COLLECT_LOCATION, Function.REMOVE_FROM_COLLECTION);
                    deleteCollection();
                }
                return;
            }
            PlaceFinder finder = FinderRegistry.getTopFinder();
            NlpRoute route = currentRoute();

            // The outcome depends on the top finder and the current route. A tracked route with no
            // finder stops navigation. A finder with no route is removed from the map. When both
            // exist, the finder's match is removed from the route. A route that is not tracking
            // with no finder leaves everything as it is.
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
            NlpPlace destination = getPlaceForField(Field.TARGET);
            if (destination != null) {
                removePlace(destination);
            } else {
                String subject = getTargetText();

                if (Checks.hasText(subject)) {
                    // Explicit text is tried first as a route stopover. When a route exists but
                    // nothing matched, the user is told the item is not on the map instead of
                    // removing by text.
                    boolean intentionStatus = applyTarget(Value.STOPOVER_OBJ);
                    destination = resolvePlace(Field.TARGET);
                    if ((destination != null) || (intentionStatus)) {
                        removeFromRoute(destination);
                        return;
                    }
                    if (Checks.isPresent(currentRoute())) {
                        replyText(Strings.s_iDontSeeItOnTheMap);
                        return;
                    }
                }
                onRemoveFromMap(subject);
            }
        }
    }

    /**
     * Also two turns. Every path that only asks for confirmation returns true, and every path that
     * hands work to the cache returns false. An IT_OR_THERE target is refused because there is
     * nothing concrete to delete.
     */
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
        // Both the collection and the target must be ALL_OBJ to clear every collection. If only
        // one is ALL_OBJ, the code goes on to the single-collection paths.
        if (getActiveFunctionState().isValueSet(Field.COLLECTION_NAME, Value.ALL_OBJ)
                && applyTarget(Value.ALL_OBJ)) {

            if (awaitingUserResponse) {
                if (hasPendingCollection() && !isCollectionBusy()) {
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
        name = getTargetText();
        // compareTo returning 0 is an exact, case-sensitive match with the ALL_OBJ name. Any other
        // text names a single place.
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

            // No target text, or the ALL_OBJ name, means the whole collection. The name is set to
            // ALL_OBJ so the check after confirmation takes the collection branch.
            name = Value.ALL_OBJ.getName();
            String summary = Strings.s_allObjects;

            if (!awaitingUserResponse) {
                msg = Strings.s_youWantToDeleteCollection + emptyIfNull(col);
                replyText(msg);
                replyText(Strings.s_isThatRight);
                return true;
            }
        }

        if (hasPendingCollection() && !isCollectionBusy()) {
            replyText(Strings.s_sorryCouldYouRepeat);
            return false;
        }
        if (0 == name.compareTo(Value.ALL_OBJ.getName())) {
            // Places of the collection are taken off the map before the collection is removed from
            // the cache. Reversing the order would leave nothing to list.
            ArrayList<NlpPlace> places = collectionCache.getPlaceItems(col);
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
            // Only a place the collection holds is removed from the map. The cache removal is
            // requested either way.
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
        replyText(getTargetText());
    }

    private boolean removeFromMap() {
        String subject = null;
        // ALL_OBJ passes a null subject on, the same way resetSession calls onRemoveFromMap(null).
        if (applyTarget(Value.ALL_OBJ)) {
            subject = null;
        } else if (applyTarget(Value.ROUTE_OBJ)) {
            NlpRoute router = currentRoute();
            if (checkRouteRemoved(router, true)) {
                Log2.d("here_nlp","onRemoveFromMapL1 calls stop navigation");

                stopNavigation();
                replyText(Strings.s_routeRemoved);
                return true;
            }
            return false;
        } else {
            lookupFieldItem(Field.TARGET);
            subject = getTargetText();
        }
        return onRemoveFromMap(subject);
    }

    private void handleRemoveFromRoute() {
        lookupFieldItem(Field.TARGET);

        // When no tracked, active route exists, an ALL_OBJ target ends here without any reply.
        if (applyTarget(Value.ALL_OBJ)) {
            NlpRoute router = currentRoute();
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

    /**
     * A value that is neither ON nor OFF leaves audio unchanged, but the user still hears the
     * reply.
     */
    private void toggleAudio() {
        if (isToggled(Value.ON)) {
            audioEnabled = true;
        } else if (isToggled(Value.OFF)) {
            audioEnabled = false;
        }
        replyText(Strings.s_sure);
    }

    private void pauseNavigation() {
        if (instance.isNavigating()) {
            instance.repeatVoice();
        } else {
            replyText((String)null);
        }
    }

    private void replyAll() {
        ArrayList<String> values = getActiveFunctionState().getValues(Field.REPLY);
        if (values != null) {
            for(String reply : values) {
                replyText(reply);
            }
        }
    }

    /**
     * When stopNavigation returns true, the reset is not done now. resetPending records it, and
     * resetSession is not called on this path.
     */
    private void handleReset() {
        Log2.d("here_nlp","onResetL1 calls stop navigation");
        if (this.stopNavigation()) {
            this.resetPending = true;
        } else {
            resetSession();
        }
    }

    /**
     * Flags are cleared before map items, pending state and finders are dropped. The reset
     * listener is notified only when the active intention is RESET, not for resets started by
     * other paths.
     */
    private void resetSession() {
        Log2.d("here_nlp","onResetL2");
        awaitingUserResponse = false;
        resetPending = false;
        checkRouteRemoved(null, true);
        onRemoveFromMap((String)null);
        clearPending2();
        FinderRegistry.clearAll();
        this.setRunning(true);
        if (this.nlpImpl != null && getActiveFunctionState().isFunctionSet(Function.RESET)) {
            this.nlpImpl.resetListener.onReset(this, null);
        }
    }

    private void resumeNavigation() {
        if (instance.isNavigating()) {
            instance.resume();
            replyText(Strings.s_navResumed);
        }
    }

    /**
     * A route command takes precedence. A set holder means a field still needs a choice from the
     * user, so the user is asked where to go. Rerouting is tried only when no field produced a
     * result. Returns true only when the user was asked.
     */
    private boolean handleNavigateRequest() {

        if (handleRouteCommand()) {
            return true;
        }
        hasSource();

        clearPending();
        BooleanHolder holder = new BooleanHolder();
        boolean intentionStatus = handleBooleanHolder(holder);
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
     * Text in TARGET means sending the user's own location to that contact. Otherwise the location
     * is requested from the FROM contact. Only sending waits for a confirming answer. A request
     * goes straight to the SMS.
     */
    private boolean sendLocation() {
        String number = null;
        String phoneNumber = getTargetText();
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

        if (null == contactInfo) {
            error = Error.create(Error.FAILED, String.format(Strings.s_isNotInYourContacts, name));
        } else if (!Checks.hasItems(contactInfo.phones)) {
            error = Error.create(Error.FAILED, String.format(Strings.s_doesNotHavePhoneNumber, name));
        }

        // Error listeners get the current location only for a send. For a request the position is
        // null, and the contact name is passed as the intents text.
        if (error != Error.NONE) {
            replyText(error.getMessage());
            nlpImpl.errorListeners.onError(this,
                    new ErrorLocation(
                            error,
                            (sendLocation) ? locationProvider.getLocation() : null,
                            name
                    ));
            return false;
        }

        // Pattern.matches must match the whole name, so only an exact "yourself" gets the "you"
        // wording.
        if (Pattern.matches(Settings.s_relativesPattern, name)) {
            reply += Strings.s_your;
        } else if (Pattern.matches("yourself", name)) {
            reply += Strings.s_you;
        }

        if (sendLocation) {
            if (awaitingUserResponse) {
                if (hasPendingCollection() && !isCollectionBusy()) {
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
        // contactInfo is non-null with at least one phone here, because both cases returned above.
        // The first phone is used.
        number = contactInfo.phones.get(0);
        sendSms(sendLocation, number);
        return false;
    }

}
