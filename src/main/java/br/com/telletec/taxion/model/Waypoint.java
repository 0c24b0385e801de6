/*
 * Serializable point with coordinates, a label, a note and a time, all set and read through plain
 * accessors.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

public class Waypoint implements Serializable {

    /**
     * Both coordinates read 0.0 until set, so an unset waypoint sits at 0,0; label, note and time
     * stay null.
     */
    private double latitude;
    private double longitude;
    private String note;

    private String label;
    /**
     * The same mutable Date object is stored and returned, so changing it outside alters the
     * waypoint.
     */
    private Date time;

    public String getLabel() {
        return label;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getNote() {
        return note;
    }
}
