/*
 * Turns each incoming Firebase data message into either an in-app broadcast or a system
 * notification. onMessageReceived copies the payload's title, text, action and data keys into a
 * Contact's name, phone, email and document fields. It then picks a route from the action code and
 * the app state read from App: for C, A and P an offline app gets a refresh broadcast and mode 1
 * gets a live one, while H is dropped when paused and otherwise also fires an ALERT_DISPATCH
 * broadcast. Anything left over, including a missing action, ends in showNotification, and every
 * broadcast is bound to this app's package.
 */
package br.com.telletec.taxion.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Contact;
import br.com.telletec.taxion.ui.ActCallApp;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Contact c = new Contact();
        if (remoteMessage.getData() != null) {
            c.setName(remoteMessage.getData().get("title"));
            c.setPhone(remoteMessage.getData().get("text"));
            c.setEmail(remoteMessage.getData().get("action"));
            c.setDocument(remoteMessage.getData().get("data"));
            // Without an action code there is nothing to route, so the message only becomes a
            // notification; this null check must come first because every later test calls equals
            // on the action.
            if (c.getEmail() == null) {
                showNotification(c);
                return;
            }

            // Within each code the offline test runs before the mode test, so an app that is both
            // offline and in mode 1 gets the refresh variant; e.g. action C with data 12 and text
            // abc while offline sends REFRESH_RIDE with value 12 and value2 abc.
            if (c.getEmail().equals("C") && App.isOffline()) {
                broadcastRefreshRide(c.getDocument(), c.getPhone());
                return;
            }
            if (c.getEmail().equals("C") && App.getMode() == 1) {
                broadcastRide(c.getDocument());
                return;
            }

            if (c.getEmail().equals("A") && App.isOffline()) {
                broadcastRefreshRating(c.getDocument());
                return;
            }
            if (c.getEmail().equals("A") && App.getMode() == 1) {
                broadcastRating(c.getDocument());
                return;
            }

            if (c.getEmail().equals("P") && App.isOffline()) {
                broadcastOsFinishedRefresh(c.getDocument());
                return;
            }
            if (c.getEmail().equals("P") && App.getMode() == 1) {
                broadcastOsFinished(c.getDocument());
                return;
            }

            // A chat message that arrives while App reports paused is dropped with no broadcast
            // and no notification.
            if (c.getEmail().equals("H") && App.isPaused()) {
                return;
            }
            if (c.getEmail().equals("H") && App.isOffline()) {
                broadcastRefreshChat(c.getDocument());
                // Besides the chat broadcast, a separate ALERT_DISPATCH broadcast goes out,
                // limited to this package.
                Intent pushNotification = new Intent("ALERT_DISPATCH").setPackage(getPackageName());
                sendBroadcast(pushNotification);
                return;
            }
            if (c.getEmail().equals("H") && App.getMode() == 1) {
                broadcastChat(c.getDocument());
                Intent pushNotification = new Intent("ALERT_DISPATCH").setPackage(getPackageName());
                sendBroadcast(pushNotification);
                return;
            }
            // Reached by unknown codes, and by known codes when the app is neither offline nor in
            // mode 1 (for H, also not paused).
            showNotification(c);
        }
    }

    /**
     * Builds one tappable notification that opens ActCallApp with the action code as typeScreen
     * and, for the four routed codes, the data value as corridaID; the title comes from the
     * message title, and the body, ticker and expanded text from the message text.
     */
    private void showNotification(Contact c) {
        Intent callScreenIntent = new Intent(this, ActCallApp.class);

        callScreenIntent.putExtra("typeScreen", c.getEmail());

        if (c.getEmail() != null && (c.getEmail().equals("C") || c.getEmail().equals("A") || c.getEmail().equals("H") || c.getEmail().equals("P"))) {
            callScreenIntent.putExtra("corridaID", c.getDocument());
        }

        callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification rewrites the extras
        // of the single pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, callScreenIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        int ic_notification_smallicon = R.drawable.ic_launcher_notifications;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ic_notification_smallicon = R.drawable.ic_launcher_notifications_white;
        }

        builder.setSmallIcon(ic_notification_smallicon);
        builder.setContentTitle(c.getName());
        builder.setColor(ContextCompat.getColor(this, R.color.a_hover));
        builder.setTicker(c.getPhone());
        builder.setContentText(c.getPhone());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(c.getPhone()));
        builder.setAutoCancel(true);
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification));
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 453 makes each new notification replace the one still shown rather than
        // stack beside it.
        notificationManager.notify(453, builder.build());
    }

    /**
     * Only the ride refresh carries a second value, value2, taken from the message text; the other
     * helpers send just type and value to ActMain.broadcastAction.
     */
    private void broadcastRefreshRide(String data, String hash) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.REFRESH_RIDE);
        intent.putExtra("value", data);
        intent.putExtra("value2", hash);
        sendBroadcast(intent);
    }

    private void broadcastRide(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.RIDE);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }

    private void broadcastRating(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.RATING);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }

    private void broadcastRefreshRating(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.REFRESH_RATING);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }

    private void broadcastChat(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.CHAT);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }

    private void broadcastRefreshChat(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.REFRESH_CHAT);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }

    private void broadcastOsFinished(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.OS_FINISHED);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }

    private void broadcastOsFinishedRefresh(String data) {
        final Intent intent = new Intent(ActMain.broadcastAction).setPackage(getPackageName());
        intent.putExtra("type", ActMain.NotificationType.OS_FINISHED);
        intent.putExtra("value", data);
        sendBroadcast(intent);
    }
}
