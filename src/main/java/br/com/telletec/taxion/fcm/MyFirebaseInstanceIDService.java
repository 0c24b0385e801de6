/*
 * Reacts to a refreshed Firebase messaging token: it reads the new token and logs it, then, only
 * when the saved settings hold an account, has a LoginManager built on the app-wide context sync
 * the device token.
 */
package br.com.telletec.taxion.fcm;

import android.util.Log;

import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppContextHolder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String logTag = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(logTag, "Refreshed token: " + refreshedToken);

        if (App.getSettings().getAccount() != null) {
            LoginManager manager = new LoginManager(AppContextHolder.getContext());
            manager.syncDeviceToken();
        }
    }
}
