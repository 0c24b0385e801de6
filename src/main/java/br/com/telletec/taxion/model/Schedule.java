/*
 * Groups a list of time slots with one long timestamp. The list starts empty, and setSlots swaps
 * in the caller's list by reference, not as a copy.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Schedule implements Serializable {

    private ArrayList<TimeSlot> slots = new ArrayList<>();
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setSlots(ArrayList<TimeSlot> slots) {
        this.slots = slots;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<TimeSlot> getSlots() {
        return this.slots;
    }
}
