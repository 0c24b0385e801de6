/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): FacebookException.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
