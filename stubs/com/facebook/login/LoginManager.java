/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): the log-in manager. A log-in
 * answers on the caller's Looper: success with the Facebook account signed in on the device
 * (AccessToken.signIn), or cancel when there is none.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken account = AccessToken.signedIn();
                if (account == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(account));
                }
            }
        });
    }

    /** The stand-in keeps no session between log-ins, so there is nothing to drop. */
    public void logOut() {
    }
}
