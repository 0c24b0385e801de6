/*
 * Stand-in for Google Play services Api (server-backed services that are not served for the support
 * library; see README "Stand-ins"). Under the obfuscated name the code calls.
 */
package com.google.android.gms.common.api;

public class a_2 extends Api {

    public a_2(String name) {
        super(name);
    }
}
