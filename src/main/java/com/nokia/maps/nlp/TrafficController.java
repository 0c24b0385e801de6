/*
 * Controls traffic display on a Map and traffic requests through the shared TrafficUpdater
 * instance. Request methods enable updates and keep only the latest RequestInfo, which
 * cancelUpdates cancels and getError inspects; each status change reapplies
 * Settings.s_trafficEnabled to the map. Methods return this so calls can be chained.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.guidance.TrafficUpdater;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.TrafficEvent;
import com.nokia.maps.Log2;

import java.security.AccessControlException;
import java.util.List;

class TrafficController 
{
    private Map map = null;
    private TrafficUpdater trafficUpdater = null;
    private TrafficUpdater.RequestInfo request = null;
    /**
     * Set when the map rejects traffic visibility with AccessControlException; reset on each real
     * change in setTrafficEnabled.
     */
    private boolean failed = false;
    
    private TrafficUpdater.GetEventsListener eventsListener = new TrafficUpdater.GetEventsListener() {
        
        @Override
        public void onComplete(List<TrafficEvent> list, TrafficUpdater.Error error)
        {
            
        }
    };
    
    private TrafficUpdater.Listener statusListener = new TrafficUpdater.Listener() {
        
        @Override
        public void onStatusChanged(TrafficUpdater.RequestState state)
        {
            Log2.info("here_nlp", ">>Traffic update:" + state.name());
            
            map.setTrafficInfoVisible(Settings.s_trafficEnabled);
        }
    };    
    
    TrafficController(Map map)
    {
        trafficUpdater = TrafficUpdater.getInstance();
        this.map = map;
    }
    
    public TrafficController requestTraffic(GeoCoordinate position)
    {
        trafficUpdater.enableUpdate(true);
        // Replaces the stored request; an earlier one is not cancelled here.
        request = trafficUpdater.request(position, statusListener);
        
        return this;
    }
    
    public TrafficController requestTrafficEvents(NlpRoute route)
    {
        trafficUpdater.enableUpdate(true);
        request = trafficUpdater.request(route.getRoute(), statusListener);
        trafficUpdater.getEvents(route.getRoute(), eventsListener);
        
        return this;
    }
    
    public TrafficController setTrafficEnabled(boolean enabled)
    {
        // When the map already matches, settings and the failed flag are left untouched.
        if(map.isTrafficInfoVisible() == enabled)
            return this;
        
        Settings.s_trafficEnabled = enabled;
        failed = false;
        try
        {
            map.setTrafficInfoVisible(Settings.s_trafficEnabled);
        }
        catch(AccessControlException e)
        {
            // Rolls the setting back and marks failure so getError reports FAILED.
            failed = true;
            Settings.s_trafficEnabled = false;
        }
        
        // Turning traffic off, or a failed attempt to turn it on, stops updates and cancels the
        // last request.
        if(!Settings.s_trafficEnabled)
            cancelUpdates();
        
        return this;
    }
    
    public void cancelUpdates()
    {
        trafficUpdater.enableUpdate(false);
        if(request != null)
            trafficUpdater.cancelRequest(request.getRequestId());
    }
    
    public com.here.android.mpa.nlp.Error getError()
    {
        if(failed) 
            return com.here.android.mpa.nlp.Error.FAILED;
        
        // A recorded failure takes priority; otherwise the last request's error decides, and with
        // no request the result is NONE.
        if(request != null && request.getError() != TrafficUpdater.Error.NONE)
            return com.here.android.mpa.nlp.Error.FAILED;
        
        return com.here.android.mpa.nlp.Error.NONE;
    }
}
