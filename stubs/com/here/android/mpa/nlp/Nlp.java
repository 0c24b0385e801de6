/*
 * Stand-in for the map SDK's Nlp: only its Reply, the answer a host gives to an event it may
 * handle itself.
 */
package com.here.android.mpa.nlp;

public class Nlp {

    public enum Reply {
        /** The host leaves it to the voice commands. */
        PROCEED,
        /** The host handled it. */
        CONSUMED
    }
}
