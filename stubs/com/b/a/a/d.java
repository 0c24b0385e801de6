/*
 * android-async-http's FileAsyncHttpResponseHandler under the obfuscated name the code calls (see README
 * "Stand-ins"): the body is saved to a temporary file and handed on.
 */
package com.b.a.a;

import a.a.a.a.e_2;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

public class d extends FileAsyncHttpResponseHandler {

    public d(Context context) {
        super(context);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, File file) {
        a(statusCode, e_2.wrap(headers), file);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        a(statusCode, e_2.wrap(headers), throwable, file);
    }

    /** onSuccess */
    public void a(int statusCode, e_2[] headers, File file) {
    }

    /** onFailure */
    public void a(int statusCode, e_2[] headers, Throwable throwable, File file) {
    }
}
