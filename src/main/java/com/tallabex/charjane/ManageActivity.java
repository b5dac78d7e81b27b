/*
 * Shows a management screen: a grid of icon buttons that each open another activity, and a spinner
 * for choosing the current company. The grid's column width is derived from the screen width in
 * dp. A background POST fetches a block/unit list and caches it in a file. Company data is read
 * from comp_data.dat in onStart to fill the spinner. The chosen company id is written to
 * CompIdSelected.dat, so that onStart can select the same company again when the screen returns.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageActivity extends AppCompatActivity {

    /**
     * Holds the current company id: loaded from CompIdSelected.dat in onStart and replaced when
     * the spinner selection changes. It stays empty until then.
     */
    String comp_id = "";
    String comp_name = "";
    /**
     * Assigned in onCreate and used in onStart, which the lifecycle runs after onCreate, so it is
     * set by then.
     */
    Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        setTitle("مدیریت");

        // These keys are the strings the click handler compares, and index i must match the icon
        // at imageId[i]. The loop below reads only as many keys as there are icons.
        String[] MenuName = {
                "chargelist", "memberslist", "sms_setting", "send_sms", "assistant", "block_unit",
                "money_setting", "balance", "accountant", "report","smspay" ,"elevator_service","aaa"};

        Integer[] imageId = {R.drawable.chargelist,R.drawable.memberslist,
                R.drawable.sms_setting,R.drawable.send_sms,R.drawable.assistant,
                R.drawable.block_unit,R.drawable.money_setting,
                R.drawable.balance,R.drawable.accountant,R.drawable.report,R.drawable.smspay,R.drawable.elevator_service};

        //prepare list for use in Simple Adapter (only the first 12 entries are shown)
        final List<Map<String, Object>> menuItems  = new ArrayList<Map<String, Object>>();
        // The bound 12 equals the length of imageId, so every index reads both arrays. A larger
        // bound would throw ArrayIndexOutOfBoundsException on imageId.
        for (int i = 0; i != 12; ++i) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image", imageId[i]);
            item.put("menu", MenuName[i]);
            menuItems.add(item);
        }

        //pick the grid column width from the screen width in dp
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // This is the screen width in dp. For example, a 1080 px wide screen at density 3.0 gives
        // 360 dp.
        int dens = (int)((displayMetrics.widthPixels) / displayMetrics.density);
        int width = displayMetrics.widthPixels;

        int colWidth = 0;
        // The dp width picks 2, 3, 4 or 5 columns, and each column loses 20 px for spacing. In the
        // 1080 px example, 360 dp falls in the 301–500 band, so colWidth = 1080 / 3 - 20 = 340 px.
        if (dens <= 300) {
            colWidth = width / 2;
            colWidth = colWidth - 20;
        }
        else if (dens > 300 && dens <= 500) {
            colWidth = width / 3;
            colWidth = colWidth - 20;
        }
        else if (dens > 500 && dens <= 600) {
            colWidth = width / 4;
            colWidth = colWidth - 20;
        }
        else if (dens > 600){
            colWidth = width / 5;
            colWidth = colWidth - 20;
        }

        GridView buttonList = (GridView)findViewById(R.id.gridViewButtonList);
        buttonList.setColumnWidth(colWidth);

        // Only the "image" key is bound to the button layout. The "menu" key stays in each map so
        // the click handler can look up which screen to open.
        SimpleAdapter mSchedule = new SimpleAdapter(this,
                menuItems, R.layout.menu_button,
                new String[] {"image"}, new int[] {R.id.grid_item_image});

        buttonList.setAdapter(mSchedule);

        buttonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows menuItems in list order, so the clicked position indexes the
                // same map and yields its menu key.
                String menu = menuItems.get(position).get("menu").toString();
                if (menu.equals("chargelist"))
                {
                    Intent intent = new Intent(ManageActivity.this,debtorActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("memberslist"))
                {
                    Intent intent = new Intent(ManageActivity.this,MembersActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("sms_setting"))
                {
                    Intent intent = new Intent(ManageActivity.this,Sms_Setting_Activity.class);
                    startActivity(intent);
                }
                else if (menu.equals("send_sms"))
                {
                    Intent intent = new Intent(ManageActivity.this,SendSMSActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("assistant"))
                {
                    Intent intent = new Intent(ManageActivity.this,AssistantActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("block_unit"))
                {
                    Intent intent = new Intent(ManageActivity.this,BlockUnit_Activity.class);
                    startActivity(intent);
                }
                else if (menu.equals("money_setting"))
                {
                    Intent intent = new Intent(ManageActivity.this,MontlyChargeSettingActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("balance"))
                {
                    Intent intent = new Intent(ManageActivity.this,BalanceActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("accountant"))
                {
                    Intent intent = new Intent(ManageActivity.this,AccountantActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("report"))
                {
                    Intent intent = new Intent(ManageActivity.this,ReportActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("smspay"))
                {
                    Intent intent = new Intent(ManageActivity.this, SMSTransactionsActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("elevator_service"))
                {
                    Intent intent = new Intent(ManageActivity.this,ElevatorServicedListActivity.class);
                    startActivity(intent);
                }
                else if (menu.equals("aaa"))
                {
                    Intent intent = new Intent(ManageActivity.this,AutoSMSActivity.class);
                    startActivity(intent);
                }
            }
        });


        // Requests the admin block/unit list with an empty comp_id. Any exception while building
        // or starting the request is swallowed, so the screen still opens without it.
        try {
            JSONObject comJObject = new JSONObject();
            comJObject.accumulate("comp_id", "");
            new admin_block_units().execute(API_Address.Comp_admin_block_unit,comJObject);
        } catch (Exception e) {

        }


        spinner = (Spinner) findViewById(R.id.spComp_name);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String AllCompData="";
                // A file containing "nothing" is treated as having no company data, and the
                // selection is then ignored.
                AllCompData = fileIO.readFromFile("comp_data.dat");
                if (!AllCompData.contains("nothing")) {
                    try {
                        JSONArray jsonarray = new JSONArray(AllCompData);
                        // The spinner position maps straight to the array index because onStart
                        // built the spinner list from this same array in the same order.
                        JSONObject jsonobject = jsonarray.getJSONObject(position);
                        comp_id = jsonobject.getString("comp_id");
                        comp_name = jsonobject.getString("comp_name");
                        // Saving the id lets onStart reselect this company the next time the
                        // activity starts.
                        fileIO.writeText("CompIdSelected.dat", comp_id);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }

    /**
     * Opens AutoSMSActivity, the same screen as the "aaa" key in the grid handler.
     */
    public void AutoSMS_click(View view){
        Intent intent = new Intent(ManageActivity.this,AutoSMSActivity.class);
        startActivity(intent);
    }

    /**
     * Expects params[0] to be the URL string and params[1] to be the JSONObject body. The response
     * JSON text is handed to onPostExecute on the UI thread.
     */
    private class admin_block_units extends AsyncTask<Object, Void, String> { //class gets JSONobject, returns string
        @Override
        protected String doInBackground(Object... params) {
            // This default error JSON is returned unchanged if the POST throws JSONException, so
            // onPostExecute always receives parseable JSON.
            String response = "{\"result\":false,\"values\":\"خطا!\"}";
            try {
                response = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // A network failure is turned into a result:false JSON, whose message is then
                // shown as a toast.
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject JObject = new JSONObject(s);
                // A missing "result" key or a non-boolean value throws here. The catch below then
                // drops the response without any message.
                Boolean resultBool = (Boolean) JObject.get("result");
                String resultStr = JObject.getString("values");
                if (resultBool) {
                    // On success the "values" string is cached to a file rather than shown.
                    fileIO.writeText("admin_block_unit_list.dat",resultStr);
                }
                else {
                    Toast.makeText(getBaseContext(), resultStr, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){

            }
        }
    }

    @Override
    protected void onStart() {

        List<String> list = new ArrayList<String>();
        int pos=0;
        String AllCompData="";

        // Trimming removes surrounding whitespace from the stored id so that it can match comp_id
        // values exactly.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();

        AllCompData = fileIO.readFromFile("comp_data.dat");
        if (!AllCompData.contains("nothing")) {
            try {
                JSONArray jArray = new JSONArray(AllCompData);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonobject = jArray.getJSONObject(i);
                    list.add(jsonobject.getString("comp_name"));
                    if (comp_id.equals(jsonobject.getString("comp_id"))){
                        // If no entry matches, pos stays 0 and the first company is selected. If
                        // ids repeat, the last match wins.
                        pos = i;
                    }
                }
            } catch (Exception e) {
            }
        }

        // A read failure or a "nothing" file leaves the list empty, so the spinner shows no
        // companies.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Selects the saved company. Selections are handled by onItemSelected, which writes the
        // selected id back to CompIdSelected.dat.
        spinner.setSelection(pos);
        // The superclass onStart is called only after the spinner has been filled.
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The return action closes this screen and goes back to whatever started it.
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
