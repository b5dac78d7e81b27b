/*
 * Lets the user pick a company from an action-bar spinner and then list that company's assistants
 * and send requests about them, each carrying an access level and two view/edit permission pairs.
 * Company rows come from the cached comp_data.dat file, the chosen id is saved back to
 * CompIdSelected.dat, and assistants are shown from the per-company file ending in
 * _Comp_assistant.dat. Every request goes through get_assistant_data, which packs the form into
 * JSON and posts it in Comp_assistant_Setting; a successful reply overwrites that cached file and
 * assistant_list redraws from it. The fields comp_id, user_assistant_id, selected_position and
 * AccessLevelSelected carry the state shared between the spinners, the two lists, the contact
 * popup and the buttons.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistantActivity extends AppCompatActivity {
    /**
     * Id of the company chosen in the action-bar spinner; read from CompIdSelected.dat when the
     * menu is built, sent as comp_id in every request, and used as the prefix of the cached
     * assistant and member file names.
     */
    String comp_id = "";
    String comp_name = "";
    /**
     * Stays null until assistant_list first finds data, and while it is null a file reading
     * "nothing" changes nothing on screen.
     */
    android.widget.ListView lv;
    /**
     * User the next request is about: set by a pick in the contact popup or in the assistant list,
     * sent as user_id, and reset to empty after a company change, an add-button press or a
     * confirmed delete.
     */
    String user_assistant_id = "";
    CheckBox chkAssistantViewMember, chkAssistantEditMember, chkAssistantViewCharge, chkAssistantEditCharge;
    TextView txt_user;
    Spinner spAccessLevel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        chkAssistantViewMember = (CheckBox) findViewById(R.id.chkAssistantViewMember);
        chkAssistantEditMember = (CheckBox) findViewById(R.id.chkAssistantEditMember);
        chkAssistantViewCharge = (CheckBox) findViewById(R.id.chkAssistantViewCharge);
        chkAssistantEditCharge = (CheckBox) findViewById(R.id.chkAssistantEditCharge);

        txt_user = (TextView) findViewById(R.id.txt_user);

        ImageButton contact_list_show = (ImageButton) findViewById(R.id.contact_list_show);
        contact_list_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the previous pick first means closing the popup without a choice leaves
                // no user selected.
                txt_user.setText("");
                user_assistant_id = "";
                // Members_list must fill Contacts before the popup is built, since the popup shows
                // Contacts filtered through Contact_list_refresh.
                Members_list();
                showpopup_addmember();
                // Reset so the next add-button press sends operation 1 for the contact picked here
                // rather than operation 3 for an assistant row tapped earlier.
                selected_position = -1;
            }
        });

        Button btn_add_user = (Button) findViewById(R.id.btn_add_assistant);
        btn_add_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected_position is -1 unless a row of the assistant list was tapped since the
                // last reset, so operation 1 goes with a contact from the popup and operation 3
                // with a listed assistant.
                if (selected_position == -1)
                    get_assistant_data(1);
                else
                    get_assistant_data(3);

                // The request JSON is built from the form inside get_assistant_data before the
                // task runs, so the form can be cleared right away, before any reply arrives.
                txt_user.setText("");
                user_assistant_id = "";
                chkAssistantViewMember.setChecked(false);
                chkAssistantEditMember.setChecked(false);
                chkAssistantViewCharge.setChecked(false);
                chkAssistantEditCharge.setChecked(false);
                spAccessLevel.setSelection(0);
                selected_position = -1;
            }
        });

        Button btn_delete_user = (Button) findViewById(R.id.btn_delete_assistant);
        btn_delete_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting waits for this confirmation; dialogClickListener sends the request only
                // on the positive button.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                String message = "این دستیار حذف می شود.\n" +
                        "آیا اطمینان دارید؟";
                builder.setMessage(message).setPositiveButton("بله", dialogClickListener)
                        .setNegativeButton("خیر", dialogClickListener).show();
            }
        });

        // The spinner position, 0 to 10, is what is sent as unit, and selected_assistant maps a
        // stored unit back to the same position, so reordering these labels changes the meaning of
        // every stored and sent level.
        String[] spaccess_level = {"عدم دسترسی",
                "مدیر کل",
                "مدیر بلوک1", "مدیر بلوک2", "مدیر بلوک3", "مدیر بلوک4", "مدیر بلوک5",
                "مدیر بلوک6", "مدیر بلوک7", "مدیر بلوک8", "مدیر بلوک9"
        };
        spAccessLevel = (Spinner) findViewById(R.id.spAccessLevel);
        ArrayAdapter<String> dataAdapterAccessLevel = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, spaccess_level);
        dataAdapterAccessLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAccessLevel.setAdapter(dataAdapterAccessLevel);
        spAccessLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // Kept in a field because get_assistant_data reads it when a request is built;
                // selected_assistant also sets it directly.
                AccessLevelSelected = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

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
     * Position of spAccessLevel, 0 by default, sent as the unit string; for example the third
     * label gives "2".
     */
    int AccessLevelSelected = 0;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button, menu);
        getMenuInflater().inflate(R.menu.dr_comp, menu);

        // The company spinner is the action view of the action_spiner menu item, so it only exists
        // after the inflates above.
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.action_spiner));

        List<String> lables = new ArrayList<>();
        String value = "";
        String local_file = "comp_data.dat";
        int row_number = 0;
        // The saved id is trimmed before comparing, so trailing whitespace or a newline in the
        // file does not stop the match below.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();

        value = fileIO.readFromFile(local_file);
        try {
            // A file reading "nothing" is treated as empty; the spinner then gets no labels and
            // row_number stays 0. A parse error keeps whatever labels were added before it.
            if (!value.contains("nothing")) {
                JSONArray jsonArray = new JSONArray(value);
                JSONObject jsonObject = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    lables.add(jsonObject.getString("comp_name"));
                    // row_number ends at the index of the row whose comp_id matches the saved one,
                    // or 0 when none matches; a saved id found in the third row gives 2.
                    if (comp_id.equals(jsonObject.getString("comp_id")))
                        row_number = i;
                }
            }
        } catch (Exception e) {
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, lables);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        // Preselecting the saved company matters because Android spinners normally report this
        // initial selection to the listener below, which then loads that company's data.
        spinner.setSelection(row_number);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                try {
                    String value = "";
                    String local_file = "comp_data.dat";
                    // position indexes the JSON array directly, which lines up because the labels
                    // were added in array order.
                    value = fileIO.readFromFile(local_file);
                    if (!value.contains("nothing")) {
                        JSONArray jsonArray = new JSONArray(value);
                        String value1 = jsonArray.getJSONObject(position).getString("comp_id");
                        String value2 = jsonArray.getJSONObject(position).getString("comp_name");
                        comp_id = value1;
                        comp_name = value2;
                        // The picked user belonged to the previous company, so it is cleared.
                        user_assistant_id = "";
                        fileIO.writeText("CompIdSelected.dat", comp_id);
                        // A true assistant flag only shows the toast; otherwise operation 0 is
                        // posted with the current form and an empty user id. A missing or
                        // non-boolean flag throws, and the catch below then skips the list refresh
                        // too.
                        Boolean assistant = (Boolean) jsonArray.getJSONObject(position).get("assistant");
                        if (assistant)
                            Toast.makeText(getBaseContext(), "عدم دسترسی", Toast.LENGTH_LONG).show();
                        else
                            get_assistant_data(0);

                        // Draws from the cached file at once; the reply to operation 0, if
                        // successful, overwrites that file and redraws again.
                        assistant_list();

                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        return true;
    }

    /**
     * Builds and posts one request for the given operation code: 0 after a company is chosen, 1 or
     * 3 from the add button, 2 after a confirmed delete. Each permission pair is packed as view
     * plus twice edit, so view only gives 1, edit only 2, both 3 and neither 0; with view-member
     * and both charge boxes checked it sends member "1" and charge "3". Any exception is swallowed
     * and nothing is sent.
     */
    private void get_assistant_data(int operation) {
        try {
            String member = "0", charge = "0";
            if (chkAssistantViewMember.isChecked() || chkAssistantEditMember.isChecked()) {
                if (chkAssistantViewMember.isChecked() && !chkAssistantEditMember.isChecked())
                    member = "1";
                else if (!chkAssistantViewMember.isChecked() && chkAssistantEditMember.isChecked())
                    member = "2";
                else if (chkAssistantViewMember.isChecked() && chkAssistantEditMember.isChecked())
                    member = "3";
            }
            if (chkAssistantViewCharge.isChecked() || chkAssistantEditCharge.isChecked()) {
                if (chkAssistantViewCharge.isChecked() && !chkAssistantEditCharge.isChecked())
                    charge = "1";
                else if (!chkAssistantViewCharge.isChecked() && chkAssistantEditCharge.isChecked())
                    charge = "2";
                else if (chkAssistantViewCharge.isChecked() && chkAssistantEditCharge.isChecked())
                    charge = "3";
            }

            // accumulate on a fresh object stores each key once, so it acts like put here.
            JSONObject json = new JSONObject();
            json.accumulate("comp_id", comp_id);
            json.accumulate("operation", operation);
            json.accumulate("user_id", user_assistant_id);
            json.accumulate("unit", AccessLevelSelected + "");
            json.accumulate("member", member);
            json.accumulate("charge", charge);
            // The task's request_comp_id is taken from comp_id when the task is constructed here,
            // so the reply is cached under the company this request names.
            new Comp_assistant_Setting().execute(API_Address.assistant, json);

        } catch (Exception e) {
        }
    }

    /**
     * Rows of the assistant list in the same order as the cached JSON array, so a row index is
     * also an array index for selected_assistant.
     */
    List<HashMap<String, String>> assistant_list_data = new ArrayList<>();
    private void assistant_list() {
        try {
            String local_file;
            // For company id 12 the file read is 12_Comp_assistant.dat.
            local_file = comp_id + "_Comp_assistant.dat";
            String value;
            value = fileIO.readFromFile(local_file);
            JSONArray jsonArray;
            if (!value.contains("nothing")) {
                jsonArray = new JSONArray(value);
                JSONObject jsonObject = null;

                // The list is cleared here once the file holds data, and below when it reads as
                // "nothing", so no row of the company shown before stays on screen.
                assistant_list_data.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);

                    HashMap<String, String> hash = new HashMap<>();
                    // The "null" key maps to an empty string so the third text view of each row
                    // shows nothing.
                    hash.put("name", jsonObject.getString("name") + " " + jsonObject.getString("famili"));
                    hash.put("mobile", jsonObject.getString("phonenumber"));
                    hash.put("null", "");
                    hash.put("user_id", jsonObject.getString("user_id"));

                    assistant_list_data.add(hash);
                }

                String[] from = {"name", "mobile", "null"};
                int[] to = {R.id.txtlistmembersname, R.id.txtlistmembersmobile, R.id.txtdetails_member};
                android.widget.ListAdapter adapter = new SimpleAdapter(getBaseContext(), assistant_list_data, R.layout.members_list_layout, from, to);
                lv = (android.widget.ListView) findViewById(R.id.assistant_list);
                lv.setAdapter(adapter);

                // Tapping a row loads that assistant into the form and marks it selected, so the
                // add button next sends operation 3 and delete targets this user_id.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int id, long l) {
                        user_assistant_id = assistant_list_data.get(id).get("user_id");
                        selected_assistant(id);
                        selected_position = id;
                    }
                });
            } else if (lv != null) {
                // The adapter was built on this same list object, so clearing it and notifying
                // empties the rows without a new adapter.
                assistant_list_data.clear();
                ((SimpleAdapter) lv.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Row of the assistant list last tapped, or -1 when none; set by the row click handler and
     * reset by the popup button, the add button and a confirmed delete.
     */
    int selected_position = -1;
    /**
     * Fills the form from the array entry at position: unit sets the access-level spinner, and the
     * member and charge codes 0 to 3 set their view/edit boxes as the inverse of
     * get_assistant_data, so "2" clears view and checks edit. A code outside 0 to 3 leaves that
     * pair as it was, and a unit that does not parse as an integer throws before any box changes.
     */
    private void selected_assistant(int position) {
        try {
            String local_file;
            local_file = comp_id + "_Comp_assistant.dat";
            String value;
            value = fileIO.readFromFile(local_file);
            JSONArray jsonArray;
            if (!value.contains("nothing")) {
                jsonArray = new JSONArray(value);
                JSONObject jsonObject = null;
                jsonObject = jsonArray.getJSONObject(position);

                AccessLevelSelected = Integer.parseInt(jsonObject.getString("unit"));
                spAccessLevel.setSelection(AccessLevelSelected);

                if (jsonObject.getString("member").equals("0")) {
                    chkAssistantViewMember.setChecked(false);
                    chkAssistantEditMember.setChecked(false);
                } else if (jsonObject.getString("member").equals("1")) {
                    chkAssistantViewMember.setChecked(true);
                    chkAssistantEditMember.setChecked(false);
                } else if (jsonObject.getString("member").equals("2")) {
                    chkAssistantViewMember.setChecked(false);
                    chkAssistantEditMember.setChecked(true);
                } else if (jsonObject.getString("member").equals("3")) {
                    chkAssistantViewMember.setChecked(true);
                    chkAssistantEditMember.setChecked(true);
                }

                if (jsonObject.getString("charge").equals("0")) {
                    chkAssistantViewCharge.setChecked(false);
                    chkAssistantEditCharge.setChecked(false);
                } else if (jsonObject.getString("charge").equals("1")) {
                    chkAssistantViewCharge.setChecked(true);
                    chkAssistantEditCharge.setChecked(false);
                } else if (jsonObject.getString("charge").equals("2")) {
                    chkAssistantViewCharge.setChecked(false);
                    chkAssistantEditCharge.setChecked(true);
                } else if (jsonObject.getString("charge").equals("3")) {
                    chkAssistantViewCharge.setChecked(true);
                    chkAssistantEditCharge.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
    }

    //**************** Run Async assistant setting *****************************************
    private class Comp_assistant_Setting extends AsyncTask<Object, Void, String> {
        // The company the request is sent for, kept in case the spinner moves on before the reply.
        String request_comp_id = comp_id;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... params) {
            String pStr = null;
            try {
                // Either checked exception becomes a failure JSON of the same shape as a server
                // reply, so onPostExecute handles it like a refused request and toasts its
                // message.
                pStr = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);

            } catch (JSONException e) {
                e.printStackTrace();
                pStr = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                pStr = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return pStr;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The cast needs result to be a JSON boolean; anything else, or a missing key,
                // throws into the empty catch and the reply is dropped without a message.
                boolean success = (boolean) jsonObject.get("result");
                String value = jsonObject.getString("values");

                if (success) {
                    // On success the "values" payload for every operation replaces the whole
                    // cached assistant file of the company the request was sent for, and the list
                    // is rebuilt from the current company's file.
                    fileIO.writeText(request_comp_id+"_Comp_assistant.dat",value);
                    assistant_list();
                } else {
                    // On failure the values text, including the local messages from
                    // doInBackground, is shown and the cache is left as it was.
                    Toast.makeText(getBaseContext(), value, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    }

    // **************************Contact list***************************************************************
    List<HashMap<String, String>> Contacts = new ArrayList<>();
    /**
     * Contacts holds every member of type 1 for the company; Contacts_id holds the subset matching
     * the search and is what the popup list shows, so its indexes are the ones a click resolves.
     */
    List<HashMap<String, String>> Contacts_id = new ArrayList<>();

    /**
     * Set each time the popup is built; Contact_list_refresh sets its adapter, so
     * showpopup_addmember must run before any refresh.
     */
    android.widget.ListView ContactList;

    /**
     * Read by the runnable when it runs, so a delayed refresh filters by the latest search text
     * rather than the text at posting time.
     */
    String SearchStr = "";
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Contact_list_refresh(SearchStr);
        }
    };

    /**
     * Rebuilds Contacts_id from Contacts, keeping entries whose name or mobile contains the search
     * text as a case-sensitive substring, or all of them when it is empty; "123" keeps any contact
     * whose number holds those digits in a row. A new adapter is set on each call, and the
     * parameter hides the field of the same name.
     */
    public void Contact_list_refresh(String SearchStr) {
        Contacts_id.clear();
        for (int i = 0; i < Contacts.size(); i++) {
            if (SearchStr.isEmpty() || Contacts.get(i).get("name").indexOf(SearchStr) >= 0 ||
                    Contacts.get(i).get("mobile").indexOf(SearchStr) >= 0) {

                HashMap<String, String> hash = new HashMap<>();
                hash.put("name", Contacts.get(i).get("name"));
                hash.put("mobile", Contacts.get(i).get("mobile"));
                hash.put("user_id", Contacts.get(i).get("user_id"));

                Contacts_id.add(hash);
            }
        }

        // None of the maps holds a "data" key, so SimpleAdapter binds empty text to the third
        // view.
        String[] from = {"name", "mobile", "data"};
        int[] to = {R.id.txtlistmembersname, R.id.txtlistmembersmobile, R.id.txtdetails_member};
        android.widget.ListAdapter adapter = new SimpleAdapter(getBaseContext(), Contacts_id, R.layout.members_list_layout, from, to);
        ContactList.setAdapter(adapter);
    }

    /**
     * Reloads Contacts from the company's cached member file, keeping only entries whose
     * member_typ is "1"; a file reading "nothing" leaves Contacts empty, and a parse error leaves
     * it holding the entries read before it.
     */
    public void Members_list() {
        try {
            String value = "";
            Contacts.clear();
            value = fileIO.readFromFile(comp_id + "_Member_data_List.dat");
            if (!value.contains("nothing")) {
                JSONArray jsonArray = new JSONArray(value);
                JSONObject jsonObject;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    String member_typ = jsonObject.getString("member_typ");
                    if (member_typ.equals("1")) {
                        HashMap<String, String> hash = new HashMap<String, String>();
                        hash.put("name", jsonObject.getString("name") + " " + jsonObject.getString("famili"));
                        hash.put("mobile", jsonObject.getString("phonenumber"));
                        hash.put("user_id", jsonObject.getString("user_id"));
                        Contacts.add(hash);
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    private void showpopup_addmember() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.contact_list_inflate, (ViewGroup) findViewById(R.id.contact_list_inflate_layout_root));
            Rtl_Layout.forceRTLIfSupported(layout);

            builder.setView(layout);

            // ContactList must be assigned before Contact_list_refresh below, which sets its
            // adapter.
            ContactList = (android.widget.ListView) layout.findViewById(R.id.ContactList);
            final EditText SearchContact = (EditText) layout.findViewById(R.id.SearchContact);

            Contact_list_refresh("");

            final android.app.AlertDialog contact_dialog = builder.create();
            contact_dialog.show();
            contact_dialog.setCanceledOnTouchOutside(true);


            ContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int id, long l)
                {
                    // Contacts_id indexes match the rows shown, including after filtering, so the
                    // picked contact is the one tapped.
                    txt_user.setText(Contacts_id.get(id).get("name") + "-" + Contacts_id.get(id).get("mobile"));
                    user_assistant_id = Contacts_id.get(id).get("user_id");
                    contact_dialog.dismiss();
                }
            });


            SearchContact.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    SearchStr = s + "";
                    // onTextChanged runs on the main thread, so the refresh runs there one second
                    // after the change, reading SearchStr at that time.
                    Handler handler = new Handler();
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1000);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }


            });


        } catch (Exception aa) {
        }
    }

    /**
     * Confirmation handler for delete: the positive button posts operation 2 for the current
     * user_assistant_id and then clears the user and selection, while the checkboxes and access
     * level keep their values.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    get_assistant_data(2);
                    txt_user.setText("");
                    user_assistant_id = "";
                    selected_position = -1;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };


}
