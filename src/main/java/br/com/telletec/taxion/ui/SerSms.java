/*
 * Relays a code carried by each incoming intent as a broadcast on ACTION, limited to this app's
 * package. Intents are handled one at a time on the IntentService worker thread. After each
 * broadcast it tells SmsBroadcastReceiver that the wakeful intent is complete.
 */
package br.com.telletec.taxion.ui;

import android.app.IntentService;
import android.content.Intent;

import br.com.telletec.taxion.R;

public class SerSms extends IntentService {
    /**
     * Built from the lowercased business code when the class is first loaded, so AppContextHolder
     * must already hold a context then.
     */
    public static final String ACTION = "br.com.telletec.taxion."+ AppContextHolder.getContext().getString(R.string.code_business).toLowerCase()+".sms";
    /**
     * Created once in onCreate and reused for every intent; each putExtra overwrites the previous
     * code.
     */
    private Intent broadcastIntent;

    public SerSms() {
        super(SerSms.class.getSimpleName());
    }

    private void broadcastCode(String code) {
        broadcastIntent.putExtra("code", code);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastIntent = new Intent(ACTION);
        broadcastIntent.setPackage(getPackageName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry extras; a missing "code" is broadcast as null.
        // completeWakefulIntent comes after the broadcast, so the wakeful hold lasts until the
        // code has been sent.
        broadcastCode(intent.getExtras().getString("code"));
        SmsBroadcastReceiver.completeWakefulIntent(intent);
    }
}
