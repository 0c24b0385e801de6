/*
 * Stand-in for Firebase instance id (a push server; see README "Stand-ins"): the service told of a new
 * registration token through onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
