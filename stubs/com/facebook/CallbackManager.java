/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): CallbackManager. The stand-in's
 * log-in answers at once, so no activity result is ever pending here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
