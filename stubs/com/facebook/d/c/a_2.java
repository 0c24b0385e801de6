/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): AppInviteDialog under the obfuscated name the
 * code calls. Shown invites are kept, as the invite service would get them.
 */
package com.facebook.d.c;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    /** The invites shown, oldest first. */
    public static final List<com.facebook.d.b.a_2> shown = new ArrayList<>();

    /** canShow */
    public static boolean d() {
        return true;
    }

    /** show */
    public static void a(Activity activity, com.facebook.d.b.a_2 content) {
        shown.add(content);
    }
}
