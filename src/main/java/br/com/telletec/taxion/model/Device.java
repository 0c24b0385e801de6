/*
 * Holds one device's description, location and chosen language as a serializable bean, and reads
 * the menu's language names from the app's string resources. The static menuLanguages array is
 * filled from the resource array when the class is first loaded. Each Language constant takes its
 * label from that array by position, so the context from AppContextHolder must be available before
 * Device or Language is first used. Apart from getSerialNumber, each getter hands back whatever
 * was last set.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.AppContextHolder;

import java.io.Serializable;
import java.util.Date;

public class Device implements Serializable {

    /**
     * toString returns the label rather than the constant name, so any view that calls toString
     * shows the menu text. The resource array needs at least three entries, or loading the enum
     * fails with an index error.
     */
    public enum Language {

        pt(menuLanguages[0]),
        en(menuLanguages[1]),
        es(menuLanguages[2]);

        private final String label;

        Language(String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    private String carrier, model, osVersion, serialNumber, name, phoneNumber, macAddress, ip, buildNumber;
    private Date lastUpdate;
    private double latitude, longitude;
    /**
     * Public and not final, so it can be reassigned later, but the Language labels keep the
     * strings they read when the enum was first loaded.
     */
    public static String[] menuLanguages = AppContextHolder.getContext().getResources().getStringArray(R.array.menu_language);
    /**
     * Reads the resource array again on each call. Unlike the labels fixed into Language at class
     * load, the result follows the resources' configuration at the moment of the call.
     */
    public static String[] getMenuLanguages()
    {
        return AppContextHolder.getContext().getResources().getStringArray(R.array.menu_language);
    }
    /**
     * Null until setLanguage is called.
     */
    private Language language;

    public Language getLanguage() {
        return language;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        // Falls back to an all-zero serial when none has been set.
        if(this.serialNumber == null)
                return "000000000000000";
        return this.serialNumber;
    }

    /**
     * The stored user's cipher is keyed by this install's initialization vector (Config.iv, kept in
     * the preferences as "initializationVector"), which is the Device name.
     */
    public String getKey() {
        return this.name;
    }

    /**
     * Returns name, the same value as getKey, so setName changes both.
     */
    public String getIv() {
        return this.name;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getModel() {
        return model;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIp() {
        return ip;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
