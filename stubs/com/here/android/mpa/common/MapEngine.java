/*
 * Stand-in for the map SDK's MapEngine (the map engine is not served): one engine per process,
 * started by the first init call with a context; every init call is told the outcome.
 */
package com.here.android.mpa.common;

import android.content.Context;

public class MapEngine {

    private static final MapEngine INSTANCE = new MapEngine();

    private Context context;

    private MapEngine() {
    }

    public static MapEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void init(ApplicationContext applicationContext, OnEngineInitListener listener) {
        if (context == null && applicationContext != null) {
            context = applicationContext.context;
        }
        listener.onEngineInitializationCompleted(context != null ? OnEngineInitListener.Error.NONE
                : OnEngineInitListener.Error.UNKNOWN);
    }
}
