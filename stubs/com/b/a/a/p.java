/*
 * android-async-http's TextHttpResponseHandler under the obfuscated name the code calls (see README
 * "Stand-ins"): the body is handed on as text.
 */
package com.b.a.a;

import a.a.a.a.e;
import a.a.a.a.e_2;

import java.io.UnsupportedEncodingException;

public class p extends c {

    @Override
    public void a(int statusCode, e[] headers, byte[] responseBody) {
        a(statusCode, headers, text(responseBody));
    }

    @Override
    public void a(int statusCode, e[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, headers, text(responseBody), error);
    }

    /** onSuccess */
    public void a(int statusCode, e[] headers, String responseString) {
    }

    /** onFailure */
    public void a(int statusCode, e[] headers, String responseString, Throwable error) {
        a(statusCode, (e_2[]) headers, responseString, error);
    }

    /** onFailure, under the second header name */
    public void a(int statusCode, e_2[] headers, String responseString, Throwable error) {
    }

    String text(byte[] body) {
        if (body == null) return null;
        try {
            return new String(body, getCharset());
        } catch (UnsupportedEncodingException ex) {
            return new String(body);
        }
    }
}
