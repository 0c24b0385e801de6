/*
 * The HTTP client library's ByteArrayEntity under the obfuscated name the code calls (see README "Stand-ins").
 */
package a.a.a.a.g;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

public class d extends ByteArrayEntity {

    public d(byte[] body) {
        super(body);
    }
}
