/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): GraphRequest. The "me" request answers, on the
 * caller's Looper, with the signed-in account's id, name and e-mail.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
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
                    callback.onCompleted(me, new GraphResponse(null));
                } catch (Exception ex) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(ex.getMessage())));
                }
            }
        });
    }
}
