/*
 * Shows the day's elevator service list for a repairman. onCreate builds today's Iranian date as
 * yyyy/MM/dd, shows it, and calls Report, which posts the day number to the RepairmanComp endpoint
 * on a background task. On success the task saves the returned Data array to ServiceList.dat and
 * calls CreateList, which turns that file into list rows. onStart also calls CreateList, so a list
 * saved by an earlier request appears at once. Pull-to-refresh and the refresh button both call
 * Report again. Tapping a row opens ElevatorsServicesActivity with that row's date, company and
 * elevator.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCompForElevatorServiceActivity extends AppCompatActivity {
    TextView txtSelectCompForElevatorServiceDate;
    /**
     * Today's Iranian date, zero-padded so that the day always sits at characters 8 to 10. Report
     * reads the day from there, and each row click passes the whole string on as the date extra.
     */
    String CurrentDate = "";
    /**
     * Trimmed contents of CompIdSelected.dat, read once in onCreate.
     */
    String Comp_id = "";
    /**
     * Assigned only after the first Report call. onPostExecute can still use it safely, because
     * the task result is delivered on the main thread, which is busy until onCreate returns.
     */
    SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_comp_for_elevator_service);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        Comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();

        setTitle("سرویس های امروز");

        CalendarTool calendarTool = new CalendarTool();
        int saalg = calendarTool.getIranianYear();
        int mahg = calendarTool.getIranianMonth();
        int ruzg = calendarTool.getIranianDay();

        // The month and day get a leading zero below 10. For example, month 7 and day 12 become 07
        // and 12, which keeps the string at a fixed width.
        CurrentDate = saalg + "/" + (mahg >= 10 ? mahg + "" : "0" + mahg) + "/" + (ruzg >= 10 ? ruzg + "" : "0" + ruzg);
        txtSelectCompForElevatorServiceDate = (TextView) findViewById(R.id.txtSelectCompForElevatorServiceDate);
        txtSelectCompForElevatorServiceDate.setText(CurrentDate);
        txtSelectCompForElevatorServiceDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Report starts here, before the swipe layout is looked up. The CompForService result
        // cannot arrive until onCreate has finished.
        Report();
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Report();
            }
        });
        Button refreshButton = (Button) findViewById(R.id.SelectCompForElevatorServicerefreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCompForElevatorServiceActivity.this.Report();
            }
        });
    }

    @Override
    protected void onStart() {
        // Rebuilds the list from the saved file on every start, including on return from
        // ElevatorsServicesActivity. This happens before any new request completes.
        CreateList();
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }


    private void Report() {
        // The waiting dialog opened here is closed by ShowWaiting.hide in onPostExecute. If no
        // reply comes, ShowWaiting closes it on its own after 20 seconds.
        ShowWaiting.show(SelectCompForElevatorServiceActivity.this);
        try {
            // Day part of the "yyyy/MM/dd" date
            String day = CurrentDate.substring(8, 10);
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("day", day);
            // The argument order, URL first and JSON body second, must match the casts in
            // CompForService.doInBackground.
            new CompForService().execute(API_Address.RepairmanComp, jsonObject);
        } catch (Exception e) {
        }
    }


    protected void CreateList() {
        // The value nothing is treated as "no saved list". In that case the ListView keeps
        // whatever adapter it already had.
        String ServiceList = fileIO.readFromFile("ServiceList.dat");
        if (!ServiceList.equals("nothing")) {
            try {

                // Declared final so the click listener can read it. Row positions match the
                // indexes in this list one to one.
                final ArrayList<HashMap<String, Object>> CompList = new ArrayList<HashMap<String, Object>>();
                JSONArray jarry_data = new JSONArray(ServiceList);

                for (int i = 0; i < jarry_data.length(); i++) {
                    JSONObject jobj_data = jarry_data.getJSONObject(i);
                    HashMap<String, Object> comp_item = new HashMap<String, Object>();
                    comp_item.put("comp_id", jobj_data.getString("comp_id"));
                    // An IsService of "0" shows the waiting-for-service text. Any other value
                    // shows the service-done text.
                    comp_item.put("vin", jobj_data.getString("IsService").equals("0") ? "در انتظار سرویس..." : "سرویس انجام شده");
                    // The visible title joins the company name and the elevator title with " - ".
                    // The raw elevator title is also kept separately for the click extras.
                    comp_item.put("comp_name", jobj_data.getString("comp_name") + " - " + jobj_data.getString("ElevatorTitle"));
                    comp_item.put("ElevatorId", jobj_data.getString("ElevatorId"));
                    comp_item.put("ElevatorTitle", jobj_data.getString("ElevatorTitle"));
                    comp_item.put("icon", R.drawable.icon_11);
                    CompList.add(comp_item);
                }

                // The keys map to the view ids in the array below by position: name to the title
                // view, status to the condition view, icon to the image.
                String[] from = {"comp_name", "vin", "icon"};
                int[] to = {R.id.txt_comp_onvan, R.id.txt_comp_condition, R.id.imgIconCompName};
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), CompList, R.layout.comp_list_layout, from, to);
                ListView list_comp = (ListView) findViewById(R.id.SelectCompForElevatorServiceList);
                list_comp.setAdapter(adapter);
                // The listener sends the tapped row's ids and titles to ElevatorsServicesActivity,
                // along with the same CurrentDate shown on this screen.
                list_comp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(SelectCompForElevatorServiceActivity.this, ElevatorsServicesActivity.class);
                        intent.putExtra("date", CurrentDate);
                        intent.putExtra("comp_id", CompList.get(position).get("comp_id").toString());
                        intent.putExtra("comp_name", CompList.get(position).get("comp_name").toString());
                        intent.putExtra("Elevator_id", CompList.get(position).get("ElevatorId").toString());
                        intent.putExtra("Elevator_Title", CompList.get(position).get("ElevatorTitle").toString());

                        startActivity(intent);

                    }
                });
                list_comp.setFocusable(true);
            } catch (Exception exx) {
            }
        }
    }

    /**
     * params[0] is the URL string and params[1] is the JSON body. The result is always a JSON
     * string with IsSuccess and Message, whether it comes from the server or from the fallbacks
     * below.
     */
    private class CompForService extends AsyncTask<Object, Void, String> {


        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            JSONObject json = (JSONObject) params[1];
            String jstrRes;
            try {
                try {
                    jstrRes = HTTP_Response.HttpPost(url, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The fallback replies copy the server's IsSuccess/Message shape, so
                    // onPostExecute shows their Message as a toast, just as it would for a server
                    // error.
                    jstrRes = "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
                }
            } catch (IOException e) {
                jstrRes = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return jstrRes;
        }

        @Override
        protected void onPostExecute(String r) {
            try {
                // The spinner and the dialog are stopped before parsing, so they stop even when
                // the reply cannot be parsed.
                pullToRefresh.setRefreshing(false);
                ShowWaiting.hide();
                JSONObject jobj_data = new JSONObject(r);
                // The cast requires IsSuccess to be a JSON boolean. Any other type throws, and the
                // catch below ignores it.
                boolean result = (Boolean) jobj_data.get("IsSuccess");
                String values = jobj_data.getString("Message");
                if (result == true) {
                    // The list is saved first and then rebuilt from the file. This keeps
                    // CreateList's single data source shared with onStart.
                    fileIO.writeText("ServiceList.dat", jobj_data.getString("Data"));
                    CreateList();
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception err) {

            }
        }
    }
}
