/*
 * Stand-in for the map SDK's SearchRequest: places whose name or category holds every word of the
 * query.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoBoundingBox;

import java.util.List;

public class SearchRequest extends DiscoveryRequest {

    private final String query;

    public SearchRequest(String query) {
        this.query = query;
    }

    public SearchRequest setMapViewport(GeoBoundingBox viewport) {
        center = viewport.getCenter();
        return this;
    }

    @Override
    List<SearchIndex.Entry> find() {
        return SearchIndex.matching(query, center);
    }

    @Override
    DiscoveryRequest copy() {
        return new SearchRequest(query);
    }
}
