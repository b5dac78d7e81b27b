/*
 * Shows one company record from the cached company list, chosen by the "comp_index" intent extra,
 * and lets the member either edit the record's unit and figures or accept joining. onCreate calls
 * showpopup, which reads the cached files, fills the read-only texts and edit fields, and switches
 * controls by the record's condition, type and editability flags. It also builds the block
 * spinner; picking a block fills the unit spinner, and picking a unit sets selected_unit_id.
 * onEditClick and onacceptclick post JSON through the two AsyncTasks, which on success rewrite the
 * cached files and call showpopup again.
 */
package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared between showpopup, which sets them from the record, and the click handlers
 * and tasks, which read them; until showpopup has run they hold empty strings.
 */
public class EditBlockUnitActivity extends AppCompatActivity {

    /**
     * comp_index comes from the intent. comp_id, member_id and unit_id come from the chosen
     * record. selected_unit_id is written only by the unit spinner listener and stays "" when
     * nothing or the placeholder row is picked.
     */
    String comp_index = "", comp_id = "", unit_id = "", member_id = "", selected_unit_id = "";
    /**
     * unit_list and unit_list_id are parallel: index i of one matches index i of the other. Index
     * 0 of both is an empty placeholder.
     */
    List<String> unit_list = new ArrayList<String>();
    List<String> unit_list_id = new ArrayList<String>();
    /**
     * Holds the record's en_name so onacceptclick can send it without reading the view.
     */
    String comp_enname_text = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_block_unit);

        final View rootView = getWindow().getDecorView();
        Rtl_Layout.forceRTLIfSupported(rootView);

        // The extra must be a decimal string. parseInt runs outside showpopup's try block, so a
        // missing or non-numeric value throws here instead of being swallowed.
        comp_index = getIntent().getStringExtra("comp_index");
        showpopup(Integer.parseInt(comp_index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_return is handled here; it closes the screen, and every other item goes to
        // the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends only the stored en_name to the join endpoint. comp_accept then makes a second request
     * for the company list and redraws the screen. An exception while building or starting the
     * request shows a fixed retry toast.
     */
    public void onacceptclick(View view){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("en_name",comp_enname_text);
            new comp_accept().execute(API_Address.join, jsonObject);
        }catch (Exception ex){
            Toast toast_err = Toast.makeText(getBaseContext(), "نشد. مجدد سعی کنید", Toast.LENGTH_LONG);
            toast_err.show();
        }
    }

    /**
     * Sends the four edit fields as raw text with no validation. member_id and unit_id identify
     * the current unit, and Edited_unit_id is the unit picked in the spinner, which is "" if the
     * placeholder row is chosen.
     */
    public void onEditClick(View view){
        EditText drcomp_meter = (EditText) findViewById(R.id.drcomp_meter);
        EditText drcomp_parking = (EditText) findViewById(R.id.drcomp_parking);
        EditText drcomp_elevator = (EditText) findViewById(R.id.drcomp_elevator);
        EditText drcomp_num = (EditText) findViewById(R.id.drcomp_num);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("member_id", member_id);
            jsonObject.accumulate("unit_id", unit_id);
            jsonObject.accumulate("Edited_unit_id", selected_unit_id);
            jsonObject.accumulate("meter", drcomp_meter.getText().toString());
            jsonObject.accumulate("number_per", drcomp_num.getText().toString());
            jsonObject.accumulate("parking", drcomp_parking.getText().toString());
            jsonObject.accumulate("elevator", drcomp_elevator.getText().toString());
            new edit_comp().execute(API_Address.edit_comp_data,jsonObject);
        }catch (Exception ex){
            Toast toast_err = Toast.makeText(getBaseContext(), "نشد. مجدد سعی کنید", Toast.LENGTH_LONG);
            toast_err.show();
        }
    }

    /**
     * The whole body runs in one try with an empty catch. A missing key, bad JSON or an
     * out-of-range index stops the work silently, and views already set keep their new values.
     * Each later successful edit or accept calls this again.
     */
    public void showpopup(int int_comp_index){
        try{
            TextView shomarehesb = (TextView) findViewById(R.id.txtshomarehesb);
            TextView comp_onvan_name = (TextView) findViewById(R.id.txtcomp_onvan_name);
            TextView comp_enname = (TextView) findViewById(R.id.txtcomp_enname);
            TextView comp_meter = (TextView) findViewById(R.id.txtcomp_meter);
            TextView comp_num = (TextView) findViewById(R.id.txtcomp_num);
            TextView comp_parking = (TextView) findViewById(R.id.txtcomp_parking);
            TextView comp_block = (TextView) findViewById(R.id.txtcomp_block);
            TextView comp_unit = (TextView) findViewById(R.id.txtcomp_unit);
            TextView comp_elevator = (TextView) findViewById(R.id.txtcomp_elevator);

            Button btn_comp_del = (Button) findViewById(R.id.btncomp_del);
            Button btn_comp_accept = (Button) findViewById(R.id.btncomp_accept);
            Button btn_comp_reaccept = (Button) findViewById(R.id.btncomp_reaccept);


            Spinner spBlock = (Spinner) findViewById(R.id.drBlock_name);
            Spinner spUnit = (Spinner) findViewById(R.id.drUnit_name);
            EditText drcomp_meter = (EditText) findViewById(R.id.drcomp_meter);
            EditText drcomp_parking = (EditText) findViewById(R.id.drcomp_parking);
            EditText drcomp_elevator = (EditText) findViewById(R.id.drcomp_elevator);
            EditText drcomp_num = (EditText) findViewById(R.id.drcomp_num);


            String comp_client_list = fileIO.readFromFile("comp_client_list.dat");
            // The file holds "nothing" when no list is stored. Then this stops here and leaves the
            // layout untouched.
            if (comp_client_list.equals("nothing"))
                return;
            JSONArray json_comp_client_list = new JSONArray(comp_client_list);

            // getJSONObject throws for an index past the end of the array, which ends the method
            // through the outer catch.
            JSONObject json_comp = json_comp_client_list.getJSONObject(int_comp_index);
            comp_id = json_comp.getString("comp_id");

            // The condition is matched by contains, tested in the order 1, 2, 3, 4, so the first
            // digit found wins. For example, "3" shows only the accept button. If no branch
            // matches, both buttons keep whatever visibility they already had.
            if(json_comp.getString("condition").contains("1")){
                btn_comp_reaccept.setVisibility(View.VISIBLE);
                btn_comp_accept.setVisibility(View.GONE);
            }else if(json_comp.getString("condition").contains("2")){
                btn_comp_reaccept.setVisibility(View.GONE);
                btn_comp_accept.setVisibility(View.GONE);
            }else if(json_comp.getString("condition").contains("3")){
                btn_comp_reaccept.setVisibility(View.GONE);
                btn_comp_accept.setVisibility(View.VISIBLE);
            }else if(json_comp.getString("condition").contains("4")){
                btn_comp_reaccept.setVisibility(View.GONE);
                btn_comp_accept.setVisibility(View.GONE);
            }

            // Type "2" shows the lay_sandoogh panel in place of lay_comp; any other type shows
            // lay_comp.
            if (json_comp.getString("typ").equals("2")) {
                LinearLayout lay_sandogh = (LinearLayout) findViewById(R.id.lay_sandoogh);
                LinearLayout lay_comp = (LinearLayout) findViewById(R.id.lay_comp);
                lay_sandogh.setVisibility(View.VISIBLE);
                lay_comp.setVisibility(View.GONE);
            } else {
                LinearLayout lay_sandogh = (LinearLayout) findViewById(R.id.lay_sandoogh);
                LinearLayout lay_comp = (LinearLayout) findViewById(R.id.lay_comp);
                lay_sandogh.setVisibility(View.GONE);
                lay_comp.setVisibility(View.VISIBLE);
            }
            // These two values are saved for onEditClick's request. unit_id also lets the unit
            // spinner find the member's current unit.
            member_id = json_comp.getString("member_id");
            unit_id = json_comp.getString("unit_id");

            shomarehesb.setText(json_comp.getString("unit_code"));
            comp_onvan_name.setText(json_comp.getString("comp_name"));
            comp_enname.setText(json_comp.getString("en_name"));
            comp_meter.setText(json_comp.getString("meter"));
            comp_num.setText(json_comp.getString("num"));
            comp_parking.setText(json_comp.getString("parking"));
            // The key "bolock" is also used below to preselect this block in the block spinner.
            comp_block.setText(json_comp.getString("bolock"));
            comp_unit.setText(json_comp.getString("unit"));
            comp_elevator.setText(json_comp.getString("Elevator"));

            drcomp_meter.setText(json_comp.getString("meter"));
            drcomp_parking.setText(json_comp.getString("parking"));
            drcomp_elevator.setText(json_comp.getString("Elevator"));
            drcomp_num.setText(json_comp.getString("num"));

            comp_enname_text = json_comp.getString("en_name");

            if(Boolean.parseBoolean(json_comp.getString("blockunit_access_edit")) || Boolean.parseBoolean(json_comp.getString("blockunit_editable")))
            {
            }

            // With neither blockunit flag true, the block and unit spinners give way to read-only
            // text.
            if(!Boolean.parseBoolean(json_comp.getString("blockunit_access_edit")) && !Boolean.parseBoolean(json_comp.getString("blockunit_editable")))
            {
                spBlock.setVisibility(View.GONE);
                spUnit.setVisibility(View.GONE);

                comp_block.setVisibility(View.VISIBLE);
                comp_unit.setVisibility(View.VISIBLE);
            }

            if(!Boolean.parseBoolean(json_comp.getString("para_editable")) && !Boolean.parseBoolean(json_comp.getString("para_access_edit")))
            {
            }

            // When both para flags are false, the four edit fields are hidden and their read-only
            // texts are shown.
            if(!Boolean.parseBoolean(json_comp.getString("para_editable")) && !Boolean.parseBoolean(json_comp.getString("para_access_edit")))
            {
                drcomp_meter.setVisibility(View.GONE);
                drcomp_parking.setVisibility(View.GONE);
                drcomp_elevator.setVisibility(View.GONE);
                drcomp_num.setVisibility(View.GONE);

                comp_meter.setVisibility(View.VISIBLE);
                comp_num.setVisibility(View.VISIBLE);
                comp_parking.setVisibility(View.VISIBLE);
                comp_elevator.setVisibility(View.VISIBLE);
            }

            // The delete button is hidden only when all four edit flags are false.
            if(!Boolean.parseBoolean(json_comp.getString("para_editable")) && !Boolean.parseBoolean(json_comp.getString("para_access_edit")) && !Boolean.parseBoolean(json_comp.getString("blockunit_access_edit")) && !Boolean.parseBoolean(json_comp.getString("blockunit_editable")))
            {
                btn_comp_del.setVisibility(View.GONE);
            }

            // This test uses equals, unlike the contains checks above. Any condition other than
            // exactly "2" forces a read-only view on top of the flag checks: edit fields and
            // spinners are hidden and delete is hidden. For example, "3" ends fully read-only even
            // with every flag true.
            if (!json_comp.getString("condition").equals("2")) {
                drcomp_meter.setVisibility(View.GONE);
                drcomp_parking.setVisibility(View.GONE);
                drcomp_elevator.setVisibility(View.GONE);
                drcomp_num.setVisibility(View.GONE);

                comp_meter.setVisibility(View.VISIBLE);
                comp_num.setVisibility(View.VISIBLE);
                comp_parking.setVisibility(View.VISIBLE);
                comp_elevator.setVisibility(View.VISIBLE);

                spBlock.setVisibility(View.GONE);
                spUnit.setVisibility(View.GONE);

                comp_block.setVisibility(View.VISIBLE);
                comp_unit.setVisibility(View.VISIBLE);


                btn_comp_del.setVisibility(View.GONE);
            }


            // The block spinner lists block names for this comp_id. A name is skipped only when it
            // equals the previous matching row's name, so rows must be grouped by block. For
            // example, rows A, A, B, A give [A, B, A].
            String block_unit_list = fileIO.readFromFile("block_unit_list.dat");
            List<String> spinner_list = new ArrayList<String>();
            // int_num is the spinner index of the record's block; it stays 0 when that block is
            // not found.
            int int_num = 0;
            if(!block_unit_list.equals("nothing")) {
                try {
                    JSONArray json_block_unit_list = new JSONArray(block_unit_list);
                    String block_name = "";
                    // position of each distinct block in spinner_list
                    int block_num = 0;
                    // Example: rows (comp X, A), (comp Y, B), (comp X, C) with bolock C and
                    // comp_id X give [A, C]. block_num is 1 when C is added, so int_num becomes 1.
                    for (int i = 0; i < json_block_unit_list.length(); i++) {
                        JSONObject json_block_unit = json_block_unit_list.getJSONObject(i);
                        if (json_block_unit.getString("comp_id").equals(comp_id)
                                && !json_block_unit.getString("block_name").equals(block_name)) {
                            spinner_list.add(json_block_unit.getString("block_name"));
                            block_name = json_block_unit.getString("block_name");
                            if (json_block_unit.getString("block_name").equals(json_comp.getString("bolock")))
                                int_num = block_num;
                            block_num++;
                        }
                    }
                } catch (Exception ex) { }
            }

            // A parse error in the loop above is swallowed, so the adapter gets whatever names
            // were collected before it, possibly none.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditBlockUnitActivity.this, android.R.layout.simple_spinner_dropdown_item, spinner_list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spBlock.setAdapter(dataAdapter);
            // The listener set next receives this initial selection once the spinner is laid out,
            // so the unit spinner is filled without any user action.
            spBlock.setSelection(int_num);
            spBlock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                    // The file is read again on every block change. When it holds "nothing", the
                    // unit lists are not cleared and keep their previous contents.
                    String block_unit_list = fileIO.readFromFile("block_unit_list.dat");
                    int num_at = 0;
                    if(!block_unit_list.equals("nothing")) {
                        try{

                            // The placeholder is put back after each clear, so index 0 of both
                            // lists stays "". Later indexes line up with the spinner positions.
                            unit_list.clear();
                            unit_list.add("");

                            unit_list_id.clear();
                            unit_list_id.add("");

                            JSONArray json_block_unit_list= new JSONArray(block_unit_list);
                            int int_num = 0;
                            for (int j = 0; j < json_block_unit_list.length(); j++){
                                JSONObject json_block_unit = json_block_unit_list.getJSONObject(j);
                                // getItemAtPosition returns an Object, and the comparison works
                                // because the adapter holds the block names as Strings.
                                if (json_block_unit.getString("comp_id").equals(comp_id) &&
                                        json_block_unit.getString("block_name").equals(adapterView.getItemAtPosition(i))){
                                    // Only free units of the block are offered, except the
                                    // member's own unit, which is handled in the next check.
                                    if (json_block_unit.getString("busy").equals("0")
                                            && !json_block_unit.getString("unit_id").equals(unit_id)) {
                                        unit_list.add(json_block_unit.getString("unit_name"));
                                        unit_list_id.add(json_block_unit.getString("unit_id"));
                                        int_num++;
                                    }
                                    // The member's current unit is listed even when busy, and
                                    // num_at records its index before the placeholder is counted.
                                    // Example: free A, current busy C, free B gives ["", A, C, B]
                                    // with num_at 1, so selection 2 is C. A free current unit is
                                    // added only here.
                                    if (json_block_unit.getString("unit_id").equals(unit_id)){
                                        unit_list.add(json_block_unit.getString("unit_name"));
                                        unit_list_id.add(json_block_unit.getString("unit_id"));
                                        num_at = int_num;
                                        int_num++;
                                    }
                                }
                            }

                        }catch (Exception ex){  }
                    }
                    // A new adapter and a new listener replace the previous ones on each block
                    // change.
                    Spinner spinner = (Spinner) findViewById(R.id.drUnit_name);
                    // Creating adapter for spinner
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditBlockUnitActivity.this.getBaseContext(), android.R.layout.simple_spinner_dropdown_item, unit_list);
                    // Drop down layout style
                    dataAdapter.setDropDownViewResource(R.layout.spinner_text_color);
                    // attaching data adapter to spinner
                    spinner.setAdapter(dataAdapter);
                    // skip the empty first entry, unless the block lists no unit
                    spinner.setSelection(Math.min(num_at + 1, unit_list.size() - 1));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // On selecting a spinner item
                            selected_unit_id = unit_list_id.get(position);
                            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }catch (Exception ex){  }

    }

    /**
     * Posts the acceptance to join, then fetches the company list; when both succeed it stores the
     * list and redraws the screen with the new condition.
     */
    private class comp_accept extends AsyncTask<Object, Void, String[]> {
        /**
         * The list request is sent only after the join request returns. If either call throws an
         * IOException, the result is an error JSON and "". The toast then shows the error, and
         * parsing "" throws before anything is saved. A JSONException from the join request skips
         * the list request altogether.
         */
        @Override
        protected String[] doInBackground(Object... params) {
            try {
                String joined = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("default_", "");
                return new String[]{joined, HTTP_Response.HttpPost(API_Address.client_comp_list, jsonObject)};
            } catch (JSONException e) {
                return new String[]{"{\"result\":false,\"values\":\"خطا!\"}", ""};
            } catch (IOException e) {
                return new String[]{"{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}", ""};
            }
        }

        @Override
        protected void onPostExecute(String[] replies) {
            // The join reply's values are shown whatever its result is. The casts need result to
            // be a JSON boolean; any other type throws and is swallowed, so nothing is saved.
            try {
                JSONObject obj = new JSONObject(replies[0]);
                Toast.makeText(getBaseContext(), obj.getString("values"), Toast.LENGTH_LONG).show();
                JSONObject list = new JSONObject(replies[1]);
                if ((boolean) obj.get("result") && (boolean) list.get("result")) {
                    // The new list is written before the redraw, so showpopup reads it. comp_index
                    // is assumed to point at the same record in the new list.
                    fileIO.writeText("comp_client_list.dat", list.getString("values"));
                    showpopup(Integer.parseInt(comp_index));
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Posts the edit. On success the reply's values must be a JSON array string whose element 0
     * carries comp_data and element 1 carries block_unit_data.
     */
    private class edit_comp extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(final Object... params) {
            try {
                // Failures are turned into a reply with result false, so onPostExecute shows their
                // message through its else branch.
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
        }

        @Override
        protected void onPostExecute(final String json) {
            try {
                JSONObject obj = new JSONObject(json);

                final boolean res = (boolean) obj.get("result");
                final String values = obj.getString("values");
                if (res) {
                    // On success values is parsed as an array; on failure the same field is shown
                    // as text.
                    JSONArray json_array = new JSONArray(values);

                    JSONObject json_comp_client_list = json_array.getJSONObject(0);
                    JSONObject json_block_unit_list = json_array.getJSONObject(1);

                    // Both cache files are written before the redraw, so the unit spinner shows
                    // the new busy states and the member's new unit.
                    fileIO.writeText("comp_client_list.dat", json_comp_client_list.getString("comp_data"));
                    fileIO.writeText("block_unit_list.dat", json_block_unit_list.getString("block_unit_data"));
                    showpopup(Integer.parseInt(comp_index));
                } else {
                    Toast toast_err = Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG);
                    toast_err.show();
                }
            }catch (Exception ex){}
        }
    }
}
