/*
 * android-async-http's AsyncHttpClient under the obfuscated name the code calls (see README "Stand-ins"):
 * hands each call on to the real client.
 */
package com.b.a.a;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;

public class a {

    private final AsyncHttpClient client;

    public a() {
        this(new AsyncHttpClient());
    }

    a(AsyncHttpClient client) {
        this.client = client;
    }

    /** setTimeout */
    public void a(int timeout) {
        client.setTimeout(timeout);
    }

    /** post; with no handler the answer is dropped (the real client refuses a null handler) */
    public void a(Context context, String url, HttpEntity entity, String contentType, ResponseHandlerInterface handler) {
        client.post(context, url, entity, contentType, handler != null ? handler : new BlackholeHttpResponseHandler());
    }

    /** get */
    public void a(String url, ResponseHandlerInterface handler) {
        client.get(url, handler);
    }

    /** get with query parameters */
    public void a(String url, l params, ResponseHandlerInterface handler) {
        client.get(url, params, handler);
    }
}
