/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): GraphRequest under the obfuscated name the code
 * calls. The "me" request answers, on the caller's Looper, with the signed-in account's id, name and
 * e-mail.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class o {

    /** GraphJSONObjectCallback */
    public interface c {
        void a(JSONObject object, r response);
    }

    private final AccessToken token;
    private final c callback;
    private Bundle parameters = new Bundle();

    private o(AccessToken token, c callback) {
        this.token = token;
        this.callback = callback;
    }

    /** newMeRequest */
    public static o a(AccessToken token, c callback) {
        return new o(token, callback);
    }

    /** setParameters */
    public void a(Bundle parameters) {
        this.parameters = parameters;
    }

    /** executeAsync */
    public void j() {
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    JSONObject me = new JSONObject();
                    me.put("id", token.userId);
                    me.put("name", token.name);
                    // Only the fields asked for; the e-mail only when the account shares it.
                    if (parameters.getString("fields", "email").contains("email") && token.email != null) {
                        me.put("email", token.email);
                    }
                    callback.a(me, new r(null));
                } catch (Exception ex) {
                    callback.a(null, new r(new i(ex.getMessage())));
                }
            }
        });
    }
}
