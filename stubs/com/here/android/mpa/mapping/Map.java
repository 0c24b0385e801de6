/*
 * Stand-in for the map SDK's Map (the renderer is not served): keeps the map's state (centre,
 * zoom, tilt, orientation, scheme, traffic layer) and tells its listeners of changes; draws
 * nothing.
 */
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class Map {

    public enum Animation {
        NONE,
        BOW,
        LINEAR
    }

    public interface OnSchemeChangedListener {
        void onMapSchemeChanged(String scheme);
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState state);
    }

    private static final double MIN_ZOOM = 0, MAX_ZOOM = 20;
    private GeoCoordinate center = new GeoCoordinate(0, 0);
    private double zoom = 10;
    private float tilt = 0;
    private float orientation = 0;
    private String scheme = "normal.day";
    private boolean trafficVisible = false;
    /**
     * A fixed size stands in for the real view's size, so getBoundingBox and zoomTo work as if the
     * view were always 1080 by 1920 pixels.
     */
    private final int widthPx = 1080, heightPx = 1920;
    private final List<OnSchemeChangedListener> schemeListeners = new ArrayList<OnSchemeChangedListener>();
    private final List<OnTransformListener> transformListeners = new ArrayList<OnTransformListener>();

    /**
     * The animation is ignored and listeners hear start and end at once, where the SDK animates
     * over time.
     */
    public void setCenter(GeoCoordinate center, Animation animation, double zoom, float orientation, float tilt) {
        transformStart();
        this.center = center;
        this.zoom = clamp(zoom);
        this.orientation = orientation;
        this.tilt = tilt;
        transformEnd();
    }

    public void setCenter(GeoCoordinate center, Animation animation) {
        setCenter(center, animation, zoom, orientation, tilt);
    }

    public GeoCoordinate getCenter() {
        return center;
    }

    public void setZoomLevel(double zoom, Animation animation) {
        transformStart();
        this.zoom = clamp(zoom);
        transformEnd();
    }

    public void setZoomLevel(double zoom) {
        setZoomLevel(zoom, Animation.NONE);
    }

    public double getZoomLevel() {
        return zoom;
    }

    public double getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public double getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** Centres the box and picks the largest zoom at which it fits the view. */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        if (box == null) {
            return;
        }
        transformStart();
        center = box.getCenter();
        this.orientation = orientation;
        double fit = Math.min(widthPx * metersPerPx(0) / Math.max(1, box.getWidth()),
                heightPx * metersPerPx(0) / Math.max(1, box.getHeight()));
        zoom = clamp(Math.floor(Math.log(fit) / Math.log(2)));
        transformEnd();
    }

    public GeoBoundingBox getBoundingBox() {
        return new GeoBoundingBox(center, (float) (widthPx * metersPerPx(zoom)), (float) (heightPx * metersPerPx(zoom)));
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public float getTilt() {
        return tilt;
    }

    public float getOrientation() {
        return orientation;
    }

    public void setMapScheme(String scheme) {
        this.scheme = scheme;
        for (OnSchemeChangedListener l : new ArrayList<OnSchemeChangedListener>(schemeListeners)) {
            l.onMapSchemeChanged(scheme);
        }
    }

    public String getMapScheme() {
        return scheme;
    }

    public boolean isTrafficInfoVisible() {
        return trafficVisible;
    }

    public Map setTrafficInfoVisible(boolean visible) {
        trafficVisible = visible;
        return this;
    }

    public void addSchemeChangedListener(OnSchemeChangedListener l) {
        schemeListeners.add(l);
    }

    public void removeSchemeChangedListener(OnSchemeChangedListener l) {
        schemeListeners.remove(l);
    }

    public void addTransformListener(OnTransformListener l) {
        transformListeners.add(l);
    }

    public void removeTransformListener(OnTransformListener l) {
        transformListeners.remove(l);
    }

    private double clamp(double z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private void transformStart() {
        for (OnTransformListener l : new ArrayList<OnTransformListener>(transformListeners)) {
            l.onMapTransformStart();
        }
    }

    private void transformEnd() {
        for (OnTransformListener l : new ArrayList<OnTransformListener>(transformListeners)) {
            l.onMapTransformEnd(new MapState(center, zoom));
        }
    }

    /** Ground meters per pixel at a zoom level, with 256-pixel tiles. */
    private double metersPerPx(double z) {
        return 156543.03 * Math.cos(Math.toRadians(center.getLatitude())) / Math.pow(2, z);
    }
}
