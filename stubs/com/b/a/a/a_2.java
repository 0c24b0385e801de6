/*
 * android-async-http's AsyncHttpClient under the second obfuscated name the code calls (see README "Stand-ins").
 */
package com.b.a.a;

import com.loopj.android.http.AsyncHttpClient;

public class a_2 extends a {

    public a_2() {
        super();
    }

    a_2(AsyncHttpClient client) {
        super(client);
    }
}
