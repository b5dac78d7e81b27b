/*
 * Background service that raises notifications about debt and unread messages. onCreate connects a
 * socket.io client that listens for New_Notification and ID events. Each start command also posts
 * once to getBackgroundData and may notify from the reply. Both paths share the counts kept in
 * amount.dat and message.dat, and both send the session id from sessionid.dat to the server.
 * onDestroy disconnects the socket and broadcasts to SensorRestarterBroadcastReceiver, which
 * starts the service again.
 */
package com.tallabex.charjane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorService extends Service {
    private MediaPlayer soundPlayer;
    /**
     * Created in onCreate, which runs on the main thread, so it is bound to the main looper. The
     * socket listeners post their work through it instead of running it on the socket client's
     * thread.
     */
    public Handler handler;
    private NotificationManager notifManager;
    private String CHANNEL_ID = "channelId";

    private Socket mSocket;

    {
        // Runs when the service object is constructed, before onCreate, so mSocket already exists
        // when the listeners are registered.
        try {
            mSocket = IO.socket(API_Address.CHAT_SERVER_URL);
        } catch (URISyntaxException e) {
        }
    }

    @Override
    public void onCreate() {
        Err_Log.Save_Err_Log("BackgroungService", new String[]{"Create Service"});
        handler = new Handler();
        // Both listeners are registered before connect, so no event that arrives right after
        // connecting is missed.
        mSocket.on("New_Notification", onNewNotification);
        mSocket.on("ID", Identification);
        mSocket.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Err_Log.Save_Err_Log("BackgroungService", new String[]{"Start Service"});
        // Sends an empty JSON body. The reply is handled in Background_data.onPostExecute.
        new Background_data().execute(API_Address.getBackgroundData, new JSONObject());
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service calls onStartCommand again, which repeats the fetch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        try {
            mSocket.disconnect();
            // Ask the receiver to start the service again
            Intent broadcastIntent = new Intent(this, SensorRestarterBroadcastReceiver.class);
            Err_Log.Save_Err_Log("BackgroungService", new String[]{"Stop Service"});
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            Err_Log.Save_Err_Log("BackgroungService Stop Err", new String[]{e.getMessage()});
        }

        // super.onDestroy runs last, after the socket is closed and the restart broadcast is sent.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    /**
     * Same request pattern as the activity tasks, but the reply shape here is result, values and
     * typ. values holds a nested JSON string.
     */
    private class Background_data extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            JSONObject json = (JSONObject) params[1];
            String jstrRes;
            try {
                try {
                    jstrRes = HTTP_Response.HttpPost(url, json);
                } catch (JSONException e) {
                    // The fallbacks set result to false with typ "0", so onPostExecute shows no
                    // notification for a failed request.
                    jstrRes = "{\"result\":false,\"values\":\"خطا!\", \"typ\":\"0\"}";
                }
            } catch (IOException e) {
                jstrRes = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\", \"typ\":\"0\"}";
            }
            return jstrRes;
        }

        @Override
        protected void onPostExecute(String r) {
            try {

                JSONObject jobj_data = new JSONObject(r);
                boolean result = (boolean) jobj_data.get("result");
                String values = jobj_data.getString("values");
                String typ = jobj_data.getString("typ");
                if (result == true && !typ.equals("1100") && !typ.equals("1200")) {
                    // values is a JSON object encoded as a string, so it is parsed a second time.
                    JSONObject jobj_values = new JSONObject(values);
                    String amount = jobj_values.getString("amount");
                    String message = jobj_values.getString("message");
                    String amres = jobj_values.getString("amres");
                    String msres = jobj_values.getString("msres");

                    // Both counts are saved before amres and msres are checked, so the files are
                    // updated even when no notification follows.
                    fileIO.writeText("amount.dat", amount);
                    fileIO.writeText("message.dat", message);
                    // A notification is raised when either amres or msres is "0".
                    if (amres.equals("0") || msres.equals("0")) {
                        String Body = "";
                        String msg_count = fileIO.readFromFile("message.dat").trim();
                        String amount_count = fileIO.readFromFile("amount.dat").trim();

                        // How the body is built: amount "5000" with messages "3" gives the debt
                        // part, " و " and the unread part. Amount "0" with messages "3" gives only
                        // the unread part. Both "0" gives an empty body.
                        if (!amount_count.isEmpty() && !amount_count.equals("0"))
                            Body = "مبلغ بدهی: " + function_class.sep_adad(amount_count) + " ریال ";

                        // The joining word is added only when both the debt part and the message
                        // part are non-empty and nonzero.
                        if ((!msg_count.isEmpty() && !amount_count.isEmpty() && !amount_count.equals("0")) && !msg_count.equals("0")) {
                            Body += " و ";
                        }

                        if (!msg_count.isEmpty() && !msg_count.equals("0"))
                            Body += " پیام خوانده نشده: " + msg_count;
                        startNotification("شارژانه",
                                Body,
                                R.mipmap.sharjane_icon_round);
                    }

                }
            } catch (Exception e) {
                // Missing keys and non-boolean results end up here as well. They are logged, and
                // no notification is shown.
                Err_Log.Save_Err_Log("BackgroungService", new String[]{e.getMessage()});
            }
        }
    }

    /**
     * Builds a notification whose tap opens MainActivity with Dest set to payment. Errors are
     * logged instead of being thrown.
     */
    private void startNotification(String title, String MSG, int icon) {


        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("Dest", "payment");
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
            // and refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.InboxStyle inboxStyleBuilder = new NotificationCompat.InboxStyle().addLine(MSG);
            // The notification is tied to channel "1010", which is created further down for
            // Android O and later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "1010")
                    .setVibrate(new long[]{0, 100})
                    .setPriority(Notification.PRIORITY_MAX)
                    .setLights(Color.BLUE, 3000, 3000)
                    .setContentIntent(pendingIntent)
                    .setStyle(inboxStyleBuilder)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                    .setChannelId("1010")
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(MSG)
                    .setAutoCancel(true)
                    .setOngoing(true);


            NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // From Android O, sound, vibration and lights come from the channel. Creating a
            // channel with an id that already exists does not duplicate it. Older versions have no
            // channels, so the ringtone and a 500 ms vibration are played directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("1010", "sharjane_Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setLightColor(Color.BLUE);
                channel.enableLights(true);

                AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                channel.setSound(defaultSoundUri, att);

                channel.canShowBadge();
                channel.setShowBadge(true);
                notificationmanager.createNotificationChannel(channel);
            } else {
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), defaultSoundUri);
                r.play();
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(500);
            }

            // The fixed tag and id make each new notification replace the previous one instead of
            // stacking.
            notificationmanager.notify("1010", 1010, notificationBuilder.build());

        } catch (Exception e) {
            Err_Log.Save_Err_Log("BackgroungService", new String[]{e.getMessage()});
        }
    }


    /**
     * Called for each New_Notification event. The work is posted to the main-thread handler.
     */
    private Emitter.Listener onNewNotification = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On every event, a get_notification request with the stored session id is
                    // sent back before the payload is handled.
                    mSocket.emit("get_notification", fileIO.readFromFile("sessionid.dat").trim());
                    String Body = "";
                    try {
                        JSONObject jobj_values = new JSONObject(args[0].toString());
                        // typ "0" carries counts, and a zero count does not overwrite the saved
                        // file, so the last nonzero value is kept. For example, bedehi "0" leaves
                        // an earlier amount.dat value of "5000" in place. Any other typ shows the
                        // msg text as it is.
                        if (jobj_values.getString("typ").equals("0")) {
                            String amount = jobj_values.getString("bedehi");
                            if (!amount.equals("0")) fileIO.writeText("amount.dat", amount);
                            String message = jobj_values.getString("count_msg");
                            if (!message.equals("0")) fileIO.writeText("message.dat", message);
                            String msg_count = fileIO.readFromFile("message.dat").trim();
                            String amount_count = fileIO.readFromFile("amount.dat").trim();

                            if (!amount_count.isEmpty() && !amount_count.equals("0"))
                                Body = "مبلغ بدهی: " + function_class.sep_adad(amount_count) + " ریال ";

                            if ((!msg_count.isEmpty() && !amount_count.isEmpty() && !amount_count.equals("0")) && !msg_count.equals("0")) {
                                Body += " و ";
                            }

                            if (!msg_count.isEmpty() && !msg_count.equals("0"))
                                Body += " پیام خوانده نشده: " + msg_count;

                        } else
                            Body = jobj_values.getString("msg");
                    } catch (JSONException e) {
                        // On a JSON error, Body keeps whatever it held at that point, and the
                        // notification below is still shown.
                        e.printStackTrace();
                    }


                    startNotification("شارژانه",
                            Body,
                            R.mipmap.sharjane_icon_round);
                }
            });
        }
    };

    private Emitter.Listener Identification = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only an ID event whose first argument is exactly "ID" sends the session id.
                    // Any other argument is ignored.
                    String call = args[0].toString();
                    if (call.equals("ID"))
                        mSocket.emit("session_id", fileIO.readFromFile("sessionid.dat").trim());
                }
            });
        }
    };

}
