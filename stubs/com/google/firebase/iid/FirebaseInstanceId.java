/*
 * Stand-in for Firebase instance id (a push server; see README "Stand-ins"): the registration token is
 * generated locally and kept until deleteInstanceId, after which the next getToken makes a new one (what
 * the push server does on a refresh).
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final SecureRandom random = new SecureRandom();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            token = hex.toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }
}
