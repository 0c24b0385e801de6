/*
 * Stand-in for the Facebook SDK (a sign-in service; see README "Stand-ins"): CallbackManager under the
 * obfuscated name the code calls. CallbackManager, the real name, extends it.
 */
package com.facebook;

import android.content.Intent;

public interface e {

    /** onActivityResult */
    boolean a(int requestCode, int resultCode, Intent data);

    /** CallbackManager.Factory */
    class a_2 {
        /** create */
        public static e a() {
            return CallbackManager.Factory.create();
        }
    }
}
