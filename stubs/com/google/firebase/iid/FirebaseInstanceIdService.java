/*
 * Stand-in for Firebase instance id (a push server; see README "Stand-ins"): the service told of a new
 * registration token through onTokenRefresh, handed off the main thread when the INSTANCE_ID_EVENT
 * intent starts it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            public void run() {
                onTokenRefresh();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
