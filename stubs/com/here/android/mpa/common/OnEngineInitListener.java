/*
 * Stand-in for the map SDK's OnEngineInitListener: told when the map engine has been initialized.
 */
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error {
        NONE,
        UNKNOWN
    }

    void onEngineInitializationCompleted(Error error);
}
