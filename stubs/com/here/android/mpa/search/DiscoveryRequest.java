/*
 * Stand-in for the map SDK's DiscoveryRequest (the search service is not served): answers from the
 * place list of SearchIndex, nearest to the search centre first, one page of the collection size at
 * a time. As the service does, the answer comes later, on the main thread.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public abstract class DiscoveryRequest {

    private int size = 10;
    private int offset = 0;
    private boolean cancelled;
    GeoCoordinate center;

    public DiscoveryRequest setCollectionSize(int size) {
        this.size = size;
        return this;
    }

    public DiscoveryRequest setSearchCenter(GeoCoordinate center) {
        this.center = center;
        return this;
    }

    /** The entries this request matches, in the order they are wanted. */
    abstract List<SearchIndex.Entry> find();

    abstract DiscoveryRequest copy();

    public ErrorCode execute(final ResultListener<DiscoveryResultPage> listener) {
        if (size <= 0) {
            return ErrorCode.INVALID_PARAMETERS;
        }
        if (cancelled) {
            return ErrorCode.CANCELLED;
        }
        List<SearchIndex.Entry> found = find();
        List<PlaceLink> page = new ArrayList<PlaceLink>();
        for (int i = offset; i < found.size() && i < offset + size; i++) {
            page.add(new PlaceLink(found.get(i)));
        }
        DiscoveryRequest next = null;
        if (offset + size < found.size()) {
            next = copy();
            next.size = size;
            next.center = center;
            next.offset = offset + size;
        }
        final DiscoveryResultPage result = new DiscoveryResultPage(page, next);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(result, ErrorCode.NONE);
            }
        });
        return ErrorCode.NONE;
    }

    public boolean cancel() {
        cancelled = true;
        return true;
    }
}
