/*
 * Shows one member of a company from the locally cached member list, lets the user edit it, and
 * sends member operations to the server. onCreate reads the member and company ids from the Intent
 * and looks up the company type. showpopup then fills the form, chooses which action buttons
 * appear and calls dr_block_unit_data to build the block and unit spinners. Every action button
 * ends in MemberOption, which posts the member's fields with an operation code through the inner
 * AsyncTask; on success, change_Jason rewrites the cached list and refills the form. The spinner
 * listeners and the request share the chosen unit through selected_unit_id.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfoActivity extends AppCompatActivity {
    /**
     * Company id from the Intent; it prefixes the cached member file name and is sent with every
     * operation.
     */
    String Comp_id="";
    EditText txtmember_EditName,txtmember_EditFamily,txtmember_EditMobile;
    RadioButton rd_EditOne,rd_EditAll;
    /**
     * unit_list and unit_list_id are parallel lists, so spinner position i maps to the id at index
     * i. Both start with an empty entry, so picking the first position yields an empty unit id.
     */
    List<String> unit_list=new ArrayList<String>();
    List<String> unit_list_id=new ArrayList<String>();
    /**
     * Written only by the spinner listeners and sent as unit_id; it stays empty until a listener
     * fires.
     */
    String selected_unit_id="";
    String Member_id="";
    /**
     * "1" means a block spinner followed by a unit spinner, and "2" means a single unit list. Any
     * other value, including the empty result of a failed lookup, changes no layout visibility and
     * fills no spinner.
     */
    String Comp_typ="";
    /**
     * Taken from the member record's user_id in showpopup and sent as User_Id.
     */
    String User_id="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Comp_typ must be set before showpopup, because both showpopup and dr_block_unit_data
        // branch on it when choosing layouts and spinners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        txtmember_EditName = (EditText) findViewById(R.id.txtmember_EditName);
        txtmember_EditFamily = (EditText) findViewById(R.id.txtmember_EditFamily);
        txtmember_EditMobile = (EditText) findViewById(R.id.txtmember_EditMobile);
        rd_EditOne = (RadioButton) findViewById(R.id.rd_EditOne);
        rd_EditAll = (RadioButton) findViewById(R.id.rd_EditAll);
        Intent intent = getIntent();
        Member_id= intent.getStringExtra("Member_id");
        Comp_id= intent.getStringExtra("Comp_id");
        Comp_typ=CompTyp(Comp_id);
        showpopup(Member_id,Comp_id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_return) {
            // The return item only closes this screen; any pending request still delivers its
            // result to onPostExecute.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Scans the cached company list for records whose comp_id matches and returns their typ. With
     * no loop break, the last matching record wins. If the file holds "nothing", fails to parse or
     * has no match, the result is the empty string.
     */
    private String CompTyp(String comp_id_){
        String res="";
        String content=fileIO.readFromFile("comp_data.dat");
        if (!content.contains("nothing")) {
            try {
                JSONArray jarray = new JSONArray(content);
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject object = jarray.getJSONObject(i);
                    if (object.getString("comp_id").equals(comp_id_)) {
                        res=object.getString("typ");
                    }
                }
            } catch (Exception ex) {

            }
        }
        return res;
    }
    /**
     * Builds the spinners for the member's current place from the cached block/unit list. For type
     * "1" it fills the block spinner and selects Block; the unit spinner is filled later by the
     * block listener. For type "2" it fills one unit list of free units plus the member's own unit
     * and selects that unit. Parse errors are swallowed and leave the lists as far as they got.
     */
    private void dr_block_unit_data(final String Comp_id, String Block, final String Unit_id,String unit_code) {
        Spinner spin = (Spinner) findViewById(R.id.drMember_EditBlock);
        List<String> blocklist = new ArrayList<String>();
        int selecteditem=0;
        String content=fileIO.readFromFile("admin_block_unit_list.dat");
        if (!content.equals("nothing")){
            try {
                JSONArray jarray;
                String last_blockname = "";
                jarray = new JSONArray(content);
                int index = 0;
                // For type "2" the list starts with an empty entry at position 0 and counting
                // starts at 1, keeping blocklist and unit_list_id aligned. Example: records free
                // A, busy B and the member's own busy C give ["", A, C] with selecteditem 2.
                if (Comp_typ.equals("2")){
                    blocklist.clear();
                    blocklist.add("");
                    unit_list_id.clear();
                    unit_list_id.add("");
                    index = 1;
                }
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject object = jarray.getJSONObject(i);
                    if (Comp_typ.equals("1")) {
                        // A block name is added only when it differs from the name just added, so
                        // repeated names are skipped only when their records sit next to each
                        // other. index counts the entries added, so it equals the spinner
                        // position.
                        if (object.getString("comp_id").equals(Comp_id) && !object.getString("block_name").equals(last_blockname)) {
                            blocklist.add(object.getString("block_name"));
                            last_blockname = object.getString("block_name");
                            // When no block matches Block, selecteditem stays 0 and the first
                            // block is selected.
                            if (object.getString("block_name").equals(Block)) {
                                selecteditem = index;
                            }
                            index = index + 1;
                        }
                    } else if (Comp_typ.equals("2")) {
                        if (object.getString("comp_id").equals(Comp_id)) {
                            // Free units (busy "0") are listed, plus the member's own unit, which
                            // is usually busy and is listed once. That unit takes the selection.
                            if (object.getString("busy").equals("0") && !object.getString("unit_id").equals(Unit_id)) {
                                blocklist.add(object.getString("unit_name"));
                                unit_list_id.add(object.getString("unit_id"));
                                index = index + 1;
                            }
                            if (object.getString("unit_id").equals(Unit_id)) {
                                blocklist.add(object.getString("unit_name"));
                                unit_list_id.add(object.getString("unit_id"));
                                selecteditem = index;
                                index = index + 1;
                            }
                        }
                    }
                }
            }catch (Exception ex){
            }
        }
        // setSelection triggers the block listener once the spinner is laid out, and that listener
        // is what fills the unit spinner for the selected block.
        if (Comp_typ.equals("1")){
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, blocklist);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(dataAdapter);
            spin.setSelection(selecteditem);
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The unit list is re-read and rebuilt on each block selection, so the two
                    // parallel unit lists always describe the block currently shown.
                    String content = fileIO.readFromFile("admin_block_unit_list.dat");
                    int index=0;
                    int selectedunit=0;
                    if (!content.equals("nothing")) {
                        try {
                            JSONArray jarray;
                            unit_list.clear();
                            // Position 0 is an empty choice. Its id is "", so choosing it clears
                            // selected_unit_id.
                            unit_list.add("");
                            unit_list_id.clear();
                            unit_list_id.add("");
                            jarray = new JSONArray(content);
                            index=1;
                            for (int i = 0; i < jarray.length(); i++) {
                                JSONObject object = jarray.getJSONObject(i);
                                // The spinner item is a String, so equals compares the record's
                                // block name with the chosen block's text.
                                if (object.getString("comp_id").equals(Comp_id) && object.getString("block_name").equals(parent.getItemAtPosition(position))) {
                                    // A free unit is listed once, and the member's own unit is
                                    // listed by the next check whether or not it is busy. This
                                    // keeps the own unit from appearing twice.
                                    if(object.getString("busy").equals("0") && !object.getString("unit_id").equals(Unit_id)){
                                        unit_list.add(object.getString("unit_name"));
                                        unit_list_id.add(object.getString("unit_id"));
                                        index = index + 1;
                                    }
                                    if(object.getString("unit_id").equals(Unit_id)){
                                        // selectedunit takes index before the increment, which is
                                        // the position the own unit gets. Example: one free unit
                                        // before it gives ["", free, own] and selectedunit 2.
                                        selectedunit=index;
                                        unit_list.add(object.getString("unit_name"));
                                        unit_list_id.add(object.getString("unit_id"));
                                        index=index+1;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                    Spinner sp = (Spinner) findViewById(R.id.drMember_EditUnit_);
                    ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, unit_list);
                    dataAdapter1.setDropDownViewResource( R.layout.spinner_text_color);
                    sp.setAdapter(dataAdapter1);
                    sp.setSelection(selectedunit);
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Maps the spinner position to the id at the same index of
                                // unit_list_id.
                                selected_unit_id = unit_list_id.get(position);
                                ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                            } catch (Exception ex) {
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }else if(Comp_typ.equals("2")) {
            // Type "2" shows the flat unit list built above in the unit-code spinner; blocklist
            // here holds unit names, not block names.
            Spinner sp = (Spinner) findViewById(R.id.drmember_EditUnitCode);
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, blocklist);
            dataAdapter1.setDropDownViewResource( R.layout.spinner_text_color);
            sp.setAdapter(dataAdapter1);
            sp.setSelection(selecteditem);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // unit_list_id was filled in the same loop as blocklist, so the position
                        // indexes straight into it.
                        selected_unit_id=unit_list_id.get(position);
                        ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));

                    } catch (Exception ex) {
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}});
        }
    }
    /**
     * Finds the member whose id equals member_id_ in the cached member list, sets button and
     * layout visibility, fills the text fields and radio buttons, then builds the spinners. It
     * also runs again after each successful operation to redraw the form from the rewritten file.
     * Any exception is swallowed, which can leave the form partly filled.
     */
    public void showpopup(String member_id_,String Comp_id) {
        try {
        Button restore=(Button)findViewById(R.id.btnrestore);
        Button accept=(Button)findViewById(R.id.btnmember_accept);
        Button blacklist=(Button)findViewById(R.id.btnblacklist);
        Button del=(Button)findViewById(R.id.btnmember_del);
        Button save=(Button)findViewById(R.id.btnmember_save);
        // Type "1" shows the block and unit rows, and type "2" shows only the unit-code row.
        if(Comp_typ.equals("1")){
            LinearLayout LyEditMember_block=(LinearLayout)findViewById(R.id.ly_EditMember_block);
            LinearLayout LyEditMember_Unit=(LinearLayout)findViewById(R.id.ly_EditMember_Unit);
            LinearLayout LyEditMember_code=(LinearLayout)findViewById(R.id.ly_EditMember_code);
            LyEditMember_block.setVisibility(View.VISIBLE);
            LyEditMember_Unit.setVisibility(View.VISIBLE);
            LyEditMember_code.setVisibility(View.GONE);
        }else if(Comp_typ.equals("2")){
            LinearLayout LyEditMember_block=(LinearLayout)findViewById(R.id.ly_EditMember_block);
            LinearLayout LyEditMember_Unit=(LinearLayout)findViewById(R.id.ly_EditMember_Unit);
            LinearLayout LyEditMember_code=(LinearLayout)findViewById(R.id.ly_EditMember_code);
            LyEditMember_block.setVisibility(View.GONE);
            LyEditMember_Unit.setVisibility(View.GONE);
            LyEditMember_code.setVisibility(View.VISIBLE);
        }
        final String inputdic = fileIO.readFromFile(Comp_id + "_Member_data_List.dat");
        // A file holding "nothing" is treated as having no members, and the form keeps its empty
        // fields.
        if (!inputdic.contains("nothing")) {
        JSONArray mJsonArray = new JSONArray(inputdic);
        for (int i = 0; i != mJsonArray.length(); i++) {
            JSONObject mJsonObject = mJsonArray.getJSONObject(i);
            if (mJsonObject.getString("id").equals(member_id_)) {
                User_id=mJsonObject.getString("user_id");
                // member_typ picks the visible buttons. Type 1 shows save, delete and blacklist.
                // Type 2 adds accept. Type 3 shows save, delete and restore. Type 4 hides all
                // five.
                if (mJsonObject.getString("member_typ").equals("1")) {
                    save.setVisibility(View.VISIBLE);
                    del.setVisibility(View.VISIBLE);
                    blacklist.setVisibility(View.VISIBLE);
                    restore.setVisibility(View.GONE);
                    accept.setVisibility(View.GONE);
                }else if (mJsonObject.getString("member_typ").equals("2")) {
                    save.setVisibility(View.VISIBLE);
                    del.setVisibility(View.VISIBLE);
                    blacklist.setVisibility(View.VISIBLE);
                    restore.setVisibility(View.GONE);
                    accept.setVisibility(View.VISIBLE);
                } else if (mJsonObject.getString("member_typ").equals("3")) {
                    save.setVisibility(View.VISIBLE);
                    del.setVisibility(View.VISIBLE);
                    blacklist.setVisibility(View.GONE);
                    restore.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                } else if (mJsonObject.getString("member_typ").equals("4")) {
                    save.setVisibility(View.GONE);
                    del.setVisibility(View.GONE);
                    blacklist.setVisibility(View.GONE);
                    restore.setVisibility(View.GONE);
                    accept.setVisibility(View.GONE);
                }
                txtmember_EditName.setText(mJsonObject.getString("name"));
                txtmember_EditFamily.setText(mJsonObject.getString("famili"));
                txtmember_EditMobile.setText(mJsonObject.getString("phonenumber"));
                // OneEdit must be a JSON boolean; any other type makes the cast throw and stops
                // the fill at this point. A true value checks rd_EditAll, and false checks
                // rd_EditOne.
                Boolean isOneEdited = (Boolean) mJsonObject.get("OneEdit");
                rd_EditOne.setChecked(!isOneEdited);
                rd_EditAll.setChecked(isOneEdited);
                dr_block_unit_data(Comp_id, mJsonObject.getString("blok"), mJsonObject.getString("unit_id"),"");
                // Stops at the first matching member record.
                break;
            }
        }
        }
        }catch (Exception ex){}
    }
    /**
     * Save sends operation 5, restore 4 and accept 3 directly. Blacklist (2) and delete (1) first
     * ask for confirmation through ShowAlertDialog.
     */
    public void Save_click(View view) {
        MemberOption(5);
    }
    public void Restore_click(View view) {
        MemberOption(4);
    }
    public void Blacklist_click(View view) {
        ShowAlertDialog("اخطار", "این کاربر غیر فعال می شود\n" +
                "آیا اطمینان دارید؟", "لیست سیاه",2);
    }
    public void Accept_click(View view) {
        MemberOption(3);
    }
    public void Delete_click(View view) {
        ShowAlertDialog("اخطار", "این کاربر حذف می شود\n" +
                "آیا اطمینان دارید؟", "حذف کاربر",1);
    }
    protected void MemberOption(int Operation){
        // The waiting indicator is hidden in onPostExecute.
        ShowWaiting.show(this);
        try {
            JSONObject runObject = new JSONObject();
            // accumulate on a new object with distinct keys behaves like put, giving one value per
            // key.
            runObject.accumulate("Operation", Operation);
            runObject.accumulate("comp_id", Comp_id);
            runObject.accumulate("UserMemberId", Member_id);
            runObject.accumulate("User_Id", User_id);
            runObject.accumulate("unit_id",selected_unit_id);
            // Sends true when the "all" radio button is checked, the same flag showpopup reads as
            // OneEdit.
            runObject.accumulate("Editable",rd_EditAll.isChecked());
            runObject.accumulate("Name",txtmember_EditName.getText().toString());
            runObject.accumulate("family",txtmember_EditFamily.getText().toString());
            // Here MemberOption names the inner AsyncTask class, not this method; the URL and
            // payload become params[0] and params[1] of doInBackground.
            new MemberOption().execute(API_Address.MemberOption, runObject);
        } catch (Exception e) {}
    }
    /**
     * Applies a successful server result to the cached member list. typ "1" removes the member's
     * entry. Any other typ replaces the entry with the first object of the JSON array in values.
     * Afterward a toast matching typ is shown, and for "1" the screen closes.
     */
    private void change_Jason(String values,String typ){
        final String inputdic = fileIO.readFromFile(Comp_id + "_Member_data_List.dat");
        if (!inputdic.contains("nothing")) {
            try {
                JSONArray mJsonArray = new JSONArray(inputdic);
                for (int i = 0; i != mJsonArray.length(); i++) {
                    JSONObject mJsonObject = mJsonArray.getJSONObject(i);
                    if (mJsonObject.getString("id").equals(Member_id)) {
                        String output;
                        if(typ.equals("1")){
                            // The array returned by function_class.Delete_from_JsonArray is stored
                            // with the entry at index i removed.
                            output = function_class.Delete_from_JsonArray(mJsonArray, i).toString();
                        }else {
                            JSONArray mJsonArray1 = new JSONArray(values);
                            // put on an existing index overwrites that entry in place, so the
                            // member keeps its position in the list.
                            mJsonArray.put(i, mJsonArray1.getJSONObject(0));
                            JSONObject json = new JSONObject();
                            json.put("array", mJsonArray);
                            // Wrapping the array in an object and reading it back with optString
                            // yields the array's JSON text for the file.
                            output = json.optString("array");
                        }

                        fileIO.writeText(Comp_id + "_Member_data_List.dat", output);
                        // Refills the form from the rewritten file, so the buttons follow the
                        // member's new member_typ.
                        showpopup(Member_id,Comp_id);
                        break;
                    }
                }
            }catch (Exception ex) {}
        }
        // The toast runs even when the member was not found or parsing failed, because it depends
        // only on typ.
        if(typ.equals("1")){
            Toast.makeText(getBaseContext(), "این کاربر حذف شد", Toast.LENGTH_LONG).show();
            finish();
        }else if(typ.equals("2")){
            Toast.makeText(getBaseContext(), "این کاربر غیر فعال شد", Toast.LENGTH_LONG).show();
        }else if(typ.equals("3")){
            Toast.makeText(getBaseContext(), "کاربر تائید شد", Toast.LENGTH_LONG).show();
        }else if(typ.equals("4")){
            Toast.makeText(getBaseContext(), "کاربر بازیابی شد", Toast.LENGTH_LONG).show();
        }else if(typ.equals("5")){
            Toast.makeText(getBaseContext(), "این کاربر ویرایش شد", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows a confirmation dialog using the custom alert layout. The positive button runs
     * MemberOption with opr, and the negative button only dismisses the dialog.
     */
    public void ShowAlertDialog(String Caption,String Message,String btn,final int opr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog,
                (ViewGroup) findViewById(R.id.Alert_Dialog_layout_root));
        Rtl_Layout.forceRTLIfSupported(layout);
        TextView Textcaption = (TextView) layout
                .findViewById(R.id.txtalertcaption);
        TextView TextMessage = (TextView) layout
                .findViewById(R.id.txtalertMessage);
        Textcaption.setText(Caption);
        TextMessage.setText(Message);
        builder.setNegativeButton(R.string.btn_cancel_pay_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(
                btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MemberOption(opr);
                        dialog.dismiss();
                    }
                });
        builder.setView(layout);
        AlertDialog alert = builder.create();
        // A touch outside the dialog dismisses it without sending anything.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    /**
     * Posts the operation payload off the main thread and handles the server's JSON reply on the
     * main thread.
     */
    private class MemberOption extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            String res = "";
            try {
                // params[0] must be the URL String and params[1] the JSONObject body, matching the
                // execute call in MemberOption.
                res = HTTP_Response.HttpPost((String) params[0],
                        (JSONObject) params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                // Failures are turned into a reply shaped like a server error, with result false
                // and a message in values, so onPostExecute shows them as a toast.
                res = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                res = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // The indicator is hidden before parsing, so a malformed reply still clears it.
                ShowWaiting.hide();
                JSONObject resJson = new JSONObject(result);
                // result must be a JSON boolean, or the cast throws and the reply is dropped
                // silently. On success the reply also needs typ, which picks how change_Jason
                // updates the cache.
                boolean res = (boolean) resJson.get("result");
                String values = resJson.getString("values");
                if (res) {
                    change_Jason(values,resJson.getString("typ"));
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {}
        }
    }

}
