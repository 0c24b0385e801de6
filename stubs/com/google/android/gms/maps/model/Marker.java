/*
 * Stand-in for Google Play services maps' Marker (a map renderer and server-backed services that are not served
 * for the support library; see README "Stand-ins").
 */
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible = true;
    private boolean showInfoWindow;
    private final BitmapDescriptor icon;
    private final java.util.List<Marker> owner;

    public Marker(MarkerOptions options, java.util.List<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        // This stays set for good here, where Google Maps shows one info window at a time and
        // closes it when another opens.
        showInfoWindow = true;
    }

    public boolean isInfoWindowShown() {
        return showInfoWindow;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
