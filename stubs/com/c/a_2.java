/*
 * Stand-in for the Base64 helper the code calls as com.c.a_2 (not served by any registry; see README
 * "Stand-ins"): hands on to Android's Base64.
 */
package com.c;

import android.util.Base64;

public class a_2 {

    /** Decodes Base64 text with Android's Base64 flags. */
    public static byte[] a(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
