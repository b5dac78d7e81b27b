/*
 * Receives SMS broadcasts, rebuilds each message from its PDU, and passes the body of every
 * message whose sender address contains the fixed number to the listener set with bindListener.
 * When no listener is bound, matching messages are dropped.
 */
package com.tallabex.charjane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Static, so a listener bound once is kept across the separate receiver instances that handle
     * each broadcast.
     */
    private static SmsListener mListener;


    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getExtras();

        // The pdus extra holds one byte array per message part. Each part is decoded and checked
        // separately.
        Object[] pdus = (Object[]) data.get("pdus");

        for (int i = 0; i < pdus.length; i++) {

            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);

            if (smsMessage.getDisplayOriginatingAddress().contains("9000000000"))
            {
                String messageBody = smsMessage.getMessageBody();
                if (mListener != null) mListener.messageReceived(messageBody);
            }

        }
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
    public static void StopSMSListener() {

    }
}
