/*
 * Shows the user's loans as a list, first from the cached vam_lists.dat file and then from a
 * server refresh. onCreate draws the cached list, then starts vam_ghest_list, which posts to
 * API_Address.vam. On a true result that task overwrites the cache and calls vam_local_list again,
 * so the list is rebuilt from the new data. Tapping a row opens ghestActivity with the row's
 * position, which indexes the same cached JSON array, so list order and file order must stay in
 * step. Exceptions are caught and dropped, which leaves the previous list or an empty screen.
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
import android.widget.AdapterView.OnItemClickListener;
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

public class VamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vam);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        setTitle("وامها");
        // The cache is drawn before the network call, so the screen has content even when the
        // request later fails.
        vam_local_list();
        // The request body carries only a placeholder key, and accumulate can throw JSONException,
        // which is why it sits inside the try.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("default_", "");
            new vam_ghest_list().execute(API_Address.vam, jsonObject);
        } catch (Exception e){}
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

    /**
     * Rebuilds the list from the cache file. readFromFile returns the marker "nothing" when the
     * file is absent, and this check skips parsing in that case. Any parse error on an entry
     * aborts the whole rebuild through the catch at the end.
     */
    public void vam_local_list(){
        try {
            String vam_list = fileIO.readFromFile("vam_lists.dat");
            if (!vam_list.contains("nothing")){
                JSONArray jsonArray = new JSONArray(vam_list);

                List< Map< String, String > > itemList = new ArrayList< >();

                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    Map< String, String > mapData = new HashMap< String, String >();

                    mapData.put( "comp_name", jObj.getString("comp_name") );
                    mapData.put( "date", jObj.getString("vam_date") );
                    // The amount, sum_ghest and remain fields pass through function_class.sep_adad
                    // before display, while dates and vam_num are shown as stored.
                    mapData.put( "amount", function_class.sep_adad(jObj.getString("amount")) );
                    mapData.put( "num", jObj.getString("vam_num") );
                    mapData.put( "ghest", function_class.sep_adad(jObj.getString("sum_ghest")) );
                    mapData.put( "remain", function_class.sep_adad(jObj.getString("remain")) );

                    itemList.add( mapData );
                }

                // fromKeys and toIds pair up by index: the i-th map key fills the i-th view, so
                // both arrays must keep the same length and order.
                String[] fromKeys = {"comp_name", "date", "amount", "num", "ghest" , "remain"};

                int[] toIds = {R.id.txtvam_comp, R.id.txtvam_date, R.id.txtvam_amount, R.id.txtvam_num, R.id.txtvam_ghest, R.id.txtvam_remain};
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),itemList, R.layout.vam_data_list_layout,fromKeys,toIds);
                ListView listView = (ListView)findViewById(R.id.charge_list);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        Intent goTo = new Intent(VamActivity.this, ghestActivity.class);
                        // The position travels as a string, and ghestActivity parses it back to
                        // index vam_lists.dat. For example, tapping the third row sends "2".
                        goTo.putExtra("posi_", position+"");
                        startActivity(goTo);
                    }
                });
            }
        } catch (Exception e){}
    }

    /**
     * params[0] must be the URL String and params[1] the JSONObject body, because doInBackground
     * casts them in that order.
     */
    private class vam_ghest_list extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            try {
                // The two catch branches turn a JSON or I/O failure into the same {result, values}
                // JSON shape that onPostExecute parses, so failures end up as a toast.
                try {
                    return HTTP_Response.HttpPost((String)params[0],(JSONObject)params[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "{\"result\":false,\"values\":\"خطا!\"}";
                }
            } catch (IOException e) {
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jObject = new JSONObject(result);
                // If "result" is not a Boolean, this cast throws and the outer catch drops the
                // response without any message.
                boolean result_status = (boolean)jObject.get("result");
                String values = jObject.getString("values");
                if (result_status){
                    // The file is written before vam_local_list runs, because that method reads
                    // the list back from disk rather than from this response.
                    fileIO.writeText("vam_lists.dat", values);
                    vam_local_list();
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){}
        }
    }
}
