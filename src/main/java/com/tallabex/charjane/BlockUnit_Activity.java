/*
 * Lists the units of a chosen company's blocks, using two spinners and a list. The company spinner
 * is built in onCreateOptionsMenu from comp_data.dat and drives the rest of the screen. Selecting
 * a company stores its id and asks the server for its units through Block_units_List. It also
 * rebuilds the block spinner at once from the locally cached <comp_id>_Block_Units.dat. Picking a
 * block sets CurrentBlock and fills the unit list from the same cache, which the server reply
 * later overwrites. The plus item and list clicks open Block_Unit_EditActivity, and its changes
 * reach this screen only through the cache, read again in onStart.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUnit_Activity extends AppCompatActivity {

    /**
     * Id of the company whose units are shown. It is set from CompIdSelected.dat and then by the
     * company spinner, and it names the cache file <comp_id>_Block_Units.dat.
     */
    String comp_id = "";
    String comp_name = "";
    /**
     * First visible row of the unit list when a unit was opened, restored in onStart so the list
     * returns to the same scroll place.
     */
    int firstSelected = 0;

    /**
     * One map per block (block_text, block_name, block_id), kept in the same order as the block
     * spinner's entries so a spinner position indexes it directly.
     */
    List<HashMap<String, String>> BlockLists = new ArrayList<>();
    /**
     * The block picked in the block spinner; null until a block has been selected.
     */
    HashMap<String, String> CurrentBlock;

    /**
     * Loads no data; the first load is started by the company spinner's selection callback set up
     * in onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_unit_);
        setTitle("واحدها");
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater returnButton = getMenuInflater ();
        returnButton.inflate(R.menu.return_button, menu);

        MenuInflater partsDrop = getMenuInflater();
        partsDrop.inflate(R.menu.dr_comp, menu);

        MenuInflater additem = getMenuInflater ();
        additem.inflate(R.menu.pluse_button, menu);

        // The spinner lives inside the menu as the action view of action_spiner, so it exists only
        // after the menus above are inflated.
        MenuItem item = menu.findItem(R.id.action_spiner);
        final Spinner spinner = (Spinner) MenuItemCompat.getActionView(item);


        List<String> spinnerArray =  new ArrayList<String>();
        String test;

        // Fill the company spinner and preselect the saved company
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        test = fileIO.readFromFile("comp_data.dat");
        // Position of the saved company in comp_data.dat. One spinner entry is added per array
        // element, so the array index is also the spinner position. It stays 0 when no company
        // matches or the file is missing; for example, comp_id "12" on the second element gives
        // selected = 1.
        int selected = 0;
        if (!test.contains("nothing")){
            try {
                // Define Objects;
                JSONObject jObject = new JSONObject();

                // Generate Json Array And object
                JSONArray jArr = new JSONArray(test);
                for (int i = 0; i < jArr.length(); i++) {
                    jObject = jArr.getJSONObject(i);
                    spinnerArray.add(jObject.getString("comp_name"));
                    if (comp_id.equals(jObject.getString("comp_id"))){
                        selected = i;
                    }

                }
            }catch (Exception e){}
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // Android reports the initial selection to the listener below once the spinner is laid
        // out, which triggers the first server request and block list for the saved company.
        spinner.setSelection(selected);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String test;
                // comp_data.dat is read again and indexed by the spinner position, which matches
                // only while the file keeps the order used to fill the spinner.
                test = fileIO.readFromFile("comp_data.dat");
                if (!test.contains("nothing")){
                    try {
                        // Define Objects;
                        JSONObject jObject = new JSONObject();

                        // Generate Json Array And object
                        JSONArray jArr = new JSONArray(test);
                        jObject = jArr.getJSONObject(i);
                        comp_id = jObject.getString("comp_id");
                        comp_name = jObject.getString("comp_name");
                        // Saving the choice lets the next menu build preselect it.
                        fileIO.writeText("CompIdSelected.dat",comp_id);
                        // The request runs in the background, so Block_list first shows the cached
                        // units. The reply rebuilds the list once the cache is refreshed.
                        refresh_members_list();
                        Block_list();

                    }catch (Exception e){}
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_return:
                finish();
                return true;
            case R.id.action_pluse:
                // No block is chosen yet (no cached units, or the server reply is pending).
                if (CurrentBlock == null) break;
                // unit_id "Insert" puts the edit screen in insert mode, and the block details come
                // from CurrentBlock so the new unit is filed under the selected block.
                Intent intent_BlockUnit = new Intent(this, Block_Unit_EditActivity.class);
                intent_BlockUnit.putExtra("Comp_id", comp_id);
                intent_BlockUnit.putExtra("unit_id", "Insert");
                intent_BlockUnit.putExtra("data", "واحد جدید");
                intent_BlockUnit.putExtra("block_id", CurrentBlock.get("block_id"));
                intent_BlockUnit.putExtra("block_text", CurrentBlock.get("block_text"));
                intent_BlockUnit.putExtra("block_name", CurrentBlock.get("block_name"));
                startActivity(intent_BlockUnit);
                break;

        }
        // The plus case breaks out of the switch, so super is called for it as well as for items
        // not handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts operation "1" with the current comp_id to API_Address.Block_Units. If building the
     * JSON fails, the error is swallowed and no request is made.
     */
    protected void refresh_members_list(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("comp_id", comp_id);
            jsonObject.accumulate("operation", "1");
            new Block_units_List().execute(API_Address.Block_Units, jsonObject);
        }catch (Exception e){}
    }

    /**
     * Fetches a company's units off the main thread and stores the returned values text as that
     * company's cache file.
     */
    private class Block_units_List extends AsyncTask<Object, Void, String> {

        // The company the request is sent for; the user may pick another one before the reply.
        String sent_comp_id = comp_id;

        @Override
        protected String doInBackground(Object... params) {

            try {
                // params[0] is the URL and params[1] the JSON body, as passed by
                // refresh_members_list. Failures become a result:false reply whose values text is
                // shown as a toast.
                return HTTP_Response.HttpPost((String) params[0], (JSONObject)params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"result\":" + false + ",\"values\":" + "\"خطا!\"" + "}";
            } catch (IOException e) {
                return "{\"result\":" + false + ",\"values\":" + "\"امکان ارتباط وجود ندارد!\"" + "}";
            }

        }

        @Override
        protected void onPostExecute(String response) {
            // Set Response into Json Object
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing or non-boolean result throws and is swallowed by the catch, so nothing
                // is cached or shown.
                boolean result = (boolean)jsonObject.get("result");
                String values = jsonObject.getString("values");
                if(result) {
                    // Cache the units of the company asked for and rebuild the block list
                    fileIO.writeText( sent_comp_id + "_Block_Units.dat", values);
                    // Block_list reads the file named from the current comp_id. If the user
                    // switched companies meanwhile, it rebuilds the list for the newer company,
                    // not the one just cached.
                    Block_list();

                }else{
                    // Show dialog Toast of error or any information
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
            }
        }

    }

    /**
     * Rebuilds BlockLists and the block spinner from the cached units of comp_id. The cache is one
     * flat array of units, each carrying its block's fields. A block is added each time block_id
     * differs from the element before, so units must be grouped by block: ids A, A, B, B give
     * blocks A, B, while A, B, A gives A, B, A.
     */
    public void Block_list() {

        try {
            BlockLists.clear();
            // The block spinner is emptied with it, so a company with no cached units shows none
            // of the last company's blocks.
            ((Spinner) findViewById(R.id.sp_blockname)).setAdapter(null);
            List<String> spinnerArray =  new ArrayList<String>();
            String test;

            test = fileIO.readFromFile(comp_id + "_Block_Units.dat");
            // When the cache is missing, the spinner stays empty (its adapter was cleared above)
            // and the unit list is left as it was.
            if (!test.contains("nothing")){
                // Define Objects;
                JSONObject jObject = new JSONObject();

                // Generate Json Array And object
                JSONArray jArr = new JSONArray(test);

                for (int i = 0; i < jArr.length(); i++) {
                    // Read json object
                    jObject = jArr.getJSONObject(i);

                    // Add a block only when its id differs from the previous entry
                    if (i != 0){
                        JSONObject jObjecttemp = jArr.getJSONObject(i-1);
                        if (!jObject.getString("block_id").equals(jObjecttemp.getString("block_id"))){
                            HashMap<String, String> temp = new HashMap<String, String>();
                            temp.put("block_text", jObject.getString("block_text"));
                            temp.put("block_name", jObject.getString("block_name"));
                            temp.put("block_id", jObject.getString("block_id"));
                            BlockLists.add(temp);
                            spinnerArray.add(jObject.getString("block_text"));

                        }

                    }else{
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("block_text", jObject.getString("block_text"));
                        temp.put("block_name", jObject.getString("block_name"));
                        temp.put("block_id", jObject.getString("block_id"));
                        BlockLists.add(temp);
                        spinnerArray.add(jObject.getString("block_text"));

                    }


                }




                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                final Spinner sp_block = (Spinner) findViewById(R.id.sp_blockname);
                sp_block.setAdapter(spinnerArrayAdapter);

                // Setting the adapter makes the spinner select its first entry, so this listener
                // fires once and the first block's units show without a tap.
                sp_block.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position indexes BlockLists because both were filled in the same
                        // loop.
                        CurrentBlock = BlockLists.get(i);
                        Block_Units_list(CurrentBlock);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });



            }
        }catch (Exception e){}

    }

    /**
     * Fills the unit list with the cached units whose block_id equals that of Block, by a full
     * scan of the company's cache. Each row shows "name famili", the phone number and "block_name
     * unit_name", and also keeps id and block_id for the click handler.
     */
    public void Block_Units_list(HashMap<String, String> Block) {

        try {
            List<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
            String test;

            test = fileIO.readFromFile(comp_id + "_Block_Units.dat");
            if (!test.contains("nothing")){
                // Define Objects;
                JSONObject jObject = new JSONObject();

                // Generate Json Array And object
                JSONArray jArr = new JSONArray(test);

                for (int i = 0; i < jArr.length(); i++) {
                    // Read json object
                    jObject = jArr.getJSONObject(i);

                    // Keep only the units of the given block
                    if (jObject.getString("block_id").equals(Block.get("block_id"))) {
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("name", jObject.getString("name") + " " + jObject.getString("famili"));
                        temp.put("mobile", jObject.getString("phonenumber"));
                        temp.put("data", jObject.getString("block_name") + " " + jObject.getString("unit_name"));

                        temp.put("id", jObject.getString("id"));
                        temp.put("block_id", jObject.getString("block_id"));
                        members.add(temp);
                    }
                }

                // Define and set object into UI Lv_members
                final ListView lv = (ListView) findViewById(R.id.Units_list);

                String[] from = {"name", "mobile", "data"};
                int[] to = {R.id.txtlistmembersname, R.id.txtlistmembersmobile, R.id.txtdetails_member};

                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), members, R.layout.members_list_layout, from, to);

                lv.setAdapter(adapter);

                // members is the list backing the adapter, so a click position maps to its row.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(BlockUnit_Activity.this, Block_Unit_EditActivity.class);
                        intent.putExtra("Comp_id", comp_id);
                        intent.putExtra("unit_id",  members.get(i).get("id"));
                        intent.putExtra("data", members.get(i).get("data"));
                        intent.putExtra("block_id", members.get(i).get("block_id"));

                        // Recorded before leaving so onStart can scroll back to it.
                        firstSelected = lv.getFirstVisiblePosition();
                        startActivity(intent);
                    }
                });
            }
        }catch (Exception e){}

    }

    /**
     * Runs on the first start and after returning from the edit screen, and rebuilding from the
     * cache makes saved edits, inserts and deletions appear. On the first start CurrentBlock is
     * null, and any failure this causes inside Block_Units_list is caught there.
     */
    @Override
    protected void onStart() {
        Block_Units_list(CurrentBlock);
        ListView lv = (ListView) findViewById(R.id.Units_list);
        lv.setSelection(firstSelected);
        super.onStart();
    }



}
