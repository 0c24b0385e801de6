/*
 * Stand-in for the map SDK's DiscoveryResultPage: one page of search results.
 */
package com.here.android.mpa.search;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryResultPage {

    private final List<PlaceLink> links;
    private final DiscoveryRequest next;

    DiscoveryResultPage(List<PlaceLink> links, DiscoveryRequest next) {
        this.links = links;
        this.next = next;
    }

    public List<PlaceLink> getPlaceLinks() {
        return links;
    }

    public DiscoveryRequest getNextPageRequest() {
        return next;
    }

    /**
     * Only place links here; real pages can also hold discovery links.
     */
    public List<DiscoveryResult> getItems() {
        return new ArrayList<DiscoveryResult>(links);
    }
}
