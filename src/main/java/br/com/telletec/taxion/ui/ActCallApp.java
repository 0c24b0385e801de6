/*
 * Routes an incoming intent by reading a screen code from the "typeScreen" extra and a ride id
 * from "corridaID", then either broadcasts them to ActMain's broadcast action or starts ActMain.
 * When App reports ready, codes "C", "A", "P" and "H" each map to one notification type, offline
 * mode picking the refresh variant for "C", "A" and "H", and the activity finishes without showing
 * content. When App is not ready, ActMain is launched in a new task with both extras forwarded. A
 * null or other code shows a short non-cancelable loading dialog before closing.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;

import br.com.telletec.taxion.R;

public class ActCallApp extends Activity {

    private ProgressDialog progressDialog;
    private String tag = ActCallApp.class.getSimpleName();

    /**
     * Shows a non-cancelable progress dialog, then a background thread waits 600 ms and closes
     * both the dialog and the activity; an interrupt only shortens the wait.
     */
    private void showLoadingThenExit() {
        this.progressDialog = new
                ProgressDialog(this, R.style.TaxiOnDialogStyle);
        this.progressDialog.setMessage(AppContextHolder.getContext().getString(R.string.message_initialization_message));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();

        Thread logoTimer = new Thread() {
            public void run() {
                try {
                    sleep(600);
                } catch (InterruptedException e) {
                }
                progressDialog.dismiss();
                finish();
                onDestroy();
            }
        };
        logoTimer.start();
    }

    private void sendRideBroadcast(String rideID) {
        // setPackage restricts delivery to receivers in this app; the notification type goes under
        // "type" and the ride id under "value", the same layout every send method here uses.
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.RIDE);
        intent.putExtra("value", rideID);
        sendBroadcast(intent);
    }

    private void openMainScreen(String typeScreen, String rideID) {
        Intent intent = new Intent(this, ActMain.class);
        intent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK with MULTIPLE_TASK starts ActMain in a separate task; "returnService" is set to
        // true and both extras are passed on as received, including null.
        intent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("returnService", true);
        intent.putExtra("typeScreen", typeScreen);
        intent.putExtra("corridaID", rideID);

        startActivity(intent);
        finish();
    }

    private void sendRefreshRideBroadcast(String rideID) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.REFRESH_RIDE);
        intent.putExtra("value", rideID);
        sendBroadcast(intent);
    }

    private void sendRatingBroadcast(String rideID) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.RATING);
        intent.putExtra("value", rideID);
        sendBroadcast(intent);
    }

    private void sendRefreshRatingBroadcast(String rideID) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.REFRESH_RATING);
        intent.putExtra("value", rideID);
        sendBroadcast(intent);
    }

    private void sendChatBroadcast(String rideID) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.CHAT);
        intent.putExtra("value", rideID);
        sendBroadcast(intent);
    }

    private void sendRefreshChatBroadcast(String rideID) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.REFRESH_CHAT);
        intent.putExtra("value", rideID);
        sendBroadcast(intent);
    }

    private void sendOsFinishedBroadcast(String osId) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.OS_FINISHED);
        intent.putExtra("value", osId);
        sendBroadcast(intent);
    }

    /**
     * Sends the same OS_FINISHED type as sendOsFinishedBroadcast, so for code "P" the offline and
     * online branches broadcast identical intents.
     */
    private void sendFinishedBroadcast(String osId) {
        Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.OS_FINISHED);
        intent.putExtra("value", osId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a 32-bit RGBA window format before anything is drawn.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        try {
            Intent intent = getIntent();
            String typeScreen = intent.getStringExtra("typeScreen");

            // Only a ready app gets broadcasts; otherwise the extras are handed to a newly started
            // ActMain instead.
            if (App.isReady()) {
                if (typeScreen != null && typeScreen.equals("C")) {
                    if (App.isOffline()) {
                        sendRefreshRideBroadcast(intent.getStringExtra("corridaID"));
                    } else {
                        sendRideBroadcast(intent.getStringExtra("corridaID"));
                    }
                } else if (typeScreen != null && typeScreen.equals("A")) {
                    if (App.isOffline()) {
                        sendRefreshRatingBroadcast(intent.getStringExtra("corridaID"));
                    } else {
                        sendRatingBroadcast(intent.getStringExtra("corridaID"));
                    }
                } else if (typeScreen != null && typeScreen.equals("P")) {
                    if (App.isOffline()) {
                        sendFinishedBroadcast(intent.getStringExtra("corridaID"));
                    } else {
                        sendOsFinishedBroadcast(intent.getStringExtra("corridaID"));
                    }
                } else if (typeScreen != null && typeScreen.equals("H")) {
                    if (App.isOffline()) {
                        sendRefreshChatBroadcast(intent.getStringExtra("corridaID"));
                    } else {
                        sendChatBroadcast(intent.getStringExtra("corridaID"));
                    }
                    // Only the "H" branch clears both extras from the intent, so getIntent() no
                    // longer carries them afterwards.
                    getIntent().removeExtra("typeScreen");
                    getIntent().removeExtra("corridaID");
                } else {
                    // A null or unmatched code ends here; returning skips the finish below because
                    // the timer thread finishes the activity after its delay.
                    showLoadingThenExit();
                    return;
                }
                
                // Each matched code closes the activity immediately after its broadcast.
                finish();
            } else {
                openMainScreen(intent.getStringExtra("typeScreen"), intent.getStringExtra("corridaID"));
            }

        } catch (Exception e) {
            // Any exception is only logged under the class's simple name.
            Log.e(tag, e.getMessage());
        }
    }

}
