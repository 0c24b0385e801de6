/*
 * The HTTP client library's StringEntity under the obfuscated name the code calls (see README "Stand-ins").
 */
package a.a.a.a.g;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.entity.StringEntity;

public class h extends StringEntity {

    public h(String body) throws UnsupportedEncodingException {
        super(body);
    }
}
