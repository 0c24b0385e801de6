/*
 * Stand-in for the HERE SDK's MapFragment (the renderer is not served; see README "Stand-ins"): a framework
 * fragment with a plain view holding one Map; init tells the listener on the main thread that the engine is ready.
 */
package com.here.android.mpa.mapping;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.here.android.mpa.common.OnEngineInitListener;

public class MapFragment extends Fragment {

    private Map map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xcf, 0xe3, 0xc8));
        return view;
    }

    public void init(final OnEngineInitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (map == null) map = new Map();
                listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
            }
        });
    }

    /** The map, or null until init has completed. */
    public Map getMap() {
        return map;
    }
}
