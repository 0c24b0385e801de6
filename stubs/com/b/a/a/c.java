/*
 * android-async-http's AsyncHttpResponseHandler under the obfuscated name the code calls (see README
 * "Stand-ins"): the real handler's callbacks are handed on to the a(...) methods the code overrides.
 */
package com.b.a.a;

import a.a.a.a.e;
import a.a.a.a.e_2;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class c extends AsyncHttpResponseHandler {

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        a(statusCode, e_2.wrap(headers), responseBody);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, e_2.wrap(headers), responseBody, error);
    }

    /** onSuccess */
    public void a(int statusCode, e[] headers, byte[] responseBody) {
    }

    /** onFailure */
    public void a(int statusCode, e[] headers, byte[] responseBody, Throwable error) {
    }
}
