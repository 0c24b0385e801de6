/*
 * Checks whether device location is available and holds two listeners, one for GPS and one for the
 * network provider, that race to deliver a single fix. Whichever fires first cancels the timeout
 * timer, passes the location to the callback and unregisters both listeners, so the callback gets
 * one location per round. The listeners rely on locationManager, callback and timeoutTimer having
 * been assigned beforehand; isLocationEnabled is one place that assigns locationManager.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;

/**
 * Implementação de location helper
 */
public class LocationHelper {

    /**
     * Returns true only when the device has GPS hardware and either the GPS or the network
     * provider is enabled. Without GPS hardware it returns false even if network location is on,
     * and any exception also yields false.
     */
    public boolean isLocationEnabled(Context context) {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean hasGPS = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

            return hasGPS ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;

        } catch (Exception ex) {
            ;
        }

        return false;
    }

    /**
     * Subclass to receive the one location delivered by whichever listener fires first.
     */
    public abstract static class LocationResultCallback {
        public abstract void onLocation(Location location);
    }

    /**
     * LOCATION MANAGER
     */
    LocationManager locationManager;
    /**
     * CALLBACK
     */
    LocationResultCallback callback;
    /**
     * TIMER
     */
    Timer timeoutTimer;
    boolean timedOut = false;
    boolean started = false;

    /**
     * LISTENER: delivers the first location and stops both listeners
     */
    LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Cancelling the timer discards any scheduled timeout task once a fix has arrived.
            timeoutTimer.cancel();
            callback.onLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * LISTENER: delivers the first location and stops both listeners
     */
    LocationListener networkListener = new LocationListener() {


        @Override
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            callback.onLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

}
