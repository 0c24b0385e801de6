/*
 * Sends one plain text message through the platform's default SmsManager with no sent or delivery
 * reports, returning false when Checks.hasText rejects the number, the text is null, or sending
 * throws.
 */
package com.nokia.maps.nlp;

import android.content.Context;
import android.telephony.SmsManager;

import com.nokia.maps.Log2;

/**
 * Text messages to the user's contacts.
 */
class SmsReceiver {

    static boolean sendSms(Context context, String number, String text) {
        if (!Checks.hasText(number) || text == null) {
            return false;
        }
        try {
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
            return true;
        } catch (RuntimeException e) {
            Log2.e("here_nlp", "SMS to " + number + " FAILED: " + e);
            return false;
        }
    }
}
