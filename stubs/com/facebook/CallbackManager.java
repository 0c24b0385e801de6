/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): CallbackManager under its
 * real name. The stand-in's log-in answers at once, so no activity result is ever pending here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager extends e {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }

                public boolean a(int requestCode, int resultCode, Intent data) {
                    return onActivityResult(requestCode, resultCode, data);
                }
            };
        }
    }
}
