/*
 * Lists the installments of one loan, read from the vam_lists.dat cache that VamActivity keeps up
 * to date. onCreate reads the loan index from the "posi_" extra. ghest_local_list then takes that
 * element of the cached array and draws its "ghest_" array through a SimpleAdapter. No network
 * call is made here, so the screen shows whatever the cache held when it opened.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ghestActivity extends AppCompatActivity {
    /**
     * This is the index into the cached loan array; it stays 0 until onCreate reads the extra.
     */
    int position = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghest);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        // The extra arrives as a decimal string, for example "2" for the third loan row in
        // VamActivity.
        position = Integer.parseInt(getIntent().getStringExtra("posi_"));
        ghest_local_list();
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void ghest_local_list(){
        try {
            String vam_list = fileIO.readFromFile("vam_lists.dat");
            if (!vam_list.contains("nothing")){
                JSONArray vamArray = new JSONArray(vam_list);
                // An index past the end of the array makes getJSONObject throw, and the catch
                // below then leaves the list empty.
                JSONObject vamObj = vamArray.getJSONObject(position);
                JSONArray jsonArray = vamObj.getJSONArray("ghest_");

                List< Map< String, String > > itemList = new ArrayList< >();

                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    Map< String, String > mapData = new HashMap< String, String >();

                    // Installments are labelled from 1, so i = 0 gives the label ending in 1.
                    mapData.put( "row", "قسط: " + (i+1) );
                    mapData.put( "date", jObj.getString("ghest_date") );
                    mapData.put( "amount", function_class.sep_adad(jObj.getString("amount")) );
                    mapData.put( "onvan", jObj.getString("onvan") );
                    mapData.put( "pay_date", jObj.getString("pay_date") );
                    mapData.put( "delay", jObj.getString("delay") );
                    mapData.put( "result", jObj.getString("result") );

                    itemList.add( mapData );
                }

                // Keys and view IDs pair by position, and only map entries named here are shown.
                String[] fromKeys = {"row", "date", "amount", "onvan", "pay_date" , "result"};

                int[] toIds = {R.id.txtghest_arrage, R.id.txtghest_date, R.id.txtghest_amount, R.id.txtghest_onvan, R.id.txtghest_payed, R.id.txtghest_result};
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),itemList, R.layout.ghest_data_list_layout,fromKeys,toIds);
                ListView listView = (ListView)findViewById(R.id.ghest_list);
                listView.setAdapter(adapter);
            }
        } catch (Exception e){}
    }
}
