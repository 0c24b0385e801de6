/*
 * Stand-in for Google Play services Places' autocomplete widget (a server-backed service that is not served for the support
 * library; see README "Stand-ins"). Under the obfuscated names the code constructs; nothing of it is called.
 */
package com.google.android.gms.location.places.a;

public final class a_2 {

    public static final class a_3 {
    }
}
