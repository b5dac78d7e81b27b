/*
 * Runs a staged phone-number login in which each server reply's "typ" value decides the next
 * screen. onloginclick posts the mobile number, and HTTPAsyncTask passes the reply to
 * onPostExecute. There "2" opens the password panel, "3" or "5" opens the SMS-code panel with a
 * resend countdown, and "10" stores the login data in files and leaves for StartActivity or
 * HomeActivity. The mobile number and typ are saved in DatabaseManager under "Login_mode", so
 * onCreate can reopen the same panel through login_typ. onbackeditclick resets that stage.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Matches runs of one to six digits; the SMS listener keeps the last match found, so "Code
     * 48213" yields "48213".
     */
    public static final String OTP_REGEX = "[0-9]{1,6}";
    DatabaseManager mydb;
    TextView lblTimerView;
    EditText txtMobile;
    /**
     * Holds the resend countdown started in onPostExecute.
     */
    CountDownTimer tms;
    /**
     * Set true by the countdown's ticks and false when it finishes; onPostExecute starts a new
     * countdown only while this is false, so a repeated "3" or "5" reply does not start a second
     * timer.
     */
    boolean TimerEnable=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        lblTimerView=(TextView)findViewById(R.id.lblTimerView);
        txtMobile=(EditText)findViewById(R.id.txt_mobile);
        // When the network check fails, the connection label gets a message and a red background;
        // the rest of setup still runs.
        if(!HTTP_Response.checkNetworkConnection()){
            TextView lblConection=(TextView)findViewById(R.id.txtIsConnected);
            lblConection.setText("به اینترنت متصل نیستید!");
            lblConection.setBackgroundColor(Color.RED);
        }
        mydb = new DatabaseManager(this);
        // "Login_mode" holds a JSON object with "mobile" and "typ", written after each successful
        // reply. If it parses and is non-empty, the saved panel is restored; if it is not valid
        // JSON, the exception is caught and the default panel stays.
        String rrs= mydb.GetData("Login_mode");
        try {
            JSONObject json = new JSONObject(rrs);
            if (json.length()>0) {
                login_typ(json.getString("mobile"),json.getString("typ"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Any session file content that is non-empty and lacks "nothing" counts as logged in, so
        // MainActivity is opened; this activity is not finished.
        String session=fileIO.readFromFile("sessionid.dat");
        if(!session.contains("nothing") && !session.isEmpty()){
            Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
            LoginActivity.this.startActivity(mainIntent);
        }
        TextView txtRole=(TextView)findViewById(R.id.txtRole);
        txtRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this,ScrollingActivity.class);
                                        startActivity(intent);
            }
        });



    }


    /**
     * Takes the endpoint URL and the JSON body as its two arguments and posts them off the UI
     * thread. On a JSON or IO failure it returns a built reply with result false and typ "00", so
     * onPostExecute shows its "values" text as a toast.
     */
    private class HTTPAsyncTask extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... objectData) {
            try {
                return HTTP_Response.HttpPost((String) objectData[0], (JSONObject) objectData[1]);
            }catch (JSONException e){
                e.printStackTrace();
                return "{\"result\":false,\"values\":\"خطا!\",\"typ\":\"00\"}";
            }catch (IOException e){
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\",\"typ\":\"00\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
                // The reply needs a boolean "result" and string "typ" and "values". Any missing
                // key or failed cast lands in the catch and nothing more is shown, but
                // ShowWaiting.hide has already closed the waiting dialog.
                try {
                    ShowWaiting.hide();
                    JSONObject json = new JSONObject(result);
                    boolean res = (boolean) json.get("result");
                    String typ = json.getString("typ");
                    String values = json.getString("values");
                    // The mobile number and typ are saved before branching, so reopening the app
                    // resumes at this same stage.
                    if (res) {
                        JSONObject loginDet=new JSONObject();
                        loginDet.put("mobile",txtMobile.getText().toString());
                        loginDet.put("typ",typ);
                        mydb.SaveData("Login_mode",loginDet.toString());
                        login_typ(txtMobile.getText().toString(),typ);
                        if(typ.equals("3") || typ.equals("5")){
                            if(!TimerEnable) {
                                // Counts down 120 seconds, ticking once per second; the label
                                // shows whole seconds by integer division, e.g. 119500 ms left
                                // shows 119.
                                tms = new CountDownTimer(120 * 1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    lblTimerView.setText("زمان باقی مانده تا ارسال پیامک بعدی: " + millisUntilFinished / 1000);
                                    TimerEnable = true;
                                }

                                public void onFinish() {
                                    lblTimerView.setText("زمان باقی مانده تا ارسال پیامک بعدی: 0");
                                    lblTimerView.setText("");
                                    TimerEnable = false;
                                }
                            }.start();
                            }
                        }
                        else if(typ.equals("10")){
                            JSONObject jsonvalue = new JSONObject(values);
                            String compl_listjson = jsonvalue.getString("compl"); //client companies list json
                            String str_loginjson = jsonvalue.getString("login"); //only for getting company data and business
                            fileIO.writeText("login_info.dat", str_loginjson);
                            fileIO.writeText("comp_client_list.dat", compl_listjson);
                            String comp_adminjson = jsonvalue.getString("comp_admin"); //manage companies list json
                            fileIO.writeText("comp_data.dat", comp_adminjson);
                            String session_id = jsonvalue.getString("ssid"); //session id
                            fileIO.writeText("sessionid.dat", session_id);

                            String cname = jsonvalue.getString("compl"); //clinet companies list json
                            JSONArray compllist = new JSONArray(cname);
                            String mannagelist = jsonvalue.getString("comp_admin"); //manage companies list json
                            JSONArray comp_adlist = new JSONArray(mannagelist);
                            // With no client companies and no managed companies the user goes to
                            // StartActivity, otherwise to HomeActivity. Calling finish removes
                            // this activity, so back does not return to the login.
                            if (compllist.length() == 0 && comp_adlist.length() == 0) {
                                Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                                LoginActivity.this.finish();
                                LoginActivity.this.startActivity(intent);
                            } else {
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                LoginActivity.this.finish();
                                LoginActivity.this.startActivity(intent);
                            }
                        }
                        else {
                            Toast.makeText(getBaseContext(), values,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), values,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
        }
    }

    /**
     * First stage: an empty mobile number is rejected with a toast. Otherwise the number is copied
     * to both mobile labels and posted as {"Mobile": ...} to the confirmation endpoint, whose
     * reply typ picks the next panel.
     */
    public void onloginclick(View view){
          if(txtMobile.getText().toString().isEmpty()){
              Toast.makeText(this.getBaseContext(), "تلفن همراه را وارد کنید",
                      Toast.LENGTH_LONG).show();
              return;
          }
        TextView lblview=(TextView)findViewById(R.id.lblviewmobile);
        TextView lblview2=(TextView)findViewById(R.id.lblviewmobile2);
        lblview.setText("تلفن همراه: "+txtMobile.getText().toString());
        lblview2.setText("تلفن همراه: "+txtMobile.getText().toString());
        ShowWaiting.show(LoginActivity.this);
        JSONObject typejson = new JSONObject();
        try {
            typejson.accumulate("Mobile",txtMobile.getText().toString() );
            // send to recognize login
            new LoginActivity.HTTPAsyncTask().execute(API_Address.Mobileconfirmation, typejson);
        }catch (Exception ex){}
    }
    /**
     * Shows the panel that matches the typ and refills the mobile field and labels. It is called
     * both when onCreate restores the saved state and after each successful reply. An empty type,
     * "0", "10" or any other unknown value leaves the panels unchanged.
     */
    public void login_typ(String mobile,String type){
        LinearLayout pnlmobile = (LinearLayout)findViewById(R.id.pnl_mobile);
        LinearLayout pnlpassword = (LinearLayout)findViewById(R.id.pnl_password);
        LinearLayout pnlcode = (LinearLayout)findViewById(R.id.pnl_smsCode);
        txtMobile.setText(mobile);
        TextView lblview=(TextView)findViewById(R.id.lblviewmobile);
        TextView lblview2=(TextView)findViewById(R.id.lblviewmobile2);
        lblview.setText("تلفن همراه: "+txtMobile.getText().toString());
        lblview2.setText("تلفن همراه: "+txtMobile.getText().toString());
        if(!type.isEmpty()){
            if(type.equals("2")){
                pnlmobile.setVisibility(View.GONE);
                pnlpassword.setVisibility(View.VISIBLE);
                pnlcode.setVisibility(View.GONE);
            }
            else if(type.equals("3") || type.equals("5")){
                pnlmobile.setVisibility(View.GONE);
                pnlpassword.setVisibility(View.GONE);
                pnlcode.setVisibility(View.VISIBLE);
                // Incoming SMS text is scanned with OTP_REGEX, and the last digit run found is put
                // into the code field. An SMS with no digits clears the field.
                SmsReceiver.bindListener(new SmsListener() {
                    @Override
                    public void messageReceived(String messageText) {

                        // take the last number in the message as the code and show it to the user
                        String result = "";
                        Pattern pattern = Pattern.compile(OTP_REGEX);
                        Matcher matcher = pattern.matcher(messageText);
                        while (matcher.find()) {
                            result=matcher.group();
                        }
                        EditText txtSmsCode=(EditText)findViewById(R.id.txt_smscode);
                        txtSmsCode.setText(result);
                    }
                });
            }
        }
    }
    /**
     * Password stage: an empty password is rejected. Otherwise the mobile number, the password as
     * "Passkey" and the local device id as "IMEI" are posted to the register-or-login endpoint.
     */
    public void onpasswordclick(View view){
        EditText txt_mobile = (EditText)findViewById(R.id.txt_mobile);
        EditText txt_password = (EditText)findViewById(R.id.txt_password);
        if(txt_password.getText().toString().isEmpty()){
            Toast.makeText(this.getBaseContext(), "کلمه عبور را وارد کنید",
                    Toast.LENGTH_LONG).show();
            return;
        }
        else {
            ShowWaiting.show(LoginActivity.this);
            JSONObject typejson = new JSONObject();
            try {
                typejson.accumulate("Mobile",txt_mobile.getText().toString() );
                typejson.accumulate("Passkey",txt_password.getText().toString() );
                typejson.accumulate("IMEI", device_id.getDeviceID_local(this.getBaseContext()));

                // send to recognize login
                new LoginActivity.HTTPAsyncTask().execute(API_Address.RegisterOrLogin, typejson);
            }catch (Exception ex){}
        }
    }
    /**
     * Code stage: same endpoint and keys as the password stage, but "Passkey" carries the SMS
     * code.
     */
    public void oncodeclick(View view){
        EditText txtmobile=(EditText)findViewById(R.id.txt_mobile) ;
        EditText txtcode=(EditText)findViewById(R.id.txt_smscode);
        if(txtcode.getText().toString().isEmpty()){
            Toast.makeText(getBaseContext(),"کد پیامک را وارد کنید", Toast.LENGTH_LONG).show();
        }
        else {
            // send to server with mobile
            ShowWaiting.show(LoginActivity.this);
            JSONObject typejson = new JSONObject();
            try {
                typejson.accumulate("Mobile", txtmobile.getText().toString());
                typejson.accumulate("Passkey", txtcode.getText().toString());
                typejson.accumulate("IMEI", device_id.getDeviceID_local(this.getBaseContext()));
                // send to recognize login
                new LoginActivity.HTTPAsyncTask().execute(API_Address.RegisterOrLogin, typejson);
            } catch (Exception ex) {}
        }
    }

    /**
     * Keeps the stored mobile number but sets typ to "0", which login_typ ignores, so a restart
     * stays on the mobile panel. The panels are then switched back to mobile entry by hand.
     */
    public void onbackeditclick(View view){
        mydb = new DatabaseManager(this);
        String rrs= mydb.GetData("Login_mode");
        try {
            JSONObject json = new JSONObject(rrs);
            if (json.length()>0) {
                 json.put("typ", "0");
                 mydb.SaveData("Login_mode", json.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LinearLayout pnlmobile = (LinearLayout)findViewById(R.id.pnl_mobile);
        LinearLayout pnlpassword = (LinearLayout)findViewById(R.id.pnl_password);
        LinearLayout pnlcode = (LinearLayout)findViewById(R.id.pnl_smsCode);
        pnlmobile.setVisibility(View.VISIBLE);
        pnlpassword.setVisibility(View.GONE);
        pnlcode.setVisibility(View.GONE);

    }



}
