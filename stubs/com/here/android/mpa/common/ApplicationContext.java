/*
 * Stand-in for the map SDK's ApplicationContext: the Android context the map engine starts with.
 */
package com.here.android.mpa.common;

import android.content.Context;

public class ApplicationContext {

    final Context context;

    public ApplicationContext(Context context) {
        this.context = context;
    }
}
