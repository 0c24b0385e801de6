/*
 * Stand-in for the map SDK's search ResultListener: told when a request completes.
 */
package com.here.android.mpa.search;

public interface ResultListener<T> {
    void onCompleted(T data, ErrorCode error);
}
