/*
 * The HTTP client library's Header under the second obfuscated name the code calls (see README
 * "Stand-ins"). The response handlers hand their headers on as e_2[], which fits both names.
 */
package a.a.a.a;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.ParseException;

public interface e_2 extends e {

    /** The client's headers under this name; null stays null. */
    static e_2[] wrap(final Header[] headers) {
        if (headers == null) return null;
        e_2[] wrapped = new e_2[headers.length];
        for (int i = 0; i < headers.length; i++) {
            final Header header = headers[i];
            wrapped[i] = new e_2() {
                public String getName() {
                    return header.getName();
                }

                public String getValue() {
                    return header.getValue();
                }

                public HeaderElement[] getElements() throws ParseException {
                    return header.getElements();
                }
            };
        }
        return wrapped;
    }
}
