/*
 * Stand-in for Google Play services GoogleApiAvailability (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class f {

    private static final f INSTANCE = new f();

    /** getInstance */
    public static f a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable */
    public int a(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /** isUserResolvableError */
    public boolean a(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** getErrorDialog */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }
}
