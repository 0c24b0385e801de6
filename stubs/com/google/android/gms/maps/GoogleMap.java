/*
 * Stand-in for Google Play services maps' GoogleMap (a map renderer that is not served for the support library;
 * see README "Stand-ins"). It keeps its camera, markers, polylines and listeners, and has a projection; nothing is drawn.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final View view;
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private boolean myLocationEnabled;
    private int mapType = 1;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    int width() {
        // Before layout this falls back to the screen size, where Google Maps throws on a bounds
        // update for a map that has no size yet.
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            zoom = fitZoom(update.bounds, update.padding);
        }
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Over a duration, with a callback the code passes as null. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The camera jumps at once here, and the duration and callback are ignored, unlike Google
        // Maps, which animates and then calls onFinish or onCancel.
        animateCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        // This projection reads the live camera, so it follows later moves, unlike Google Maps,
        // whose projection is a snapshot taken at the call.
        return new Projection(this);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** The last location the device's location service knows, when my-location is on. */
    @SuppressWarnings("MissingPermission")
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** A tap on the marker: true when the listener handled it. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    private float fitZoom(LatLngBounds bounds, int padding) {
        double[] sw = Projection.world(bounds.southwest);
        double[] ne = Projection.world(bounds.northeast);
        double spanX = Math.max(Math.abs(ne[0] - sw[0]), 1e-9);
        double spanY = Math.max(Math.abs(ne[1] - sw[1]), 1e-9);
        double fitX = Math.max(1, width() - 2 * padding) / (256 * spanX);
        double fitY = Math.max(1, height() - 2 * padding) / (256 * spanY);
        return (float) Math.min(21, Math.log(Math.min(fitX, fitY)) / Math.log(2));
    }
}
