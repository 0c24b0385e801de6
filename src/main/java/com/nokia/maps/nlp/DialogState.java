/*
 * Shows one notification with a single line of text for the voice commands and removes it on
 * request. On Android 8 and later show() first creates a low-importance channel and builds the
 * notification on it. Every call uses the same fixed id, so a new text replaces the old one and
 * dismiss() clears it.
 */
package com.nokia.maps.nlp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification that shows what the voice commands say or do, e.g. that they are listening.
 */
class DialogState {
    private static final String CHANNEL = "nlp_replies";
    /**
     * A fixed id so each show() replaces the notification in place and dismiss() knows which one
     * to cancel.
     */
    private static final int ID = 0x4e4c50;
    private final Context context;

    DialogState(Context context) {
        this.context = context;
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void show(String text) {
        Notification.Builder builder;
        // Channels exist from API 26; createNotificationChannel is called on every show, and
        // asking again for an existing channel id does not create a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL, "Voice commands", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Not ongoing, so the user can swipe it away.
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle(text).setOngoing(false);
        manager().notify(ID, builder.build());
    }

    void dismiss() {
        manager().cancel(ID);
    }
}
