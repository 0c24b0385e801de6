/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): the log-in manager under the
 * obfuscated name the code calls. A log-in answers on the caller's Looper: success with the Facebook
 * account signed in on the device (AccessToken.signIn), or cancel when there is none.
 */
package com.facebook.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.e;
import com.facebook.g;

import java.util.Collection;

public class i {

    private static final i instance = new i();

    private g<k> callback;

    /** getInstance */
    public static i a() {
        return instance;
    }

    /** registerCallback */
    public void a(e callbackManager, g<k> callback) {
        this.callback = callback;
    }

    /** logInWithReadPermissions */
    public void a(Activity activity, Collection<String> permissions) {
        final g<k> target = callback;
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken account = AccessToken.signedIn();
                if (account == null) {
                    target.a();
                } else {
                    target.a(new k(account));
                }
            }
        });
    }

    /** logOut: the stand-in keeps no session between log-ins, so there is nothing to drop */
    public void b() {
    }
}
