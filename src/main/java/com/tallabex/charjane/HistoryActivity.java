/*
 * Lists the user's charge bills and shows the details of one in a dialog. onCreate first fills the
 * list from charge_local_list.dat, then starts charj_list, which posts to the charge history
 * endpoint. On success the reply is written over that same file and charge_local_list rebuilds the
 * list, so the cached copy is visible until the fresh one arrives. Tapping a row passes its index
 * to showpopup, which rereads the file and uses that index, relying on rows having been added one
 * per array element in file order.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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

public class HistoryActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        try{
        // The list is filled from the cache before the network call, so the screen has content
        // while the request is pending.
        charge_local_list();}catch (Exception ex){}
        JSONObject jsonObject=new JSONObject();
        try{
        // The request body is a single "default_" key with an empty value.
        jsonObject.accumulate("default_","");
            new charj_list().execute(API_Address.charge_history,jsonObject);
        }catch (Exception ex){}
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
        if (id == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Each array element becomes one row with its title, total owed, a status label and a period.
     * The status comes from ReadyToPay: true picks the unpaid label and false the settled one.
     */
    public void charge_local_list() {
        try {
                String rd = fileIO.readFromFile("charge_local_list.dat");
                if (!rd.contains("nothing")) {
                    JSONArray jr = new JSONArray(rd);
                    List<HashMap<String, String>> values = new ArrayList<>();
                    for (int i = 0; i < jr.length(); i++) {
                        JSONObject jo = jr.getJSONObject(i);
                        String onvan, conditon;
                        // The casts require ReadyToPay to be a JSON boolean and bedehi and jarime
                        // to be JSON integers. Any other type throws, and the catch below leaves
                        // the list as it was.
                        if ((Boolean) jo.get("ReadyToPay")) {
                            conditon = "پرداخت نشده";
                        } else {
                            conditon = "تسویه";
                        }
                        onvan = jo.getString("title");
                        // The shown amount is debt plus penalty. For example, bedehi 150000 and
                        // jarime 5000 give 155000, which sep_adad then formats.
                        int amount = ((Integer) jo.get("bedehi") + (Integer) jo.get("jarime"));
                        final HashMap<String, String> prop = new HashMap<>();
                        prop.put("onvan", onvan);
                        prop.put("amount", function_class.sep_adad("" + amount));
                        prop.put("conditon", conditon);
                        String d = jo.getString("month");
                        // Month and year are joined by a single space into the "to" column.
                        d += " " + jo.getString("year");
                        prop.put("to", d);
                        values.add(prop);
                    }
                    String[] strkey = {"onvan", "amount", "conditon", "to"};
                    int[] valueview = {R.id.txtsharj_onvan_, R.id.txtsharj_amount_, R.id.txtsharj_condition_, R.id.txtsharj_to_};
                    SimpleAdapter listvalues = new SimpleAdapter(this.getBaseContext(), values,
                            R.layout.charges_list_layout_, strkey, valueview);
                    ListView listView = (ListView) findViewById(R.id.charge_list);
                    listView.setAdapter(listvalues);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                            showpopup(position);
                        }
                    });
                }
            } catch (Exception e) {
        }
    }
    /**
     * Fills a detail dialog for the bill at position from a fresh read of charge_local_list.dat.
     * Unpaid bills get a red status and hide both the pay-date label and its value. Settled bills
     * show them, with the status in the primary color. Any exception, including a missing key,
     * means no dialog is shown at all.
     */
    public void showpopup(final int position)
    {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(HistoryActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.charge_data_inflate, (ViewGroup) findViewById(R.id.charge_data_layout_root));
            Rtl_Layout.forceRTLIfSupported(layout);
            TextView txtsarfasl,txtmonth,txtonvan,txtdate,txtamount,txtpaydate,txtcondition,txtjarime,txtjarimename;
            txtsarfasl=(TextView)layout.findViewById(R.id.txtcharge_sarfasl);
            txtmonth=(TextView)layout.findViewById(R.id.txtcharge_mounth);
            txtonvan=(TextView)layout.findViewById(R.id.txtcharge_onvan);
            txtdate=(TextView)layout.findViewById(R.id.txtcharge_date);
            txtamount=(TextView)layout.findViewById(R.id.txtcharge_amount);
            txtpaydate=(TextView)layout.findViewById(R.id.txtcharge_paydate);
            txtcondition=(TextView)layout.findViewById(R.id.txtcharge_condition);
            txtjarime=(TextView)layout.findViewById(R.id.txtcharge_jarime);
            txtjarimename=(TextView)layout.findViewById(R.id.txtcharge_jarimename);
            TextView lbl_paydate=(TextView)layout.findViewById(R.id.lblpaydate);
            String rd = fileIO.readFromFile("charge_local_list.dat");
            if (!rd.contains("nothing")) {
                JSONArray jr = new JSONArray(rd);
                JSONObject j = jr.getJSONObject(position);
                if ((Boolean) j.get("ReadyToPay")) {
                    txtcondition.setText( "پرداخت نشده");
                    txtcondition.setTextColor(getResources().getColor(R.color.red));
                    txtpaydate.setVisibility(View.GONE);
                    lbl_paydate.setVisibility(View.GONE);
                } else {
                    txtcondition.setText("تسویه" );
                    txtcondition.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txtpaydate.setVisibility(View.VISIBLE);
                    lbl_paydate.setVisibility(View.VISIBLE);
                }
                txtsarfasl.setText(j.getString("comp_name"));
                txtmonth.setText(j.getString("month") + " " + j.getString("year"));
                txtonvan.setText(j.getString("title"));
                txtdate.setText(j.getString("faDate"));
                txtamount.setText(function_class.sep_adad(j.getString("bedehi")));
                txtjarime.setText(function_class.sep_adad(j.getString("jarime")));
                txtjarimename.setText(j.getString("jarime_name"));
                txtpaydate.setText(j.getString("pay_date"));
                // getString turns a numeric 0 into "0", so a zero penalty hides the penalty amount
                // and name whether it was stored as a number or as text.
                if(j.getString("jarime").equals("0")){txtjarime.setVisibility(View.GONE);txtjarimename.setVisibility(View.GONE);}
                else{txtjarime.setVisibility(View.VISIBLE);txtjarimename.setVisibility(View.VISIBLE);}
            }

            alertDialog.setView(layout);
            alertDialog.setCancelable(false);

            alertDialog.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = alertDialog.create();
            // Set on the created dialog, so a touch outside closes it as well as the negative
            // button.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // Dialog buttons exist only once show() has run, hence the lookup after it. The null
            // check covers a dialog without that button.
            Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);//for set negative button style.
            if (btn != null) {
                btn.setBackgroundResource(R.color.colorAccent);
                btn.setTextColor(this.getBaseContext().getResources().getColor(android.R.color.white));
            }

        }catch (Exception e){}
    }
    /**
     * Posts urls[0] with the JSONObject in urls[1] off the main thread and hands the reply to
     * onPostExecute. A reply is expected to hold a boolean "result" and a string "values". JSON
     * and I/O errors are turned into replies of that same shape with result false, so
     * onPostExecute parses only one format.
     */
    private class charj_list extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... urls) {
            String response = "{\"result\":false,\"values\":\"\"}";
            try {
                response = HTTP_Response.HttpPost((String) urls[0], (JSONObject) urls[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                response = "{\"result\":false,\"values\":\"خطا!\"}";

            } catch (IOException e) {

                // An I/O failure becomes a false result carrying a connection-error message, which
                // onPostExecute shows as a toast.
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject rd = new JSONObject(result);
                boolean res = (boolean) rd.get("result");
                String value = rd.getString("values");
                if (res) {
                    fileIO.writeText("charge_local_list.dat", value);
                    charge_local_list();
                } else {
                    Toast.makeText(HistoryActivity.this.getBaseContext(), value, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

            }
        }
    }
}
