/*
 * Finds places for a spoken subject or coordinate and keeps them as a selectable list. It finds
 * them by paged text search, category explore, reverse geocoding, or by reusing a cached finder or
 * collection. execute() resets state, runs the interceptors, picks a fallback area and tries the
 * cache; otherwise it starts textSearchTask on a worker thread. Result pages feed
 * discoveryListener, which turns links into places and asks for more pages until the limit is
 * reached. Each completion event raises completedCount through onPlaceCompleted, and finishSearch
 * then post-processes, unregisters, sets the error and notifies completion listeners. A finder
 * counts as live only while it is in the static activeFinders list; callbacks return early once it
 * is detached.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Nlp;
import com.here.android.mpa.search.Address;
import com.here.android.mpa.search.Category;
import com.here.android.mpa.search.CategoryFilter;
import com.here.android.mpa.search.DiscoveryRequest;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ExploreRequest;
import com.here.android.mpa.search.Location;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.ReverseGeocodeRequest2;
import com.here.android.mpa.search.SearchRequest;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlaceFinder
{
	/**
	 * Consulted by execute and reverseGeocode before any request is made; a CONSUMED reply makes
	 * them return true without searching.
	 */
	private final ChangeNotifier 				preInterceptors 	= new ChangeNotifier();
	/**
	 * Notified by finishSearch with this finder and the final error code, after the finder has
	 * been unregistered.
	 */
	private final ChangeNotifier 				completionListeners = new ChangeNotifier();
	/**
	 * Stays 0 when a place-list or address constructor returns early on empty input; otherwise it
	 * is stamped as the rank of every added place.
	 */
	private		  int		   					finderId 			= 0;
	private		  ArrayList<NlpPlace>			places				= new ArrayList<NlpPlace>();
	/**
	 * -1 means no selection; getSelectedIndex then reports 0.
	 */
	private		  int		   					selectedIndex		= -1;
	/**
	 * Upper bound on collected places; once paging ends it is lowered to the real count, which
	 * tryLoadFromCache later compares.
	 */
	private volatile int		   				resultLimit			= 0;
	private volatile String		 				subject				= "";
	private volatile Intention.Field 			intentionField		= null;
	/**
	 * True while idle. startSearch clears it, finishSearch recomputes it, and failWith and cancel
	 * force it back to true.
	 */
	private 		 boolean						finished 			= true;
	/**
	 * Counts completion events, including the null events from failed reverse lookups;
	 * finishSearch compares it with the coordinate count or the place count.
	 */
	private volatile int		 				completedCount		= 0;
	private 		 GeoBoundingBox 			searchArea			= null;
	/**
	 * A non-null list marks a reverse geocoding run; reset sets it back to null.
	 */
	private 		 List<GeoCoordinate> 		coordinates 		= null;
	/**
	 * Kept so that cancel and reset can cancel every reverse request still running.
	 */
	private 		 List<ReverseGeocodeRequest2> reverseRequests 	= null;
	private 		 CategoryFilter  			categoryFilter 		= null;
	/**
	 * The request in flight or the next page to fetch; it must be null before a text or explore
	 * search can count as finished.
	 */
	private 		 DiscoveryRequest  			activeRequest 		= null;
	/**
	 * Always stored lowercased by setExcludeText, so isExcluded only lowercases the other side.
	 */
	private volatile String		 				excludeText 		= null;
	private 		 PlaceFinder 				parent 				= null;
	private 		 CollectionWrapper 			collections 		= null;
	private 		 String 					collectionName		= null;
	private 		 boolean 					simulated			= false;
	/**
	 * Registry of live finders, guarded by its own monitor; membership alone decides isDetached.
	 */
	private static volatile ArrayList<PlaceFinder> activeFinders;
	private 		 com.here.android.mpa.nlp.Error error			= com.here.android.mpa.nlp.Error.NONE;
	private static int							defaultLimit		= Settings.s_defaultSearchLimit;
	/**
	 * Centre used by execute when the search area is not valid.
	 */
	private static GeoCoordinate 				fallbackCenter 		= new GeoCoordinate(0, 180, 0);
	
	/**
	 * Ways of using place collections.
	 */
	  enum CollectionMode
	{
		DontUseCollection,						//No collections, search only.
		UseAnyCollectionAfterSearch,			//Search, then merge places of any collection.
		UseAnyCollectionWithoutSearch,			//No search, take the places of any collection.
		UseSpecificCollectionWithoutSearch;		//No search, take the places of the named collection.
		
		/**
		 * Returns a copy of the enum constants, so callers cannot alter the shared values array.
		 */
		public static CollectionMode[] copyValues()
		{
			return (CollectionMode[]) values().clone();
		}		
	};	
	
	static
	{
		activeFinders = new ArrayList<PlaceFinder>();
	}
	
	/**
	 * Always returns false. It ignores events after detachment and from senders that are not
	 * NlpPlace, and counts the rest as completed places.
	 */
	private final ChangeNotifier.ChangeListener placeListener = new ChangeNotifier.ChangeListener()
	{
		
		@Override
		public boolean onChange(Object sender, Object oldValue)
		{
			//Check if disposed.
			if (isDetached() || sender == null)
			{
				return false;
			}
			//Cast sender to place.
			if (sender instanceof NlpPlace == false)
			{
				return false;
			}
			NlpPlace place = (NlpPlace) sender;
			onPlaceCompleted(place);
			return false;
		}
	};
	
	private final ResultListener<DiscoveryResultPage> discoveryListener = new 
			ResultListener<DiscoveryResultPage>()
	{

		@Override
		public void onCompleted(DiscoveryResultPage data, final ErrorCode error)
		{
			handleResult(data,  error);
			
		}

		// On an error the finder fails at once. Otherwise it stores the next page, adds the links,
		// and either fetches that page or finishes. For example, with a limit of 25 and pages of
		// 10 links, it fetches page two at 10 places and page three at 20; addPlaceLinks stops at
		// 25 and the search finishes.
		public void handleResult(DiscoveryResultPage data, final ErrorCode error)
		{
			if (isDetached()) return;
			Log2.d("here_nlp", "Search is finished:" + subject);
			Log2.d("here_nlp", "Search error:" + error);
			//Check for errors
			if (error != ErrorCode.NONE)
			{
				failWith(error);
				return;
			}
			//Process all result links.
			List<PlaceLink>    links = data.getPlaceLinks();
			// Captured before the links are added; null means the service has no more pages.
			activeRequest = data.getNextPageRequest();
			addPlaceLinks(links);
			if (places.size() < resultLimit && activeRequest != null)
			{
				ThreadUtils.startThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						synchronized (PlaceFinder.this)
						{
							// cancel or reset may have cleared the request between scheduling and
							// running; nothing is fetched then.
							if (activeRequest == null) return;
							ErrorCode code = activeRequest.execute(discoveryListener);
							if (code != ErrorCode.NONE)
								failWith(code);
						}
						
					}
				}, "nlp_discovery_request");
			}
			else
			{
				
				// Clearing it lets finishSearch's search condition (activeRequest == null) hold.
				activeRequest = null;
				// A limit of 20 that yields only 7 places becomes 7 here.
				resultLimit = places.size();
				// The search still finishes only once completedCount has reached the number of
				// places.
				finishSearch(ErrorCode.NONE);
			}

		}
	};
	
	/**
	 * Explores by category around searchArea, which must be non-null. On first use it builds a
	 * default filter of eleven global categories. A request that cannot be started fails the
	 * finder with its error code.
	 */
	final Runnable categorySearchTask = new Runnable()
	{
		public void run()
		{
			ErrorCode code = ErrorCode.GENERAL;
			Log2.e("here_nlp", "SEARCH: by category");
			synchronized (PlaceFinder.this) 
			{
				try 
				{
					if (categoryFilter == null)
					{
						categoryFilter = new CategoryFilter();
						categoryFilter.add(Category.Global.ACCOMMODATION);
						categoryFilter.add(Category.Global.ADMINISTRATIVE_AREAS_BUILDINGS);
						categoryFilter.add(Category.Global.BUSINESS_SERVICES);
						categoryFilter.add(Category.Global.EAT_DRINK);
						categoryFilter.add(Category.Global.FACILITIES);
						categoryFilter.add(Category.Global.GOING_OUT);
						categoryFilter.add(Category.Global.LEISURE_OUTDOOR);
						categoryFilter.add(Category.Global.NATURAL_GEOGRAPHICAL);
						categoryFilter.add(Category.Global.SHOPPING);
						categoryFilter.add(Category.Global.SIGHTS_MUSEUMS);
						categoryFilter.add(Category.Global.TRANSPORT);

					}
					ExploreRequest erequest = new ExploreRequest();
					// An empty box gives a centre-only search; a non-empty box restricts the
					// search to that area.
					if (searchArea.isEmpty())
					{
						erequest.setSearchCenter(searchArea.getCenter());
					} 
					else
					{
						erequest.setSearchArea(searchArea);
					}
					// Asks for the full resultLimit in one collection, whereas text search caps
					// its first request at the page size.
					erequest.setCategoryFilter(categoryFilter).setCollectionSize(resultLimit);
					activeRequest = erequest;
					code = activeRequest.execute(discoveryListener);
				} 
				catch (IllegalArgumentException e)
				{
					// If execute threw, code still holds its initial GENERAL value.
					failWith(code);
					return;
				}
				try
				{
					if (code != ErrorCode.NONE) 				
						failWith(code);
				}
				catch (IllegalArgumentException exception)
				{
					//Do nothing.
				}
			} // synchronized
		}

	};
	/**
	 * Starts one request per coordinate, each with a listener bound to that coordinate. It stops
	 * at the first request that cannot start and fails the whole finder.
	 */
	final Runnable reverseGeocodeTask = new Runnable() 
	{
		public void run()
		{
			if (isDetached()) return;
			Log2.e("here_nlp", "REVERSE GEO DECODING");
			ErrorCode code = ErrorCode.NONE;
			synchronized (PlaceFinder.this)
			{
				// reset or cancel may have cleared the coordinates before this thread ran.
				if (coordinates == null) return;
				ReverseGeocodeListener rls = null;
				for (GeoCoordinate coordinate : coordinates)
				{
					Log2.e("here_nlp", "REVERSE:"  + coordinate.toString());
					ReverseGeocodeRequest2 request =  new ReverseGeocodeRequest2(coordinate);
					// Recorded before execution so cancel and reset can reach it.
					reverseRequests.add(request);
					rls = new ReverseGeocodeListener(coordinate);
					
					code = request.execute(rls);
					if (code != ErrorCode.NONE) 					
					{
						break;
					}
				}
				if (code != ErrorCode.NONE) 				
					failWith(code);

			} // synchronized
		}

	};
	/**
	 * Runs a text search for subject. searchArea must already be set, which execute guarantees by
	 * falling back to fallbackCenter.
	 */
	private final Runnable textSearchTask = new Runnable()
	{
		public void run()
		{
			if (isDetached()) return;
			Log2.e("here_nlp", "SEARCH:" + subject);
			synchronized (PlaceFinder.this)
			{

				SearchRequest request = new SearchRequest(subject);
				if (searchArea.isEmpty())
				{
					request.setSearchCenter(searchArea.getCenter());
				}
				else
				{
					request.setMapViewport(searchArea);
				}

				// With a page size of 20 and a limit of 50, the first request asks for 20; further
				// pages come through discoveryListener.
				int maxLimit = resultLimit > Settings.s_searchPageSize ? Settings.s_searchPageSize : resultLimit;
				activeRequest = request;
				activeRequest.setCollectionSize(maxLimit);
				ErrorCode code = activeRequest.execute(discoveryListener);
				if (code != ErrorCode.NONE) 				
					failWith(code);
			} // synchronized
		}

	};
	/**
	 * Turns one reverse geocoding result into a place. The place uses the requested coordinate,
	 * not one read from the result, so filterReverseResults can match it exactly.
	 */
	class ReverseGeocodeListener implements ResultListener<Location>
	{
		private GeoCoordinate coordinate;

		ReverseGeocodeListener(GeoCoordinate coordinate)
		{
			this.coordinate = coordinate;
		}

		public void onCompleted(Location result, ErrorCode error)
		{
			handleLocation(result, error);
			
		}
		
		public void handleLocation(Location location, ErrorCode error)
		{
			if (isDetached()) return;
			// A failed lookup is still counted, so completedCount can reach the coordinate count.
			if (error != ErrorCode.NONE || location == null)
			{
				onPlaceCompleted(null);
				return;
			}
			
			NlpPlace place = new NlpPlace(location.getAddress(), coordinate);
			// With no subject, or with the reverse geocoding subject token, the place title
			// becomes its search subject.
			if (Checks.hasText(subject) == false || subject.compareToIgnoreCase(Settings.s_revGeoCodingSearchSubject) == 0)
			{
				place.setSearchSubject(place.getTitle());
			}
			// Success is counted later, when the place reports through placeListener after
			// fetchDetails.
			place.addListener(placeListener);
			addPlace(place);
			place.fetchDetails();
			
		}
	}
	
	//Constructors
	public PlaceFinder(CategoryFilter filter, ArrayList<PlaceLink> places)
	{
		// This constructor and the next two build a finder from data already in hand and never
		// register it, so isDetached is true for it. Empty input leaves finderId 0 and no places.
		if (places == null || places.size() == 0)
		{
			return;
		}
		this.finderId = DeviceInfo.nextId.incrementAndGet();

		this.categoryFilter = filter;
		this.resultLimit = places.size();
		for (PlaceLink placeLink : places)
		{
			// Each place takes the filter's text as its subject, while the finder's own subject
			// stays empty.
			NlpPlace nPlace = new NlpPlace(filter.toString(),placeLink, null);
			addPlace(nPlace);
		}
	}
	public PlaceFinder(String subject, ArrayList<PlaceLink> places)
	{
		if (places == null || places.size() == 0) return;
		this.finderId = DeviceInfo.nextId.incrementAndGet();

		setSubject(subject);
		this.resultLimit = places.size();
		for (PlaceLink placeLink : places)
		{
			NlpPlace nPlace = new NlpPlace(subject,placeLink, null);
			addPlace(nPlace);
		}
	}
	public PlaceFinder(GeoCoordinate coordinate, Address address)
	{
		// Rejects a missing address or a missing or invalid coordinate, and leaves the finder
		// empty.
		if (address == null || coordinate == null || !coordinate.isValid()) return;
		this.finderId = DeviceInfo.nextId.incrementAndGet();

		this.resultLimit = 1;
		NlpPlace nPlace = new NlpPlace(address, coordinate);
		setSubject(nPlace.getTitle());		
		addPlace(nPlace);

	}
	/**
	 * Constructor. Sets the finder id and registers the finder.
	 * 
	 * @param 	resultLimit	- maximum places to collect.
	 */
	public PlaceFinder(int resultLimit)
	{
		// Zero or negative falls back to defaultLimit, and the result is capped at page size times
		// the maximum page count. With pages of 20 and at most 3 pages, 75 becomes 60.
		this.resultLimit = resultLimit <= 0 ? defaultLimit : resultLimit;
		if (this.resultLimit == 0)
		{
			this.resultLimit = Settings.s_defaultSearchLimit;
		}
		else if (this.resultLimit > Settings.s_searchPageSize * Settings.s_searchPagesMax)
		{
			this.resultLimit = Settings.s_searchPageSize * Settings.s_searchPagesMax;
		}
		finderId = DeviceInfo.nextId.incrementAndGet();
		
		// Only this constructor registers the finder, so only finders built here can execute or
		// reverse geocode.
		register();
	}
	/**
	 * Keeps only the places lying on the reverse geocoded coordinates, in the order of the coordinates.
	 */
	private void filterReverseResults()
	{
		
		// Applies only to more than one coordinate. For each coordinate in order, it keeps the
		// first place at exactly zero distance, and drops places that match no coordinate. With
		// coordinates A then B and places at B then A, the result is the A place then the B place.
		if (coordinates.size() > 1)
		{
			ArrayList<NlpPlace> found = new ArrayList<NlpPlace>();
			for (GeoCoordinate coordinate : coordinates)
			{
				for (NlpPlace place : places)
				{
					GeoCoordinate tested = place.getCoordinate();
					double distance = tested.distanceTo(coordinate);
					if (distance == 0)
					{
						found.add(place);
						break;
					}
				}
			}
			places = found;
			Log2.e("here_nlp", "Reverse geocoding finished. m_places.size() = " + places.size());
		}
	}
	
	/**
	 * Tries to load a finder from cache.
	 * @return	true - the finder was loaded from cache and there is no need to search with it again. 
	 * 			
	 */
	private boolean tryLoadFromCache()
	{
		PlaceFinder existing = null;
		// The two without-search modes must find a finder in the collections; otherwise the finder
		// fails with NOT_FOUND and false is returned.
		CollectionMode mode = getCollectionMode();
		Log2.e("here_nlp", mode.name()); 
		if (mode == CollectionMode.UseAnyCollectionWithoutSearch || 
			mode == CollectionMode.UseSpecificCollectionWithoutSearch)
		{
		
			if (mode == CollectionMode.UseAnyCollectionWithoutSearch)
			{
				existing = collections.getFinderForCollection(subject);
			}
			else
			{
				existing = collections.getFinder(collectionName, subject);
			}
			if (existing == null)
			{
				failWith(ErrorCode.NOT_FOUND);
				return false;
			}
		} //if (mode == CollectionMode....
		// Otherwise a registered finder with the same name is reused only if it is compatible.
		// Both collection names must be absent, or present and equal ignoring case. The limits
		// must be equal. Filters must match when both exist, and area centres must lie within the
		// reset threshold when both exist.
		if (existing == null) //No collection finder, look up a known finder.
		{
			existing = FinderRegistry.findFinderByName(subject);
			if (existing == null)
			{
				return false;
			}
			//Check if the existing finder could be reused.
			//The collection names must be compatible.
			
			if (Checks.hasText(collectionName) == false && Checks.hasText(existing.collectionName) == true)
			{
				return false;
			}
			if (Checks.hasText(collectionName) == true && Checks.hasText(existing.collectionName) == false)
			{
				return false;
			}
			if (Checks.hasText(collectionName) == true && Checks.hasText(existing.collectionName) == true &&
					collectionName.compareToIgnoreCase(existing.collectionName) != 0)
			{
				return false;
			}
			if (this.resultLimit != existing.resultLimit)
			{
				return false;
			}
			//Then check if the filters are not conflicting.
			if (this.categoryFilter != null && existing.categoryFilter != null)
			{
				if (this.categoryFilter.equals(existing.categoryFilter) == false)
				{
					return false;
				}
			}
			if (this.searchArea != null && existing.getSearchBounds() != null)
			{
				
				double distance = this.searchArea.getCenter().distanceTo(existing.getSearchBounds().getCenter());
				if (distance > Settings.s_searchResetDistanceThreasholdM)
				{
					return false;
				}
			}

		}		
		// The reused finder leaves the registry, its places and selection move here, and
		// completion is replayed.
		FinderRegistry.removeFinder(existing);
		mergeFrom(existing);
		simulateSearchDone();
		return true;
	}


	/**
	 * Replays completion by clearing finished and the counter, then counting one event per place,
	 * so the last count lets finishSearch finish. With no places, nothing is counted and no
	 * completion is reported from here.
	 */
	private void simulateSearchDone()
	{
		Log2.e("here_nlp", "*** Simulate searchDone: " + subject);
		finished = false; 	//Cheat the finish thingy.
		completedCount = 0;	//Cheat the counter.
		for (NlpPlace place : places)
		{
			
			onPlaceCompleted(place);
		}
	}
	/**
	 * Merges the collection places matching the subject into the finders place list.
	 */
	private void mergeCollectionPlaces()
	{
		// In the collection mode that searches first, it prepends collection places that match the
		// subject.
		if (collections == null) return;
		Log2.e("here_nlp", subject);
		ArrayList<NlpPlace> colPlaces = collections.getPlacesInCollection(subject);
		if (colPlaces == null || colPlaces.isEmpty())
		{
			return;
		}
		// For each collection place, unless a place with the same title, ignoring case, sits at
		// its coordinate, the collection place goes first. Once places have been counted, the last
		// entry is then dropped to keep the counted size.
		for (NlpPlace cPlace : colPlaces)
		{
			//Swap the search results.
			boolean	sameLocation = false;
			for (NlpPlace sPlace :places)
			{
				if (sPlace.getTitle().compareToIgnoreCase(cPlace.getTitle()) == 0)
				{
					if (cPlace.getCoordinate().equals(sPlace.getCoordinate()))
						sameLocation = true;
				}
			}
			if (sameLocation == true)
			{
				continue;
			}
			else
			{
				places.add(0, cPlace);
				// With 5 completed and 5 places, adding one collection place gives 6 and the last
				// is dropped, back to 5; with a count of 0 the list simply grows.
				if (places.size() > completedCount && completedCount > 0)
				{
					places.remove(places.size() - 1);
				}
			}
		}
	
		
	}
	/**
	 * Handles all places finished states.
	 * 
	 * @param	errorCode	- error after search to be handled. . 
	 */
	private synchronized void finishSearch(ErrorCode errorCode)
	{

		// Only an unfinished run is re-evaluated. Reverse mode finishes when the counted events
		// equal the coordinate count, and search mode when no request is pending and the count
		// equals the places. Once finished, it filters or merges, and unregister acts as a
		// once-only guard: a later call returns early because the finder is already gone.
		if (finished == false)
		{
			Log2.d("here_nlp", "Search not yet FINISHED");
			if (this.coordinates != null)
				finished = (completedCount == coordinates.size());
			else
				finished = (activeRequest == null && completedCount == places.size());
		}
		if (finished == false)
		{
			return;
		}
		Log2.e("here_nlp", "Search FINISHED");
		//Process result links
		if (this.coordinates != null)
			filterReverseResults();
		else if (getCollectionMode() == CollectionMode.UseAnyCollectionAfterSearch)
			mergeCollectionPlaces();
		//Unregister finder
		if (unregister() == false) return;
		//Update the error.
		updateError(errorCode);
		//Notify all listeners.
		completionListeners.notifyCompleted(this, errorCode);
	}
	/**
	 * Marks the run unfinished before starting the task, so completion events cannot finish it
	 * early.
	 */
	private synchronized void startSearch(Runnable task)
	{
		Log2.e("here_nlp", "SEARCH:" + subject);
		finished = false;
		ThreadUtils.startThread(task, "nlp_search");
	}
	
	/**
	 * Returns an unregistered, finished finder holding the given places with the default limit, or
	 * null for an empty or null list.
	 */
	public static PlaceFinder createFromPlaces(ArrayList<NlpPlace> places)
	{
		if (Checks.isNotEmpty(places))
		{
			return new PlaceFinder(0).addPlaces(places).cancel();
		}
		return null;
	}

	/**
	 * Forcing finished skips the counting check, so the search completes at once with this code
	 * unless the finder is already unregistered.
	 */
	private void failWith(ErrorCode errorCode)
	{
		finished = true;
		finishSearch(errorCode);
		
	}
	
	/**
	 * Matches by case-insensitive substring on the link title, its category name and each
	 * subcategory name.
	 */
	private boolean isExcluded(PlaceLink placeLink)
	{
		if (this.excludeText != null)
		{
			
			if (placeLink.getTitle().toLowerCase(Locale.getDefault()).contains(this.excludeText)	||
					placeLink.getCategory().getName().toLowerCase(Locale.getDefault()).contains(this.excludeText))
			{
				Log2.e("here_nlp", "Excluded:" + placeLink.getTitle());
				return true;
			}
			List<Category> subCats = placeLink.getCategory().getSubCategories();
			for (Category cat : subCats)
			{
				if (cat.getName().toLowerCase(Locale.getDefault()).contains(this.excludeText))
				{
					Log2.e("here_nlp", "Excluded:" + cat.getName());
					return true;
				}
			}
		}
		
		return false;
	}
	/**
	 * Wraps one valid place in an unregistered finder of limit 1 whose subject is the place title;
	 * returns null otherwise.
	 */
	public static PlaceFinder createFromPlace(NlpPlace place)
	{
		if (Checks.isValidPlace(place))
		{
			return new PlaceFinder(1).setSubject(place.getTitle()).addPlace(place).cancel();
		}
		return null;
	}

	/**
	 * Zero or negative restores the Settings default.
	 */
	public static void setDefaultLimit(int newLimit)
	{
		defaultLimit = newLimit <= 0 ? Settings.s_defaultSearchLimit : newLimit;
	}

	/**
	 * Reports no error only when the code is NONE and at least one place exists; NONE with no
	 * places yields the not-found message. The detail names the collection only in the
	 * specific-collection mode, e.g. "cafe in Trips collection". Access, network, understanding
	 * and general codes replace the default text.
	 */
	private void updateError(ErrorCode errorCode)
	{
		
		//Check if this is an error case at all.
		if (errorCode == ErrorCode.NONE && hasNoPlaces() == false)
		{
			this.error = com.here.android.mpa.nlp.Error.NONE;
			return;
		}
		// calculate error
		String detail = "";
		if (Checks.hasText(getSubject()))
		{
			detail = getSubject();
			if (Checks.hasText(getCollectionName()))
			{
				detail += " in " + getCollectionName() + " collection" ;
			}
		}
		String text = String.format(Strings.s_couldNotFindPlaceWithName, detail);
		switch (errorCode)
		{
		
			case OPERATION_NOT_ALLOWED:
				text = Strings.s_errorAccessDenied;
				break;
			case NETWORK_REQUIRED:
			case NETWORK_COMMUNICATION:
			case NETWORK_BAD_URI:
			case NETWORK_UNKNOWN:
			case NETWORK_REQUEST_CONTENT:
			case NETWORK_EMPTY_INPUT:
			case NETWORK_SERVER:
				text = String.format(Strings.s_networkIssuesFindingPlace, detail);
				break;
			case QUERY_TEXT_MISSING:
			case NOT_ACCEPTABLE:
			case NO_CONTENT:
				text = String.format(Strings.s_cantUnderstandPlace, detail);
				break;
			case GENERAL:
			case INVALID_PARAMETERS:
			case NOT_FOUND:
				text = Strings.s_somethingWentWrong;
				break;
			default:
				break;
		}
		error = com.here.android.mpa.nlp.Error.create(com.here.android.mpa.nlp.Error.FAILED, text);
		
	}
	
	/**
	 * Excluded links do not count towards the limit; adding stops as soon as the limit is reached.
	 */
	private synchronized void addPlaceLinks(List<PlaceLink> links)
	{
		if (links == null) return;
		for (PlaceLink placeLink : links)
		{
			if (false == isExcluded(placeLink))
			{
				NlpPlace nPlace = new NlpPlace(subject,placeLink, placeListener);
				addPlace(nPlace);
				if (places.size() == resultLimit) break;
			}
		}
	}

	/**
	 * Counting runs on a new thread that waits for the finder lock. A null place from a failed
	 * lookup counts as well.
	 */
	private void onPlaceCompleted(NlpPlace place)
	{
		//Count the completed place on a separate thread.
		ThreadUtils.startThread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (PlaceFinder.this)
				{
					completedCount++;
					finishSearch(ErrorCode.NONE);
				}
			}
		}, "nlp_check_if_search_done");
		
	}

	public static void cancelAll()
	{
		// Every finder is detached and then reset, so their callbacks still in flight are ignored.
		ArrayList<PlaceFinder> toReset;
		// A snapshot is taken under the registry lock and each reset runs outside it, because
		// reset takes each finder's own lock.
		synchronized (activeFinders)
		{
			toReset = new ArrayList<PlaceFinder>(activeFinders);
			activeFinders.clear();
		}
		Iterator<PlaceFinder> iter = toReset.iterator();
		PlaceFinder finder = null;
		while (iter.hasNext())
		{
			finder = iter.next();
			finder.reset();
		}
	}

	/**
	 * Without a selection, the first place is returned.
	 */
	NlpPlace getSelectedPlace()
	{
		if (hasPlaces())
		{
			return places.get(getSelectedIndex());
		}
		return null;
	}

	boolean hasSelection()
	{
		return selectedIndex != -1;
	}
	/**
	 * On a match the selection is moved there; otherwise the current selection, or 0, is returned
	 * unchanged.
	 */
	public int indexOfLink(PlaceLink link)
	{
		for (int i=0; i< places.size(); ++i)
		{
			if (places.get(i).getPlaceLink() != null && places.get(i).getPlaceLink().equals(link))
			{
				selectedIndex = i;
				return selectedIndex;
			}
		}
		return getSelectedIndex();
	}
	public synchronized GeoBoundingBox getSearchArea()
	{
		return searchArea;
	}
	
	public synchronized PlaceFinder setSearchArea(GeoBoundingBox searchArea)
	{
		this.searchArea = searchArea;
		return this;
	}
	public synchronized PlaceFinder setIntentionField(Intention.Field field)
	{
		this.intentionField = field;
		return this;
	}
	public PlaceFinder addCompletionListener(ChangeNotifier.Listener changeListener)
	{
		completionListeners.addListener(changeListener);
		return this;
	}
	public PlaceFinder setCollections(CollectionWrapper collections)
	{
		this.collections = collections;
		return this;
	}
	/**
	 * Stamps the place with this finder's id as its rank; null is ignored.
	 */
	public synchronized PlaceFinder addPlace(NlpPlace place)
	{
		if (place != null)
		{
			place.setRank(this.finderId);
			places.add(place);
		}
		
		return this;
	}
	
	public PlaceFinder setCollectionName(String collectionName)
	{
		this.collectionName = collectionName;
		return this;
	}
	public synchronized PlaceFinder addPlaces(List<NlpPlace> places)
	{
		if (Checks.isNotEmpty(places))
		{
			for (NlpPlace place : places)
			{
				place.setRank(this.finderId);	
				this.places.add(place);
			}
		}
		return this;
	}
	public PlaceFinder setSimulated(boolean tempSearch)
	{
		this.simulated = tempSearch;
		return this;
	}
	/**
	 * An index out of range returns null and leaves the selection as it was.
	 */
	public NlpPlace selectPlace(int index)
	{
		if (index >= 0 && index < places.size())
		{
			selectedIndex = index;
			return places.get(selectedIndex);
		}
		return null;
	}

	/**
	 * Wraps at both ends: with 4 places, NEXT from 3 goes to 0 and PREV from 0 goes to 3.
	 * Functions other than the four moves return null.
	 */
	public NlpPlace moveSelection(Intention.Function direction)
	{
		if (hasPlaces() == false)
		{
			return null;
		}
		int newIndex = getSelectedIndex();
		switch (direction)
		{
			case USE_FIRST:
				newIndex = 0;
				break;
			case USE_LAST:
				newIndex = places.size() - 1;
				break;
			case USE_NEXT:
				newIndex = (newIndex + 1) % places.size();
				break;
			case USE_PREV:
				--newIndex;
				if (newIndex < 0)
				{
					newIndex = places.size() - 1;
				}
				break;
			default:
				return null;
		}
		return selectPlace(newIndex);
	}
	public synchronized void setParent(PlaceFinder finder)
	{
		this.parent = finder;
	}
	/**
	 * Copies the list only when this finder has no places yet; otherwise the call does nothing.
	 */
	public synchronized void initPlaces(ArrayList<NlpPlace> places)
	{
		if (places != null)
		{
			if (this.places == null || this.places.isEmpty()) 
			{
				this.places = new ArrayList<NlpPlace>(places);
			}
			
		}
	}
	/**
	 * Needs a registered finder. It clears the old results before the interceptors run, and an
	 * invalid coordinate fails the finder at once.
	 */
	public synchronized boolean reverseGeocode(GeoCoordinate coordinate)
	{
		if (isDetached()) return false;
		reset();

		//Call interceptors.
		if ((Nlp.Reply) preInterceptors.intercept(this, null, coordinate) == Nlp.Reply.CONSUMED)
		{
			return true;
		}
		//Check values
		if (Checks.isValidCoordinate(coordinate) == false)
		{
			failWith(ErrorCode.INVALID_PARAMETERS);
			return false;
		}
		//Initialize members
		coordinates = new ArrayList<GeoCoordinate>();
		coordinates.add(coordinate);
		reverseRequests = new ArrayList<ReverseGeocodeRequest2>();

		startSearch(reverseGeocodeTask);
		return true;
	}
	
	
	


	/**
	 * Like indexOfLink, but compares places with isSameAs.
	 */
	public int indexOfPlace(NlpPlace place)
	{
		for (int i=0; i< places.size(); ++i)
		{
			if (places.get(i).isSameAs(place))
			{
				selectedIndex = i;
				return selectedIndex;
			}
		}
		return getSelectedIndex();
	}
	public synchronized PlaceFinder getParent()
	{
		return parent;
	}
	public PlaceFinder addInterceptor(ChangeNotifier.Listener interceptor)
	{
		preInterceptors.addListener(interceptor);
		return this;
	}

	/**
	 * Appends the other finder's places, restamped with this id, and takes over its selection
	 * index.
	 */
	public synchronized PlaceFinder mergeFrom(PlaceFinder finder)
	{
		ArrayList<NlpPlace> toMerge = finder.getPlaces();
		for (NlpPlace place : toMerge)
		{
			addPlace(place);
		}
		selectedIndex = finder.getSelectedIndex();
		return this;
	}
	
	public synchronized PlaceFinder setSubject(String subject)
	{
		this.subject = subject;
		Log2.d("here_nlp", "set SEARCH subject:" + this.subject);
		return this;
	}

	public synchronized NlpPlace getPlaceAt(int index)
	{
		if (hasPlaces() && index >= 0 && index < places.size())
		{
			return places.get(index);
		}
		return null;
	}
	public synchronized boolean matchesField(Intention.Field firstField)
	{
		return intentionField == firstField;
	}
	
	/**
	 * Unlike reverseGeocode, there is no interceptor call and no coordinate check; the caller's
	 * list is kept by reference.
	 */
	public synchronized boolean reverseGeocodeList(List<GeoCoordinate> coordinates)
	{
		if (isDetached()) return false;
		reset();
		this.coordinates = coordinates;
		this.reverseRequests = new ArrayList<ReverseGeocodeRequest2>();
		startSearch(reverseGeocodeTask);
		return true;
	}
	
	/**
	 * Returns the name only in the specific-collection mode; in every other mode it returns "".
	 */
	public String getCollectionName()
	{
		CollectionMode mode = getCollectionMode();
		switch (mode)
		{
			case UseSpecificCollectionWithoutSearch:
				return collectionName;
			
		}
		return "";
		
	}
	

	public synchronized boolean matchesSubject(String subject2)
	{
		if (this.subject == null || subject2 == null)
		{
			return false;
		}
		return this.subject.compareToIgnoreCase(subject2) == 0;
	}

	public synchronized NlpPlace findPlaceByName(String title)
	{
		for (NlpPlace place : places)
		{
			if (place.matches(title))
			{
				return place;
			}
		}
		return null;
	}
	
	public boolean isSimulated()
	{
		return simulated;
	}

	public PlaceFinder setExcludeText(String excludeText)
	{
		this.excludeText = excludeText;
		if (this.excludeText != null) 
		{
			this.excludeText = this.excludeText.toLowerCase(Locale.getDefault());
		}
		return this;
	}
	public synchronized ArrayList<NlpPlace> getPlaces()
	{
		return places;
	}
	public synchronized String getSubject()
	{
		return subject;
	}
	public synchronized Intention.Field getIntentionField()
	{
		return intentionField;
	}
	
	/**
	 * ArrayList allows duplicates, so registering twice adds two entries and unregister removes
	 * only one.
	 */
	public boolean register()
	{
		
		synchronized (activeFinders)
		{
			boolean toReturn = activeFinders.add(this);
			return toReturn;
		}
	}
	public synchronized GeoBoundingBox getSearchBounds()
	{
		return this.searchArea;
	}
	/**
	 * Without collections, no collection is used. Without a name, HOME or WORK (compared
	 * case-sensitively) read any collection, and other subjects search first. The all-collections
	 * token or the collection keyword reads any collection, and any other name reads that
	 * collection.
	 */
	public CollectionMode getCollectionMode()
	{
		if (collections == null)
		{
			return CollectionMode.DontUseCollection;
		}
		if (Checks.hasText(collectionName) == false)
		{
			if (subject.compareTo(Intention.Value.HOME.getName()) == 0 || 
					subject.compareTo(Intention.Value.WORK.getName()) == 0)
			{
				return CollectionMode.UseAnyCollectionWithoutSearch;
			}
			else
			{
				return CollectionMode.UseAnyCollectionAfterSearch;
			}
		}
		else if (collectionName.compareTo(Settings.s_allCollectionsToken) == 0 || 
						collectionName.compareTo(Intention.Value.COLLECTION_OBJ.getName()) == 0)
		{
			return CollectionMode.UseAnyCollectionWithoutSearch;
		}
		else
		{
			return CollectionMode.UseSpecificCollectionWithoutSearch;
		}
	}

	public synchronized int getSelectedIndex()
	{
		return hasSelection() == true ? selectedIndex : 0;
	}

	public synchronized NlpPlace getCurrentPlace()
	{
		return hasPlaces() == true ? places.get(getSelectedIndex()) : null;
	}

	public synchronized com.here.android.mpa.nlp.Error getError()
	{
		return error;
	}
	public int getFinderId()
	{
		return finderId;
	}
	public synchronized List<PlaceLink> getPlaceLinks()
	{
		List<PlaceLink> result = new ArrayList<PlaceLink>();
		for (NlpPlace place: this.places)
		{
			if (place.hasPlaceLink())
			{
				result.add(place.getPlaceLink());
			}
		}
		return result;
	}
	/**
	 * Merges a zero-size box around each place coordinate into one box covering all places.
	 */
	public synchronized GeoBoundingBox getMergedBounds()
	{
		ArrayList<GeoBoundingBox> list = new ArrayList<GeoBoundingBox>();
		for (NlpPlace place : this.places)
		{
			list.add(new GeoBoundingBox(place.getCoordinate(), 0, 0));

		}
		return GeoBoundingBox.mergeBoxes(list);
	}

	public boolean isDetached()
	{
		synchronized (activeFinders)
		{
			return activeFinders.contains(this) == false;
		}
	}
	public synchronized boolean hasNoPlaces()
	{
		return places.isEmpty() == true;
	}
	public synchronized boolean hasPlaces()
	{
		return hasNoPlaces() == false;
	}
	/**
	 * Unregisters first, so callbacks still in flight see the finder as detached and return; the
	 * places are kept.
	 */
	public synchronized PlaceFinder cancel()
	{
		unregister();
		finished = true;
		if (activeRequest != null)
		{
			activeRequest.cancel();
			activeRequest = null;
		}
		if (reverseRequests != null)
		{
			Iterator<ReverseGeocodeRequest2> iter = reverseRequests.iterator();
			while (iter.hasNext())
			{
				ReverseGeocodeRequest2 request = iter.next();
				request.cancel();
			}
			reverseRequests.clear();
			reverseRequests = null;
		}
		return this;
	}
	public void dumpPlaces()
	{
		if (NlpImpl.isDebugEnabled() == false) return;
		Log2.e("here_nlp", String.format("*** Finder ID:%d", this.finderId));
		Log2.e("here_nlp", String.format("***    subject:[%s]", subject));
		for (NlpPlace place : places)
		{
			place.logDetails();
		}
		
		
	}

	public boolean unregister()
	{
		synchronized (activeFinders)
		{
			boolean toReturn = activeFinders.remove(this);
			return toReturn;
		}
	}
	/**
	 * Clears requests, the count, places and coordinates, but keeps registration, subject, area,
	 * limit and selection index.
	 */
	public synchronized void reset()
	{
		if (activeRequest != null)
		{
			activeRequest.cancel();
			activeRequest = null;
		}
		if (reverseRequests != null)
		{
			Iterator<ReverseGeocodeRequest2> iter = reverseRequests.iterator();
			while (iter.hasNext())
			{
				ReverseGeocodeRequest2 request = iter.next();
				request.cancel();
			}
			reverseRequests.clear();
			reverseRequests = null;
		}
		completedCount = 0;
		places.clear();
		if (coordinates != null)
		{
			coordinates = null;
		}
	}

	/**
	 * A simulated finder registers and replays completion with its current places. Otherwise it
	 * returns false when detached, when the subject is empty, or on a cache hit, even though the
	 * cache hit still completes. It returns true when an interceptor consumes the request or a
	 * text search starts.
	 */
	public synchronized boolean execute()
	{
		
		if (simulated)
		{
			register();
			simulateSearchDone();
			return true;
		}
		if (isDetached()) return false;
		reset();
		if (Checks.hasText(subject) == false)
		{
			return false;
		}
		//Call interceptors.
		if ((Nlp.Reply) preInterceptors.intercept(this, subject, searchArea) == Nlp.Reply.CONSUMED)
		{
			return true;
		}
		//Check default search bounds.
		if (Checks.isValidArea(searchArea) == false)
		{
			Log2.d("here_nlp", "Search:used MIDDLE_OF_NOWHERE center");
			searchArea = new GeoBoundingBox(fallbackCenter, 0, 0);
		}
		//If couldn't load from cache perform search.
		if (tryLoadFromCache() == true)
		{
			return false;
		}
		else
		{
			startSearch(textSearchTask);
			return true;
		}
	}
	public synchronized int getPlaceCount()
	{
		return places.size();
	}

}
