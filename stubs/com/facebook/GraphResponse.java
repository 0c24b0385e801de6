/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): GraphResponse.
 */
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    /** null when the request went through */
    public FacebookRequestError getError() {
        return error;
    }
}
