/*
 * Shows the deposit entries of one stored account. onCreate reads the account index from the
 * "posi_" extra, then variz_local_list parses hesab_lists.dat, picks that account and binds its
 * "variz_" array to a list view. The menu's return item just closes the screen.
 */
package com.tallabex.charjane;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HesabActivity extends AppCompatActivity {
    /**
     * Index into the JSON array stored in hesab_lists.dat; set once in onCreate before the list is
     * built.
     */
    int position = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hesab);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        // The extra must be a decimal string. It is parsed before variz_local_list runs because
        // that method reads this index.
        position = Integer.parseInt(getIntent().getStringExtra("posi_"));
        variz_local_list();
        setTitle("واریز حساب");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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
         * Builds one row per deposit, and the raw amount string is passed through sep_adad before
         * display. A read result containing "nothing" counts as no stored data and leaves the list
         * unset. The same happens on any parse error, a missing key, or an index beyond the array,
         * since every exception is caught and dropped.
         */
        public void variz_local_list() {
            try {
                String rd = fileIO.readFromFile("hesab_lists.dat");
                if (!rd.contains("nothing")) {
                    JSONArray jr = new JSONArray(rd);
                    JSONObject j = jr.getJSONObject(position);
                    JSONArray jvariz=j.getJSONArray("variz_");
                    List<HashMap<String, String>> values = new ArrayList<>();
                    for (int i = 0; i < jvariz.length(); i++) {
                        JSONObject jo = jvariz.getJSONObject(i);
                        String amont, onvan, ondate;
                        amont = jo.getString("amount");
                        onvan = jo.getString("onvan");
                        ondate = jo.getString("pay_date");
                        final HashMap<String, String> prop = new HashMap<>();
                        prop.put("amount", function_class.sep_adad(amont));
                        prop.put("onvan", onvan);
                        prop.put("pay_date", ondate);
                        values.add(prop);
                    }
                    // Keys and view ids pair up by position, so amount, title and pay date fill
                    // the three text views of each row layout in that order.
                    String[] strkey = {"amount", "onvan", "pay_date"};
                    int[] valueview = {R.id.txtvarizcharge_amont,R.id.txtvarizcharge_onvan,R.id.txtvarizcharge_date};
                    SimpleAdapter listvalues = new SimpleAdapter(this.getBaseContext(), values,
                            R.layout.chargevariz_data_list_layout, strkey, valueview);
                    ListView listView = (ListView) findViewById(R.id.charge_riz_list_hesab);
                    listView.setAdapter(listvalues);

                }
            } catch (Exception ex) {
            }

        }
}
