/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): FacebookRequestError, a Graph request's error.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
