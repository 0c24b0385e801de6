/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): GraphResponse under the obfuscated name the code
 * calls.
 */
package com.facebook;

public class r {

    private final i error;

    r(i error) {
        this.error = error;
    }

    /** getError: null when the request went through */
    public i a() {
        return error;
    }
}
