/*
 * Stand-in for the map SDK's internal place link (com.nokia.maps.PlacesLink): the internal view of
 * a search.PlaceLink, used for logging.
 */
package com.nokia.maps;

import com.here.android.mpa.search.PlaceLink;

public class PlacesLink {

    private final PlaceLink link;

    private PlacesLink(PlaceLink link) {
        this.link = link;
    }

    public static PlacesLink fromPlaceLink(PlaceLink link) {
        return new PlacesLink(link);
    }

    @Override
    public String toString() {
        return link.getTitle() + " @" + link.getPosition();
    }
}
