/*
 * Receives incoming SMS broadcasts and takes the first message. On a worker thread, it checks
 * whether the body is an access-code message. If so, it extracts the code and starts the SerSms
 * service with it under a wake lock. Exceptions thrown on the receiving thread are logged and not
 * rethrown.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "SmsBroadcastReceiver";

    /**
     * All three phrases must appear in the upper-cased body, with CODIGO accepted with or without
     * its accent. The code is the text after the first 17 characters, up to the next space.
     */
    private void forwardCode(final Context context, final String message, final String number) {
        try {
            new Thread() {
                @Override
                public void run() {
                    if (message.toUpperCase().contains("TAXION") && (message.toUpperCase().contains("UTILIZE O CODIGO") || message.toUpperCase().contains("UTILIZE O C\u00d3DIGO")) && message.toUpperCase().contains("LIBERAR SEU ACESSO")) {
                        final String code = message.substring(17);
                        final String verificationKey = code.substring(0, code.indexOf(" "));

                        Intent i = new Intent();
                        i.putExtra("code", verificationKey);
                        ComponentName comp = new ComponentName(App.getContext().getPackageName(), SerSms.class.getName());
                        // startWakefulService holds a wake lock until the service calls
                        // completeWakefulIntent.
                        WakefulBroadcastReceiver.startWakefulService(App.getContext(), i.setComponent(comp));
                        setResultCode(Activity.RESULT_OK);
                    }
                }
            }.start();
        } catch (Exception e) {
            Log.e(TAG, "newSMS: "+e.getMessage());
        }
    }



    /**
     * Turns the 'pdus' extra into SmsMessage objects. A missing extra throws, and an empty one
     * returns null.
     */
    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object pdus[] = (Object[]) intent.getSerializableExtra("pdus");
        byte content[][] = new byte[pdus.length][];
        for(int i=0; i<pdus.length; i++) {
            content[i] = (byte[])pdus[i];
        }
        byte pdu[][] = new byte[content.length][];
        if (pdu == null) {
            return null;
        }
        int pduCount = pdu.length;
        if (pduCount == 0) {
            return null;
        }
        SmsMessage msgs[] = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdu[i] = content[i];
            msgs[i] = SmsMessage.createFromPdu(pdu[i]);
            final String sender = msgs[0].getDisplayOriginatingAddress();

            Log.d(TAG, "getMessagesFromIntent: SMS Mensagem "+sender);
        }
        return msgs;
    }

    public SmsMessage getFirstMessage(Intent intent) {
        SmsMessage[] messages = getMessagesFromIntent(intent);
        // Returns null when no PDUs were present.
        return messages != null ? messages[0] : null;
    }

    /**
     * Only the body of the first PDU is examined, so a multipart message is checked by its first
     * part alone.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String senderPhoneNumber;
        try {
            final SmsMessage message = getFirstMessage(intent);
            senderPhoneNumber = message.getDisplayOriginatingAddress();

            forwardCode(context, message.getDisplayMessageBody(), senderPhoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "onReceive: "+e.getMessage());
        }

    }
}
