/*
 * Lists the elevator service visits of the selected company and keeps them in a local cache. On
 * start it reads the company id from "CompIdSelected.dat" and posts it to the server in a
 * background task. It also draws the list at once from whatever cache already exists. When a
 * successful reply arrives, its Data is written to "<comp_id>_ServiceList.dat" and the list is
 * rebuilt. Tapping a row opens ElevatorServicedActivity, which reads that same file by the same
 * name.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevatorServicedListActivity extends AppCompatActivity {

    String comp_id = "";

    SwipeRefreshLayout
            pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elevator_serviced_list);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        comp_id = fileIO.readFromFile("CompIdSelected.dat");
        // Trimmed because the id becomes part of a file name and of the request body.
        comp_id = comp_id.trim();

        setTitle("سرویس آسانسور:" +  ComplexSelect.CurrentCompName(comp_id));

        // GetService only starts the task, so createList right after it shows the previous cache,
        // or nothing on first use; onPostExecute redraws when the reply is in.
        GetService();
        createList();

        // It is safe to assign this after GetService, because onPostExecute runs on the UI thread
        // only after onCreate has returned.
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetService();
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_return) {
            this.finish();
            return true;
        }
        if (id == R.id.action_info) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.return_button, menu);

        return true;
    }



    /**
     * Shows the waiting indicator and posts {"comp_id": comp_id} to
     * API_Address.CompElevatorServiced; the indicator is hidden in onPostExecute.
     */
    private void GetService() {
        ShowWaiting.show(this);
        try {
            JSONObject jObj = new JSONObject();
            jObj.accumulate("comp_id",comp_id);
            new ElevatorListService().execute(API_Address.CompElevatorServiced, jObj);
        } catch (Exception e) {
        }
    }


    /**
     * Rebuilds the whole adapter from the cache file on each call, so repeated refreshes replace
     * rows instead of adding to them.
     */
    protected void createList() {
        try {
            String _strList = fileIO.readFromFile(comp_id + "_ServiceList.dat");
            if (!_strList.equals("nothing")) {
                JSONArray jaList = new JSONArray(_strList);
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < jaList.length(); i++) {
                    JSONObject joList = jaList.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("ElevatorTitle", joList.getString("ElevatorTitle"));
                    map.put("ElevatorsServiceDate", "تاریخ سرویس: " + joList.getString("ElevatorsServiceDate"));
                    map.put("icon", R.drawable.icon_11);
                    // The ServiceId is kept under "id" but is not bound to any view; the click
                    // handler reads it back by row position.
                    map.put("id", joList.getString("ServiceId"));
                    items.add(map);
                }
                String[] from = {"ElevatorTitle", "ElevatorsServiceDate", "icon"};
                int[] to = {R.id.txt_comp_onvan, R.id.txt_comp_condition, R.id.imgIconCompName};

                SimpleAdapter aa = new SimpleAdapter(getBaseContext(), items, R.layout.comp_list_layout, from, to);

                ListView list = (ListView) findViewById(R.id.ElevatorServicedList);
                list.setAdapter(aa);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent i = new Intent(ElevatorServicedListActivity.this, ElevatorServicedActivity.class);
                        i.putExtra("comp_id", comp_id);
                        // The row position indexes items directly, which holds because the adapter
                        // is built from the same list with no headers.
                        i.putExtra("Service_id", items.get(position).get("id").toString());
                        i.putExtra("ElevatorTitle", items.get(position).get("ElevatorTitle").toString());
                        startActivity(i);
                    }
                });

            }
        } catch (Exception e) {

        }
    }



    private class ElevatorListService extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            try {
                // params[0] is the URL and params[1] the request body, matching the order used in
                // GetService.
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (IOException | JSONException e) {
                // Failures are turned into the same {"IsSuccess", "Message"} shape as a server
                // reply, so onPostExecute treats them like a refused request and toasts the
                // message.
                if (e instanceof JSONException) {
                    e.printStackTrace();
                    return "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
                } else {
                    return "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The waiting indicator and the pull spinner are cleared before parsing, so they
                // stop even when the reply cannot be read.
                ShowWaiting.hide();
                if(pullToRefresh.isRefreshing())
                    pullToRefresh.setRefreshing(false);
                JSONObject jObjResult = new JSONObject(result);

                boolean IsSuccess = (Boolean) jObjResult.get("IsSuccess");

                // Message must be present even on success: getString throws before the branch, and
                // the catch then skips caching.
                String Message =jObjResult.getString("Message");


                if (IsSuccess) {
                    // The cache is only overwritten on success; a failed refresh keeps the old
                    // list on screen and on disk.
                    fileIO.writeText(comp_id + "_ServiceList.dat", jObjResult.getString("Data"));
                    createList();

                } else {
                    Toast.makeText(getBaseContext(), Message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    }

}
