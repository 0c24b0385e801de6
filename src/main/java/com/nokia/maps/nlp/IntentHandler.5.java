package com.nokia.maps.nlp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.SpeechToTextProvider;
import com.here.android.mpa.routing.Route;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.annotation.HybridPlus;
import java.util.ArrayList;
import java.util.List;

@HybridPlus
public class IntentHandler {
	/**
	 * These are bit flags combined with OR, e.g. FLAG_BASE | FLAG_8 gives 9.
	 */
	static int FLAG_BASE = 1;
	static int FLAG_8 = 8;
	static int FLAG_32 = 32;
	static int FLAG_128 = 128;

	private static volatile Navigator instance;

	private NlpImpl nlpImpl = null;
	private Map map = null;
	private volatile boolean busy = false;
	private volatile Handler handler = null;

	private ContactsLoader locationProvider = null;
	private SpeechToTextProvider speechToText = null;
	private volatile ToastNotifier speechOutput = null;
	private DeviceInfo dialogState = null;
	private final ArrayList<IntentionState> pendingIntentions = new ArrayList<>();
	private Context context = null;
	private boolean audioEnabled = false;
	private volatile String lastUtterance = "";
	private NlpPlace currentPlace = null;
	private NlpPlace pendingCenter = null;
	private AudioManager audioManager = null;
	private boolean enabled = true;
	private final ArrayList<PlaceFinder> candidateEntries = new ArrayList<>();
	private boolean routeBusy = false;
	private boolean routeReady = false;
	private NavMode navMode = NavMode.NAV_SDK;
	private CollectionWrapper collectionCache = null;

	private final ChangeNotifier.ResultListener resultListener = new ChangeNotifier.ResultListener() {
		@Override
		public boolean onResult(Object source, Object data) {
			// A null source is ignored. Returning false is the same for every result.
			if (source != null) {
				PlaceFinder finder = (PlaceFinder) source;
				IntentHandler.this.onFinderResult(finder);
			}
			return false;
		}
	};

	private final ChangeNotifier.UpdateListener updateListener = new ChangeNotifier.UpdateListener() {
		@Override
		public boolean onUpdate(Object source, Object first, Object second) {
			String firstName = (String) first;
			String secondName = (String) second;
			Checks.refresh(IntentHandler.this.context);
			IntentHandler.this.onDatabaseUpdated(firstName, secondName);
			return false;
		}
	};

	private final ChangeNotifier.Listener noOpListener = new ChangeNotifier.Listener() {
		@Override
		public boolean onChange(Object source, Object data) {
			return false;
		}
	};

	private final Runnable routeCheckTask = new Runnable() {
		@Override
		public void run() {
			// An active pending request means the dialog does not continue; only the pending
			// target is cleared.
			if (IntentHandler.this.pendingRequest != null && IntentHandler.this.pendingRequest.isActive()) {
				IntentHandler.this.clearPendingTarget();
				return;
			}
			IntentHandler.this.continueDialog();
		}
	};

	private final Runnable responseTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// The flag is tested and cleared under the instance lock, so one wait ends in at most
			// one timeout reply.
			synchronized (IntentHandler.this) {
				if (IntentHandler.this.awaitingUserResponse) {
					IntentHandler.this.awaitingUserResponse = false;
					IntentHandler.this.clearResponseWait();
					Log2.i("here_nlp", "==> User response TIMEOUT");
					IntentHandler.this.replyText(Strings.s_oopsCouldYouRepeat);
				}
			}
		}
	};

	public static class PlacePair {
		NlpPlace first;
		NlpPlace second;
		int value;

		PlacePair(NlpPlace first, NlpPlace second, int value) {
			this.first = first;
			this.second = second;
			this.value = value;
		}
	}

	public static class PlaceLink {
		NlpPlace first;
		NlpPlace second;
		int value;

		PlaceLink(NlpPlace first, NlpPlace second, int value) {
			this.first = first;
			this.second = second;
			this.value = value;
		}
	}

	public static class StringResult {
		com.here.android.mpa.nlp.Error error;
		String value;
		String extra;

		StringResult(com.here.android.mpa.nlp.Error error, String value, String extra) {
			this.error = error;
			this.value = value;
			this.extra = extra;
		}
	}

	public static class CoordinateResult {
		com.here.android.mpa.nlp.Error error;
		GeoCoordinate coordinate;
		String text;

		CoordinateResult(com.here.android.mpa.nlp.Error error, GeoCoordinate coordinate, String text) {
			this.error = error;
			this.coordinate = coordinate;
			this.text = text;
		}
	}

	public static class FieldResult {
		com.here.android.mpa.nlp.Error error;
		Intention.Field field;
		Intention.Value value;

		FieldResult(com.here.android.mpa.nlp.Error error, Intention.Field field, Intention.Value value) {
			this.error = error;
			this.field = field;
			this.value = value;
		}
	}

	private static class BooleanHolder {
		boolean enabled = false;
	}

	private enum NavMode {
		NAV_SDK, NAV_APP, NAV_APP_WITH_SDK_FEEDBACK
	}

	private enum CollectionAction {
		COPY, RENAME;

		/**
		 * Each caller gets its own array, so changing it does not affect other callers.
		 */
		public static CollectionAction[] copyOfValues() {
			return values().clone();
		}
	}


	private void sayPosition() {
		GeoCoordinate cp = this.locationProvider.getPosition();
		// An invalid position gets the "unknown" reply instead of coordinates.
		replyText(!cp.isValid() ? Strings.s_positionUnknown
				: Strings.s_yourLatitude + cp.getLatitude() + Strings.s_yourLongitude + cp.getLongitude());
	}

	private void sayCollections() {
		if (!this.collectionCache.isSupported()){
			replyText(Strings.s_featureNotSupported);
			return;
		}
		String collectionName = getFieldValue(Intention.Field.COLLECTION_NAME);
		if (getActiveFunctionState().hasValue(Intention.Field.COLLECTION_NAME, Intention.Value.ALL_OBJ)){
			List<String>  collectionNames = this.collectionCache.getCollectionNames();
			// With no name list available, nothing is said.
			if(collectionNames == null)
			{
				return;
			}
			String answer = "";
			// No collections, exactly one (with a summary of its items), or several (listed one
			// per line).
			switch(collectionNames.size()){
				case 0: answer = Strings.s_youHaveNoCollections;break;
				case 1: {
					ArrayList<NlpPlace> item;
					//If Collection has only one item, say item name
					item = this.collectionCache.getItems(collectionNames.get(0));
					replyText(String.format(Strings.s_youHaveOneCollection, collectionNames.get(0)));
					if(item != null && item.size() == 1){
						replyText(Strings.s_itHasOneItem);
						answer = item.get(0).getName();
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
			ArrayList<NlpPlace> places = this.collectionCache.getItems(collectionName);
			String answer = "";
			if (places == null) {
				answer = String.format(Strings.s_collectionNotFound, displayName(collectionName));
			} else if (places.isEmpty()){
				answer = String.format(Strings.s_collectionIsEmpty, displayName(collectionName));
			} else if (places.size() == 1){
				replyText(Strings.s_itHasOneItem);
				answer = places.get(0).getName();
			}else{
				replyText(String.format(Strings.s_itHasNItems, places.size()));
				// Above the configured limit only the first s_maxFavItemsToTell places are listed,
				// and the method returns before the final reply.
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
		NlpRoute route = currentRoute();
		if (route != null) {
			announceRouteWaypoints(route);
		}
		else
			replyText(Strings.s_iDontSeeRouteOnMap);
	}

	private void setMapNormalDay() {
		setMapScheme("normal.day");
	}

	private void setMapNormalNight() {
		setMapScheme("normal.night");
	}

	private void setMapSatelliteDay() {
		setMapScheme("satellite.day");
	}

	/**
	 * Only zoom, talk speed or volume end the response wait; any other intention returns with the
	 * wait still in place.
	 */
	private void applyIntentAdjustment() {
		if (getLastIntention().hasFunction(Intention.Function.ZOOM) == true)
			releaseFunctionState(getLastIntention());
		else if (getLastIntention().hasFunction(Intention.Function.TALK_SPEED) == true)
			adjustSpeechRate(getLastIntention());
		else if (getLastIntention().hasFunction(Intention.Function.VOLUME) == true)
			adjustVolume(getLastIntention());
		else
			return;
		clearResponseWait();
	}

	private void noOpStart() {
	}
	
	private void showRouteWaypoints() {
		showRoute();
	}

	private void noOpEnd() {
	}
	
	private void sayCollectionTotals() {
		if (getActiveFunctionState().hasValue(Intention.Field.TYPE, Intention.Value.COLLECTION_OBJ)){
			if (!this.collectionCache.isSupported()){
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
			// places stays null when no requested collection returned an item list, which leads to
			// the "not found" reply with an empty name.
			if(collectionNames != null) {
				for(String collection: collectionNames) {
					ArrayList<NlpPlace> items = this.collectionCache.getItems(collection);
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
				// The "total" wording is used only when all collections were counted.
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
		if (IntentHandler.instance.isNavigating()) {
			IntentHandler.instance.pause();
			replyText(Strings.s_navPaused);
		}
	}
	
	private boolean handleTargetRequest(){
		int flag = 0;
		if (isValueActive(Intention.Value.DESTINATION_OBJ) || 
			isValueActive(Intention.Value.NEXT_MANEUVER_OBJ) || 
			isValueActive(Intention.Value.STOPOVER_OBJ))
			flag = 1;
	
		NlpPlace place;
		
		// The body always runs at least once. It leaves through a return whenever target text
		// exists, and otherwise repeats only while lookupFieldItem(TARGET) returns a finder.
		do {
			if (Checks.hasText(getTargetText())) {			
				place = resolvePlace(Intention.Field.TARGET);
				String name = getTargetText();
				if (place == null) {
					// Destination, next maneuver and stopover can only be resolved from a route,
					// so no search is started for them.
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
				// Nothing matched locally, so an asynchronous search starts; its result arrives
				// later through resultListener.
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
					showRouteInfo(currentRoute(), place, FLAG_BASE | FLAG_8);
					return false;
				}
				String nameType = "";
				if (isValueActive(Intention.Value.DESTINATION_OBJ))
					nameType = Strings.s_destinationIs;
				else if (isValueActive(Intention.Value.NEXT_MANEUVER_OBJ))
					nameType = Strings.s_nextManeuverIs;	
				else if (isValueActive(Intention.Value.STOPOVER_OBJ))
					nameType = Strings.s_stopoverIs;
				replyText(nameType + describeStop(currentRoute(), place));
				return false;
			}
		} while (lookupFieldItem(Intention.Field.TARGET) != null);
		replyText(Strings.s_whatAreWeLookingFor);
		// This is the only path that returns true, after asking what to look for.
		return true;
	}
	
	/**
	 * The handlers are tried in this order and the first that claims the request ends it.
	 * Reordering them changes which reply the user hears.
	 */
	private boolean handleNavigationQuery() {
		Log2.e("here_nlp", "*** onPOiL1()");

		if (this.handleRouteCommand())
			return true;

		if (isPlaceReady())
			return false;

		if ((applyLastIntent_flag()))
			return false;

		if (isCollectionBusy())
			return false;

		if (isFunctionActive_flag())
			return false;

		if (previewOnMap(getPlaceForField(Intention.Field.TARGET)))
			return false;

		if (isCollectionRequest())
			return false;

		BooleanHolder need = new BooleanHolder();
		if (handleStopover(need))
			return need.enabled;

		if (this.collectionCache.isSupported() && showPoiCollection_flag()) {
			return false;
		}
    
        if(handleException()) {
            return false;
        }

		askUserResponse(need);
		if (need.enabled == true)
			replyText(Strings.s_anythingInParticular);
		return need.enabled;
    }

	private int averageSpeed(String str) {
		Log2.e("here_nlp", "getAverageSpeed isNavigatorRunning: " + IntentHandler.instance.isNavigating());
		int averageSpeed = (int) Checks.convertSpeed(IntentHandler.instance.isNavigating()
				? IntentHandler.instance.getSpeed() : locationProvider.getSpeed(), str);
		// A negative converted speed is reported as 0. The navigator speed is used while
		// navigating, otherwise the location provider speed.
		return averageSpeed < 0 ? 0: averageSpeed;
	}

	private PlaceFinder fieldItemOf(Intention.Field field, BooleanHolder needUserResponse) {
		String search = "";
		PlaceFinder placeFinder = null;
		String excludes = null;
		int pos = -1;
		switch (field) {
		case STOPOVER: {
			placeFinder = null;
			search = getStopover();
			break;
		}
		case TARGET:
			if (isValueActive(Intention.Value.ROUTE_OBJ)){
				return placeFinder;
			}
			IntentionState last = getActiveFunctionState();
			// A stopover request whose target is already matched, or a finder already on the
			// current route, needs no new target search.
			if ((last.hasField(Intention.Field.STOPOVER)) && isFieldMatched(last, Intention.Field.TARGET))
				return placeFinder;
			placeFinder = lookupFieldItem(field);
			NlpRoute ar = currentRoute();
			if (Checks.isValidRoute(ar) && ar.containsFinder(placeFinder)) {
				placeFinder = null;
				return placeFinder;
			}
			search = getTargetText();
			if (last.hasFunction(Intention.Function.ROUTE_FROM_TO))
				pos = fieldFlags(field);
			excludes = getFieldValue(Intention.Field.EXCEPTION);
			break;
		case FROM:
			placeFinder = null;
			search = getFromText();
			// A FROM text naming the collection keyword is not searched as a place.
			if (Checks.hasText(search) && search.compareToIgnoreCase(Intention.Value.COLLECTION_OBJ.getName()) == 0)
				return null;
			break;
		default:
			return null;
		}
		// A simulated finder is returned as it is, without a new search.
		if ((placeFinder != null) && placeFinder.isSimulated()) {
			return placeFinder;
		}
		if (Checks.hasText(search)) {
			// "It"/"there", or a positional reference in a from-to route, reuses the subject of
			// the given finder or of the top finder. With neither, the caller is told a user
			// response is needed and no search is made.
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
			// A finder that already searched this subject keeps its search area. With no page size
			// requested and no POI function, the page size becomes the previous result count, e.g.
			// 5 earlier places give 5.
			if (Checks.isValidFinder(placeFinder) && placeFinder.matchesSubject(search)) {
				
				area = placeFinder.getSearchArea();
				if((0 == pageSize) && (!getActiveFunctionState().hasFunction(Intention.Function.POI)))
					pageSize = placeFinder.getPlaces().size(); 
			} else {
				area = boundingBoxFor(search);
			}
			String name = getFieldValue(Intention.Field.COLLECTION_NAME);
			// A FROM text equal to the collection keyword selects the collection when no
			// collection name was given.
			if ( !Checks.hasText(name)){
				String fname = getFromText();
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

			// When a finder already exists for this field, the new one is cancelled before it runs
			// and null is returned.
			if(hasFinderWithField(field)){
				placeFinder.cancel();
				return null;
			}

			if (placeFinder != null) {
				speechOutput.showQuietly(search);
			}
			return placeFinder;
		}
		return null;
	}

	/**
	 * pendingIntentions is read under the same lock as the timeout task; the first matching entry
	 * in list order wins.
	 */
	private synchronized IntentionState findFunctionState(Intention.Function function) {
		for (IntentionState intention : this.pendingIntentions) {
			if (intention.hasFunction(function)) {
				return intention;
			}
		}
		return null;
	}

	private String describeLegDistance(NlpRoute route, int index) {
		String answer = null;

		NlpRoute ar = route != null ? route : currentRoute();
		if (!Checks.isValidRoute(ar)) {
			return answer;
		}

		if (!Checks.isValidLeg(ar.getLeg(index)))
			return answer;

		int distance = 0;

		// For this index, and only while the navigator runs on a route equivalent to this one, the
		// remaining distance comes from the navigator; any other case subtracts getCurrentStep()
		// from the leg distance.
		if (index == 268435455 && instance.isNavigating() && instance.getRouter().isEquivalentTo(ar)) {
			distance = instance.getDestinationDistance();
		} else {
			int legDistance = (int) ar.getLegDistance(index);
			int traveledDistance = getCurrentStep(); 
			distance = legDistance - traveledDistance;
			// A negative remainder is clamped to 0, e.g. leg 1200 minus traveled 1500 gives -300
			// and is reported as 0. The extra message is spoken only while time to arrival is
			// still above 0.
			if (distance < 0 ) {
				//If time to arrival = 0. i.e At destination
				if(instance.getTtaDuration(268435455, Settings.s_trafficPenaltyMode) > 0)
					replyText("Oops,,,Leg distance is "+ legDistance +" but the traveled distance is " + traveledDistance);
				distance = 0;
			}
			Log2.e("here_nlp", "Leg distance " + legDistance + " traveled distance " + traveledDistance);
		}

		answer = Checks.formatDistance(distance, getDistanceMeasure());

		return answer;
	}


	private String routeLabelWithMode(NlpRoute ar, int index, Route.TrafficPenaltyMode trafficPenaltyMode) {
		return Checks.formatDuration(findRouteIndexWithPenalty(ar, index, trafficPenaltyMode));
	}

	/**
	 * Returns an empty string unless both route and place pass the checks. The parts are
	 * comma-joined in one of three forms: name and route description, name with street and city,
	 * or address text alone (name alone when there is none).
	 */
	private String describeStop(NlpRoute route, NlpPlace entity) {
		String label = "";
		if (Checks.isValidRoute(route) && Checks.isValidPlace(entity)) {
			String name = entity.getName();
			String street = getDescription(route, entity);
			ArrayList<String> parts = new ArrayList<>();
			if (Checks.hasText(street)) {
				pushQuery(parts, name);
				pushQuery(parts, street);
			} else {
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

	/**
	 * Both null gives null; one null gives the other unchanged; otherwise the names are joined
	 * with one space.
	 */
	private String joinNames(String name1, String name2) {
		if (name1 == null)
			return ((name2 == null) ? null : name2);
		if (name2 == null)
			return name1;
		return name1 + " " + name2;
	}

	/**
	 * Every name, including the last, is followed by a newline. A list with no items gives "".
	 */
	private String joinLines(List<String> list) {
		if (Checks.hasItems(list)) {
			StringBuilder collected = new StringBuilder();
			for (String name : list)
				collected.append(name + "\n");
			return collected.toString();
		}
		return "";
	}

	private void onRouteReady(Route route, List<Pair<String, String>> series) {
		Log2.e("here_nlp", "*** APP route GeoCoordinate:");
		// A null route is still reported to the app callback, as null, after the configured delay.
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
		// Labels are passed only when there is exactly one per waypoint; otherwise an empty list
		// is passed.
		if (Checks.hasItems(series) && series.size() == route.getWaypoints().size()) {
			for (int c = 0; c < series.size(); c++)
				labels.add(series.get(c).first);
		}
		applyRouteNames(route, labels);
	}

	private void onRouteRemoved(RouteRequest request) {
		if (!Checks.isValidRequest(request))
			return;

		updateRoute(request.getRoute());
		clearPendingTarget();
		// The removal message is spoken only in SDK or feedback mode, but currentPlace is cleared
		// in every mode.
		if (currentPlace != null) {
			if (navMode == NavMode.NAV_SDK || navMode == NavMode.NAV_APP_WITH_SDK_FEEDBACK)
			{
				String testReply = Checks.formatText(currentPlace.getName())+Strings.s_removed;
				replyText(testReply);
			}
			currentPlace = null;
		}
	}

	private boolean isToggled(Intention.Value name) {
		return getActiveFunctionState().hasValue(Intention.Field.TOGGLE, name);
	}

	private boolean isMoreOrLess(IntentionState last){
		boolean isZoomed = false;
		boolean isLess = false;
		boolean isMore = false;
		// For an older intention, MORE alone counts; otherwise MORE or LESS also needs its
		// function to be active.
		if (last != getLastIntention()){
			isZoomed = last.hasValue(Intention.Field.TARGET, Intention.Value.MORE);
		}
		isMore = (last.hasValue(Intention.Field.TARGET,Intention.Value.MORE) && isFunctionActive(Intention.Function.MORE));
		isLess = (last.hasValue(Intention.Field.TARGET,Intention.Value.LESS) && isFunctionActive(Intention.Function.LESS));
		return (isZoomed || isMore || isLess);
	}

	/**
	 * Returns false when POI is not active and no collection is pending, or when there is no
	 * route. needUserResponse is set true when offering to add a stopover, and false only on a
	 * single match.
	 */
	private boolean handleStopover(BooleanHolder needUserResponse) {
    	Log2.e("here_nlp", "isStopoverL1 needUserResponse: " +  needUserResponse);

		if (!(isFunctionActive(Intention.Function.POI) || hasPendingCollection())){
			return false;
		}

		NlpRoute route = currentRoute();
		if (route == null) {
			return false;
		}

		if (hasPendingCollection() == false) {
			if (canAddStopover()) {
				replyText(Strings.s_doYouWantToAdd + getTargetText() + Strings.s_toYourRoute);
				needUserResponse.enabled = true;
				return true;
			} else {
				return false;
			}
		}

		if (hasSingleMatch()) {
			pushQueryState(createStopoverIntention());
			needUserResponse.enabled = false;
		}
		return true;
	}

	private boolean previewOnMap(NlpPlace place) {
		// The map is re-centered only when not navigating, keeping the current zoom and tilt with
		// heading 0. The place is kept in pendingCenter.
		if ((place != null) && !IntentHandler.instance.isNavigating()) {
			this.map.setCenter(place.getCoordinate(), Map.Animation.BOW, this.map.getZoomLevel(), 0, this.map.getTilt());
			pendingCenter = place;
			return true;
		}
		return false;
	}

	private void releaseResources() {
		// The listener is removed before the resources are released.
		NlpResourceManager.notifier.removeListener(this.dbUpdatedListener);
		NlpResourceManager.release(this.context);
	}

}
