/*
 * The HTTP client library's Header (cz.msebera.android.httpclient) under the obfuscated name the code
 * calls (see README "Stand-ins").
 */
package a.a.a.a;

import cz.msebera.android.httpclient.Header;

public interface e extends Header {
}
