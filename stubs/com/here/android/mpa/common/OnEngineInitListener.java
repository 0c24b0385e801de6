/*
 * Stand-in for the HERE SDK's OnEngineInitListener (the map engine is not served; see README "Stand-ins"):
 * told once the engine is ready.
 */
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error {
        NONE
    }

    void onEngineInitializationCompleted(Error error);
}
