/*
 * android-async-http's RequestParams under the obfuscated name the code calls (see README "Stand-ins").
 */
package com.b.a.a;

import com.loopj.android.http.RequestParams;

public class l extends RequestParams {

    /** put */
    public void a(String key, String value) {
        put(key, value);
    }
}
