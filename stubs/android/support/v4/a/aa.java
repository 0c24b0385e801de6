/*
 * The support library's NotificationCompat under the obfuscated name the code calls (see README "Stand-ins"):
 * aa.c is its Builder and aa.b its BigTextStyle, handing on to the real android.support.v4.app.NotificationCompat.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class aa {

    /** NotificationCompat.Builder */
    public static class c extends NotificationCompat.Builder {

        public c(Context context) {
            super(context);
        }

        /** setSmallIcon */
        public c a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public c a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** setColor */
        public c b(int argb) {
            setColor(argb);
            return this;
        }

        /** setContentText */
        public c b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** setTicker */
        public c c(CharSequence text) {
            setTicker(text);
            return this;
        }

        /** setStyle */
        public c a(NotificationCompat.Style style) {
            setStyle(style);
            return this;
        }

        /** setAutoCancel */
        public c a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** setSound */
        public c a(Uri sound) {
            setSound(sound);
            return this;
        }

        /** setContentIntent */
        public c a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** build */
        public Notification a() {
            return build();
        }
    }

    /** NotificationCompat.BigTextStyle */
    public static class b extends NotificationCompat.BigTextStyle {

        /** bigText */
        public b a(CharSequence text) {
            bigText(text);
            return this;
        }
    }
}
