/*
 * Stand-in for Google Play services Places' place picker (a server-backed service that is not served for the support
 * library; see README "Stand-ins"). The code only constructs its IntentBuilder; nothing of it is called.
 */
package com.google.android.gms.location.places.ui;

public final class PlacePicker {

    public static final class IntentBuilder {
    }
}
