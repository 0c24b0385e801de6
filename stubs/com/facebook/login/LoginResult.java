/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): the log-in's LoginResult.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken token;

    LoginResult(AccessToken token) {
        this.token = token;
    }

    public AccessToken getAccessToken() {
        return token;
    }
}
