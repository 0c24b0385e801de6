/*
 * Keeps a host's named collections of saved places behind one wrapper, where the host supplies
 * them through a CollectionProvider that may be absent. Lookups run at once on the calling thread
 * and match collection names without regard to case, going through stored() to reach the exact
 * stored name. Each change is wrapped in a Change, posted to the UI thread by change(), and ends
 * by telling the listener whether it worked. A change reads a copy of a collection's places, edits
 * the copy and writes the whole list back with setPlaces, so the provider only sees complete
 * lists.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.nlp.CollectionProvider;
import com.here.android.mpa.nlp.Error;
import com.here.android.mpa.nlp.OnCollectionListener;
import com.here.android.mpa.nlp.Place;
import com.nokia.maps.UiThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's place collections. Questions are answered at once; changes are made on the main
 * thread and then told to the listener, if it still exists.
 */
class CollectionWrapper {

    /**
     * Null when the host supplies no collections; every query then answers null, false, 0 or an
     * empty list, and every change reports s_featureNotSupported.
     */
    private final CollectionProvider provider;

    CollectionWrapper(CollectionProvider provider) {
        this.provider = provider;
    }

    boolean isAvailable() {
        return provider != null;
    }

    List<String> getCollectionNames() {
        // Null rather than an empty list when there is no provider, so callers must check before
        // iterating.
        return isAvailable() ? provider.getCollectionNames() : null;
    }

    /** The collection's name as stored, found ignoring case. */
    private String stored(String name) {
        // Only the query is trimmed, never the stored names, and the stored spelling is returned
        // so that provider calls use the exact key: " work " finds "Work" and gives back "Work".
        List<String> names = getCollectionNames();
        if (names != null && name != null) {
            for (String n : names) {
                if (n.equalsIgnoreCase(name.trim())) {
                    return n;
                }
            }
        }
        return null;
    }

    boolean hasCollection(String name) {
        return stored(name) != null;
    }

    /** The places of a collection; null when there is no such collection. */
    ArrayList<NlpPlace> getPlaces(String name) {
        // A missing or null name returns null here, before the provider is asked.
        String collection = stored(name);
        if (collection == null) {
            return null;
        }
        // Each call builds a fresh list of new NlpPlace wrappers, so changing the result does not
        // touch the provider.
        ArrayList<NlpPlace> places = new ArrayList<NlpPlace>();
        for (Place place : provider.getPlaces(collection)) {
            places.add(new NlpPlace(place));
        }
        return places;
    }

    int countPlaces(String name) {
        ArrayList<NlpPlace> places = getPlaces(name);
        // Gives 0 both for a missing collection and for an empty one.
        return places == null ? 0 : places.size();
    }

    NlpPlace getPlaceAt(String name, int index) {
        ArrayList<NlpPlace> places = getPlaces(name);
        // An index outside 0 to size-1 gives null instead of throwing.
        return places != null && index >= 0 && index < places.size() ? places.get(index) : null;
    }

    NlpPlace findPlace(String name, String placeName) {
        ArrayList<NlpPlace> places = getPlaces(name);
        if (places != null) {
            for (NlpPlace place : places) {
                // The first match in stored order wins, so a later place with a similar name is
                // never returned.
                if (place.matches(placeName)) {
                    return place;
                }
            }
        }
        return null;
    }

    boolean containsPlace(String name, String placeName) {
        return findPlace(name, placeName) != null;
    }

    List<String> findCollectionsContaining(String placeName) {
        List<String> found = new ArrayList<String>();
        List<String> names = getCollectionNames();
        if (names != null) {
            for (String name : names) {
                // containsPlace looks each name up again through stored(), which still finds it
                // because the name came from the provider's own list.
                if (containsPlace(name, placeName)) {
                    found.add(name);
                }
            }
        }
        // Empty, never null, when no provider or no collection holds the place.
        return found;
    }

    /** The places of any collection that match the subject. */
    ArrayList<NlpPlace> getPlacesInCollection(String subject) {
        ArrayList<NlpPlace> found = new ArrayList<NlpPlace>();
        List<String> names = getCollectionNames();
        if (names != null) {
            for (String name : names) {
                // At most one place is taken per collection, the first that matches, so the result
                // has at most one entry for each collection.
                NlpPlace place = findPlace(name, subject);
                if (place != null) {
                    found.add(place);
                }
            }
        }
        return found;
    }

    /** A finder holding the collection's places that match the subject; null when none does. */
    PlaceFinder getFinder(String name, String subject) {
        NlpPlace place = findPlace(name, subject);
        // The finder is built from the single first match found by findPlace.
        return place == null ? null : PlaceFinder.createFromPlace(place);
    }

    PlaceFinder getFinderForCollection(String subject) {
        ArrayList<NlpPlace> places = getPlacesInCollection(subject);
        // The subject is set on the finder so it can later be found again by subject; no matching
        // place anywhere gives null.
        return places.isEmpty() ? null : PlaceFinder.createFromPlaces(places).setSubject(subject);
    }

    // Changes

    private interface Change {
        /** Makes the change; returns the text that tells the user what went wrong, or null. */
        String apply();
    }

    /**
     * The listener is held weakly, so a caller that has gone away is not kept alive and simply
     * gets no result.
     */
    private void change(final Change change, final WeakReference<OnCollectionListener> listener) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                // Availability is checked when the runnable runs, not when the change was asked
                // for; a null failure text means success and becomes Error.NONE with s_sure.
                String failure = isAvailable() ? change.apply() : Strings.s_featureNotSupported;
                OnCollectionListener l = listener.get();
                if (l != null) {
                    l.onComplete(failure == null ? Error.create(Error.NONE, Strings.s_sure) : Error.create(Error.FAILED, failure));
                }
            }
        });
    }

    private List<Place> placesOf(String collection) {
        // Copied so that edits to the list stay local until setPlaces writes them back.
        return new ArrayList<Place>(provider.getPlaces(collection));
    }

    /**
     * Each Place is wrapped in an NlpPlace so the same matches() rule as findPlace decides; gives
     * the first match, or -1 when none matches.
     */
    private int indexOf(List<Place> places, String placeName) {
        for (int i = 0; i < places.size(); i++) {
            if (new NlpPlace(places.get(i)).matches(placeName)) {
                return i;
            }
        }
        return -1;
    }

    void addCollection(final String name, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                // A null, empty or blank name is refused before the provider is touched.
                if (!Checks.hasText(name)) {
                    return Strings.s_specifyCollectedItemName;
                }
                // A name that already exists in any case counts as success with nothing written;
                // otherwise the trimmed name is stored with an empty list, and a false from
                // setPlaces becomes s_somethingWentWrong.
                return hasCollection(name) ? null : provider.setPlaces(name.trim(), new ArrayList<Place>()) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    /** Adds the place to the collection, which is made when it does not exist. */
    void addPlace(final String name, final Place place, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                if (!Checks.hasText(name)) {
                    return String.format(Strings.s_collectionNotFound, "");
                }
                // An unknown collection is created under the trimmed name, starting from an empty
                // list.
                String collection = stored(name) != null ? stored(name) : name.trim();
                List<Place> places = stored(name) != null ? placesOf(collection) : new ArrayList<Place>();
                // Appended without a duplicate check, so adding the same place twice stores it
                // twice.
                places.add(place);
                return provider.setPlaces(collection, places) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void copyPlace(final String from, final String placeName, final String to, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                String source = stored(from);
                if (source == null) {
                    return String.format(Strings.s_collectionNotFound, from);
                }
                // The source must exist and hold a matching place; each miss has its own message
                // naming what was not found.
                List<Place> places = placesOf(source);
                int index = indexOf(places, placeName);
                if (index < 0) {
                    return String.format(Strings.s_couldNotFindPlaceWithName, placeName);
                }
                // As in addPlace, a missing target is created under the trimmed name.
                String target = stored(to) != null ? stored(to) : to.trim();
                List<Place> targetPlaces = stored(to) != null ? placesOf(target) : new ArrayList<Place>();
                targetPlaces.add(places.get(index));
                return provider.setPlaces(target, targetPlaces) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void copyCollection(final String from, final String to, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                String source = stored(from);
                if (source == null) {
                    return String.format(Strings.s_collectionNotFound, from);
                }
                String target = stored(to) != null ? stored(to) : to.trim();
                List<Place> targetPlaces = stored(to) != null ? placesOf(target) : new ArrayList<Place>();
                // The source's places are appended after the target's own, and the source is left
                // unchanged.
                targetPlaces.addAll(placesOf(source));
                return provider.setPlaces(target, targetPlaces) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void renamePlace(final String collection, final String placeName, final String newName, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                String source = stored(collection);
                if (source == null) {
                    return String.format(Strings.s_collectionNotFound, collection);
                }
                List<Place> places = placesOf(source);
                int index = indexOf(places, placeName);
                if (index < 0) {
                    return String.format(Strings.s_couldNotFindPlaceWithName, placeName);
                }
                Place old = places.get(index);
                // A new Place is built with the new name while keeping the old coordinate, address
                // and place link, and it takes the old index so the order of the collection stays
                // the same.
                places.set(index, new Place(newName, old.getCoordinate()).setAddress(old.getAddress()).setPlaceLink(old.getPlaceLink()));
                return provider.setPlaces(source, places) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void renameCollection(final String from, final String to, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                String source = stored(from);
                if (source == null) {
                    return String.format(Strings.s_collectionNotFound, from);
                }
                // Null when no collection has the new name yet.
                String target = stored(to);
                // A rename to the same collection, for example "work" to "Work", counts as success
                // without a write.
                if (source.equals(target)) {
                    return null;
                }
                // When the new name already exists, the source's places are merged after the
                // target's own.
                List<Place> places = target != null ? placesOf(target) : new ArrayList<Place>();
                places.addAll(placesOf(source));
                // The && means the source is removed only after setPlaces has worked, so a failed
                // write leaves the old collection in place.
                return provider.setPlaces(target != null ? target : to.trim(), places) && provider.removeCollection(source) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void removePlace(final String collection, final String placeName, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                String source = stored(collection);
                if (source == null) {
                    // nonNullTitle keeps a null name from going into the message as it is.
                    return String.format(Strings.s_collectionNotFound, Checks.nonNullTitle(collection));
                }
                List<Place> places = placesOf(source);
                int index = indexOf(places, placeName);
                if (index < 0) {
                    return String.format(Strings.s_couldNotFindPlaceWithName, placeName);
                }
                // Only the first matching place goes; further matches stay.
                places.remove(index);
                return provider.setPlaces(source, places) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void removeCollection(final String collection, WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                String source = stored(collection);
                if (source == null) {
                    return String.format(Strings.s_collectionNotFound, Checks.nonNullTitle(collection));
                }
                return provider.removeCollection(source) ? null : Strings.s_somethingWentWrong;
            }
        }, listener);
    }

    void clearCollections(WeakReference<OnCollectionListener> listener) {
        change(new Change() {
            public String apply() {
                // A copy of the names is iterated because each removal can change the provider's
                // list; results of removeCollection are not checked, so this reports success
                // whenever the provider exists.
                for (String name : new ArrayList<String>(provider.getCollectionNames())) {
                    provider.removeCollection(name);
                }
                return null;
            }
        }, listener);
    }
}
