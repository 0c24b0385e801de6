/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): the log-in's LoginResult under the obfuscated
 * name the code calls.
 */
package com.facebook.c;

import com.facebook.AccessToken;

public class k {

    private final AccessToken token;

    k(AccessToken token) {
        this.token = token;
    }

    /** getAccessToken */
    public AccessToken a() {
        return token;
    }
}
