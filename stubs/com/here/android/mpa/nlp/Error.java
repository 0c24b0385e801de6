/*
 * Stand-in for the map SDK's nlp.Error: the outcome of a voice command, with a text to tell the
 * user.
 */
package com.here.android.mpa.nlp;

public class Error {

    public static final Error NONE = new Error("");
    public static final Error FAILED = new Error("");

    private final String message;

    private Error(String message) {
        this.message = message;
    }

    /** An outcome of the kind of the given one, told with the message. */
    public static Error create(Error kind, String message) {
        return new Error(message);
    }

    public String getMessage() {
        return message;
    }
}
