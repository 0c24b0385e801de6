/*
 * Carries data for one map pin (title, snippet, position, order) and can hold the live map Marker
 * drawn for it. It can be passed between Android components as a Parcelable, but the parcel
 * carries only parcelId.
 */
package br.com.telletec.taxion.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class MapMarker implements Parcelable, Serializable {

    private int order, parcelId;
    private String title, snippet;
    private LatLng position;
    private com.google.android.gms.maps.model.Marker marker;

    public MapMarker() {
        super();
    }

    /**
     * Used only through CREATOR. Reads back the single int that writeToParcel wrote, and every
     * other field keeps its default value.
     */
    private MapMarker(Parcel parcel) {
        parcelId = parcel.readInt();
    }

    public String getTitle() {
        return title;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setMarker(com.google.android.gms.maps.model.Marker marker) {
        this.marker = marker;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return this.order;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public LatLng getPosition() {
        return this.position;
    }

    /**
     * createFromParcel delegates to newInstance, which calls the private Parcel constructor;
     * newArray supplies typed arrays when Parcel reads a list of markers.
     */
    public static final Creator<MapMarker> CREATOR = new Creator() {
        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[size];
        }

        public MapMarker newInstance(Parcel parcel) {
            return new MapMarker(parcel);
        }

        @Override
        public MapMarker createFromParcel(Parcel parcel) {
            return newInstance(parcel);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes only parcelId. The read in the Parcel constructor must stay in step with this,
        // field for field and in the same order.
        parcel.writeInt(parcelId);
    }

    // Home screen: the vehicle's code is the title, its icon the order

    public String getId() {
        return getTitle();
    }

    public int getIcon() {
        return getOrder();
    }
}
