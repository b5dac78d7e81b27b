/*
 * Keeps a local queue of SMS messages, fills it from the server, and lets the user browse, delete
 * and send it. onCreate starts a background fetch whose rows are stored through DatabaseManager
 * with status 0. Meanwhile it shows the unsent ("0") rows already stored, and it shows the unsent
 * list again when the fetch ends. The two filter buttons reload the list for status "1" or "0",
 * and typ_ remembers the last filter so that a delete reloads the same view. Sending hands the
 * unsent rows from the database to the SMSSender service.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoSMSActivity extends AppCompatActivity {

    /**
     * Rows for the list view, each map holding PhoneNumber, Message and Id. Every reload replaces
     * the list object instead of refilling it, so the adapter must be rebuilt each time.
     */
    ArrayList<HashMap<String, String>> sms_lists;
    android.widget.ListView listView;
    DatabaseManager mydb;
    /**
     * Status filter last passed to GetSMSlist; it starts at "0" to match the first load in
     * onCreate.
     */
    String typ_="0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_s_m_s);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        mydb=new DatabaseManager(this);
        sms_lists=new ArrayList<HashMap<String, String>>();
        listView=(android.widget.ListView)findViewById(R.id.listview_SMS);
        // The fetch runs in the background, so the local list from the next line appears first and
        // is redrawn when the server rows arrive.
        refresh_debtor_members_list();
        GetSMSlist("0");



        final Button sended=(Button)findViewById(R.id.sended);
        sended.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                GetSMSlist("1");
            }
        });

        final Button notSended=(Button)findViewById(R.id.notSended);
        notSended.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                GetSMSlist("0");
            }
        });
        final Button btnSend=(Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(AutoSMSActivity.this, SMSSender.class);
                // The list is read from the database at click time, so it holds the unsent rows
                // present at that moment, even when the screen is showing the sent filter.
                intent.putExtra(SMSSender.EXTRA_MESSAGE_MOBILE_LIST, mydb.GetDataSMSSend("0"));
                startService(intent);
            }
        });


    }

    /**
     * Builds a new adapter over the current sms_lists and attaches the long-press delete. It must
     * run after every reassignment of sms_lists, because the old adapter still points at the old
     * list.
     */
    private void SMSlistView(){
        ListAdapter adapter = new SimpleAdapter(getBaseContext(), sms_lists, R.layout.sms_template_list_layout, new String[]{"PhoneNumber","Message"}, new int[]{R.id.txtListTemplateName, R.id.txtListTemplateMessage});
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent,View v, final int index, long id) {
                    // The row's Id is taken at the long press, so a reload of sms_lists while the
                    // dialog is open can't make the confirm delete another row.
                    final String smsId=sms_lists.get(index).get("Id");

                    new AlertDialog.Builder(AutoSMSActivity.this)
                            .setMessage("این\u200c پیام حذف می شود.\nآیا اطمینان دارید؟")
                            .setPositiveButton("حذف", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the delete, the reload uses the filter in use, so the
                                    // view stays on sent or unsent.
                                    mydb.DeleteSendSMS(smsId);
                                    GetSMSlist(typ_);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            })
                            .show();

                return true;
            }
        });
    }
    private void GetSMSlist(String typ){
        typ_=typ;
        // Clearing empties the list the current adapter shows. The next line swaps in a fresh list
        // from the database, and SMSlistView binds it.
        sms_lists.clear();
        sms_lists=mydb.GetDataSMSSend(typ);
        SMSlistView();
    }

    public void refresh_debtor_members_list()  {
        try {

            JSONObject jsonParam = new JSONObject();
            jsonParam.accumulate("mbp","YOUR_MBP_KEY");
            // If building the JSON body throws, no fetch starts and nothing is reported to the
            // user.
            new debtorlist().execute(API_Address.site_address + "/api/comp/test_/",jsonParam);

        }catch (Exception ex){
            return;
        }
    }
    private class debtorlist extends AsyncTask<Object, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... data) {
            String result = "";
            try {
                String url = (String) data[0];
                JSONObject jsonParam = (JSONObject) data[1];
                result = HTTP_Response
                        .HttpPost(url, jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
                // Failures become a response with the same fields as a real one and IsSuccess
                // false, so onPostExecute shows their message as a toast without a separate error
                // path.
                result = "{\"IsSuccess\":false,\"Message\":\"خطا!\",\"typ\":\"0\"}";
            } catch (IOException e) {
                result = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\",\"typ\":\"0\"}";
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject resultJson = new JSONObject(result);
                // The cast throws if IsSuccess is not a JSON boolean, and a response missing
                // Message or typ also throws here. The catch swallows every exception, so a
                // malformed response shows nothing.
                boolean IsSuccess = (Boolean) resultJson.get("IsSuccess");
                String Message = resultJson.getString("Message");
                String typ= resultJson.getString("typ");

                if (IsSuccess == true) {
                    String Data= resultJson.getString("Data");
                    // An empty Data string means nothing new arrived: no rows are stored and the
                    // list is not reloaded.
                    if(!Data.isEmpty()) {
                        JSONArray resultJson_data = new JSONArray(Data);

                        for (int i = 0; i < resultJson_data.length(); i++) {
                            JSONObject jsonObject = resultJson_data.getJSONObject(i);
                            String Number=jsonObject.getString("phonenumber");
                            String Message1=jsonObject.getString("Message");
                            String DateTime=jsonObject.getString("DateTime");
                            String ServerId=jsonObject.getString("ServerId");

                            // Each server row is stored with status 0, so it shows under the
                            // unsent filter. If a later row fails to parse, the rows already
                            // inserted stay stored but the list is not reloaded.
                            mydb.SMSSend_insert(ServerId,Number,Message1,DateTime,0);

                        }

                        GetSMSlist("0");
                    }

                } else {
                    Toast.makeText(getBaseContext(),Message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                return;
            }

            return;
        }


    }
}
