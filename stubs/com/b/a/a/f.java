/*
 * android-async-http's JsonHttpResponseHandler under the obfuscated name the code calls (see README
 * "Stand-ins"): the body is parsed and handed on by its shape (object, array or text).
 */
package com.b.a.a;

import a.a.a.a.e;
import a.a.a.a.e_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class f extends p {

    @Override
    public void a(int statusCode, e[] headers, byte[] responseBody) {
        Object json;
        try {
            json = parse(text(responseBody));
        } catch (JSONException ex) {
            a(statusCode, headers, ex, (JSONObject) null);
            return;
        }
        if (json instanceof JSONObject) {
            a(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            a(statusCode, (e_2[]) headers, (JSONArray) json);
        } else if (json instanceof String) {
            a(statusCode, headers, (String) json, new JSONException("Response cannot be parsed as JSON data"));
        } else {
            a(statusCode, headers, new JSONException("Unexpected response type " + json), (JSONObject) null);
        }
    }

    @Override
    public void a(int statusCode, e[] headers, byte[] responseBody, Throwable error) {
        Object json;
        try {
            json = parse(text(responseBody));
        } catch (JSONException ex) {
            json = text(responseBody);
        }
        if (json instanceof JSONArray) {
            a(statusCode, (e_2[]) headers, error, (JSONArray) json);
        } else if (json instanceof String) {
            a(statusCode, headers, (String) json, error);
        } else {
            a(statusCode, headers, error, json instanceof JSONObject ? (JSONObject) json : null);
        }
    }

    private static Object parse(String body) throws JSONException {
        if (body == null) return null;
        String trimmed = body.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return new JSONTokener(trimmed).nextValue();
        }
        return trimmed.isEmpty() || trimmed.equals("null") ? null : trimmed;
    }

    /** onSuccess with an object */
    public void a(int statusCode, e[] headers, JSONObject response) {
        a(statusCode, (e_2[]) headers, response);
    }

    public void a(int statusCode, e_2[] headers, JSONObject response) {
    }

    /** onSuccess with an array */
    public void a(int statusCode, e_2[] headers, JSONArray response) {
    }

    /** onFailure with an object */
    public void a(int statusCode, e[] headers, Throwable error, JSONObject errorResponse) {
        a(statusCode, (e_2[]) headers, error, errorResponse);
    }

    public void a(int statusCode, e_2[] headers, Throwable error, JSONObject errorResponse) {
    }

    /** onFailure with an array */
    public void a(int statusCode, e_2[] headers, Throwable error, JSONArray errorResponse) {
    }
}
