/*
 * Lists the complexes cached in comp_data.dat and lets the user create one from the menu or
 * long-press a row to edit, delete or open its settings. Every server call goes through the
 * Complist task, which posts a JSON body to API_Address.AddComp; the body's Operation field
 * selects new, edit, delete or an empty value, and name and en_name carry the new names. On a
 * successful reply the returned values overwrite comp_data.dat and comp_admin_list rebuilds the
 * list from that file, so the list always shows the last stored reply. The fields comp_id and
 * operation carry the long-pressed row and the chosen action into refresh_comp_list.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCompActivity extends AppCompatActivity{
    /**
     * comp_id is set by a long press and sent with every later request; operation is set by the
     * edit and delete dialogs and sent as is by refresh_comp_list. Both start as empty strings.
     */
    String comp_id="",operation="";
    /**
     * Always holds the most recently created popup, so button handlers dismiss the dialog through
     * this field rather than through their own argument.
     */
    AlertDialog dialog_Layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comp);
        Rtl_Layout.forceRTLIfSupported(this.getWindow().getDecorView());
        // Draws the cached list first, so rows appear before the network reply arrives.
        comp_admin_list();
        // Initial request with empty names and the empty starting operation; its reply replaces
        // the cache and redraws the list.
        refresh_comp_list("","");
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button, menu);
        // Both menu resources are inflated into one menu, giving the return and plus actions side
        // by side.
        getMenuInflater().inflate(R.menu.pluse_button, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_return) {
            finish();
            return true;
        }
        if (id == R.id.action_pluse) {
            // No return here, so the plus item also reaches the superclass handler.
            showpopup_addComp();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the creation popup from four inputs and sends a request with Operation "new" when all
     * four are filled in.
     */
    private void showpopup_addComp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_comp_popup_layout,
                (ViewGroup) findViewById(R.id.add_comp_popup_layout_root));
        Rtl_Layout.forceRTLIfSupported(layout);
        final EditText txtname = (EditText) layout.findViewById(R.id.txtcomp_name_add);
        final EditText txten_name = (EditText) layout.findViewById(R.id.txtcomp_enname_add);
        final EditText txtcharge = (EditText) layout.findViewById(R.id.txtcomp_charge_add);
        final EditText txtblock = (EditText) layout.findViewById(R.id.txtcomp_block_add);
        builder.setView(layout);
        builder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("ایجاد جدید", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // All four inputs must be non-empty; otherwise only a toast is shown and the popup
               // stays open.
               if(!txtcharge.getText().toString().isEmpty() && !txten_name.getText().toString().isEmpty()
                       && !txtname.getText().toString().isEmpty() && !txtblock.getText().toString().isEmpty()){
                   try {
                       // Shown here and hidden in Complist.onPostExecute once the reply, or the
                       // error JSON built in its place, comes back.
                       ShowWaiting.show(AddCompActivity.this);
                       JSONObject jsonParam = new JSONObject();
                       // Sends whatever row was last long-pressed, or "" if none was pressed yet.
                       jsonParam.accumulate("comp_id", comp_id);
                       jsonParam.accumulate("name", txtname.getText().toString());
                       jsonParam.accumulate("en_name", txten_name.getText().toString());
                       // Thousands separators are removed before sending, e.g. "1,250,000" becomes
                       // "1250000".
                       String charge = txtcharge.getText().toString().replace(",", "");
                       jsonParam.accumulate("charge", charge);
                       jsonParam.accumulate("logo", "");
                       jsonParam.accumulate("block", txtblock.getText().toString());
                       // New complexes are always sent with unit "1" and logo "".
                       jsonParam.accumulate("unit", "1");
                       jsonParam.accumulate("Operation", "new");
                       Complist clcomp = new Complist();
                       clcomp.execute(API_Address.AddComp, jsonParam);
                       dialog.dismiss();
                   } catch (Exception e) {
                   }
               }else {
                   Toast.makeText(getBaseContext(), "همه اطلاعات را تکمیل کنید", Toast.LENGTH_LONG).show();
               }
            }
        });
        // Kept in dialog_Layout so the same field refers to whichever popup is currently open.
        dialog_Layout = builder.create();
        dialog_Layout.show();
        dialog_Layout.setCanceledOnTouchOutside(true);
    }
    /**
     * Sends the same body shape as a creation, with single-space placeholders for charge, logo,
     * block and unit. name and en_name carry the new names for an edit, and stay empty for a
     * delete or the first load.
     */
    public void refresh_comp_list(String name,String en_name) {
        try {
            ShowWaiting.show(AddCompActivity.this);
            JSONObject jsonParam = new JSONObject();
            jsonParam.accumulate("comp_id", comp_id);
            jsonParam.accumulate("name", name);
            jsonParam.accumulate("en_name", en_name);
            jsonParam.accumulate("charge", " ");
            jsonParam.accumulate("logo", " ");
            jsonParam.accumulate("block", " ");
            jsonParam.accumulate("unit", " ");
            jsonParam.accumulate("Operation", operation);
            Complist clcomp = new Complist();
            clcomp.execute(API_Address.AddComp, jsonParam);
        } catch (Exception e) {
        }
    }
    // ---------------------------------------------------------- این بخش لیست مجتمع های کاربر را نمایش می دهد ------------
    public void comp_admin_list() {
        try {
            String comp_data_Str = fileIO.readFromFile("comp_data.dat");
            boolean comp_nothing = comp_data_Str.contains("nothing");
            boolean comp_status = false;
            if (!comp_nothing) {
                // The cache is expected to be a JSON array of objects with comp_name, en_name and
                // comp_id; a missing key throws and the catch at the end leaves the screen
                // unchanged.
                JSONArray array = new JSONArray(comp_data_Str);
                final List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("name", object.getString("comp_name"));
                    item.put("en_name", object.getString("en_name"));
                    // Every row gets the same icon; only the texts differ.
                    item.put("icon", R.drawable.icon_11);
                    item.put("comp_id", object.getString("comp_id"));
                    items.add(item);
                    // Becomes true as soon as the array has one element; it stays false for an
                    // empty array "[]".
                    comp_status = true;
                }
                String from[] = {"name", "en_name", "icon"};
                // Matched by position to from: name goes to the title view, en_name to the
                // condition view and icon to the image view.
                int to[] = {R.id.txt_comp_onvan, R.id.txt_comp_condition, R.id.imgIconCompName};
                final SimpleAdapter simpadp = new SimpleAdapter(getBaseContext(), items, R.layout.comp_list_layout, from, to);
                ListView lv = (ListView) findViewById(R.id.comp_list_add);
                // A new adapter is set on each call, so redrawing after a reply replaces the old
                // rows instead of adding to them.
                lv.setAdapter(simpadp);
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stored in the field, not a local, because the edit, delete and settings
                        // handlers send comp_id through refresh_comp_list or write it to a file.
                        comp_id = items.get(position).get("comp_id").toString();
                        String name = items.get(position).get("name").toString();
                        final String En_name = items.get(position).get("en_name").toString();
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddCompActivity.this);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("انتخاب کنید:");
                        // The option order fixes the which values below: 0 is edit, 1 is delete, 2
                        // is settings.
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AddCompActivity.this, android.R.layout.select_dialog_singlechoice);
                        arrayAdapter.add("ویرایش");
                        arrayAdapter.add("حذف");
                        arrayAdapter.add("تنظیمات");
                        final String finalName = name;
                        builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                if (which == 0) {  // edit
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddCompActivity.this);
                                    LayoutInflater inflater = (LayoutInflater) AddCompActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.edit_comp_popup_layout,
                                            (ViewGroup) findViewById(R.id.edit_comp_popup_layout_root));
                                    Rtl_Layout.forceRTLIfSupported(layout);
                                    final EditText txtname = (EditText) layout.findViewById(R.id.txtcomp_name_edit);
                                    final EditText txten_name = (EditText) layout.findViewById(R.id.txtcomp_enname_edit);
                                    txtname.setText(finalName);
                                    txten_name.setText(En_name);
                                    builder.setView(layout);
                                    builder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // dialog_Layout refers to this edit popup here, since
                                            // it is reassigned at the create call further down
                                            // before the popup is shown.
                                            dialog_Layout.dismiss();
                                        }
                                    });
                                    builder.setNeutralButton("ویرایش", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (!txten_name.getText().toString().isEmpty() && !txtname.getText().toString().isEmpty()) {
                                                // Set before the call because refresh_comp_list
                                                // reads the field to fill Operation.
                                                operation = "edit";
                                                refresh_comp_list(txtname.getText().toString(), txten_name.getText().toString());
                                                dialog_Layout.dismiss();
                                            } else {
                                                Toast.makeText(getBaseContext(), "همه اطلاعات را تکمیل کنید", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    dialog_Layout = builder.create();
                                    dialog_Layout.show();
                                    dialog_Layout.setCanceledOnTouchOutside(true);
                                } else if (which == 1) { // delete
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddCompActivity.this);
                                    builder.setIcon(R.drawable.question);
                                    builder.setTitle("این مجتمع حذف می شود.\n آیا اطمینان دارید؟");
                                    builder.setPositiveButton("بله حذف شود", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // A delete sends empty names; the server is told which
                                            // complex by the comp_id set on the long press.
                                            operation = "delete";
                                            refresh_comp_list("", "");
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("نه", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                } else if (which == 2) {  // settings
                                    // The chosen id is written to CompIdSelected.dat before
                                    // ManageActivity starts.
                                    fileIO.writeText("CompIdSelected.dat", comp_id);
                                    Intent manageIntent = new Intent(AddCompActivity.this, ManageActivity.class);
                                    startActivity(manageIntent);
                                }
                            }
                        });
                        builder.show();
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }
            // Runs only when the cached list had at least one complex.
            if (comp_status) {
                String role_data_Str = fileIO.readFromFile("login_info.dat");
                if (!role_data_Str.contains("nothing")) {
                    JSONObject login_data = new JSONObject(role_data_Str);
                    String role = login_data.getString("role");
                    // The contains check keeps admin_comp from being appended again on every
                    // redraw.
                    if (!role.contains("admin_comp")) {
                        // Appended to the roles the user has, e.g. "Repairman" becomes
                        // "Repairman|admin_comp".
                        login_data.put("role", role + "|admin_comp");
                        String login = login_data.toString();
                        fileIO.writeText("login_info.dat", login);
                    }
                }
            }
        } catch (Exception mstr) {
        }
    }
    /**
     * params[0] is the endpoint address and params[1] the JSON body. Errors are turned into a
     * string with the same result and values shape as a server reply, so onPostExecute handles
     * success and failure the same way.
     */
    private class Complist extends AsyncTask<Object,Void,String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A JSON error and an I/O error produce different messages, the second saying no
                // connection could be made.
                return "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e1) {
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // The indicator is hidden before parsing, so it goes away even when the reply
                // can't be parsed.
                ShowWaiting.hide();
                JSONObject object = new JSONObject(result);
                // If result is not a JSON boolean, the cast throws and the catch below ignores the
                // reply.
                Boolean success = (Boolean) object.get("result");
                if (success) {
                    // Every successful reply, whatever the operation, is stored as the complete
                    // list and then drawn again.
                    fileIO.writeText("comp_data.dat", object.getString("values"));
                    comp_admin_list();
                }else {
                    // On failure, values holds the message shown to the user and the cache is left
                    // as it was.
                    Toast.makeText(getBaseContext(), object.getString("values"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception mstr) {
            }
        }
    }
}
