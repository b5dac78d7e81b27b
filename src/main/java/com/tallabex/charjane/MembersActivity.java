/*
 * Shows a company's members from a cached JSON file that a background POST keeps up to date, and
 * lets the user invite a new member by phone number, which can be picked from the device contacts.
 * onCreate reads comp_id from CompIdSelected.dat, loads contacts, renders the cache, then starts a
 * memberslist request. That request's result overwrites the cache file and calls Members_list
 * again, and pull-to-refresh repeats the same path. The invite popup collects a number, addMember
 * posts it, and a successful reply triggers another list refresh. Contacts are held in AllContact
 * and filtered into Contacts for the picker, while User_id pairs list rows with member ids for the
 * detail screen.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersActivity extends AppCompatActivity {

    private String str_Members_list = "nothing";

    /**
     * Member ids in the same order as the rows of the current list adapter; Members_list replaces
     * it whole and its click handler reads it.
     */
    List<String> User_id = new ArrayList<>();
    /**
     * Rows currently shown in the contact picker; Contact_list_refresh rebuilds it in place, and
     * the picker's click handler reads it by position.
     */
    List<HashMap<String, String>> Contacts = new ArrayList<HashMap<String, String>>();
    EditText new_member_mobile;
    AlertDialog dialog;
    ListView ContactList;
    int Operation = 0;
    String comp_id = "";
    String Member_id = "";
    String Comp_typ = "";
    String rsb = "";
    String SearchStr= "";
    /**
     * Every phone entry read from the device contacts, one Row per number, sorted by display name;
     * the unfiltered source for Contact_list_refresh.
     */
    ArrayList<Row> AllContact = new ArrayList<Row>();

    private RadioGroup mFirstGroup;
    /**
     * First visible row of the members list, saved when a member is opened and restored by
     * onStart.
     */
    int firstSelected = 0;

    SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        setTitle("اعضا");

        // comp_id keys both the cache file name and every request body, so it must be set before
        // Members_list or refresh_members_list run.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        // If READ_CONTACTS is not granted yet, this only requests it, and AllContact is filled
        // later in onRequestPermissionsResult.
        getAllContact();

        mFirstGroup = (RadioGroup) findViewById(R.id.rdgFirst);
        // Changing the member type only re-filters the cached data; no request is sent.
        mFirstGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Members_list();
            }
        });

        // Renders whatever is cached at once, then asks the server for fresh data, which
        // re-renders the list when it arrives.
        Members_list();
        refresh_members_list();

        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_members_list();
            }
        });
    }

    @Override
    protected void onStart() {
        // Re-reads the cache each time the activity becomes visible, such as on return from
        // MemberInfoActivity, then scrolls back to the row saved by the click handler.
        Members_list();
        ListView lv = (ListView) findViewById(R.id.MembersList);
        lv.setSelection(firstSelected);
        super.onStart();
    }

    private void getAllContact() {
        String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 is what onRequestPermissionsResult checks before running the
                // same query once the user answers.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 100);
            } else {
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, SORT_ORDER);

                // Each row of the Phone table is one number, so a contact with two numbers yields
                // two Rows.
                while (phones.moveToNext()) {
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    Row NewRow = new Row(name, phoneNumber);
                    AllContact.add(NewRow);
                }
                phones.close();
            }
        } catch (Exception err) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // return button
        getMenuInflater().inflate(R.menu.return_button, menu);
        // show action item
        getMenuInflater().inflate(R.menu.pluse_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The return item finishes the activity and consumes the event; the plus item opens the
        // invite popup and then falls through to the superclass.
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        if (id == R.id.action_pluse) {
            showpopup_addmember();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showpopup_addmember() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.add_member_inflate, (ViewGroup) findViewById(R.id.add_member_inflate_layout_root));
            Rtl_Layout.forceRTLIfSupported(layout);

            // Kept in a field because onAddMemberClick reads the typed number after the popup
            // closes, and the contact picker writes into it.
            new_member_mobile = (EditText) layout.findViewById(R.id.txtMobileNewMember);
            ImageButton contact_list_show = (ImageButton) layout.findViewById(R.id.contact_list_show);

            builder.setView(layout);

            builder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Dismisses first, then sends the invite with whatever number the field holds at that
            // moment.
            builder.setNeutralButton("دعوت به عضویت", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onAddMemberClick();
                }
            });

            // Opens a second dialog over the invite popup; picking a row fills the mobile field
            // and leaves the popup open.
            contact_list_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.contact_list_inflate, (ViewGroup) findViewById(R.id.contact_list_inflate_layout_root));
                        Rtl_Layout.forceRTLIfSupported(layout);

                        builder.setView(layout);
                        ContactList = (ListView) layout.findViewById(R.id.ContactList);
                        EditText Search_Contact = (EditText) layout.findViewById(R.id.SearchContact);
                        // Fills the picker with every contact before showing it, since an empty
                        // search matches all rows.
                        Contact_list_refresh("");

                        final AlertDialog contact_dialog = builder.create();
                        contact_dialog.show();
                        contact_dialog.setCanceledOnTouchOutside(true);

                        // position indexes Contacts, which must match the adapter's list. For
                        // example, +989121234567 and 989121234567 both become 09121234567, because
                        // only one of the two patterns can match a given number.
                        ContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                               // turn an international +98/98 prefix into the local leading 0
                               new_member_mobile.setText(Contacts.get(position).get("mobile").replaceFirst("^\\+98", "0").replaceFirst("^98", "0"));
                               contact_dialog.dismiss();
                            }
                        });

                        Search_Contact.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) { }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                            public void onTextChanged(CharSequence s, int start, int before, int count){
                                // Only the text is stored here; the runnable reads the SearchStr
                                // field when it fires, so it filters by the latest text, not the
                                // text at posting time.
                                SearchStr = "" + s;

                                Handler handler  = new Handler();
                                handler.removeCallbacks(runnable);
                                // Schedules the filter one second after this change.
                                handler.postDelayed(runnable, 1000);
                            }
                        });

                    } catch (Exception err) {
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(true);

        } catch (Exception err) {
        }
    }

    /**
     * Shared by every search change; it passes the field SearchStr, not a captured value.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Contact_list_refresh(SearchStr);
        }
    };

    public void Contact_list_refresh(String SearchStr) {
        // The parameter shadows the field of the same name, so only this local copy goes through
        // replace_persian_number.
        SearchStr = function_class.replace_persian_number(SearchStr);
        Contacts.clear();

        for (int i = 0; i < AllContact.size(); ++i) {
            Row TempRow = AllContact.get(i);

            // An empty search keeps every row. Otherwise a row stays when its name or number
            // contains the search as a case-sensitive substring, e.g. "912" keeps 09121234567.
            boolean AddThis = (SearchStr.isEmpty()) || (TempRow.getVal1().indexOf(SearchStr) >= 0) || (TempRow.getVal2().indexOf(SearchStr) >= 0);
            if (AddThis) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", TempRow.getVal1());
                map.put("mobile", TempRow.getVal2());
                // The picker reuses the members row layout, so data is an empty string to leave
                // the third text view blank.
                map.put("data", "");
                Contacts.add(map);
            }
        }

        String[] from = {"name", "mobile", "data"};
        int[] to = {R.id.txtlistmembersname, R.id.txtlistmembersmobile, R.id.txtdetails_member};
        // A new adapter each time, bound to the same Contacts list that the click handler reads.
        SimpleAdapter adapter = new SimpleAdapter(this.getBaseContext(), Contacts, R.layout.members_list_layout, from, to);
        ContactList.setAdapter(adapter);
    }

    public void    Members_list(){
        try {

            String member_Typ = "";

            RadioButton rd1 = (RadioButton) findViewById(R.id.rdCurrentMembers);
            RadioButton rd2 = (RadioButton) findViewById(R.id.rdNewMembers);
            RadioButton rd3 = (RadioButton) findViewById(R.id.rdBlakListMembers);

            // With none of the three buttons checked, member_Typ stays empty and only records
            // whose member_typ is an empty string are listed.
            if(rd1.isChecked()){
                member_Typ = "1";
            } else if(rd2.isChecked()){
                member_Typ = "2";
            } else if(rd3.isChecked()){
                member_Typ = "3";
            }

            // The cache file is per company, so switching comp_id shows a different list.
            str_Members_list = fileIO.readFromFile(comp_id + "_Member_data_List.dat");

            // Cached text containing "nothing" counts as no data and leaves the current list
            // untouched.
            if (!str_Members_list.contains("nothing")) {
                List<String> ids = new ArrayList<>();

                JSONArray Objects = new JSONArray(str_Members_list);
                List<HashMap<String, String>> Collection = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < Objects.length(); i++) {
                    JSONObject Object = Objects.getJSONObject(i);

                    String mem_typ = Object.getString("member_typ");

                    if(mem_typ.equals(member_Typ)) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        // Name and family name are joined with a space; block and unit form the
                        // third column, e.g. block A and unit 5 show "A 5".
                        map.put("name", Object.getString("name") + " " + Object.getString("famili"));
                        map.put("mobile", Object.getString("phonenumber"));

                        String blok = Object.getString("blok");
                        String unit = Object.getString("unit");

                        map.put("data", blok + " " + unit);

                        Collection.add(map);
                        // ids is filled in step with Collection, so index i in ids is the member
                        // shown at list position i. It becomes User_id only with the new adapter,
                        // and the click handler relies on this pairing.
                        ids.add(Object.getString("id"));
                    }
                }

                String[] from = {"name", "mobile", "data"};
                int[] to = {R.id.txtlistmembersname, R.id.txtlistmembersmobile, R.id.txtdetails_member};

                SimpleAdapter adapter = new SimpleAdapter(this.getBaseContext(), Collection, R.layout.members_list_layout, from, to);

                final ListView lv = (ListView) findViewById(R.id.MembersList);
                User_id = ids;
                lv.setAdapter(adapter);

                // A new listener is set on every render; it reads User_id at click time, so it
                // sees the ids of the latest adapter.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        Intent intent = new Intent(MembersActivity.this, MemberInfoActivity.class);

                        intent.putExtra("Comp_typ", Comp_typ);
                        intent.putExtra("Comp_id", comp_id);
                        intent.putExtra("Member_id", User_id.get(position));
                        // Saved before leaving so that onStart can restore the scroll position
                        // when the user comes back.
                        firstSelected = lv.getFirstVisiblePosition();

                        startActivity(intent);
                    }
                });
            }
        }  catch (Exception err) {
        }
    }

    protected void refresh_members_list() {
        try {
            JSONObject Data = new JSONObject();
            Data.accumulate("comp_id", comp_id);
            // Sends comp_id to the members endpoint on a background thread; memberslist writes the
            // reply to the cache and re-renders.
            new memberslist().execute(API_Address.comp_members, Data);

        } catch (Exception err) {
        }
    }

    public void onAddMemberClick(){
        try {
            // The waiting indicator is hidden at the start of addMember's onPostExecute.
            ShowWaiting.show(this);
            JSONObject Data = new JSONObject();
            Data.accumulate("comp_id", comp_id);
            // The number is sent exactly as typed or as set by the contact picker.
            Data.accumulate("PhoneNumber", new_member_mobile.getText().toString());
            new addMember().execute(API_Address.add_Member, Data);

        } catch (Exception err) {
        }
    }

    /**
     * Posts the invite and shows the server's message. Both tasks expect the same reply shape: an
     * object with a boolean result and a string values.
     */
    private class addMember extends AsyncTask<Object, Void, String> {
        protected String doInBackground(Object... params) {
            String result = "";
            // A JSON or IO failure becomes a reply of the same shape with result false, so
            // onPostExecute shows its message like a server error.
            try {
                result = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);

            }  catch (JSONException err)    {
                err.printStackTrace();
                result = "{\"result\":false,\"values\":\"خطا!\"}";
            }

            catch (IOException err) {
                result = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                ShowWaiting.hide();

                JSONObject Response = new JSONObject(s);
                Boolean result = (Boolean) Response.get("result");
                String values = Response.getString("values");

                if (result) {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                    // On success the member list is fetched again from the server.
                    refresh_members_list();

                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }

            } catch (Exception err) {
            }
        }
    }

    /**
     * Fetches the member list; on success, values holds the JSON array text that Members_list
     * parses.
     */
    private class memberslist extends AsyncTask<Object, Void, String> {
        protected String doInBackground(Object... params) {
            String result = "";
            try {
                result = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);

            }  catch (JSONException err)    {
                err.printStackTrace();
                result = "{\"result\":false,\"values\":\"خطا!\"}";
            }

            catch (IOException err) {
                result = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Stops the pull-to-refresh spinner first, so it stops even when the reply is an
                // error or fails to parse.
                pullToRefresh.setRefreshing(false);

                JSONObject Response = new JSONObject(s);
                Boolean result = (Boolean) Response.get("result");
                String values = Response.getString("values");

                if (result) {
                    // The cache is overwritten only on success; a failed request leaves the last
                    // good list on disk and on screen.
                    fileIO.writeText(comp_id + "_Member_data_List.dat", values);
                    Members_list();

                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }

            } catch (Exception err) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 100 matches the request made in getAllContact.
        if (requestCode == 100) {

            // grantResults can be empty when the request is interrupted, so its length is checked
            // before the first result is read.
            if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

                try {
                    // Same query as getAllContact, appending to AllContact; it runs only after a
                    // grant, so AllContact is still empty at this point.
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, SORT_ORDER);

                    while (phones.moveToNext()) {
                        String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        Row NewRow = new Row(name, phoneNumber);
                        AllContact.add(NewRow);
                    }
                    phones.close();
                } catch (Exception err) {
                }

            } else {
                Toast.makeText(this,"مجوز دسترسی به مخاطبین صادر نشد",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
