/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): AppInviteDialog. Shown invites are kept, as the
 * invite service would get them.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.List;

public class AppInviteDialog {

    /** The invites shown, oldest first. */
    public static final List<AppInviteContent> shown = new ArrayList<>();

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        shown.add(content);
    }
}
