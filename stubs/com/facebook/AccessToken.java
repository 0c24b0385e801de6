/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): the access token a log-in
 * gives, here holding the Facebook account itself. A run or test signs the device's Facebook account in
 * with signIn(id, email, name); without one, a log-in is cancelled, as when the user backs out.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken signedIn;

    final String userId;
    final String email;
    final String name;

    private AccessToken(String userId, String email, String name) {
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    /** The Facebook account on the device (email may be null: not shared); a null id signs it out. */
    public static void signIn(String userId, String email, String name) {
        signedIn = userId == null ? null : new AccessToken(userId, email, name);
    }

    public static AccessToken signedIn() {
        return signedIn;
    }
}
