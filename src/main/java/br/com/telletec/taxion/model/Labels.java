/*
 * Carries three display strings: title, subtitle and footer. Each starts empty, so the getters
 * return non-null values unless null is passed in. The one-argument constructor sets only the
 * title.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class Labels implements Serializable {

    private String title = "";
    private String subtitle = "";
    private String footer = "";

    public Labels() {

    }

    public Labels(String title) {
        this.title = title;
    }

    public Labels(String title, String subtitle, String footer) {
        this.title = title;
        this.subtitle = subtitle;
        this.footer = footer;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return this.footer;
    }

    // Ride request screens
    public String getAddress() {
        // The ride-request names reuse the same three fields: address is title, latitude is
        // subtitle and longitude is footer. Calling setLatitude with a coordinate string therefore
        // also replaces the subtitle.
        return this.title;
    }

    public String getLatitude() {
        return this.subtitle;
    }

    public void setLatitude(String latitude) {
        this.subtitle = latitude;
    }

    public String getLongitude() {
        return this.footer;
    }

    public void setLongitude(String longitude) {
        this.footer = longitude;
    }
}
