/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a push service; see README
 * "Stand-ins"): a push arrives as the MESSAGING_EVENT intent that starts the service, its extras the
 * message's data, and is handed to onMessageReceived off the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            public void run() {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
