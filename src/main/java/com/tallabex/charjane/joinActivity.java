/*
 * Lets the user ask to join a company and see the companies they are linked to. onCreate draws the
 * cached comp_client_list.dat, fills the name box from the launching URI's query string, and
 * starts two posts. One post refreshes the company list; the other only rewrites
 * block_unit_list.dat. onjoinclick sends the typed name to the join endpoint, and on success
 * comp_join starts another company-list refresh, which rewrites the cache and redraws the list.
 * Each network result uses the {result, values} JSON shape, and the two startup tasks run
 * independently, so they may finish in either order.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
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

public class joinActivity extends AppCompatActivity {
    /**
     * Holds the company name that onjoinclick sends; it may be prefilled from the launching URI.
     */
    EditText comp_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        comp_name = (EditText)findViewById(R.id.txt_comp_name);
        // The cached list is drawn first, so something shows before the server answers.
        try {comp_local_list();} catch (Exception e){}
        try {
            // When the activity starts without a data URI, getData returns null and the next line
            // throws; the catch leaves the box empty. A URI with the query "abc" puts "abc" in the
            // box.
            Uri data = this.getIntent().getData();
            String querys = data.getQuery();
            comp_name.setText(querys);
        } catch (Exception e){}
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("default_", "");
            // The same placeholder body object is passed to both tasks, and the two requests go
            // out independently of each other.
            new comp_list().execute(API_Address.client_comp_list, jsonObject);
            new block_unit_list().execute(API_Address.block_unit_list, jsonObject);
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
     * Sends the box text as it is, with no trimming or empty check. The reply is handled in
     * comp_join.
     */
    public void onjoinclick(View view){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("en_name", comp_name.getText().toString());
            new comp_join().execute(API_Address.join, jsonObject);
        } catch (Exception e){}
    }

    /**
     * Rebuilds the company list from the cache. It skips the rebuild when readFromFile reports a
     * missing file, and any JSON error aborts the rebuild through the catch.
     */
    public void comp_local_list(){
        try {
            String local_list = fileIO.readFromFile("comp_client_list.dat");
            if (!local_list.contains("nothing")){
                JSONArray jsonArray = new JSONArray(local_list);

                List< Map< String, Object > > itemList = new ArrayList< >();

                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    Map< String, Object > mapData = new HashMap< String, Object >();

                    mapData.put( "name", jObj.getString("comp_name") );
                    String status ="";
                    // Codes "1" to "4" map to status labels. Any other code leaves status empty,
                    // so that row shows a blank status.
                    if (jObj.getString("condition").equals("1")){
                        status = "غیر فعال";
                    } else if (jObj.getString("condition").equals("2")){
                        status = "عضو هستید";
                    } else if (jObj.getString("condition").equals("3")){
                        status = "عضویت خود را تائید کنید";
                    } else if (jObj.getString("condition").equals("4")){
                        status = "در حال بررسی مدیر";
                    }
                    mapData.put( "condition", status );
                    // The value is an Integer resource id, which is why this map holds Object
                    // values. SimpleAdapter binds such an id into the ImageView.
                    mapData.put( "icon", R.drawable.selected );

                    itemList.add( mapData );
                }

                String[] fromKeys = {"name", "condition", "icon"};

                int[] toIds = {R.id.txt_comp_onvan, R.id.txt_comp_condition, R.id.imgIconCompName};
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(),itemList, R.layout.comp_list_layout,fromKeys,toIds);
                ListView listView = (ListView)findViewById(R.id.comp_list);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        Intent goTo = new Intent(joinActivity.this, EditBlockUnitActivity.class);
                        // Passes the row position as a string index into the cached company list,
                        // for example "2" for the third row.
                        goTo.putExtra("comp_index", position+"");
                        startActivity(goTo);
                    }
                });
            }
        } catch (Exception e){}
    }

    /**
     * Posts the join request. params[0] is the URL and params[1] is the JSON body, matching the
     * casts below.
     */
    private class comp_join extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            // The two catch branches turn a JSON or I/O failure into the {result, values} shape
            // that onPostExecute parses.
            try {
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
                // A non-Boolean "result" makes this cast throw, and the outer catch drops the
                // response without any toast.
                boolean result_status = (boolean)jObject.get("result");
                String values = jObject.getString("values");
                if (result_status){
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                    // After a successful join, the company list is fetched again so the new
                    // membership status appears. A fresh body is built here because this code runs
                    // on the UI thread, away from onCreate's object.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("default_", "");
                    new comp_list().execute(API_Address.client_comp_list, jsonObject);
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){}
        }
    }

    /**
     * Fetches the user's companies. It is used both at startup and after each successful join.
     */
    private class comp_list extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            try {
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
                boolean result_status = (boolean)jObject.get("result");
                String values = jObject.getString("values");
                if (result_status){
                    // The file is written before comp_local_list runs, because that method reads
                    // the list back from disk.
                    fileIO.writeText("comp_client_list.dat", values);
                    comp_local_list();
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){}
        }
    }

    /**
     * Fetches block and unit data only to cache it. Nothing on this screen reads that data.
     */
    private class block_unit_list extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            try {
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
                boolean result_status = (boolean)jObject.get("result");
                String values = jObject.getString("values");
                if (result_status){
                    // Unlike comp_list, this only stores the data and does not redraw anything
                    // here.
                    fileIO.writeText("block_unit_list.dat", values);
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){}
        }
    }
}
