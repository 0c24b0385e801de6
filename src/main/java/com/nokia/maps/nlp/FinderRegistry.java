/*
 * Holds, in static lists shared by the whole process, the state the voice commands carry between
 * requests: finders of past searches, route requests and the user's contacts. Finders and route
 * requests are kept newest first; storing one again moves it to the front rather than adding a
 * copy, and lookups scan from the front, so the most recent match wins. Nearly every method is
 * synchronized on the class, so callers on the UI thread and on the contacts thread see one
 * consistent state. Contacts are replaced as a whole by setContacts and matched by name or by
 * phone digits.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.search.PlaceLink;
import com.nokia.maps.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * What the voice commands remember between requests: the finders of past searches (most recent
 * first), the route requests made, and the user's contacts.
 */
class FinderRegistry {
    /** A place closer than this to a coordinate is taken to be at it. */
    private static final double NEAR_M = 50;

    private static final ArrayList<PlaceFinder> finders = new ArrayList<PlaceFinder>();
    private static final ArrayList<RouteRequest> routeGroups = new ArrayList<RouteRequest>();
    private static final ArrayList<Contacts.ContactEntry> contacts = new ArrayList<Contacts.ContactEntry>();

    // Finders

    static synchronized void addFinder(PlaceFinder finder) {
        if (finder != null) {
            // Removing before inserting at 0 moves a known finder to the front without keeping two
            // copies; a null finder is ignored.
            finders.remove(finder);
            finders.add(0, finder);
        }
    }

    static void storeFinder(PlaceFinder finder) {
        addFinder(finder);
    }

    static synchronized void removeFinder(PlaceFinder finder) {
        finders.remove(finder);
    }

    static synchronized PlaceFinder getTopFinder() {
        return finders.isEmpty() ? null : finders.get(0);
    }

    /** The oldest finder kept. */
    static synchronized PlaceFinder getCurrentFinder() {
        // The far end of the list, which holds the finder stored or promoted longest ago.
        return finders.isEmpty() ? null : finders.get(finders.size() - 1);
    }

    static synchronized ArrayList<PlaceFinder> getFinders() {
        // A copy, so callers may iterate while finders are added or removed.
        return new ArrayList<PlaceFinder>(finders);
    }

    static synchronized PlaceFinder findFinderByName(String name) {
        for (PlaceFinder finder : finders) {
            // Scanned newest first, so of several matching finders the most recent is returned.
            if (finder.matchesSubject(name)) {
                return finder;
            }
        }
        return null;
    }

    static synchronized PlaceFinder findFinderByField(com.here.android.mpa.nlp.Intention.Field field) {
        for (PlaceFinder finder : finders) {
            if (finder.matchesField(field)) {
                return finder;
            }
        }
        return null;
    }

    static synchronized PlaceFinder findFinderByLink(PlaceLink link) {
        for (PlaceFinder finder : finders) {
            if (finder.getPlaceLinks().contains(link)) {
                return finder;
            }
        }
        return null;
    }

    static synchronized void promoteFinderByName(String name) {
        // When no finder matches, addFinder gets null and nothing changes.
        addFinder(findFinderByName(name));
    }

    static synchronized void printFinders(boolean withPlaces) {
        for (PlaceFinder finder : finders) {
            Log2.d("here_nlp", "Finder " + finder.getFinderId() + " [" + finder.getSubject() + "] " + finder.getPlaceCount() + " places");
            if (withPlaces) {
                finder.dumpPlaces();
            }
        }
    }

    static synchronized void clearAll() {
        finders.clear();
        // Contacts are not cleared here; they change only through setContacts.
        routeGroups.clear();
    }

    // Places of the finders

    static synchronized NlpPlace findPlaceByName(String name) {
        for (PlaceFinder finder : finders) {
            NlpPlace place = finder.findPlaceByName(name);
            if (place != null) {
                return place;
            }
        }
        return null;
    }

    static synchronized NlpPlace findPlace(String name, GeoCoordinate coordinate) {
        for (PlaceFinder finder : finders) {
            for (NlpPlace place : finder.getPlaces()) {
                // Both the name and the exact coordinate must match; a place found at a slightly
                // different coordinate is not returned.
                if (place.matchesName(name) && coordinate.equals(place.getCoordinate())) {
                    return place;
                }
            }
        }
        return null;
    }

    /** The found place nearest to the coordinate, if one lies within NEAR_M. */
    static synchronized NlpPlace findPlaceNear(GeoCoordinate coordinate) {
        NlpPlace nearest = null;
        double best = NEAR_M;
        for (PlaceFinder finder : finders) {
            for (NlpPlace place : finder.getPlaces()) {
                double d = place.getCoordinate().distanceTo(coordinate);
                // best shrinks to each closer distance, so the nearest wins; on a tie the place
                // seen later replaces the earlier one.
                if (d <= best) {
                    best = d;
                    nearest = place;
                }
            }
        }
        return nearest;
    }

    /** The last of the places after the first one: the stop before the end of a route. */
    static NlpPlace createPlace(ArrayList<NlpPlace> places) {
        // Only the final element is returned, and only when there are at least two: 3 places give
        // index 2, while 1 or 0 places give null.
        return places.size() > 1 ? places.get(places.size() - 1) : null;
    }

    /** Moves the finder holding the place to the front. */
    static synchronized void bringToFront(NlpPlace place) {
        // Iterates over a copy because addFinder reorders finders; the lock is reentrant, so
        // calling addFinder here cannot block.
        for (PlaceFinder finder : getFinders()) {
            if (finder.getPlaces().contains(place)) {
                addFinder(finder);
                return;
            }
        }
    }

    // Route requests

    static synchronized void storeRouteGroup(RouteRequest group) {
        routeGroups.remove(group);
        // As with finders, storing again moves the request to the front rather than adding a copy.
        routeGroups.add(0, group);
    }

    static synchronized void removeRouteGroup(RouteRequest group) {
        routeGroups.remove(group);
    }

    /** The most recent request whose route is shown. */
    static synchronized RouteRequest findActiveRouteGroup() {
        for (RouteRequest group : routeGroups) {
            NlpRoute route = group.currentRoute();
            // Only a request whose current route is tracking counts, and the newest such request
            // wins.
            if (route != null && route.isTracking()) {
                return group;
            }
        }
        return null;
    }

    /** The route shown on the map. */
    static synchronized NlpRoute findActiveNavigation() {
        RouteRequest group = findActiveRouteGroup();
        return group != null ? group.currentRoute() : null;
    }

    static NlpRoute getDefaultRoute() {
        return findActiveNavigation();
    }

    static synchronized NlpRoute findNavigationByRoute(Route route) {
        for (RouteRequest group : routeGroups) {
            for (NlpRoute nlpRoute : group.getRoutes()) {
                // Compared by identity, so only the very Route object held by an NlpRoute is
                // found.
                if (nlpRoute.getRoute() == route) {
                    return nlpRoute;
                }
            }
        }
        return null;
    }

    static synchronized NlpRoute getFocusedRoute() {
        for (RouteRequest group : routeGroups) {
            for (NlpRoute nlpRoute : group.getRoutes()) {
                if (nlpRoute.isFocused()) {
                    return nlpRoute;
                }
            }
        }
        return null;
    }

    // Contacts

    static synchronized void setContacts(List<Contacts.ContactEntry> entries) {
        // The whole list is replaced, so a contact missing from the new read disappears.
        contacts.clear();
        contacts.addAll(entries);
    }

    /** By name, ignoring case; a name may also be a nickname such as "mom". */
    static synchronized Contacts.ContactEntry findContactByName(String name) {
        if (name == null) {
            return null;
        }
        for (Contacts.ContactEntry entry : contacts) {
            for (String n : entry.names) {
                // Only the query is trimmed; each stored name is compared as it is, ignoring case.
                if (n.equalsIgnoreCase(name.trim())) {
                    return entry;
                }
            }
        }
        return null;
    }

    static synchronized Contacts.ContactEntry findContactByPhone(String phone) {
        for (Contacts.ContactEntry entry : contacts) {
            // The first contact with a matching number wins, in the order setContacts gave.
            if (findContactAlias(entry, phone) != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The contact's number that is the same number as the given one, written any way: the digits
     * after any leading zeros of one end the other's, e.g. "030 5550101" and "+49 30 555-0101".
     */
    static String findContactAlias(Contacts.ContactEntry entry, String phone) {
        // Non-digits are dropped and leading zeros stripped: "030 5550101" becomes "305550101" and
        // "+49 30 555-0101" becomes "49305550101", which ends with it, so the two match.
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        for (String p : entry.phones) {
            String own = p.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
            // A query or stored number with no digits left after stripping, such as null or "000",
            // never matches, so it cannot end every other number.
            if (!digits.isEmpty() && !own.isEmpty() && (own.endsWith(digits) || digits.endsWith(own))) {
                return p;
            }
        }
        return null;
    }
}
