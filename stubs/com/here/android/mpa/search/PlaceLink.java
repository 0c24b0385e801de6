/*
 * Stand-in for the map SDK's PlaceLink: a search result.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class PlaceLink extends DiscoveryResult {

    private final SearchIndex.Entry entry;

    PlaceLink(SearchIndex.Entry entry) {
        this.entry = entry;
    }

    public String getTitle() {
        return entry.name;
    }

    /** The address in the form the service gives it, with an HTML line break. */
    public String getVicinity() {
        return entry.address.getHouseNumber() + " " + entry.address.getStreet() + "<br/>" + entry.address.getCity();
    }

    public GeoCoordinate getPosition() {
        return entry.position;
    }

    public String getIconUrl() {
        return null;
    }

    public Category getCategory() {
        return entry.category;
    }

    public PlaceRequest getDetailsRequest() {
        return new PlaceRequest(entry);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlaceLink && ((PlaceLink) o).entry == entry;
    }

    @Override
    public int hashCode() {
        return entry.hashCode();
    }

    /** The place's position in the place list, as text. */
    public String getId() {
        return String.valueOf(SearchIndex.PLACES.indexOf(entry));
    }

    @Override
    public ResultType getResultType() {
        return ResultType.PLACE;
    }
}
