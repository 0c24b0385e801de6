/*
 * Stand-in for Google Play services maps' SupportMapFragment (a map renderer that is not served for the support library;
 * see README "Stand-ins"). A support-library fragment with a plain view; the map is handed to the callbacks on the main thread.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xcf, 0xe3, 0xc8));
        return view;
    }

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(getView() != null ? getView() : new View(getActivity()));
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map());
            }
        });
    }
}
