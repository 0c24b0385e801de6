package com.nokia.maps.nlp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.OnCollectionListener;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@HybridPlus
public class IntentHandler {

    static int FLAG_BASE = 0x00000001;
    static int FLAG_8 = 0x00000008;
    static int FLAG_32 = 0x00000020;
    static int FLAG_64 = 0x00000040;
    static int FLAG_128 = 0x00000080;

    private static volatile Navigator instance;
    private Map map = null;
    private volatile boolean ready = false;
    private volatile Handler handler = null;
    private NlpImpl nlpImpl = null;
    private ContactsLoader locationProvider = null;
    private volatile ToastNotifier speechOutput = null;
    private DeviceInfo dialogState = null;
    private final ArrayList<IntentionState> pendingIntentions = new ArrayList<>();
    private Context context = null;
    private AudioManager audioManager = null;
    private TrafficController announcer = null;
    private boolean delayedNavigation = false;
    private boolean suspended = false;
    
    private enum NavMode {
    	NAV_SDK, NAV_APP, NAV_APP_WITH_SDK_FEEDBACK
    }
    
    private enum CollectionAction {
    	COPY, RENAME;

    	public static CollectionAction[] valuesCopy() {
    		return values().clone();
    	}
    }
	
	public static class PlacePair {
		PlacePair(NlpPlace s, NlpPlace d, int r) {
			source = s;
			destination = d;
			route = r;
		}
		NlpPlace source;
		NlpPlace destination;
		int route;
	}
	
	public static class CandidatePair {
		CandidatePair(NlpPlace s, NlpPlace d, int r) {
			source = s;
			destination = d;
			route = r;
		}
		NlpPlace source;
		NlpPlace destination;
		int route;
	}

	public static class ErrorFlag {
		ErrorFlag(com.here.android.mpa.nlp.Error e, boolean f, String m) {
			error = e;
			flag = f;
			message = m;
		}
		com.here.android.mpa.nlp.Error error;
		boolean flag;
		String message;
	}
	
	public static class ErrorIntention {
		ErrorIntention(com.here.android.mpa.nlp.Error e, Intention.Field f, Intention.Value v) {
			error = e;
			field = f;
			value = v;
		}
		com.here.android.mpa.nlp.Error error;
		Intention.Field field;
		Intention.Value value;
	}
	
	public static class ErrorLocation {
		ErrorLocation(com.here.android.mpa.nlp.Error e, GeoCoordinate l, String a) {
			error = e;
			location = l;
			address = a;
		}
		com.here.android.mpa.nlp.Error error;
		GeoCoordinate location;
		String address;
	}
	
	public static class ErrorMessage {
		ErrorMessage(com.here.android.mpa.nlp.Error e, String m, String a) {
			error = e;
			message = m;
			address = a;
		}
		com.here.android.mpa.nlp.Error error;
		String message;
		String address;
	}
	
	private boolean awaitingUserResponse = false;
	private final ArrayList<PlaceFinder> candidateEntries = new ArrayList<>();
	private CollectionWrapper collectionCache = null;
	
	private final ChangeNotifier.ChangeListener enableListener = new ChangeNotifier.ChangeListener() {
		@Override
		public boolean onChanged(Object object, Object value) {
			instance.setMapFollowing(true, 0);
			Checks.setServiceState(context, true);
			return false;
		}
	};

	private final ChangeNotifier.ChangeListener onUserResponseChanged = new ChangeNotifier.ChangeListener() {
		@Override
		public boolean onChanged(Object sender, Object value) {
			// The value must be a non-null Boolean. The cast fails otherwise.
			if ((Boolean)value) {
				startNavigation();
				showListeningIndicator();
			} else {
				hideListeningIndicator();
			}
			return false;
		}
	};
	
	private final ChangeNotifier.ChangeListener routingStartedListener = new ChangeNotifier.ChangeListener() {
		@Override
		public boolean onChanged(Object sender, Object value) {
			Log2.d("here_nlp", "*** ROUTING IS STARTED");
			nlpImpl.routingStarted.post(null, null);
			return false;
		}
	};

	private final ChangeNotifier.ResultCallback resultListener = new ChangeNotifier.ResultCallback() {
		@Override
		public boolean onResult(Object sender, Object value) {
			// A null sender carries no finder and is ignored.
			if (sender != null) {
				PlaceFinder finder = (PlaceFinder) sender;
				onSearchDone(finder);
			}
			return false;
		}
	};
		
	private final ChangeNotifier.ResultCallback resetListener = new ChangeNotifier.ResultCallback() {
		@Override
		public boolean onResult(Object object, Object value) {
			// The state is reset first, then re-enabled, before the current dialog is cancelled.
			Checks.resetServiceState(context);
			Checks.setServiceState(context, true);
			cancel();
			return false;
		}
	};

	private final ChangeNotifier.ChangeListener forwardingListener = new ChangeNotifier.ChangeListener() {
		@Override
		public boolean onChanged(Object listener, Object value) {
			nlpImpl.forwardedEvents.post(this, value);
			return false;
		}
	};
	
	private final ChangeNotifier.ChangeListener destinationListener = new ChangeNotifier.ChangeListener() {
		@Override
		public boolean onChanged(Object route, Object place) {
			removePlaceFromCollection((NlpPlace)place);
			return false;
		}
	};

	private final ChangeNotifier.ChangeListener routeListener = new ChangeNotifier.ChangeListener() {
		@Override
		public boolean onChanged(Object object, Object value) {
			isRouteActive((NlpRoute)value);
			return false;
		}
	};

	/**
	 * Sends the message text to the target contact as an SMS. The first call only
	 * asks the user to confirm; the message goes out once the answer is confirmed.
	 *
	 * @return true while a confirmation is awaited
	 */
	private boolean sendMessage() {
		// The checks run in order and each is skipped once an earlier one has failed, so only the
		// first failure is reported.
		com.here.android.mpa.nlp.Error error = com.here.android.mpa.nlp.Error.NONE;
		String message = null;
		String target = null;
		ContactBook.ContactEntry entry = null;
		// When canAddStopover() is false, the reply is that no recipient is available.
		if (!canAddStopover()) {
			error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_recipientNotAvailable);
		}
		if (error == com.here.android.mpa.nlp.Error.NONE) {
			if (!getActiveFunctionState().hasField(Intention.Field.MESSAGE)) {
				error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_contentNotAvailable);
			}
		}
		if (error == com.here.android.mpa.nlp.Error.NONE) {
			target = getTargetText();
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
		if (error == com.here.android.mpa.nlp.Error.NONE && !Checks.hasTelephony(context)) { 
			error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, Strings.s_cannotSendSms);
		}
		// Every validation failure is both spoken and posted. Message and target are still null if
		// the failure came before they were read.
		if (error != com.here.android.mpa.nlp.Error.NONE) {
			replyText(error.getMessage());
			nlpImpl.messageSent.post(this, new ErrorMessage(error, message, target)); 
			return false;
		}
		// Confirmation is two-phase. The first call only reads the message back and returns true
		// so the dialog waits. The message goes out on a later call, once awaitingUserResponse is
		// set.
		if (!awaitingUserResponse) {
			replyText(Strings.s_iWant2BSure);
			replyText(Strings.s_sendingTheMessageTo + target);
			replyText(message);
			replyText(Strings.s_isThatRight);
			return true;
		} else {
			// A pending collection that is not busy means the answer was not understood. The user
			// is asked to repeat, and nothing is sent or posted.
			if (hasPendingCollection() && !isCollectionBusy()) {
				replyText(Strings.s_sorryCouldYouRepeat);
			} else {
				// Only the first phone number of the contact is used.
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
		Iterator<Intention.Field> iterator = getActiveFunctionState().getFields().iterator();
		while (iterator.hasNext()) {
			Intention.Field candidate = iterator.next();
			// These fields describe the request rather than a setting, so the first field not in
			// this list is the one applied.
			if (candidate == Intention.Field.VENDOR || candidate == Intention.Field.VERSION
					|| candidate == Intention.Field.LANGUAGE || candidate == Intention.Field.DOMAIN
					|| candidate == Intention.Field.DURATION || candidate == Intention.Field.FUNCTION
					|| candidate == Intention.Field.TEXT || candidate == Intention.Field.REPLY) {
				continue;
			}
			field = candidate;
			value = Intention.Value.get(getFieldValue(candidate));
			// The abbreviated unit is folded into KILOMETER so applySetting sees one value for
			// kilometres.
			if (value == Intention.Value.ABBREVIATED_KILOMETER) {
				value = Intention.Value.KILOMETER;
			}
			break;
		}
		com.here.android.mpa.nlp.Error error = applySetting(field, value);
		if (error == com.here.android.mpa.nlp.Error.NONE) {
			// Only these two settings get a spoken confirmation. Others still post settingChanged
			// without a reply.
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
		boolean enabled = isToggled(Intention.Value.ON);
		boolean done = instance.setSpeedWarningEnabled(enabled);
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
		// The result is posted even on failure, with the level still -1.
		nlpImpl.batteryChecked.postResult(this, error, batteryLevel);
	}

	private void readClipboard() {
		com.here.android.mpa.nlp.Error error;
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
		NlpPlace destination = resolvePlace(Intention.Field.TARGET);
		// With no resolvable destination, the request is handled as a navigation request instead.
		if (destination == null) {
			return handleNavigateRequest();
		}
		// For a maneuver only the distance is told. The posted pair then carries nulls and 0.
		if (destination.hasManeuver()) {
            nlpImpl.arrivalChecked.post(this, new PlacePair(null, null, 0));
			replyText(Strings.s_sorryOnlyDistanceAvailable);
	           	String distance = destination.formatDistance(getDistanceMeasure());
            	if (Checks.hasText(distance)) {
            		replyText(destination.getTitle() + " " + distance);
            	}
		} else {
			int destId = currentRoute().getWaypointIndex(destination);
			int routeId = findRouteIndexWithPenalty(currentRoute(), destId, Settings.s_trafficPenaltyMode);
            nlpImpl.arrivalChecked.post(this, new PlacePair(getCurrentPlace(), destination, routeId));
            String info = routeLabelWithMode(currentRoute(), destId, Settings.s_trafficPenaltyMode);
           	if (Checks.hasText(info)) {	
           		replyText(destination.getTitle() + " " + info);
           		replyText(Strings.s_estimatedArrivalTime + Checks.formatTime(routeId));
           	}
			Log2.d("here_nlp", "Subject:" + destination.getTitle() + ":" + destination.getAddressText());
		}
		return false;	
	}

	private boolean navigateToTarget() {
		// These targets only make sense relative to an active route. If none resolves, the user is
		// told so instead of starting a navigation request.
		boolean omit = refersTo(Intention.Value.DESTINATION_OBJ) || refersTo(Intention.Value.NEXT_MANEUVER_OBJ) || refersTo(Intention.Value.STOPOVER_OBJ);
		NlpPlace place = resolvePlace(Intention.Field.TARGET);
        if (place != null) {
		int routeId;
        	NlpRoute route = currentRoute();
        	// For a maneuver the place's distance is passed in the route slot instead of a route
        	// index.
        	if (place.hasManeuver()) {
        		routeId = place.getDistance();
        	} else {
        		int placeId = route.getWaypointIndex(place);
        		routeId = findRouteIndex(route, placeId);
       		}
			nlpImpl.targetChecked.post(this, new CandidatePair(getCurrentPlace(), place, routeId));
			// The flags are bits combined by OR. FLAG_BASE | FLAG_8 is 0x01 | 0x08 = 0x09.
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
		// A route-type request whose target is not the route goes to the navigation path. While
		// navigating, the active route's info is shown. Otherwise the code falls through to the
		// handling below.
		if (getActiveFunctionState().hasValue(Intention.Field.TYPE, Intention.Value.ROUTE_OBJ)) {
			if (!refersTo(Intention.Value.ROUTE_OBJ)) {
				return handleNavigateRequest();
			} else if (instance.isNavigating()) {
				final NlpRoute route = instance.getRouter();
				showRouteInfo(route, route.getDestination(), FLAG_128);
				return false;
			}
		}
		final String WHERE = getWhereText();
		// OFF is checked before any place name, so "off" always turns traffic off whatever place
		// is named.
		if (isToggled(Intention.Value.OFF)) {
			announcer.setTrafficEnabled(false);
			answer = new ErrorFlag(announcer.getError(), false, WHERE);
		} else if (Checks.hasText(WHERE)) {
			// A named place is searched asynchronously. The result arrives through resultListener,
			// so trafficShown is not posted here.
			new PlaceFinder(1)
				.setCollections(collectionCache)
		 		.setCollectionName(getFieldValue(Intention.Field.COLLECTION_NAME))
				.addInterceptor(replyListener)
				.addCompletionListener(resultListener)
				.setSubject(WHERE)
				.execute();
			return false;
		} else {
			final NlpRoute route = currentRoute();
			String answerText;
			if (route != null) {
				// While navigating, route info replaces the traffic overlay request and nothing is
				// posted here.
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
		// The literal target "ip" answers with the device's Wi-Fi address instead of a place
		// lookup.
		if (hasTargetValue("ip")) {
			address = NlpTcpServer.getWifiIpAddress(context);
			replyText(address);
		} else {
			// Without a target, a place at the current coordinate is created under the
			// reverse-geocoding subject, and the method returns.
			if (!canAddStopover()) {
				setRunning(true);
				createEntryIfMissing(new NlpPlace(Settings.s_revGeoCodingSearchSubject, coordinateOf(null)));
				return;
			} 
			NlpPlace destination = resolvePlace(Intention.Field.TARGET);
			if (destination == null) {
				// The state is parsed afresh from its text to test which target value was asked
				// for. Route-relative targets cannot be looked up by name.
				IntentionState restore = new IntentionState(getActiveFunctionState().toString());
				restore.parse();
		        if (restore.hasValue(Intention.Field.TARGET, Intention.Value.DESTINATION_OBJ) ||
		        		restore.hasValue(Intention.Field.TARGET, Intention.Value.STOPOVER_OBJ) ||
		                restore.hasValue(Intention.Field.TARGET, Intention.Value.NEXT_MANEUVER_OBJ)) {
		            String msg = Strings.s_iDontSeeRouteOnMap;
		            replyText(msg);
		            return;
		        }
				// A finder registered under the same name lets an earlier search result be reused
				// without searching again.
				PlaceFinder previous = FinderRegistry.findFinderByName(getTargetText());
				if (previous != null) {
					destination = previous.getCurrentPlace();
				}
			}
			if (destination == null) {
				final String name = getTargetText();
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
			PlaceFinder finder = lookupFieldItem(Intention.Field.TARGET);
			// A place already selected from a search takes priority over any name lookup.
			if (finder != null && dialPlace(finder.getSelectedPlace())) {
				return false;
			}
			String name = getTargetText();
			if (canAddStopover()) {
				// With BY_NUMBER the target text is a number. A contact holding that number is
				// preferred, otherwise the raw number is dialled.
				if (getActiveFunctionState().hasField(Intention.Field.BY_NUMBER)) {
					if (dialContact(FinderRegistry.findContactByPhone(name), name)) {
						return false;
					}
					dialNumber(name);
					return false;
				} else {
					// The order is contactFor(), then the contact book, then known places. Only if
					// all fail is the request treated as a navigation query.
					if (dialContact(contactFor(name), (String) null)) {
						return false;
					}
					ContactBook.ContactEntry entry = FinderRegistry.findContactByName(name);
					if (dialContact(entry, (String) null)) { 
						return false;
					}
					if (dialPlace(FinderRegistry.findPlaceByName(name))) {
						return false;
					}
					return handleNavigationQuery();
				}
			}
			// This is reached only when canAddStopover() is false.
			msg = Strings.s_notSureWhereToCall;
		}
		replyText(msg);
		return false;
	}

	private boolean routeFromCurrentLocation() {
		if (refersTo(Intention.Value.ORIGIN)) {
			previewOnMap(new NlpPlace(Strings.s_currentLocation, locationProvider.getCurrentPosition()));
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
			String item = getTargetText();
			if (!Checks.hasText(item)) {
				message = Strings.s_sorryCouldYouRepeat;
			} else {
				String collection = getFieldValue(Intention.Field.COLLECTION_NAME);
				if (Checks.hasText(collection)) {
					if (collectionCache.getPlace(collection, item) != null) {
						message = Strings.s_youHaveIt + emptyIfNull(collection) + " collection";
					} else {
						message = Strings.s_youDontHaveIt;
					}
				} else {
					List<String> collections = collectionCache.getCollectionNamesFor(item);
					// A null or empty list both mean the item is in no collection.
					if (collections != null && collections.size() > 0) {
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
		final int speed = averageSpeed(Strings.s_kmPerHour);
		final String avgSpeedText = Strings.s_yourAverageSpeedIs + speed + Strings.s_kmPerHour;
		Log2.e("here_nlp", "*** onCheckSpeedL1():" + avgSpeedText);
		// The speed is posted before the reply, including 0.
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
			final String WHERE = getWhereText();
			// Without a target, the WHERE text becomes the target.
			if (!canAddStopover()) {
				if (!Checks.hasText(WHERE)) {
					text = Strings.s_specifyCollectedItemName;
					replyText(text);
					return true;
				}
				getActiveFunctionState().setField(Intention.Field.TARGET, WHERE);
				// For home or work, WHERE is dropped so the confirming turn, which reads WHERE
				// again, does not start a search.
				if (isHomeOrWork(WHERE)) {
					getActiveFunctionState().removeField(Intention.Field.WHERE);
				}
			}
			String targetPlace = getTargetText();
			// The first call only asks for confirmation and returns true. The place is collected
			// on a later call.
			if (!awaitingUserResponse) {
				String collectionName = getFieldValue(Intention.Field.COLLECTION_NAME);
				replyText(Strings.s_iWant2BSure);
				replyText(Strings.s_targetIs + " " + targetPlace);
				if (Checks.hasText(collectionName)) {
					replyText(Strings.s_collectionName + collectionName);
				}
				replyText(Strings.s_isThatRight);
				return true;
			} else if (hasPendingCollection() && !isCollectionBusy()) {
				text = Strings.s_sorryCouldYouRepeat;
				replyText(text);
				return false;
			} else {
				PlaceFinder lastFinder = FinderRegistry.getTopFinder();
				// Results of the last search are collected when there are any and either no place
				// was named or the search was for that name.
				if (Checks.isNotNull(lastFinder) && lastFinder.getPlaces().size() > 0 &&
						(!Checks.hasText(WHERE) || (lastFinder.matchesSubject(WHERE)))) {
					collectFoundPlaces(lastFinder);
					return false;
				} else if (Checks.hasText(WHERE)) {
					handleNavigationQuery();
					return false;
				}
				// If there is nothing to reuse and no place is named, the current position is
				// stored under the target name.
				createEntryIfMissing(new NlpPlace(targetPlace, locationProvider.getCurrentPosition()));
				return false;
			}
		}
		replyText(text);
		return false;
	}

	private void reportUnsupported() {
		replyText(Strings.s_featureNotSupported);
	}
	
	private void showCollection() {
		if (!collectionCache.isAvailable()) {
			replyText(Strings.s_featureNotSupported);	
			return;
		}
		// The listener is passed as a weak reference, so the cache does not keep it reachable by
		// itself.
		collectionCache.addCollection(getFieldValue(Intention.Field.COLLECTION_NAME), new WeakReference<OnCollectionListener>(collectionListener));
	}

	private void toggleDelayedNavigation() {
		String text = null;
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
}
