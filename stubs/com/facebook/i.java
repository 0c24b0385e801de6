/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): FacebookException under the obfuscated name the
 * code calls.
 */
package com.facebook;

public class i extends RuntimeException {

    public i(String message) {
        super(message);
    }
}
