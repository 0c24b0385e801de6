/*
 * Stand-in for Google Play services maps' GoogleMap (a map renderer that is not served for the support library;
 * see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.maps;

import android.view.View;

public final class c extends GoogleMap {

    /** OnMarkerClickListener */
    public interface c_2 {
        boolean a(com.google.android.gms.maps.model.e marker);
    }

    private c_2 markerClickListener;

    c(View view) {
        super(view);
    }

    /** setOnMarkerClickListener */
    public void a(c_2 listener) {
        this.markerClickListener = listener;
    }

    /** A tap on the marker: true when the listener handled it. */
    public boolean clickMarker(com.google.android.gms.maps.model.e marker) {
        return markerClickListener != null && markerClickListener.a(marker);
    }
}
