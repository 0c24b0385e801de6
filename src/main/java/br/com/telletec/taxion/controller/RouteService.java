/*
 * Builds Google Maps directions and geocoding requests and relays their asynchronous results to a
 * registered RouteCallback. Every request shares fixed parameters, plus the Maps key from app
 * settings when one is set. The constructor creates both clients and attaches their listeners, so
 * results of any later request reach the dispatch methods. A geocode answer from Google is
 * forwarded as it is unless its status is OVER_QUERY_LIMIT or it came from another source. In
 * those cases the coordinates are posted to the address-lookup client through saveLocation, and
 * that client's answer comes back through the same geocode dispatch.
 */
package br.com.telletec.taxion.controller;

import br.com.telletec.taxion.api.AddressLookupClient;
import br.com.telletec.taxion.api.GoogleMapsClient;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.RouteCallback;
import br.com.telletec.taxion.model.SimpleOutcome;
import br.com.telletec.taxion.ui.App;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RouteService implements Serializable {
	
	/**
	 * Holds at most one callback, since addListener adds only to an empty list; each dispatch
	 * method loops over it, so with no callback registered the results go nowhere.
	 */
	private List<RouteCallback> listeners;
	private List<SimpleOutcome> routes;
	private GoogleMapsClient mapsClient;
	private AddressLookupClient taxionClient;

	public RouteService() {
		listeners = new ArrayList<RouteCallback>();
		routes = new ArrayList<SimpleOutcome>();
		mapsClient = new GoogleMapsClient();
		taxionClient = new AddressLookupClient();
		
		// Both listeners are hooked here, before any request method can be called.
		setupMapsCallback();
		setupTaxionCallback();
	}

	private void setupMapsCallback() {
		mapsClient.addListener(new GoogleMapsClient.Listener() {			
			@Override
			public void onRouteSummary(RouteCallback.RouteResult status, int routeId, int distance, String time, String summary, Labels label) {
				dispatchRouteResult(status, routeId, distance, time, summary, label);				
			}
			
			@Override
			public void onRouteSteps(RouteCallback.RouteResult status, int routeId, String legStartAddress, String legEndAddress, String legDistance, long duration, List<List<HashMap<String, String>>> route) {				
				dispatchRouteSteps(status, routeId, legStartAddress, legEndAddress, legDistance, duration, route);				
			}			
			
			@Override
			public void onGeocode(RouteCallback.RouteResult status, LatLng position, String address, GoogleMapsClient.Listener.GeocodeSource source) {
				try {
					// The address text is parsed as JSON; text that is not valid JSON throws and
					// ends in the catch below as a failure with a null address.
					JSONObject json = new JSONObject(address);
					
					if (json != null) {
						// When Google is over its query limit, the lookup goes to the Taxion service instead.
						if ((source == GoogleMapsClient.Listener.GeocodeSource.GOOGLE) 
								&& !(json.getString("status").toUpperCase().equals("OVER_QUERY_LIMIT"))) {
							dispatchGeocodeResult(status, position, address);
						} else {							
							// The coordinates go out as decimal strings made by Double.toString,
							// so -23.55 becomes "-23.55", and the position itself is passed on
							// with the request.
							saveLocation(position, Double.valueOf(position.latitude).toString(), Double.valueOf(position.longitude).toString());							
						} // else
					} else {
						dispatchGeocodeResult(status, position, null);
					} // else
				} catch (Exception e) {
					// getString throws JSONException when the reply has no "status" field, so such
					// a reply is also reported here as a failure with a null address.
					dispatchGeocodeResult(status, position, null);
				} // catch
			} // onGeocode()
		});
	} // setupMapsCallback()
	
	private void dispatchRouteResult(RouteCallback.RouteResult status, int routeId, int distance, String time, String summary, Labels label) {
		for (RouteCallback listener : listeners) {
			listener.onRouteReady(status, routeId, distance, time, summary, label);
		} // for	
	} // dispatchRouteResult()
	
	private void dispatchRouteSteps(RouteCallback.RouteResult status, int routeId, String legStartAddress, String legEndAddress, 
																	String legDistance, long duration, List<List<HashMap<String, String>>> route) {
		for (RouteCallback listener : listeners) {
			listener.onRouteDetails(status, routeId, legStartAddress, legEndAddress, legDistance, duration, route);
		} // for	
	} // dispatchRouteSteps()
	
	private void dispatchGeocodeResult(RouteCallback.RouteResult status, LatLng at, String address) {
		for (RouteCallback listener : listeners) {
			listener.onLocationResolved(status, at, address);
		} // for	
	} // dispatchGeocodeResult()

	private void setupTaxionCallback() {
		taxionClient.addListener(new AddressLookupClient.Callback() {
			
			@Override
			public void onAddress(SimpleOutcome.SimpleResult status, LatLng at, String address) {
				// Converts the lookup result to a RouteResult: only SUCESS stays SUCESS, and every
				// other value becomes FAILURE.
				dispatchGeocodeResult(status == SimpleOutcome.SimpleResult.SUCESS ? RouteCallback.RouteResult.SUCESS : RouteCallback.RouteResult.FAILURE, 
															at, address);
			} // onAddress()
		});
	} // setupTaxionCallback()

	/**
	 * routeId and callbackId are handed unchanged to requestRouteSummary, and onRouteSummary later
	 * reports routeId back to the listener. The parameters ask for a driving route leaving now, in
	 * metric units, with best-guess traffic.
	 */
	public void requestRoute(int routeId, int callbackId, String origin, String destination) {
		RequestParams params = new RequestParams();
		
		params.put("origin", origin);
		params.put("destination", destination);
		params.put("departure_time", "now");				
		params.put("sensor", "false");
		params.put("mode", "driving");
		params.put("units", "metric");
		params.put("traffic_model", "best_guess");
		
		// The key is added only when both the settings object and its key are non-null; otherwise
		// the request is sent without one.
		if (App.getSettings().getSettings() != null && App.getSettings().getSettings().getMapsKey() != null) {
			params.put("key", App.getSettings().getSettings().getMapsKey());
		} // if
		
		mapsClient.requestRouteSummary(routeId, callbackId, params);
	} // requestRoute()
	
	/**
	 * Uses the same parameters as requestRoute but calls requestRouteSteps, so its results arrive
	 * through onRouteSteps and onRouteDetails rather than as a summary.
	 */
	public void requestRouteAt(int callbackId, String origin, String destination) {
		RequestParams params = new RequestParams();
		
		params.put("origin", origin);
		params.put("destination", destination);
		params.put("departure_time", "now");				
		params.put("sensor", "false");
		params.put("mode", "driving");
		params.put("units", "metric");
		params.put("traffic_model", "best_guess");
		
		if (App.getSettings().getSettings() != null && App.getSettings().getSettings().getMapsKey() != null) {
			params.put("key", App.getSettings().getSettings().getMapsKey());
		} // if
		
		mapsClient.requestRouteSteps(callbackId, params);
	} // requestRouteAt()
	
	// Only the first listener is kept.
	public void addListener(RouteCallback callback) {
		if (listeners.size() == 0) {
			listeners.add(callback);
		} // if
	} // addListener()
	
	/**
	 * The string argument is what goes out as the latlng parameter; latLng is handed to the client
	 * separately as the position reported back with the result.
	 */
	public void reverseGeocode(LatLng latLng, String callbackId) {
		RequestParams params = new RequestParams();
		
		params.put("latlng", callbackId);
		params.put("sensor", "true");
		params.put("region", "br");
		params.put("language", "pt");
		
		if (App.getSettings().getSettings() != null && App.getSettings().getSettings().getMapsKey() != null) {
			params.put("key", App.getSettings().getSettings().getMapsKey());
		} // if
		
		// Marking the source as GOOGLE means onGeocode dispatches the reply directly unless Google
		// reports it is over its query limit.
		mapsClient.reverseGeocode(latLng, GoogleMapsClient.Listener.GeocodeSource.GOOGLE, params);
	} // reverseGeocode()
	
	/**
	 * Every exception is reported to listeners as a failure with a null address. If no settings are set,
	 * getDescription fails, nothing is posted and listeners are told of the failure.
	 */
	public void saveLocation(LatLng latLng, String lat, String lon) {
		try {
			JSONObject params = new JSONObject();
			// Lat and Lng are sent as the strings the caller gives, with no parsing or range check
			// here.
			params.put("Lat", lat);
			params.put("Lng", lon);
			params.put("AppID", "4");
			params.put("CodCli", App.getSettings().getSettings().getDescription());
			
			taxionClient.postAddressLookup(latLng, params);	
		} catch (Exception e) {
			dispatchGeocodeResult(RouteCallback.RouteResult.FAILURE, latLng, null);
		}
	} // saveLocation()
	
	/**
	 * The string is sent as the address parameter for a forward lookup, and it goes through the
	 * same client call as reverseGeocode with no position attached.
	 */
	public void geocode(String callbackId) {
		RequestParams params = new RequestParams();
		
		params.put("address", callbackId);
		params.put("sensor", "true");
		params.put("region", "br");
		params.put("language", "pt");
		
		if (App.getSettings().getSettings() != null && App.getSettings().getSettings().getMapsKey() != null) {
			params.put("key", App.getSettings().getSettings().getMapsKey());
		} // if
		
		mapsClient.reverseGeocode(null, GoogleMapsClient.Listener.GeocodeSource.GOOGLE, params);
	} // geocode()

} // RouteService
