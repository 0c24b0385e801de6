/*
 * Describes one time window: a start and an end as longs, a display label, a Date and a count, all
 * stored as given.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

public class TimeSlot implements Serializable {

    /**
     * Nothing checks that startTime is not after endTime, and the longs are not tied to date;
     * callers must keep them consistent.
     */
    private long startTime, endTime;
    private String label;
    /**
     * Both the constructor and setDate keep the Date by reference, so changing the caller's Date
     * later changes this slot.
     */
    private Date date;
    private int count;

    public TimeSlot() {
    }

    public TimeSlot(long startTime, long endTime, String label, Date date, int count) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
        this.date = date;
        this.count = count;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getLabel() {
        return label;
    }

    public Date getDate() {
        return this.date;
    }

    public int getCount() {
        return this.count;
    }
}
