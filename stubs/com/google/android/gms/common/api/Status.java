/*
 * Stand-in for Google Play services Status (a server-backed service that is not served for the support
 * library; see README "Stand-ins"): a result status.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
