/*
 * Stand-in for the map SDK's ExploreRequest: places of the filter's categories in the search area.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoBoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the local SearchIndex, not the online places service the real request queries.
 */
public class ExploreRequest extends DiscoveryRequest {

    private GeoBoundingBox area;
    private CategoryFilter filter;

    public ExploreRequest setSearchArea(GeoBoundingBox area) {
        this.area = area;
        center = area.getCenter();
        return this;
    }

    public ExploreRequest setCategoryFilter(CategoryFilter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    List<SearchIndex.Entry> find() {
        List<SearchIndex.Entry> found = new ArrayList<SearchIndex.Entry>();
        for (SearchIndex.Entry e : SearchIndex.matching("", center)) {
            if ((filter == null || filter.accepts(e.category)) && (area == null || area.contains(e.position))) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    DiscoveryRequest copy() {
        return new ExploreRequest().setSearchArea(area).setCategoryFilter(filter);
    }
}
