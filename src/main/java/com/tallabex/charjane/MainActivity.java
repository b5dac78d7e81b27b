/*
 * Main home screen of the app. On creation it starts SensorService if that service is not already
 * listed as running, posts a request for the company list, asks for storage and phone-state
 * permissions, and stores a device identifier in imei.dat. On each start it sends the user to
 * LoginActivity when sessionid.dat is empty or holds "nothing", and draws payment totals from
 * PaymentData.dat. It then posts a payment request whose successful reply overwrites that file and
 * redraws the totals, and shows or hides feature buttons from comp_client_list.dat and
 * comp_data.dat. The two AsyncTask classes turn failures into the same {"result","values"} shape
 * as a server reply, so their onPostExecute code handles success and failure with one parser.
 * Click handlers open the other screens, and a few post notifications with sound and vibration.
 */
package com.tallabex.charjane;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also serves as the navigation drawer's item listener, registered in onCreate, so
 * drawer taps arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Running debt figure used only in the test notifications. Each of onnotificationclick and
     * onnotification3click adds 1000 before building the text, so the first tap shows 1000 and the
     * second 2000. It lives only as long as this activity instance.
     */
    int amount = 0;
    /**
     * Built from the SensorService class in onCreate; this is the intent passed to startService.
     */
    Intent mServiceIntent;
    private SensorService mSensorService;
    private SensorService msvs;

    public Context getCtx() {
        return ctx;
    }

    Context ctx;

    /**
     * Database helper created in onCreate with this activity as its context.
     */
    DatabaseManager mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        mydb = new DatabaseManager(this);


        StringBuffer buffer = new StringBuffer();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("نمایش داده ها");
        builder.setMessage(buffer.toString());
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);


        // Forces right-to-left layout on the whole window through its decor view, matching the
        // right-to-left text used in the dialogs.
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());//RTl layot

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        HTTP_Response http = new HTTP_Response(getApplicationContext());
        fileIO fIO = new fileIO(getApplicationContext());
        function_class fc = new function_class(getApplicationContext());
        // The instance is made only to get its class. isMyServiceRunning compares class names with
        // the running-service list, so startService is skipped when the service already appears
        // there, for example after the activity is recreated.
        mSensorService = new SensorService();
        mServiceIntent = new Intent(this, mSensorService.getClass());
        if (!isMyServiceRunning(mSensorService.getClass())) {
            startService(mServiceIntent);
        }

        // Fires the asynchronous company-list request. Its reply is written to comp_data.dat only
        // later on the UI thread, so check_accessible in onStart may still read the file's earlier
        // contents on this launch.
        refresh_comp_list();
        //Get Device Data
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Both permissions go in one request with code 150, since a second request made while
            // one is pending is refused. Phone state is last, which onRequestPermissionsResult reads.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                    150);
        }
        // Checked again after the combined request above. requestPermissions does not block, so
        // this check still sees the permission state from before that request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            // Phone state is requested alone only when storage is already granted. When storage is
            // missing, the combined request above already covers phone state.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        150);
        } else {
            // The device id is saved here only when phone state is already granted; otherwise it
            // is saved later in onRequestPermissionsResult.
            SharedPreferences sharedpreferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            boolean firstStart = sharedpreferences.getBoolean("FIRSTRUN", true);
            // imei.dat is written only when the locally stored id contains "noting" or is empty,
            // so an id saved on an earlier run is kept. FIRSTRUN is set to false in the same step.
            if (device_id.getDeviceID_local(getBaseContext()).contains("noting")
                    || device_id.getDeviceID_local(getBaseContext()).isEmpty()) {
                fileIO.writeText("imei.dat", device_id.getDeviceIDstr(getBaseContext()));
                editor.putBoolean("FIRSTRUN", false);
                // commit writes the preference synchronously before onCreate continues.
                editor.commit();
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Get the message from the intent
        Intent intent = getIntent();// moghe click too notification
        // After the first pass the extra is an empty string, not null, so the branch is entered
        // again but fails the "notification" comparison.
        if (intent.getStringExtra("Dest") != null) {
            String _WhatToDo = intent.getStringExtra("Dest");
            // Making sure not to run below code again on onResume()
            intent.putExtra("Dest", "");// moghe click too notification

            if (_WhatToDo.equals("notification")) {

            }

        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification posted with tag "1010" and id 1010 each time this screen is
        // created. The untagged notifications this class posts under ids 0 and notifyid are
        // separate entries and are left alone.
        manager.cancel("1010", 1010);
    }

    @Override
    protected void onStart() {
        String sessionid = fileIO.readFromFile("sessionid.dat");

        // When there is no session, finish and the login screen are requested, but the method goes
        // on: pay_list, the payment request and the button checks below still run on this closing
        // instance.
        if (sessionid.contains("nothing") || sessionid.isEmpty()) {
            Intent oIntent = new Intent(MainActivity.this, LoginActivity.class);
            finish();
            startActivity(oIntent);
        }
        // Draws the cached totals first so the screen has numbers before the network reply
        // arrives; pay_amount redraws them when it succeeds.
        pay_list();
        JSONObject jdata = new JSONObject();
        try {
            // accumulate on a key not yet present acts like put, so the body becomes
            // {"comp_id":"123456789","all_cm":"1"}.
            jdata.accumulate("comp_id", "123456789");
            jdata.accumulate("all_cm", "1");
            // params[0] is the endpoint and params[1] the JSON body, the order in which
            // doInBackground casts them.
            new pay_amount().execute(API_Address.Payment, jdata);
        } catch (Exception ignored) {

        }

        check_accessible();
        super.onStart();
    }

    /**
     * Sets button visibility from two cached JSON arrays. An entry in comp_client_list.dat whose
     * typ contains "2" shows the vam and remain buttons, and an entry in comp_data.dat whose
     * access contains "1" shows the manage button. The two blank buttons fill the slots left by
     * hidden ones.
     */
    public void check_accessible() {
        ImageButton btnvam = findViewById(R.id.btn_vam);
        ImageButton btnremain = findViewById(R.id.btn_remain);
        ImageButton btnmanage = findViewById(R.id.btn_manage);
        ImageButton btnblank2 = findViewById(R.id.btn_blank_2);
        ImageButton btnblank3 = findViewById(R.id.btn_blank_3);
        boolean vam_access = false;
        boolean manage_access = false;
        // Text containing "nothing" counts as no data. In that case, and on a parse failure,
        // vam_access ends false, while the vam and remain buttons keep the visibility they had
        // from the layout or from entries read before the failure.
        String s = fileIO.readFromFile("comp_client_list.dat");
        if (!s.contains("nothing")) {
            try {
                JSONArray oJsonArrayComps = new JSONArray(s);
                for (int i = 0; i < oJsonArrayComps.length(); i++) {
                    JSONObject jJSONObjectComps = oJsonArrayComps.getJSONObject(i);
                    // The test uses contains rather than equals, so a typ such as "12" also
                    // matches. Each non-matching entry before the first match hides both buttons,
                    // and the match then shows them and ends the loop.
                    if (jJSONObjectComps.getString("typ").contains("2")) {
                        btnvam.setVisibility(View.VISIBLE);
                        btnremain.setVisibility(View.VISIBLE);
                        vam_access = true;
                        break;
                    } else {
                        btnvam.setVisibility(View.GONE);
                        btnremain.setVisibility(View.GONE);
                        vam_access = false;
                    }
                }
            } catch (Exception ignored) {
                vam_access = false;
            }
        } else {
            vam_access = false;
        }

        String s_comps = fileIO.readFromFile("comp_data.dat");
        if (!s_comps.contains("nothing")) {
            try {
                JSONArray oJsonArrayComps = new JSONArray(s_comps);
                // The manage button shows when any entry's access contains "1". The loop stops at
                // the first match, so a later entry cannot hide it again.
                for (int i = 0; i < oJsonArrayComps.length(); i++) {
                    JSONObject oJSONObjectComps = oJsonArrayComps.getJSONObject(i);
                    if (oJSONObjectComps.getString("access").contains("1")) {
                        manage_access = true;
                        btnmanage.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        manage_access = false;
                        btnmanage.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ignored) {
                // keeps the value set by the last entry read before the failure
            }

        } else {
            manage_access = false;
        }
        // Blank-button result: with both accesses neither blank shows; with manage only both show;
        // with vam only blank 2 shows; with neither both show. Example: vam true and manage false
        // gives vam and remain visible, and blank 2 filling one of the free slots.
        if (manage_access) {
            if (vam_access) {
                btnblank2.setVisibility(View.GONE);
                btnblank3.setVisibility(View.GONE);
            } else {
                btnblank2.setVisibility(View.VISIBLE);
                btnblank3.setVisibility(View.VISIBLE);
            }

        } else {
            if (vam_access) {
                btnblank2.setVisibility(View.VISIBLE);
                btnblank3.setVisibility(View.GONE);
            } else {
                btnblank2.setVisibility(View.VISIBLE);
                btnblank3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans the running services that ActivityManager reports, with Integer.MAX_VALUE asking for
     * no limit, and matches on the fully qualified class name. Each call logs its answer both to
     * Logcat and through Err_Log.Save_Err_Log. On newer Android versions the list holds only the
     * app's own services, which is enough for this check.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                Err_Log.Save_Err_Log("Main", new String[]{"true"});
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        Err_Log.Save_Err_Log("Main", new String[]{"false"});
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does it ask for
        // confirmation before leaving.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            new AlertDialog.Builder(this)
                    .setTitle("خروج از برنامه")
                    .setMessage("آیا مایل به خروج از برنامه هستید؟")
                    .setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // finishAffinity closes this activity and the activities below it in
                            // the task that share its affinity, so the app's open screens close
                            // together.
                            finishAffinity();//force close app
                            finish();
                        }
                    })
                    .setNegativeButton("خیر", null)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here and does nothing else.
            return true;
        }
        // Profile starts ProfileActivity and then falls through to the super call, whose return
        // value decides whether the click counts as handled.
        if (id == R.id.action_profile) {
            Intent oIntent = new Intent(MainActivity.this, ProfileActivity.class);
            startActivity(oIntent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The change-password and nav_manage branches are empty, but they still close the drawer and
     * return true, so those taps are consumed with no other effect.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_Prifile) {

            Intent oIntent = new Intent(MainActivity.this, ProfileActivity.class);
            startActivity(oIntent);
        } else if (id == R.id.nav_ChangePassword) {

        } else if (id == R.id.nav_manage) {

        } else if (id == R.id.manage_comp) {
            Intent oIntent = new Intent(MainActivity.this, AddCompActivity.class);
            startActivity(oIntent);
        } else if (id == R.id.join_manage) {
            Intent oIntent = new Intent(MainActivity.this, joinActivity.class);
            startActivity(oIntent);
        } else if (id == R.id.nav_exit) {
            // super.onBackPressed bypasses this class's override, so exiting from the drawer runs
            // the default back action without the confirmation dialog.
            super.onBackPressed();
        } else if (id == R.id.nav_logout) {
            // Logout writes "nothing" into sessionid.dat, the value onStart treats as no session,
            // so any later start also returns to login.
            fileIO.writeText("sessionid.dat", "nothing");
            Intent oIntent = new Intent(MainActivity.this, LoginActivity.class);
            finish();
            startActivity(oIntent);
        } else if (id == R.id.nav_roles) {
            Intent oIntent = new Intent(MainActivity.this, ScrollingActivity.class);
            startActivity(oIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * From here to onmanageclick, each handler ignores its View and starts one screen. ontabclick
     * opens the same joinActivity as the drawer's join item.
     */
    public void onmessengerclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, MessengerActivity.class);
        startActivity(oIntent);
    }

    public void payment_click(View view) {
        Intent oIntent = new Intent(MainActivity.this, PaymentActivity.class);
        startActivity(oIntent);
    }

    public void onhistoryclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, HistoryActivity.class);
        startActivity(oIntent);
    }

    public void onMontlyChargeClick(View view) {
        Intent oIntent = new Intent(MainActivity.this, MontlyChargeActivity.class);
        startActivity(oIntent);
    }

    public void onmembersclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, MembersActivity.class);
        startActivity(oIntent);
    }

    public void ontabclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, joinActivity.class);
        startActivity(oIntent);
    }

    public void ondebtorclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, debtorActivity.class);
        startActivity(oIntent);
    }

    /**
     * onReqsclick and onServices_click both open ReqsaActivity.
     */
    public void onReqsclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, ReqsaActivity.class);
        startActivity(oIntent);
    }

    public void onvamclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, VamActivity.class);
        startActivity(oIntent);
    }

    public void onremainclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, RemainActivity.class);
        startActivity(oIntent);
    }

    public void onmanageclick(View view) {
        Intent oIntent = new Intent(MainActivity.this, ManageActivity.class);
        startActivity(oIntent);
    }

//////////////////////////////////////////////////////////////////////////////////Notification

    private static final int notifyid = 1;

    /**
     * Posts through the platform Notification.Builder under id 0, so each tap replaces the
     * previous notification and only the latest amount shows. The second setContentTitle call
     * overrides "a1". FLAG_AUTO_CANCEL is set on the built object so that tapping removes it.
     */
    public void onnotificationclick(View v) {
        amount += 1000;
        String _Text = "مبلغ بدهی: " + amount;
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
                    .setContentTitle("a1")
                    .setContentText(_Text).setContentTitle("شارژانه")
                    .setSmallIcon(R.drawable.ic_menu_manage);

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(0, notification);


            // Sound and vibration follow the post. The 500 ms one-shot uses VibrationEffect on API
            // 26 and later and the long overload before that. Any exception in the sequence is
            // printed, and the steps after it are skipped.
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
            r.play();
            Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a fixed web address to whichever app handles ACTION_VIEW for it, usually a browser.
     */
    public void onnotification2click(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.billing-portal.example")));
    }

    /**
     * Uses the same amount rule as onnotificationclick but posts through startNotification, which
     * adds a tap action.
     */
    public void onnotification3click(View v) {
        amount += 1000;
        String _Text = "مبلغ بدهی: " + amount;
        startNotification("شارژانه", _Text, R.drawable.ic_menu_manage);
    }

    /**
     * Builds with NotificationCompat and posts under notifyid, so each call replaces the previous
     * one. Ongoing keeps the notification from being swiped away, while auto-cancel removes it
     * when tapped. It then plays the default notification sound and vibrates for 500 ms.
     */
    private void startNotification(String _Title, String _msg, int _Icon) {
        Log.i("NextActivity", "startNotification");

        //create notification object
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(_Icon)
                        .setContentTitle(_Title)
                        .setContentText(_msg)
                        .setAutoCancel(true)
                        .setOngoing(true);

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        //settings notification props
        Intent intent = new Intent(this, PaymentActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // update it rather than create new ones. Tapping opens PaymentActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pIntent);

        notificationManager.notify(notifyid, notificationBuilder.build());

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
        r.play();
        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    ///////////////////////////////////////////////////POPUP MESSAGE

    public void onshowpopup(View view) {
        // Inflates the pay_confirm layout into a dialog whose two buttons only dismiss it. Any
        // exception is swallowed, so a failure makes the click do nothing.
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pay_confirm, (ViewGroup) findViewById(R.id.pay_confirm_layout_root));
            TextView txt_amount = findViewById(R.id.txtconfirmamount);
            TextView txt_date = findViewById(R.id.txtconfirmdate);
            TextView txt_nuber = findViewById(R.id.txtconfirmnuber);
            alertDialogBuilder.setView(popupView);
            // With cancelable false, neither back nor an outside touch closes the dialog; only its
            // two buttons do.
            alertDialogBuilder.setCancelable(false);
            // set negative button: No message
            alertDialogBuilder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // set positive button: Yes message
            alertDialogBuilder.setPositiveButton(R.string.btn_pay_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            //create alert dialog
            AlertDialog alertD = alertDialogBuilder.create();
            alertDialogBuilder.show();
        } catch (Exception e) {

        }


    }

    /**
     * Reads PaymentData.dat, takes its payment_sum object, and writes four fields into TextViews
     * after sep_adad formatting. payment is shown only when it parses as an int above zero, so "0"
     * and "-500" both display "0". A missing file, bad JSON, a missing key or a non-integer
     * payment lands in the empty catch and leaves any views not yet set unchanged.
     */
    public void pay_list() {
        try {
            TextView txt_unread_message = findViewById(R.id.txt_unread_message);
            TextView txt_currentCharge = findViewById(R.id.txt_currentCharge);
            TextView txt_oldCharge = findViewById(R.id.txt_oldCharge);
            TextView textpayment = findViewById(R.id.textpayment);
            String _payment_data = fileIO.readFromFile("PaymentData.dat");
            JSONObject jsonObject;
            jsonObject = new JSONObject(_payment_data);
            JSONObject jpayment = jsonObject.getJSONObject("payment_sum");
            txt_unread_message.setText(function_class.sep_adad(jpayment.getString("unread_message")));
            txt_currentCharge.setText(function_class.sep_adad(jpayment.getString("current")));
            txt_oldCharge.setText(function_class.sep_adad(jpayment.getString("amount_")));
            if (Integer.parseInt(jpayment.getString("payment")) > 0) {
                textpayment.setText(function_class.sep_adad(jpayment.getString("payment")));
            } else {
                textpayment.setText("0");
            }

        } catch (Exception e) {
        }
    }

    public void onbtnpay_click(View view) {
        startActivity(new Intent(this, PayActivity.class));
    }

    public void onServices_click(View view) {
        startActivity(new Intent(this, ReqsaActivity.class));
    }

    /**
     * Only the last grant result decides. A denied storage permission alone does not stop the id
     * from being saved, and denial of the deciding permission shows a short toast instead. When
     * granted, imei.dat is written under the same "noting"-or-empty rule as onCreate, but FIRSTRUN
     * is not changed here. Errors while reading or writing the id are swallowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 150: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (device_id.getDeviceID_local(getBaseContext()).contains("noting")
                                || device_id.getDeviceID_local(getBaseContext()).isEmpty()) {
                            fileIO.writeText("imei.dat", device_id.getDeviceIDstr(getBaseContext()));
                        }
                    } catch (Exception err) {
                    }
                } else {
                    Toast.makeText(this, "مجوز دسترسی به اطلاعات صادر نشد", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Posts on a background thread and parses the reply on the UI thread. Network and JSON
     * failures become a reply of the form {"result":false,"values":message}, so onPostExecute
     * shows them as a toast, the same as a server-side refusal.
     */
    private class pay_amount extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            String response;
            try {
                // A successful post returns straight from the try; response is set only on the two
                // catch paths.
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (IOException e) {
                response = "{" + "\"result\":false" + "," + "\"values\":\"امکان ارتباط وجود ندارد!\"" + "}";
            } catch (JSONException e) {
                e.printStackTrace();
                response = "{" + "\"result\":false" + "," + "\"values\":\"خطا!\"" + "}";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {//صورتحساب
                JSONObject jo = new JSONObject(result);
                // The cast needs result to be a JSON boolean. A string such as "true" would throw
                // ClassCastException, which the empty catch below absorbs, so nothing is shown.
                boolean _result = (Boolean) jo.get("result");
                String values = jo.getString("values");
                if (_result) {
                    // On success, values holds the payment JSON. It replaces PaymentData.dat, and
                    // pay_list then redraws from the new file.
                    fileIO.writeText("PaymentData.dat", values);
                    pay_list();
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Sends every field as a single-space string; accumulate on fresh keys acts as put. Complist
     * saves the reply into comp_data.dat, the file check_accessible reads for manage access.
     */
    public void refresh_comp_list() {
        try {
            JSONObject jdata = new JSONObject();

            jdata.accumulate("comp_id", " ");
            jdata.accumulate("name", " ");
            jdata.accumulate("en_name", " ");
            jdata.accumulate("charge", " ");
            jdata.accumulate("logo", " ");
            jdata.accumulate("block", " ");
            jdata.accumulate("unit", " ");
            jdata.accumulate("Operation", " ");
            new Complist().execute(API_Address.AddComp, jdata);
        } catch (Exception ignored) {

        }
    }

    /**
     * Uses the same request and error shape as pay_amount. On success it only writes comp_data.dat
     * and does not refresh the buttons, which pick up the new file on the next onStart.
     */
    private class Complist extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            String response;
            try {
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (IOException e) {
                response = "{" + "\"result\":false" + "," + "\"values\":\"امکان ارتباط وجود ندارد!\"" + "}";
            } catch (JSONException e) {
                e.printStackTrace();
                response = "{" + "\"result\":false" + "," + "\"values\":\"خطا!\"" + "}";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {//صورتحساب
                JSONObject jo = new JSONObject(result);
                boolean _result = (Boolean) jo.get("result");
                String values = jo.getString("values");
                if (_result) {
                    fileIO.writeText("comp_data.dat", values);
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }

        }
    }

    public void testklick (View view){}
}
