/*
 * Shows one debtor's charge bill for a company and lets the user pay, edit, delete or add charges,
 * message the debtor and export the bill as an image. onCreate takes the company and the debtor's
 * position from the launching Intent. Debtor_bill then reads that debtor from the cached file
 * "<comp_id>_debtor_list.dat" and fills the header views and a filtered charge list. Tapping a
 * charge or the plus menu opens showpopup_charge, whose buttons post JSON commands through
 * edit_delete_insert_charge_address. On success that task writes the server's fresh debtor record
 * back into the cache and calls Debtor_bill again, which also refills Report_header and
 * Report_array for the save and share handlers to render into a bitmap.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through fields: Debtor_bill sets the debtor fields and listid, and
 * showpopup_charge sets charge_id and EDI_dialog. The delete confirmation, the send buttons and
 * the task callbacks read these fields later, at click or completion time.
 */
public class DebtorBillActivity extends AppCompatActivity {
    /**
     * MemberIndex is the debtor's position in the cached JSON array and is reused by every reload
     * and by the task that rewrites the cache. ChargeIndex is the tapped charge's position inside
     * that debtor's "riz" array, not its row in the visible list.
     */
    int ChargeIndex=0,MemberIndex=0;
    /**
     * Comp_name goes into the message template and the report title row. SMS_Message is rebuilt by
     * each Debtor_bill call from the message_alert string resource.
     */
    String Comp_id="",Comp_name="",SMS_Message="";
    private RadioGroup mchargeGroup;
    /**
     * Both tables are rebuilt by each Debtor_bill call and read by the save and share handlers, so
     * an exported image reflects the filter that was active at the last reload.
     */
    ArrayList<String[]> Report_array=new ArrayList<String[]>(),Report_header=new ArrayList<String[]>();
    /**
     * Debtor_bill copies these from the selected debtor record. charge_id is instead set when an
     * unpaid charge is opened, and it is the id that the edit, pay and delete requests send.
     */
    String charge_id="",PhoneNumber="",Name="",Family="", block= "",Unit="",amount="",UnitId="";
    /**
     * Maps each visible list row to its index in the debtor's "riz" array, because the filter
     * skips entries. It is cleared and refilled on every Debtor_bill call.
     */
    ArrayList<Integer> listid=new ArrayList<>();
    /**
     * The debtor's user_id, sent as Reciver_id by the in-app notification button.
     */
    String user_id="";
    /**
     * Filter compared against each charge's "payed" string: "True" keeps entries whose payed field
     * is "True", "False" keeps those with "False", and "All" keeps every entry. It starts at
     * "True", the value the rdnotpayed option selects.
     */
    String rdtyp="True";
    /**
     * Held in a field so the send buttons' listeners can find the message view again when clicked.
     */
    View msg_layout;
    /**
     * Reassigned by every showpopup_charge call, so the button handlers and the delete
     * confirmation dismiss whichever dialog was built last.
     */
    AlertDialog EDI_dialog; //edit,delete,insert dialog
    /**
     * Assigned after the send buttons' listeners are attached; the listeners read it only when
     * clicked, by which time it holds the shown dialog.
     */
    AlertDialog msgDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debtor_bill);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        Intent showbill_intent=getIntent();
        // The position arrives as a string extra. A missing or non-numeric value makes
        // Integer.parseInt throw, and the activity fails to start.
        MemberIndex=Integer.parseInt(showbill_intent.getStringExtra("debtor_pos"));
        Comp_id=showbill_intent.getStringExtra("comp_id");
        Comp_name=showbill_intent.getStringExtra("comp_name");
        // The first load uses the default "True" filter before the radio listener exists, so no
        // change event is needed to show the initial list.
        Debtor_bill(MemberIndex,Comp_id,rdtyp);
        mchargeGroup=(RadioGroup)findViewById(R.id.rdcharge_all);
        mchargeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio option maps to one filter string. An id not listed keeps the previous
                // rdtyp, and the list is rebuilt in every case.
                if (checkedId==R.id.rdnotpayed)
                    rdtyp="True";
                else if (checkedId==R.id.rdpayed)
                    rdtyp="False";
                else if (checkedId==R.id.rdall_charge)
                    rdtyp="All";
                Debtor_bill(MemberIndex,Comp_id,rdtyp);
            }
        });


    }//oncreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu, which gives the return and plus
        // actions handled below.
        getMenuInflater().inflate(R.menu.return_button, menu);
        getMenuInflater().inflate(R.menu.pluse_button, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_return:
                finish();
                return true;
            case R.id.action_pluse:
                // An index of -1 selects the new-charge branch of showpopup_charge.
                showpopup_charge(-1);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the header and the charge list for the debtor at the given index, keeping only
     * charges whose "payed" value equals typ, or every charge when typ is "All". It rereads the
     * cache file on each call, so records written by the task show up. Any exception ends the
     * rebuild silently at that point.
     */
    public void Debtor_bill(int MemberIndex, String Comp_id,String typ) {
        try{
            // Clearing both report tables first keeps rows from an earlier filter out of the next
            // exported image.
            Report_header.clear();Report_array.clear();
            // The four header views are looked up again on every call; they belong to the
            // activity_debtor_bill layout.
            TextView txtlistdebtormembersname = (TextView)(findViewById(R.id.txtlistdebtormembersname));
            TextView txtlistdebtormembersmobile = (TextView)(findViewById(R.id.txtlistdebtormembersmobile));
            TextView txtlistdebtormembersblock_unit = (TextView)(findViewById(R.id.txtlistdebtormembersblock_unit));
            TextView txtlistdebtormembersbedehi = (TextView)(findViewById(R.id.txtlistdebtormembersbedehi));
            String out = fileIO.readFromFile(Comp_id + "_debtor_list.dat");
            JSONObject debtor;
            // If the cached content contains "nothing", the whole rebuild is skipped, leaving the
            // previous views with now-empty report tables.
            if (!out.contains("nothing")) {
                // getJSONObject throws when MemberIndex is past the end of the array. The catch
                // below then ends the rebuild before any view changes.
                debtor= new JSONArray(out).getJSONObject(MemberIndex);
                txtlistdebtormembersname.setText(debtor.getString("name")+" "+debtor.getString("famili"));
                txtlistdebtormembersmobile.setText(debtor.getString("phonnumber"));
                txtlistdebtormembersbedehi.setText(function_class.sep_adad(debtor.getString("sum_bede")));
                PhoneNumber = debtor.getString("phonnumber");
                Name = debtor.getString("name");
                Family = debtor.getString("famili");
                block = debtor.getString("block_name");
                // amount keeps the sep_adad output, the same text placed in the total view above.
                amount=function_class.sep_adad(debtor.getString("sum_bede"));
                String unitname="";
                // A typ_ of "1" describes the debtor by block and unit name; any other value
                // describes it by its unit_code, and Unit gets the account prefix.
                if (debtor.getString("typ_").equals("1")) {//vahed
                    unitname=debtor.getString("block_name") + "  " + debtor.getString("unit_name");
                    // The SMS text reads the debtor total from the view just set, so it carries
                    // the same text that is displayed.
                    SMS_Message=String.format(getString(R.string.message_alert),"شارژ ".concat(debtor.getString("unit_name")),txtlistdebtormembersbedehi.getText().toString());
                    Unit=debtor.getString("unit_name");
                }
                else {
                    unitname = "شماره حساب:  "+debtor.getString("unit_code");
                    SMS_Message=String.format(getString(R.string.message_alert),"حساب".concat(debtor.getString("unit_code")),txtlistdebtormembersbedehi.getText().toString());
                    Unit="حساب"+debtor.getString("unit_code");
                }
                txtlistdebtormembersblock_unit.setText(unitname);
                listid.clear();
                // clears previous built charge list
                user_id=debtor.getString("user_id");
                // UnitId is sent as unit_id by every charge request and by the SMS request.
                UnitId=debtor.getString("unit_id");
                PhoneNumber = debtor.getString("phonnumber");
                JSONArray data_riz = debtor.getJSONArray("riz");
                List<HashMap<String, String>> stringList = new ArrayList<HashMap<String, String>>();
                // The header table gets a leading row of numeric strings, then the name with the
                // phone, then the unit line with the total. ReportImage receives these rows
                // exactly as built.
                Report_header.add(new String[]{"550","550"});
                Report_header.add(new String[]{debtor.getString("name")+" "+debtor.getString("famili"),PhoneNumber});
                Report_header.add(new String[]{unitname,function_class.sep_adad(debtor.getString("sum_bede"))});
                // The charges table likewise starts with a row of four numeric strings and then a
                // Persian column-title row. Each kept charge then adds one four-cell row.
                Report_array.add(new String[]{"100","500","250","250"});
                Report_array.add(new String[]{"ردیف","عنوان","بدهی","پرداختی"});

                boolean charge_state=false;
                // Example: with riz entries whose payed values are "True", "False" and "True", and
                // typ "True", rows are built for indexes 0 and 2 and listid becomes [0, 2]. The
                // report rows are numbered 1 and 3, because they use i+1 rather than the list
                // position.
                for (int i = 0; i < data_riz.length(); i++) {
                    JSONObject only_data = data_riz.getJSONObject(i);
                    // An entry is kept when its payed string equals the filter or when the filter
                    // is "All"; the flag is recomputed for every entry.
                    charge_state=((only_data.getString("payed").equals(typ)) ||typ.equals("All"));
                    if (charge_state) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        // The title, the month name and the year are joined with single spaces;
                        // the report row below uses the same text.
                        item.put("onvan", only_data.getString("title") + " " + function_class.month_name(only_data.getString("month")) + " " + only_data.getString("year"));
                        item.put("date", "");
                        // Entries with payed "False" show the paid amount with a Persian suffix,
                        // and those with "True" show the owed "bede" amount. Any other payed value
                        // leaves the bede key unset in the row's map.
                        if (only_data.getString("payed").equals("False"))
                            item.put("bede", function_class.sep_adad(only_data.getString("payment")).concat(" پرداخت شده"));
                        else if (only_data.getString("payed").equals("True"))
                            item.put("bede", function_class.sep_adad(only_data.getString("bede")));
                        listid.add(i);
                        stringList.add(item);
                        // Report rows always carry both the bede and the payment amounts,
                        // whichever filter is active.
                        Report_array.add(new String[]{""+(i+1),only_data.getString("title") + " " + function_class.month_name(only_data.getString("month")) + " " + only_data.getString("year"),function_class.sep_adad(only_data.getString("bede")),function_class.sep_adad(only_data.getString("payment"))});
                    }
                }

                String[] from = new String[]{"onvan", "date", "bede"};
                int[] to = new int[]{R.id.txtdebtorlistonvan, R.id.txtdebtorlistdate,  R.id.txtdebtorlistamount};
                // SimpleAdapter binds the three map keys, in order, to the three text views of
                // debtor_data_list_layout.
                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), stringList, R.layout.debtor_data_list_layout, from, to);
                ListView lv = (ListView) findViewById(R.id.debtor_bill);
                lv.setAdapter(adapter);
                // The click listener is replaced on each rebuild. It resolves the tapped row
                // through listid, so the popup reads the right riz entry even when the filter
                // skipped some.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                        ChargeIndex=listid.get(position);
                        showpopup_charge(ChargeIndex);
                    }
                });
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Opens the charge dialog. An index of 0 or more reloads that charge from the cache and shows
     * either an edit-and-pay form (payed "True") or a read-only detail view; a negative index
     * shows an empty form for a new charge. The chosen dialog is stored in EDI_dialog for the
     * handlers to dismiss.
     */
    public void showpopup_charge(int ChargeIndex) {
        // Reset on each popup so the first tap on the pay button shows the payment panel.
        sd_lv=true; // slide label value
        /*
        show popup to edit,insert,delte,
        edit ChargeIndex payed
        edit ChargeIndex not Payed
        */
        AlertDialog.Builder Android_Controls_dialogBuilder = new AlertDialog.Builder(DebtorBillActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The form layout is inflated up front because the unpaid and new-charge branches both use
        // it; the paid branch builds a separate view instead.
        final View Android_Controls_Layout = inflater.inflate(R.layout.edit_delete_insert_charge, (ViewGroup) findViewById(R.id.edit_delete_insert_chharge_layout_root));
        Rtl_Layout.forceRTLIfSupported(Android_Controls_Layout);
        final Button btn_payed_charge=(Button)Android_Controls_Layout.findViewById(R.id.btn_payed_charge);
        final Button btn_payed_charge_save=(Button)Android_Controls_Layout.findViewById(R.id.btn_payed_charge_save);
        final Button btneditcharge=(Button)Android_Controls_Layout.findViewById(R.id.btneditcharge);
        final Button btndeletecharge=(Button)Android_Controls_Layout.findViewById(R.id.btndeletecharge);
        final Button btnaddcharge=(Button)Android_Controls_Layout.findViewById(R.id.btnaddcharge);
        final TextView txttitle_chargelist=(TextView)Android_Controls_Layout.findViewById(R.id.txttitle_chargelist);
        final EditText txteditchargedate=(EditText)Android_Controls_Layout.findViewById(R.id.txteditchargedate);
        // The watchers on both date fields and on the amount field are attached before any text is
        // set, so the prefilled values below also pass through them.
        txteditchargedate.addTextChangedListener(function_class.DateTextWatcher(txteditchargedate));
        final EditText txteditchargeonvan=(EditText)Android_Controls_Layout.findViewById(R.id.txteditchargeonvan);
        final EditText txteditchargeamount=(EditText)Android_Controls_Layout.findViewById(R.id.txteditchargeamount);
        final EditText txteditchargepayeddate=(EditText)Android_Controls_Layout.findViewById(R.id.txteditchargepayeddate);
        txteditchargepayeddate.addTextChangedListener(function_class.DateTextWatcher(txteditchargepayeddate));
        txteditchargeamount.addTextChangedListener(new function_class.MoneyTextWatcher(txteditchargeamount));
        // CalendarTool supplies the current Iranian date, used to prefill the pay date and the
        // new-charge date.
        CalendarTool Date_Convertor=new CalendarTool();
        if (ChargeIndex>=0){
            // The charge is read from the cache again rather than from the list rows, so the form
            // shows the latest saved record.
            String out = fileIO.readFromFile(Comp_id + "_debtor_list.dat");
            if (!out.contains("nothing")) {
                try {
                    JSONObject json_obj = new JSONArray(out).getJSONObject(MemberIndex);
                    JSONArray data_charge = json_obj.getJSONArray("riz");
                    JSONObject objcharge = data_charge.getJSONObject(ChargeIndex);
                    if (objcharge.getString("payed").equals("True")) {// unpaid charge: edit, pay or delete
                        btnaddcharge.setVisibility(View.GONE);
                        txttitle_chargelist.setText("ویرایش شارژها");
                        // The charge date is locked for edits; the edit request sends only the
                        // amount and the title.
                        txteditchargedate.setEnabled(false);
                        txteditchargeonvan.setText(objcharge.getString("title"));
                        txteditchargedate.setText(objcharge.getString("date"));
                        txteditchargeamount.setText(objcharge.getString("bede"));
                        txteditchargepayeddate.setText(Date_Convertor.getIranianDate());
                        // Kept in a field because the delete confirmation in showdialog reads
                        // charge_id only when it is confirmed.
                        charge_id = objcharge.getString("id");
                        final LinearLayout lvslide = (LinearLayout) Android_Controls_Layout.findViewById(R.id.lvslide);
                        Android_Controls_dialogBuilder.setView(Android_Controls_Layout);
                        EDI_dialog = Android_Controls_dialogBuilder.create();
                        EDI_dialog.setCanceledOnTouchOutside(true);
                        // Toggles the payment panel: when sd_lv is true the panel is shown,
                        // otherwise it is hidden, and then the flag flips, so taps alternate.
                        btn_payed_charge.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sd_lv) lvslide.setVisibility(View.VISIBLE);
                                else lvslide.setVisibility(View.GONE);
                                sd_lv = !sd_lv;
                            }
                        });
                        btn_payed_charge_save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // A pay date is required. With the field empty, only a toast
                                    // appears, and the return keeps the dialog open.
                                    if (!txteditchargepayeddate.getText().toString().isEmpty()) {
                                        JSONObject json = new JSONObject();
                                        json.accumulate("comp_id", Comp_id);
                                        json.accumulate("unit_id", UnitId);
                                        json.accumulate("id", charge_id);
                                        // The date text is passed through replace_persian_number
                                        // before it is sent.
                                        json.accumulate("date", function_class.replace_persian_number(txteditchargepayeddate.getText().toString()));
                                        json.accumulate("command", "payed");
                                        // The request runs asynchronously. The dialog is dismissed
                                        // right away, and the list refreshes when onPostExecute
                                        // writes the returned record.
                                        new edit_delete_insert_charge_address().execute(API_Address.edit_delete_insert_charge, json);
                                    } else {
                                        Toast.makeText(getBaseContext(), "اطلاعات را تکمیل کنید", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } catch (Exception e) {
                                }
                                EDI_dialog.dismiss();
                            }
                        });
                        btneditcharge.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Amount and date must both be non-empty before an edit
                                    // request is built.
                                    if (!txteditchargeamount.getText().toString().isEmpty() && !txteditchargedate.getText().toString().isEmpty()) {
                                        JSONObject json = new JSONObject();
                                        json.accumulate("id", charge_id);
                                        json.accumulate("comp_id", Comp_id);
                                        json.accumulate("unit_id", UnitId);
                                        json.accumulate("amount", function_class.replace_persian_number(txteditchargeamount.getText().toString()));
                                        json.accumulate("title", txteditchargeonvan.getText().toString());
                                        json.accumulate("command", "edit");
                                        // This handler does not dismiss EDI_dialog, so the form
                                        // stays open while the request runs.
                                        new edit_delete_insert_charge_address().execute(API_Address.edit_delete_insert_charge, json);
                                    } else {
                                        Toast.makeText(getBaseContext(), "اطلاعات را تکمیل کنید", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                        btndeletecharge.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletion goes through a confirmation dialog, and the request is
                                // sent from that dialog's positive button.
                                showdialog("اخطار", "این شارژ حذف می شود\nآیا اطمینان دارید؟");
                            }
                        });
                    } else {
                        // paid charge: show its details
                        final View Android_Controls_Layout_payed_charge = inflater.inflate(R.layout.charge_data_inflate, (ViewGroup) findViewById(R.id.charge_data_layout_root));
                        Rtl_Layout.forceRTLIfSupported(Android_Controls_Layout_payed_charge);
                        final TextView txtcharge_sarfasl = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_sarfasl));
                        final TextView txtcharge_mounth = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_mounth));
                        final TextView txtcharge_onvan = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_onvan));
                        final TextView txtcharge_date = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_date));
                        final TextView txtcharge_amount = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_amount));
                        final TextView txtcharge_paydate = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_paydate));
                        final TextView txtcharge_condition = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_condition));
                        final TextView txtcharge_jarime = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_jarime));
                        final TextView txtcharge_jarimename = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_jarimename));
                        final TextView lblpaydate = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.lblpaydate));

                        // A payId of "mnp" is shown as manual payment; any other value is shown as
                        // electronic payment.
                        txtcharge_condition.setText(objcharge.getString("payId").equals("mnp")?"پرداخت دستی":"پرداخت الکترونیکی");
                        txtcharge_condition.setTextColor(getResources().getColor(R.color.colorPrimary));
                        txtcharge_paydate.setVisibility(View.VISIBLE);
                        lblpaydate.setVisibility(View.VISIBLE);

                        txtcharge_sarfasl.setText("شارژهای پرداخت شده");
                        txtcharge_mounth.setText(function_class.month_name(objcharge.getString("month")) + " " + objcharge.getString("year"));
                        txtcharge_onvan.setText(objcharge.getString("title"));
                        txtcharge_date.setText(objcharge.getString("date"));
                        String bedehi = function_class.sep_adad(objcharge.getString("payment"));
                        txtcharge_amount.setText(bedehi);
                        txtcharge_jarime.setText(function_class.sep_adad(objcharge.getString("jarime")));
                        txtcharge_jarimename.setText(objcharge.getString("jarime_name"));
                        txtcharge_paydate.setText(objcharge.getString("paydate"));
                        // The jarime pair is hidden only when jarime is exactly the string "0";
                        // any other text keeps it visible.
                        if (objcharge.getString("jarime").equals("0")) {
                            txtcharge_jarime.setVisibility(View.GONE);
                            txtcharge_jarimename.setVisibility(View.GONE);
                        } else {
                            txtcharge_jarime.setVisibility(View.VISIBLE);
                            txtcharge_jarimename.setVisibility(View.VISIBLE);
                        }
                        Android_Controls_dialogBuilder.setView(Android_Controls_Layout_payed_charge);
                        // Only the negative button is added to this view, labelled with
                        // btn_cancel_pay_confirm, and it just dismisses.
                        Android_Controls_dialogBuilder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        EDI_dialog = Android_Controls_dialogBuilder.create();
                        EDI_dialog.setCanceledOnTouchOutside(true);
                    }
                    EDI_dialog.show();
                } catch (Exception e) {
                    // A JSON failure returns before any dialog is shown.
                    return;
                }
            }
        }else {
            //new charge
            txteditchargedate.setText(Date_Convertor.getIranianDate());
            // New charges default to today's Iranian date, and the date field stays editable.
            btnaddcharge.setVisibility(View.VISIBLE);
            txttitle_chargelist.setText("شارژ جدید");
            // Only the add button remains for a new charge, since pay, edit and delete act on an
            // existing charge_id.
            btn_payed_charge.setVisibility(View.GONE);
            btndeletecharge.setVisibility(View.GONE);
            btneditcharge.setVisibility(View.GONE);
            txteditchargedate.setEnabled(true);
            btnaddcharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!txteditchargeamount.getText().toString().isEmpty() && !txteditchargedate.getText().toString().isEmpty()) {
                            JSONObject json = new JSONObject();
                            // Date and amount both pass through replace_persian_number. No id is
                            // sent for an insert.
                            json.accumulate("date", function_class.replace_persian_number(txteditchargedate.getText().toString()));
                            json.accumulate("comp_id", Comp_id);
                            json.accumulate("unit_id", UnitId);
                            json.accumulate("amount", function_class.replace_persian_number(txteditchargeamount.getText().toString()));
                            json.accumulate("title", txteditchargeonvan.getText().toString());
                            json.accumulate("command", "insert");
                            new edit_delete_insert_charge_address().execute(API_Address.edit_delete_insert_charge, json);
                        } else {
                            Toast.makeText(getBaseContext(), "اطلاعات را تکمیل کنید", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }
                    EDI_dialog.dismiss();
                }
            });
            // The dialog is built only after the add listener is attached, and the final show call
            // below displays it.
            Android_Controls_dialogBuilder.setView(Android_Controls_Layout);
            EDI_dialog = Android_Controls_dialogBuilder.create();
            EDI_dialog.setCanceledOnTouchOutside(true);
        }
        EDI_dialog.show();
    }//showpopup_charge

    /**
     * Returns a new array holding every element of jrr except the one at indx, and leaves jrr
     * unchanged. An index outside 0..length-1 yields a copy of all elements, and a JSONException
     * from get is rethrown unchecked. Example: [a, b, c] with indx 1 gives [a, c].
     */
    public JSONArray JSONArray_remove(final JSONArray jrr, final int indx){
        JSONArray arrfinal;
        arrfinal = new JSONArray();
        int len = jrr.length();

        for(int i=0;i<len;i++){
            if(i != indx) {
                try {
                    arrfinal.put(jrr.get(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return arrfinal;
    }

    /**
     * Builds the delete confirmation. Caption and Message fill the alert layout, the negative
     * button only dismisses, and the positive button sends a delete command for the current
     * charge_id.
     */
    public void showdialog(String Caption,String Message) {
        /*
        show alert dialog
        */
        AlertDialog.Builder Android_Controls_dialogBuilder = new AlertDialog.Builder(DebtorBillActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View Android_Controls_Layout = inflater.inflate(R.layout.alert_dialog, (ViewGroup) findViewById(R.id.Alert_Dialog_layout_root));
        Rtl_Layout.forceRTLIfSupported(Android_Controls_Layout);
        TextView txtalertcaption = (TextView) Android_Controls_Layout.findViewById(R.id.txtalertcaption);
        TextView txtalertMessage = (TextView) Android_Controls_Layout.findViewById(R.id.txtalertMessage);
        txtalertcaption.setText(Caption);
        txtalertMessage.setText(Message);
        Android_Controls_dialogBuilder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        Android_Controls_dialogBuilder.setPositiveButton("حذف شارژ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    // charge_id holds whatever the last opened unpaid charge set.
                    json.accumulate("id", charge_id);
                    json.accumulate("command", "delete");
                    json.accumulate("comp_id", Comp_id);
                    json.accumulate("unit_id", UnitId);
                    new edit_delete_insert_charge_address().execute(API_Address.edit_delete_insert_charge, json);
                } catch (Exception e) {}
                // Both the confirmation and the charge form close whether or not the request could
                // be queued.
                dialog.dismiss();
                EDI_dialog.dismiss();
            }
        });
        Android_Controls_dialogBuilder.setView(Android_Controls_Layout);
        AlertDialog Dialog = Android_Controls_dialogBuilder.create();
        Dialog.setCanceledOnTouchOutside(true);
        Dialog.show();

    }

    /**
     * Shared between showpopup_charge, which resets it, and the pay button's toggle, which flips
     * it.
     */
    boolean sd_lv=true;
    /**
     * Posts one JSON command and, on success, replaces the debtor's cached record with the one the
     * server returns, then reloads the list. The parameters are the URL string at p[0] and the
     * JSONObject body at p[1].
     */
    private class edit_delete_insert_charge_address extends AsyncTask<Object, Void, String> {// get data from server

        @Override
        protected String doInBackground(Object... p) {
            try {
                return HTTP_Response.HttpPost((String) p[0], (JSONObject) p[1]);
            }
            catch (JSONException e) {
                e.printStackTrace();
                // Failures become a reply in the same shape as a server reply, result false plus a
                // message, so onPostExecute handles every case on one path.
                return "{\"result\":false,\"values\":\"خطا!\"}";
            }
            catch (IOException e) {
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
        }
        @Override
        protected void onPostExecute(String resault) {
            try {
                JSONObject jsonObject = new JSONObject(resault);
                // The cast requires "result" to be a JSON boolean; a string value throws, and the
                // catch drops the reply with no toast.
                boolean result = (boolean) jsonObject.get("result");
                String values = jsonObject.getString("values");
                if (result){
                    Toast.makeText(getBaseContext(), "عملیات با موفقیت انجام شد" , Toast.LENGTH_LONG).show();
                    String out = fileIO.readFromFile(Comp_id + "_debtor_list.dat");
                    if (!out.contains("nothing")) {
                        JSONArray jrr = new JSONArray(out);
                        // values is parsed as a JSON array, and its first element is taken as the
                        // refreshed debtor record.
                        JSONArray jrrnew = new JSONArray(values);
                        // put with an index replaces the element at MemberIndex, so the debtor
                        // keeps its position in the cache and in every later lookup.
                        jrr.put(MemberIndex,jrrnew.getJSONObject(0));
                        // Wrapping the array in an object and reading it back with optString
                        // yields the array's JSON text for writing to the file.
                        JSONObject obj = new JSONObject();
                        obj.put("array",jrr);
                        String debtor_list = obj.optString("array");
                        fileIO.writeText(Comp_id + "_debtor_list.dat",debtor_list);
                        // Reloads with the current rdtyp, so the chosen filter survives the
                        // update.
                        Debtor_bill(MemberIndex,Comp_id,rdtyp);
                    }
                }
                else Toast.makeText(getBaseContext(), "خطا در انجام عملیات"+ values , Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Opens the message dialog for the debtor. It prefills an editable text from a template with
     * the unit name, the sep_adad total, the company name and the debtor's pay_code, then offers
     * in-app and SMS send buttons.
     */
    public void SendMessage_click(View view){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DebtorBillActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        msg_layout = inflater.inflate(R.layout.debtor_data_show, (ViewGroup) findViewById(R.id.member_debtor_data_layout_root));
        Rtl_Layout.forceRTLIfSupported(msg_layout);
        TextView TxtMessage=(TextView)msg_layout.findViewById(R.id.txtMessage_debtor);
        String out = fileIO.readFromFile(Comp_id+"_debtor_list.dat");
        // If the cache contains "nothing", the message view keeps whatever text the layout
        // defines.
        if (!out.contains("nothing")){
            JSONObject debtorbill;
            try{
                debtorbill = new JSONArray(out).getJSONObject(MemberIndex);
                // Each [#...#] placeholder is replaced in turn. A missing key throws before
                // setText runs, and the exception message is shown as a toast instead.
                TxtMessage.setText("سلام\nلطفا نسبت به پرداخت [#title#] [#unit#]\nبه مبلغ[#amount#] ریال اقدام نمایید.\nلینک پرداخت: pay.example/p/[#link#]\nمدیر[#comp#]\n"
                        .replace("[#title#]","بدهی")
                        .replace("[#unit#]",debtorbill.getString("unit_name"))
                        .replace("[#amount#]",function_class.sep_adad(debtorbill.getString("sum_bede")))
                        .replace("[#comp#]",Comp_name)
                        .replace("[#link#]",debtorbill.getString("pay_code")));
            }
            catch (Exception ex){
                Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }


        Button btnSendDebtorNotification=(Button) msg_layout.findViewById(R.id.btnSendDebtorNotification);
        btnSendDebtorNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView txtMessage_debtor = (TextView) msg_layout.findViewById(R.id.txtMessage_debtor);
                    // The notification dialog is dismissed even when the text is empty, after the
                    // toast.
                    if (!txtMessage_debtor.getText().toString().isEmpty()) {
                        JSONObject jsonObject = new JSONObject();
                        // Reciver_id uses the user_id stored by the last Debtor_bill call.
                        jsonObject.accumulate("Reciver_id", user_id);
                        jsonObject.accumulate("Message", txtMessage_debtor.getText().toString());
                        new SendMessage().execute(API_Address.SendMessage, jsonObject);
                    }else
                        Toast.makeText(getBaseContext(), " یچیزی بنویس", Toast.LENGTH_LONG).show();
                }
                catch ( Exception ex){}
                msgDialog.dismiss();
            }
        });
        Button btnSendDebtorSMS=(Button) msg_layout.findViewById(R.id.btnSendDebtorSMS);
        btnSendDebtorSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtMessage_debtor=(TextView)msg_layout.findViewById(R.id.txtMessage_debtor);
                // The SMS path closes the dialog only after a request was built; with empty text
                // the dialog stays open.
                if (!txtMessage_debtor.getText().toString().isEmpty()){
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.accumulate("comp_id", Comp_id);
                        jsonObject.accumulate("unit_id", UnitId);
                        jsonObject.accumulate("SMSMessage", txtMessage_debtor.getText().toString());
                        // SMS uses its own endpoint and targets the unit through comp_id and
                        // unit_id rather than a user id.
                        new SendMessage().execute(API_Address.SendDebtorUnitSMS, jsonObject);
                    }
                    catch ( Exception ex){}
                    msgDialog.dismiss();
                }else
                    Toast.makeText(getBaseContext(), " یچیزی بنویس", Toast.LENGTH_LONG).show();
            }
        });


        dialogBuilder.setView(msg_layout);
        msgDialog = dialogBuilder.create();
        msgDialog.setCanceledOnTouchOutside(true);
        msgDialog.show();
    }

    /**
     * Fills the given list with the company's saved templates from "<comp_id>_Template_List.dat"
     * and binds it to lvTemplate_List. The caller's list is cleared first, so when the file
     * contains "nothing" the view gets an empty adapter.
     */
    protected void TemplateListView(ListView lvTemplate_List,List<HashMap<String, String>> Template_list_View){
        try {
            Template_list_View.clear();
            String out = fileIO.readFromFile(Comp_id+"_Template_List.dat");//loads list from file
            if (!out.contains("nothing")) {
                JSONArray jarrTemplate = new JSONArray(out);
                for (int i = 0; i < jarrTemplate.length(); i++) {
                    JSONObject obj;
                    obj = jarrTemplate.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("name", obj.getString("name"));
                    item.put("Message", obj.getString("Message"));
                    Template_list_View.add(item);
                }
            }
            String[] from = new String[] {"name", "Message"};
            int[] to = new int[] {R.id.txtListTemplateName,R.id.txtListTemplateMessage};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), Template_list_View, R.layout.sms_template_list_layout, from, to);
            lvTemplate_List.setAdapter(adapter);
        }
        catch (Exception ex){

        }
    }

    /**
     * Posts one message request and shows the server's text; replies use IsSuccess and Message
     * keys instead of result and values.
     */
    private class SendMessage extends AsyncTask<Object, Void, String> {// get data from server

        @Override
        protected String doInBackground(Object... p) {
            try {
                return HTTP_Response.HttpPost((String) p[0], (JSONObject) p[1]);
            }
            catch (JSONException e) {
                e.printStackTrace();
                // Local failures are turned into the same IsSuccess/Message shape so onPostExecute
                // reads them like server replies.
                return "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            }
            catch (IOException e) {
                return "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            }
        }
        @Override
        protected void onPostExecute(String resault) {
            try {
                JSONObject jsonObject = new JSONObject(resault);
                boolean result = (boolean) jsonObject.get("IsSuccess");
                String values = jsonObject.getString("Message");
                // Both outcomes show the reply's Message text in a toast.
                if (result)
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Shows a read-only detail dialog for the entry at p_charge_id in "charge_local_list.dat", a
     * file name without the company id. ReadyToPay true displays the charge as unpaid with the pay
     * date hidden; false displays it as settled with the pay date shown.
     */
    public void showpopup_payed(int p_charge_id) {
        /*
        show details of a charge from the local charge list
        */
        try {
            AlertDialog.Builder Android_Controls_dialogBuilder = new AlertDialog.Builder(DebtorBillActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View Android_Controls_Layout_payed_charge = inflater.inflate(R.layout.charge_data_inflate, (ViewGroup) findViewById(R.id.charge_data_layout_root));
            Rtl_Layout.forceRTLIfSupported(Android_Controls_Layout_payed_charge);
            final TextView txtcharge_sarfasl = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_sarfasl));
            final TextView txtcharge_mounth = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_mounth));
            final TextView txtcharge_onvan = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_onvan));
            final TextView txtcharge_date = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_date));
            final TextView txtcharge_amount = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_amount));
            final TextView txtcharge_paydate = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_paydate));
            final TextView txtcharge_condition = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_condition));
            final TextView txtcharge_jarime = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_jarime));
            final TextView txtcharge_jarimename = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.txtcharge_jarimename));
            final TextView lblpaydate = (TextView)(Android_Controls_Layout_payed_charge.findViewById(R.id.lblpaydate));

            String out = fileIO.readFromFile("charge_local_list.dat");
            if (!out.contains("nothing")){
                JSONObject objcharge = new JSONArray(out).getJSONObject(p_charge_id);
                // The cast requires ReadyToPay to be a JSON boolean; otherwise the exception skips
                // the whole dialog.
                if ((boolean) objcharge.get("ReadyToPay")) {
                    txtcharge_condition.setText("پرداخت نشده");
                    txtcharge_condition.setTextColor(getResources().getColor(R.color.red));
                    txtcharge_paydate.setVisibility(View.GONE);
                    lblpaydate.setVisibility(View.GONE);
                }else{
                    txtcharge_condition.setText("تسویه");
                    txtcharge_condition.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txtcharge_paydate.setVisibility(View.VISIBLE);
                    lblpaydate.setVisibility(View.VISIBLE);
                }
                txtcharge_sarfasl.setText(objcharge.getString("comp_name"));
                txtcharge_mounth.setText(objcharge.getString("month")+ " " + objcharge.getString("year"));
                txtcharge_onvan.setText(objcharge.getString("title"));
                txtcharge_date.setText(objcharge.getString("faDate"));
                String bedehi = function_class.sep_adad(objcharge.getString("bedehi"));
                txtcharge_amount.setText(bedehi);
                txtcharge_jarime.setText(function_class.sep_adad(objcharge.getString("jarime")));
                txtcharge_jarimename.setText(objcharge.getString("jarime_name"));
                txtcharge_paydate.setText(objcharge.getString("pay_date"));
                if (objcharge.getString("jarime").equals("0")){
                    txtcharge_jarime.setVisibility(View.GONE);
                    txtcharge_jarimename.setVisibility(View.GONE);
                }else{
                    txtcharge_jarime.setVisibility(View.VISIBLE);
                    txtcharge_jarimename.setVisibility(View.VISIBLE);

                }
            }
            Android_Controls_dialogBuilder.setView(Android_Controls_Layout_payed_charge);
            // The dialog is not cancelable, so the negative button is the only way to close it.
            Android_Controls_dialogBuilder.setCancelable(false);
            Android_Controls_dialogBuilder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog Dialog = Android_Controls_dialogBuilder.create();Dialog.show();
            // getButton returns the button only once the dialog is shown, which is why styling
            // follows Dialog.show().
            Button btn_p = Dialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (btn_p != null) {
                btn_p.setBackgroundResource(R.color.colorAccent);btn_p.setTextColor(getBaseContext().getResources().getColor(android.R.color.white));
            }
        }catch (Exception ex){}
    }

    /**
     * Renders a one-page report into a bitmap, saves it to the device's media store, then displays
     * it. The page holds a title table with the company name in the middle cell, followed by the
     * header and charges tables from the last Debtor_bill.
     */
    public void btnSaveReportDebtorBill_click(View v) {
        //Save Report to Galary pictures
        ArrayList<String[]> Report_array = new ArrayList<String[]>();
        // The local Report_array shadows the field and holds only the title table;
        // this.Report_array below is the charges table.
        Report_array.add(new String[]{"400", "300", "400"});
        Report_array.add(new String[]{"", Comp_name.toString(), ""});
        ArrayList<ArrayList<String[]>> ReportBranch = new ArrayList<ArrayList<String[]>>();
        ReportBranch.add(Report_array);
        ReportBranch.add(this.Report_header);
        ReportBranch.add(this.Report_array);
        ArrayList<ArrayList<ArrayList<String[]>>> ReportPages = new ArrayList<ArrayList<ArrayList<String[]>>>();
        ReportPages.add(ReportBranch);
        // ReportImage receives a list of pages, each page a list of tables, each table a list of
        // string rows.
        Bitmap finalphoto = function_class.ReportImage(ReportPages);
        // insertImage returns the new item's URI string, or null on failure; the toast reports
        // which.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), finalphoto, "sharjane", "sharjaneimage");
        Toast.makeText(getBaseContext(), path == null ? "تصویر در گالری ذخیره نشد" : "تصویر در آدرس "+path +" در گالری ذخیره شد", Toast.LENGTH_LONG).show();
        function_class.ShowReportImage(finalphoto, getWindow().getDecorView());
    }

    /**
     * Builds the same report as the save handler, but after saving it to the media store it sends
     * the image URI through an ACTION_SEND chooser.
     */
    public void btnShareReportDebtorBill_click(View v) {
        //Share Image via every apps
        ArrayList<String[]> Report_array = new ArrayList<String[]>();
        Report_array.add(new String[]{"400", "300", "400"});
        Report_array.add(new String[]{"", Comp_name.toString(), ""});
        ArrayList<ArrayList<String[]>> ReportBranch = new ArrayList<ArrayList<String[]>>();
        ReportBranch.add(Report_array);
        ReportBranch.add(this.Report_header);
        ReportBranch.add(this.Report_array);
        ArrayList<ArrayList<ArrayList<String[]>>> ReportPages = new ArrayList<ArrayList<ArrayList<String[]>>>();
        ReportPages.add(ReportBranch);
        Bitmap finalphoto = function_class.ReportImage(ReportPages);
        String path = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), finalphoto, "sharjane", "sharjaneimage");
        // Sharing needs the stored URI, so a failed insert stops here after the toast.
        if (path == null) {
            Toast.makeText(getBaseContext(), "تصویر در گالری ذخیره نشد", Toast.LENGTH_LONG).show();
            return;
        }
        // Uri.parse turns the returned string back into the content URI passed as EXTRA_STREAM.
        Uri uri = Uri.parse(path);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType("image/*");
        startActivity(Intent.createChooser(sendIntent, "Share images to.."));
    }
}
