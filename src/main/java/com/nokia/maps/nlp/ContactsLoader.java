/*
 * Reads the phone contacts and follows the device position for the voice commands. loadContacts
 * reads contacts on a worker thread, folds rows with the same display name into one entry, stores
 * them in FinderRegistry and then tells contactsRead. startTracking asks for GPS updates on the
 * main looper; each fix is kept in last and told to positionChanged, and pause stops them.
 * getPosition and getSpeed read the last fix, and getPosition falls back to the system's last
 * known location before any fix arrives.
 */
package com.nokia.maps.nlp;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.here.android.mpa.common.GeoCoordinate;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The device's side of the voice commands: reads the user's contacts (told to contactsRead as a
 * list of Contacts.ContactEntry) and tracks the position (each fix told to positionChanged as a
 * GeoCoordinate).
 */
class ContactsLoader {
    /** Stands for a position not known yet; it is not valid. */
    static final GeoCoordinate UNKNOWN = new GeoCoordinate(-999, -999);

    /**
     * Listeners get the list of entries read, after FinderRegistry already holds them.
     */
    final ChangeNotifier contactsRead = new ChangeNotifier();
    /**
     * Listeners get the new position as a GeoCoordinate, built by getPosition from the fix just
     * stored.
     */
    final ChangeNotifier positionChanged = new ChangeNotifier();
    private final Context context;
    /**
     * Written by the location listener on the main looper and read by getPosition and getSpeed;
     * null until the first fix.
     */
    private Location last = null;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before notifying so that getPosition, called right after, gives this fix.
            last = location;
            positionChanged.notifyListeners(ContactsLoader.this, getPosition());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    ContactsLoader(Context context) {
        this.context = context;
    }

    /** Reads the contacts on a worker thread and hands them to FinderRegistry and contactsRead. */
    void loadContacts() {
        // The content query may be slow, so it runs off the calling thread on a thread named
        // "nlp_contacts".
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Contacts.ContactEntry> entries = readContacts();
                // The registry is filled before listeners hear of it, so they can query
                // FinderRegistry at once.
                FinderRegistry.setContacts(entries);
                contactsRead.notifyListeners(ContactsLoader.this, entries);
            }
        }, "nlp_contacts");
    }

    private ArrayList<Contacts.ContactEntry> readContacts() {
        // Rows are grouped by display name in the order first seen: two rows for "Ann" with two
        // numbers give one entry with one name and two phones.
        LinkedHashMap<String, Contacts.ContactEntry> byName = new LinkedHashMap<String, Contacts.ContactEntry>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                Contacts.ContactEntry entry = byName.get(name);
                if (entry == null) {
                    entry = new Contacts.ContactEntry();
                    entry.names.add(name);
                    byName.put(name, entry);
                }
                entry.phones.add(cursor.getString(1));
            }
        } catch (RuntimeException e) {
            Log2.w("here_nlp", "Contacts can't be read: " + e);
        } finally {
            // Closed in finally so the cursor is released on both the normal and the failing path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<Contacts.ContactEntry>(byName.values());
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known position; UNKNOWN before any. */
    GeoCoordinate getPosition() {
        // Read once into a local so a fix arriving meanwhile cannot change it between the check
        // and the use.
        Location location = last;
        if (location == null) {
            try {
                // GPS is asked first and the network provider only when GPS has nothing.
                location = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException e) {
                location = null;
            }
        }
        // Altitude is included, so a real fix yields a three-part coordinate while UNKNOWN has
        // only latitude and longitude.
        return location == null ? UNKNOWN : new GeoCoordinate(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    /** Meters per second at the last fix. */
    double getSpeed() {
        // 0 when there has been no fix or the fix carries no speed.
        return last != null && last.hasSpeed() ? last.getSpeed() : 0;
    }

    /** Starts position updates; false when the app may not read the position. */
    boolean startTracking() {
        try {
            // At most one update per 1000 ms with no minimum distance, delivered on the main
            // looper whatever thread calls this.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
            return true;
        } catch (RuntimeException e) {
            Log2.w("here_nlp", "Position tracking can't start: " + e);
            return false;
        }
    }

    void pause() {
        // Only stops updates; the last fix stays, so getPosition keeps giving it.
        locationManager().removeUpdates(locationListener);
    }
}
