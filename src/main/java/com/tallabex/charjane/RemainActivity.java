/*
 * Lists account balances per company from the cached hesab_lists.dat and refreshes that cache from
 * the server. onCreate draws the cached list first, then remain_list posts a request. On success
 * the reply's values replace the file and the list is redrawn. Tapping a row opens HesabActivity
 * with the row index passed as the string extra "posi_".
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remain);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        setTitle("موجودی حساب");

        // The cached list is drawn before the request, so earlier data shows while the network
        // call runs.
        hesab_local_list();

        JSONObject load_data = new JSONObject();
        try {
            load_data.accumulate("default_", "");
            new remain_list().execute(API_Address.remain, load_data);
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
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

    /**
     * Expects the file to be a JSON array of objects with comp_name, hesab_code and remain. The
     * "nothing" marker skips drawing, and any parse error leaves the previous list on screen.
     */
    public void hesab_local_list() {
        try {

            String file_data = fileIO.readFromFile("hesab_lists.dat");

            if (!file_data.contains("nothing")) {
                JSONArray list = new JSONArray(file_data);

                List<HashMap<String, String>> aList = new ArrayList<>();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);

                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("comp_name", obj.getString("comp_name"));
                    hm.put("hesab_code", obj.getString("hesab_code"));
                    // Only the balance goes through sep_adad for display; the account code is
                    // shown as stored.
                    hm.put("remain", function_class.sep_adad(obj.getString("remain")));

                    aList.add(hm);
                }

                // The keys and the view ids pair up by position, so both arrays must stay aligned.
                String[] from = {"comp_name", "hesab_code", "remain"};
                int[] to = {R.id.txtvam_comp, R.id.txthesab_num, R.id.txtremain_hesab};

                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.remain_data_list_layout, from, to);

                ListView listView = (ListView) findViewById(R.id.charge_list_hesab);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                        Intent hesabIntent = new Intent(RemainActivity.this, HesabActivity.class);
                        // The index is sent as text, so the receiver has to parse it. It is a
                        // position in this list, which matches the cached array only while the
                        // file keeps its order.
                        hesabIntent.putExtra("posi_", i + "");
                        startActivity(hesabIntent);
                    }
                });

            }
        } catch (Exception e) {
        }
    }

    private class remain_list extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            String response = "";
            try {
                // params[0] must be the URL string and params[1] the JSON body, matching the
                // execute call in onCreate.
                response = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);

            } catch (JSONException e) {
                e.printStackTrace();
                // Failures are reshaped into the server's {result, values} form so onPostExecute
                // handles them the same way.
                response = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject json_result = new JSONObject(result);

                // result must be a JSON boolean; otherwise the cast throws and the reply is
                // ignored.
                boolean response_result = (Boolean) json_result.get("result");
                String response_values = json_result.getString("values");

                if (response_result) {

                    // values is stored as the file body that hesab_local_list parses as an array.
                    fileIO.writeText("hesab_lists.dat", response_values);

                    hesab_local_list();

                } else {
                    // On failure values is a message, shown to the user as a long toast.
                    Toast.makeText(getBaseContext(), response_values, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }
        }
    }


}
