/*
 * Stand-in for the map SDK's CollectionProvider: the host's store of named place collections,
 * which the voice commands read and change.
 */
package com.here.android.mpa.nlp;

import java.util.List;

public interface CollectionProvider {

    List<String> getCollectionNames();

    /** The places of a collection, or null when there is no such collection. */
    List<Place> getPlaces(String collection);

    /** Creates the collection or replaces its places. */
    boolean setPlaces(String collection, List<Place> places);

    boolean removeCollection(String collection);
}
