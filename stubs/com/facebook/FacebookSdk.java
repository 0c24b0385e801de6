/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): keeps the application
 * context it was initialized with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
