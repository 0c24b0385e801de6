/*
 * android-async-http's SyncHttpClient under the obfuscated name the code calls (see README "Stand-ins"):
 * for threads without a Looper; answers before the call returns.
 */
package com.b.a.a;

import com.loopj.android.http.SyncHttpClient;

public class o extends a_2 {

    public o() {
        super(new SyncHttpClient());
    }
}
