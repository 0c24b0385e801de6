/*
 * Stand-in for the map SDK's OnCollectionListener: told when a change to the collections is done.
 */
package com.here.android.mpa.nlp;

public interface OnCollectionListener {
    void onComplete(Error error);
}
