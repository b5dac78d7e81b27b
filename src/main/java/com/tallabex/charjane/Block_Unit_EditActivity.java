/*
 * Shows a form for one unit and saves, inserts or deletes it through the server. It then mirrors
 * the change in the local <comp_id>_Block_Units.dat cache that the unit list screen reads. The
 * unit and block come as intent extras; a unit_id containing "Insert" opens an empty form with
 * delete hidden, otherwise refresh fills the form from the cached unit. onSave_Click and the
 * delete dialog each show ShowWaiting and post a JSON request with Block_units_Edit, which hides
 * it when the reply arrives. The reply's typ field picks how the cache is patched: update, append
 * or remove.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Block_Unit_EditActivity extends AppCompatActivity {

    String Comp_id = "";
    /**
     * Either an id from the cache or the text "Insert". After a successful insert it is replaced
     * by the server's id, so later saves send the edit operation and delete acts on the new unit.
     */
    String Unit_id = "";
    /**
     * Block fields sent with every save; in insert mode they are what ties the new unit to its
     * block.
     */
    String block_id = "";
    String block_text = "";
    String block_name = "";
    EditText txtEditUnit_UnitName;
    EditText txtEditUnit_MemberName;
    EditText txtEditUnit_MemberFamili;
    EditText txtEditUnit_Mobile;
    EditText txtEditUnit_SharchGain;
    EditText txtEditUnit_NumMember;
    EditText txtEditUnit_Meter;
    EditText txtEditUnit_Parking;
    EditText txtEditUnit_Elevator;
    CheckBox txtEditUnit_Blank;
    CheckBox txtEditUnit_Exm;
    EditText txtEditUnit_Tozih;
    Button btn_delete;
    Button btn_Save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block__unit__edit);
        Intent intent  = getIntent();
        Comp_id = intent.getStringExtra("Comp_id");
        Unit_id = intent.getStringExtra("unit_id");
        block_id = intent.getStringExtra("block_id");
        block_text = intent.getStringExtra("block_text");
        block_name = intent.getStringExtra("block_name");
        setTitle(intent.getStringExtra("data"));
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        txtEditUnit_UnitName = (EditText) findViewById(R.id.txtEditUnit_UnitName);
        txtEditUnit_MemberName = (EditText) findViewById(R.id.txtEditUnit_MemberName);
        txtEditUnit_MemberFamili = (EditText) findViewById(R.id.txtEditUnit_MemberFamili);
        txtEditUnit_Mobile = (EditText)findViewById(R.id.txtEditUnit_Mobile);
        txtEditUnit_SharchGain = (EditText) findViewById(R.id.txtEditUnit_SharchGain);
        txtEditUnit_NumMember = (EditText) findViewById(R.id.txtEditUnit_NumMember);
        txtEditUnit_Meter = (EditText) findViewById(R.id.txtEditUnit_Meter);
        txtEditUnit_Parking = (EditText) findViewById(R.id.txtEditUnit_Parking);
        txtEditUnit_Elevator = (EditText) findViewById(R.id.txtEditUnit_Elevator);
        txtEditUnit_Blank = (CheckBox) findViewById(R.id.txtEditUnit_Blank);
        txtEditUnit_Exm = (CheckBox) findViewById(R.id.txtEditUnit_Exm);
        txtEditUnit_Tozih = (EditText) findViewById(R.id.txtEditUnit_Tozih);
        btn_delete = (Button) findViewById(R.id.btnEditUnit_Delete);
        btn_Save = (Button) findViewById(R.id.btnEditUnit_Save);

        // contains, not equals, decides insert mode, and the same test picks the save operation in
        // onSave_Click.
        if (!Unit_id.contains("Insert")){
            refresh(Comp_id, Unit_id);
        }else {
            btn_delete.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater returnButton = getMenuInflater ();
        returnButton.inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_return:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans the company's cached units for the first whose id equals unit_id and copies its fields
     * into the form. When no unit matches or the cache is missing, the form stays empty. A missing
     * key throws and is caught, leaving only the fields filled so far.
     */
    public void refresh(String comp_id, String unit_id){
        try {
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

                    // Fill the form from the matching unit
                    if (jObject.getString("id").equals(unit_id)) {

                        txtEditUnit_UnitName.setText(jObject.getString("unit_name"));
                        txtEditUnit_MemberName.setText(jObject.getString("name"));
                        txtEditUnit_MemberFamili.setText(jObject.getString("famili"));
                        txtEditUnit_Mobile.setText(jObject.getString("phonenumber"));
                        txtEditUnit_SharchGain.setText(jObject.getString("charge_unit"));
                        txtEditUnit_NumMember.setText(jObject.getString("number_per"));
                        txtEditUnit_Meter.setText(jObject.getString("meter"));
                        txtEditUnit_Parking.setText(jObject.getString("parking"));
                        txtEditUnit_Elevator.setText(jObject.getString("Elevator"));
                        // getBoolean from org.json also accepts the strings "true" and "false",
                        // which is how the update branch of onPostExecute stores these two flags.
                        txtEditUnit_Blank.setChecked(jObject.getBoolean("hasBlank"));
                        txtEditUnit_Exm.setChecked(jObject.getBoolean("exemption"));
                        txtEditUnit_Tozih.setText(jObject.getString("title"));
                        return;
                    }
                }
            }
        }catch (Exception e){}

    }

    /**
     * Sends the whole form in one request: operation "3" in insert mode, "2" otherwise, with Id
     * carrying the unit id (or "Insert"). The checkboxes go as JSON booleans and the rest as the
     * raw text of each field, so empty fields are sent as empty strings.
     */
    public void onSave_Click(View view){
        try {
            ShowWaiting.show(this);
            // sending Json Object
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("comp_id", Comp_id);
            jsonObject.accumulate("operation", (Unit_id.contains("Insert") ? "3" : "2"));
            jsonObject.accumulate("block_id", block_id);
            jsonObject.accumulate("block_text", block_text);
            jsonObject.accumulate("block_name", block_name);
            jsonObject.accumulate("UnitName", txtEditUnit_UnitName.getText().toString());
            jsonObject.accumulate("meter", txtEditUnit_Meter.getText().toString());
            jsonObject.accumulate("parking", txtEditUnit_Parking.getText().toString());
            jsonObject.accumulate("exemption", txtEditUnit_Exm.isChecked());
            jsonObject.accumulate("Elevator", txtEditUnit_Elevator.getText().toString());
            jsonObject.accumulate("charge_unit", txtEditUnit_SharchGain.getText().toString());
            jsonObject.accumulate("number_per", txtEditUnit_NumMember.getText().toString());
            jsonObject.accumulate("title", txtEditUnit_Tozih.getText().toString());
            jsonObject.accumulate("name", txtEditUnit_MemberName.getText().toString());
            jsonObject.accumulate("famili", txtEditUnit_MemberFamili.getText().toString());
            jsonObject.accumulate("phonenumber", txtEditUnit_Mobile.getText().toString());
            jsonObject.accumulate("hasBlank", txtEditUnit_Blank.isChecked());
            jsonObject.accumulate("Id", Unit_id);

            // Send Data to Server with Class
            new Block_units_Edit().execute(API_Address.Block_Units, jsonObject);
        }catch (Exception e){
            // Reached only if building the request fails, in which case no request is sent.
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks for confirmation first; both buttons go to dialogClickListener, which tells them apart
     * by its which argument.
     */
    public void onDelete_Click(final View view){
        new AlertDialog.Builder(view.getContext())
                .setMessage("این واحد حذف می شود.\nآیا اطمینان دارید؟")
                .setPositiveButton("بله", dialogClickListener)
                .setNegativeButton("خیر", dialogClickListener).show();
    }

    /**
     * Only the positive button sends anything: a delete request, operation "4", carrying just
     * comp_id and Id. The waiting indicator is shown before the request and hidden by
     * Block_units_Edit when the reply comes.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    try {
                        ShowWaiting.show(Block_Unit_EditActivity.this);
                        // sending Json Object
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.accumulate("comp_id", Comp_id);
                        jsonObject.accumulate("Id", Unit_id);
                        jsonObject.accumulate("operation", "4");

                        // Send Data to Server with Class
                        new Block_units_Edit().execute(API_Address.Block_Units, jsonObject);
                    }catch (Exception e){}

                }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Posts one save or delete request off the main thread and, on success, patches the local
     * cache according to the reply's typ so the list screen sees the change.
     */
    private class Block_units_Edit extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {

            try {
                // params[0] is the URL and params[1] the JSON body.
                return HTTP_Response.HttpPost((String) params[0], (JSONObject)params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                // typ is given too, since onPostExecute reads it before the result check.
                return "{\"result\":" + false + ",\"values\":" + "\"خطا!\"" + ",\"typ\":\"0\"}";
            } catch (IOException e) {
                return "{\"result\":" + false + ",\"values\":" + "\"امکان ارتباط وجود ندارد!\"" + ",\"typ\":\"0\"}";
            }

        }

        @Override
        protected void onPostExecute(String response) {
            // Set Response into Json Object
            try {
                // Hidden first so the indicator goes away even when the reply cannot be parsed.
                ShowWaiting.hide();
                JSONObject jsonObject = new JSONObject(response);
                boolean result = (boolean)jsonObject.get("result");
                String values = jsonObject.getString("values");
                // typ is read before result is checked, so a reply without it fails here and its
                // values text is never shown.
                String type = jsonObject.getString("typ");
                // On success, a typ other than "3", "4" or "5" changes nothing and shows no
                // message. On failure the values text is shown.
                if(result) {

                    // typ "3": values holds the saved unit as JSON, and its fields overwrite those
                    // of the cached unit with the same id. Only the first match is changed; if
                    // none matches, the cache is not written and no toast is shown.
                    if (type.equals("3")){
                        JSONObject jo_data = new JSONObject(values);
                        String test = fileIO.readFromFile(jo_data.getString("comp_id") + "_Block_Units.dat");
                        if (!test.contains("nothing")){
                            // Define Objects;
                            JSONObject jObject = new JSONObject();

                            // Generate Json Array And object
                            JSONArray jArr = new JSONArray(test);

                            for (int i = 0; i < jArr.length(); i++) {
                                // Read json object
                                jObject = jArr.getJSONObject(i);

                                // Update the cached unit with the edited values
                                if (jObject.getString("id").equals(jo_data.getString("id"))) {

                                    // jArr.getJSONObject(i) returns the same object as jObject, so
                                    // these puts change the array itself, which is then serialised
                                    // and written back. Every value is stored as a string,
                                    // including exemption and hasBlank.
                                    jArr.getJSONObject(i).put("unit_name" ,jo_data.getString("unit_name") );
                                    jArr.getJSONObject(i).put("meter" ,jo_data.getString("meter") );
                                    jArr.getJSONObject(i).put("parking" ,jo_data.getString("parking") );
                                    jArr.getJSONObject(i).put("exemption" ,jo_data.getString("exemption") );
                                    jArr.getJSONObject(i).put("Elevator" ,jo_data.getString("Elevator") );
                                    jArr.getJSONObject(i).put("charge_unit" ,jo_data.getString("charge_unit") );
                                    jArr.getJSONObject(i).put("number_per" ,jo_data.getString("number_per") );
                                    jArr.getJSONObject(i).put("title" ,jo_data.getString("title") );
                                    jArr.getJSONObject(i).put("name" ,jo_data.getString("name") );
                                    jArr.getJSONObject(i).put("famili" ,jo_data.getString("famili") );
                                    jArr.getJSONObject(i).put("phonenumber" ,jo_data.getString("phonenumber") );
                                    jArr.getJSONObject(i).put("hasBlank" ,jo_data.getString("hasBlank") );
                                    String text = jArr.toString();

                                    fileIO.writeText(jo_data.getString("comp_id") + "_Block_Units.dat", text);
                                    Toast.makeText(getBaseContext(), "اطلاعات ویرایش شد", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }
                    }
                    else if(type.equals("4")){
                        // typ "4": values holds the new unit, which is appended at the end of the
                        // cached array rather than beside the other units of its block. If there
                        // is no cache, only the form state below changes.
                        JSONObject jo_data = new JSONObject(values);
                        String test = fileIO.readFromFile(jo_data.getString("comp_id") + "_Block_Units.dat");
                        if (!test.contains("nothing")){
                            // Generate Json Array And object
                            JSONArray jArr = new JSONArray(test);
                            jArr.put(jo_data);
                            String text = jArr.toString();
                            fileIO.writeText(jo_data.getString("comp_id") + "_Block_Units.dat", text);
                        }

                        // Switches the form to edit mode: the next save sends this id with
                        // operation "2", and delete becomes available.
                        Unit_id = jo_data.getString("id");
                        btn_delete.setVisibility(View.VISIBLE);

                        Toast.makeText(getBaseContext(), "اطلاعات ذخیره شد", Toast.LENGTH_LONG).show();
                    }
                    else if(type.equals("5")){
                        // typ "5": values names the company and, under unit_id, the deleted unit,
                        // which is removed from the cache by its index.
                        JSONObject jo_data = new JSONObject(values);
                        String test = fileIO.readFromFile(jo_data.getString("comp_id") + "_Block_Units.dat");
                        if (!test.contains("nothing")){
                            // Define Objects;
                            JSONObject jObject = new JSONObject();

                            // Generate Json Array And object
                            JSONArray jArr = new JSONArray(test);
                            for (int i = 0; i < jArr.length(); i++) {
                                // Read json object
                                jObject = jArr.getJSONObject(i);

                                // Remove the deleted unit from the cache
                                if (jObject.getString("id").equals(jo_data.getString("unit_id"))) {
                                    String text = function_class.Delete_from_JsonArray(jArr, i).toString();
                                    fileIO.writeText(jo_data.getString("comp_id") + "_Block_Units.dat", text);
                                    // Both buttons are hidden so the deleted unit cannot be saved
                                    // or deleted again from this form.
                                    btn_delete.setVisibility(View.GONE);
                                    btn_Save.setVisibility(View.GONE);

                                    Toast.makeText(getBaseContext(), "اطلاعات حذف شد", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }
                    }

                }else{
                    // Show dialog Toast of error or any information
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
            }
        }

    }
}
