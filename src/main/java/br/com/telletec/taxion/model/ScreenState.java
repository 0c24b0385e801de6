/*
 * Records how a screen should look at a given moment: which screen and section show, the view
 * mode, several visibility and permission flags, and a message. It is a mutable holder that
 * callers fill through setters and read back, and nothing here keeps the flags consistent with one
 * another.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ScreenState implements Serializable {

    private ViewMode viewMode;
    /**
     * Only screen has a default, LOADING, so a fresh state reads as loading. viewMode and section
     * start null, and every flag starts false.
     */
    private Screen screen = Screen.LOADING;
    private Section section;
    /**
     * mapVisible and detailsVisible are stored apart from viewMode, so setting viewMode to MAP
     * does not turn mapVisible on.
     */
    private boolean mapVisible;
    private boolean detailsVisible;
    private boolean statusVisible;
    private boolean ratingVisible;
    private boolean cancelEnabled;
    private boolean scheduled;
    private boolean readOnly;
    private String message;

    /**
     * AccessState and ListFilter are declared here for callers, but no field of this class stores
     * them.
     */
    public enum AccessState {
        FIRST_ACCESS, NONE, NO_OS, YES_OS, TIME_OUT
    }

    public enum ViewMode {
        GONE, DETAILS, MAP
    }

    public enum Screen {
        AWAITING_DISPATCH, MAPS, HISTORY, LOADING, SCHEDULED
    }

    /**
     * Section and ViewMode both have a GONE constant, but they are separate enum types, so the two
     * never compare equal.
     */
    public enum Section {
        ACTION, STATUS, GONE, PAYPAL, RATING
    }

    public enum ListFilter {
        ONGOING, HISTORY, NONE
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
    }

    public boolean getCancelEnabled() {
        return this.cancelEnabled;
    }

    public void setRatingVisible(boolean ratingVisible) {
        this.ratingVisible = ratingVisible;
    }

    public boolean getRatingVisible() {
        return this.ratingVisible;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean getScheduled() {
        return this.scheduled;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean getReadOnly() {
        return this.readOnly;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    public Section getSection() {
        return this.section;
    }

    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
    }

    public void setStatusVisible(boolean statusVisible) {
        this.statusVisible = statusVisible;
    }

    public boolean getMapVisible() {
        return mapVisible;
    }

    public boolean getDetailsVisible() {
        return detailsVisible;
    }

    public boolean getStatusVisible() {
        return this.statusVisible;
    }

    public ViewMode getViewMode() {
        return this.viewMode;
    }

    public String getMessage() {
        return this.message;
    }
}
