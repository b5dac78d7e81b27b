/*
 * Sends queued text messages on the IntentService worker thread. Each intent carries, under the
 * "extra.list" key, a serialized list of maps with "PhoneNumber", "Message" and "Id"; each map is
 * sent through the default SmsManager and then marked sent in DatabaseManager by its Id.
 */
package com.tallabex.charjane;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SMSSender extends IntentService {

    final Handler handler = new Handler();
    private final String TAG = "SendSMS";
    DatabaseManager mydb;
    public SMSSender(){
        super("SMSSender");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        mydb = new DatabaseManager(getBaseContext());

        ArrayList<HashMap<String, String>> Lists = (ArrayList<HashMap<String, String>>) workIntent.getSerializableExtra(EXTRA_MESSAGE_MOBILE_LIST);
        sendSMS(Lists);
        Log.i(TAG, "first: ");
    }

    private static class IDGenerator {
        private static final AtomicInteger counter = new AtomicInteger();

        public static int nextValue() {
            return counter.getAndIncrement();
        }
    }

    private void sendSMS(ArrayList<HashMap<String, String>> Lists) {
        SmsManager sms = SmsManager.getDefault();
        for (HashMap<String, String> row : Lists) {
            // No sent or delivery intents are passed, so a row is marked as soon as the message is
            // handed to SmsManager, not on confirmed delivery.
            sms.sendTextMessage(row.get("PhoneNumber"), null, row.get("Message"), null, null);
            mydb.IsSendSMS(row.get("Id"));
        }
    }

    public static final String EXTRA_RECEIVERS = "extra.receivers";
    public static final String EXTRA_MESSAGE = "extra.message";
    public static final String EXTRA_MESSAGE_MOBILE_LIST = "extra.list";
    public static final String INTENT_MESSAGE_SENT = "message.sent";
    public static final String INTENT_MESSAGE_DELIVERED = "message.delivered";
}
