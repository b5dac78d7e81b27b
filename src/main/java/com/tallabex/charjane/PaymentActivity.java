/*
 * Shows the charges due, with summed totals, from a JSON file cached on the device, and refreshes
 * that cache from the server. onCreate first draws whatever PaymentData.dat already holds, then
 * posts a request through HTTPAsyncTask. On a successful reply the task overwrites the file and
 * calls refresh_list again, so the file is the state shared by the list, the detail popup and the
 * network task. Tapping a row opens showpopup for the same index in payment_list, and the pay
 * button opens PayActivity.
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

public class PaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        // The list is drawn before the request so cached data appears at once; it is rebuilt again
        // when HTTPAsyncTask finishes.
        refresh_list();

        JSONObject load_data = new JSONObject();
        try {
            load_data.accumulate("comp_id", "YOUR_COMP_ID");
            load_data.accumulate("all_cm", 1);
            // The URL and the body go as two untyped params that doInBackground casts back by
            // position, so the URL must come first and the JSON second.
            new HTTPAsyncTask().execute(API_Address.Payment, load_data);
        } catch (Exception e) {}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
     * Rebuilds the totals and the list from PaymentData.dat, which must be an object holding
     * payment_sum and payment_list. Unlike showpopup it does not test for the "nothing" marker, so
     * any parse error or missing key is swallowed and leaves the views as they were.
     */
    private void refresh_list() {
        try {

            CalendarTool dt = new CalendarTool();

            TextView amount = (TextView) findViewById(R.id.txtbedehi);
            TextView remain = (TextView) findViewById(R.id.txtmande);
            TextView payment = (TextView) findViewById(R.id.textpayment);

            String file_data = fileIO.readFromFile("PaymentData.dat");

            JSONObject obj_file = new JSONObject(file_data);

            JSONObject payment_sum = obj_file.getJSONObject("payment_sum");

            // The amounts arrive as strings and are parsed to int before adding. For example,
            // current "1200" and amount_ "300" give 1500, which sep_adad then formats; a
            // non-numeric value throws and aborts the whole refresh.
            amount.setText(function_class.sep_adad("" + (Integer.parseInt(payment_sum.getString("current")) +
                    Integer.parseInt(payment_sum.getString("amount_")))));
            remain.setText(function_class.sep_adad(payment_sum.getString("remain")));
            payment.setText(function_class.sep_adad(payment_sum.getString("payment")));

            JSONArray list = obj_file.getJSONArray("payment_list");

            List<HashMap<String, String>> aList = new ArrayList<>();
            // Persian calendar month names, indexed by month - 1, so month must be 1 to 12 or the
            // lookup throws.
            String[] months = new String[]{"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);

                HashMap<String, String> hm = new HashMap<>();
                hm.put("compname", obj.getString("comp_name"));
                hm.put("onvan", obj.getString("title") + " " + months[(Integer) obj.get("month") - 1] + " " + obj.getString("year"));
                // months counted from 1395 so the charge date can be compared with today
                int diff_date = ((Integer) obj.get("month") + ((Integer) obj.get("year") - 1395) * 12);
                int now_date = (dt.getIranianMonth() + (dt.getIranianYear() - 1395) * 12);
                // The comparison is strict, so a charge for the current or a later month is not
                // flagged. For example, month 2 of 1396 gives 14 and today in month 1 of 1397
                // gives 25, so that charge is marked overdue.
                if (now_date > diff_date)
                    hm.put("vaziat", "معوقه");
                else
                    hm.put("vaziat", "");
                // The amount shown is the debt plus its penalty, both parsed from strings.
                hm.put("amount", function_class.sep_adad((Integer.parseInt(obj.getString("bede")) + Integer.parseInt(obj.getString("jarime"))) + ""));
                hm.put("blockunit", obj.getString("block") + " " + obj.getString("unit"));
                aList.add(hm);
            }

            // The keys in from and the view ids in to pair up by position, so both arrays must
            // keep the same order and length.
            String[] from = {"compname", "onvan", "amount", "blockunit", "vaziat"};
            int[] to = {R.id.txtpayList_compname_, R.id.txtpayList_onvanname_,
                    R.id.txtpayList_amount_pay_, R.id.txtpayList_blockunit_ , R.id.txtpayList_vaziat_};

            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.pay_list_layout_, from, to);

            ListView lst = (ListView) findViewById(R.id.Pay_list);

            lst.setAdapter(adapter);

            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                    // Passes the row position, which showpopup uses to index payment_list again
                    // after re-reading the file. It matches only while the file keeps the order it
                    // had when the list was drawn.
                    showpopup(i);

                }
            });


        } catch (Exception e) {
        }
    }

    /**
     * Builds a detail dialog for the charge at posi by re-reading PaymentData.dat. If the file
     * holds the "nothing" marker the fields stay empty but the dialog still shows; an error before
     * show() means no dialog appears.
     */
    public void showpopup(int posi) {
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentActivity.this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.charge_data_inflate,
                    (ViewGroup) findViewById(R.id.charge_data_layout_root));
            Rtl_Layout.forceRTLIfSupported(layout);

            TextView txtcharge_sarfasl = (TextView) layout.findViewById(R.id.txtcharge_sarfasl);
            TextView txtcharge_mounth = (TextView) layout.findViewById(R.id.txtcharge_mounth);
            TextView txtcharge_onvan = (TextView) layout.findViewById(R.id.txtcharge_onvan);
            TextView txtcharge_date = (TextView) layout.findViewById(R.id.txtcharge_date);
            TextView txtcharge_amount = (TextView) layout.findViewById(R.id.txtcharge_amount);
            TextView txtcharge_paydate = (TextView) layout.findViewById(R.id.txtcharge_paydate);
            TextView txtcharge_condition = (TextView) layout.findViewById(R.id.txtcharge_condition);
            TextView txtcharge_jarime = (TextView) layout.findViewById(R.id.txtcharge_jarime);
            TextView txtcharge_jarimename = (TextView) layout.findViewById(R.id.txtcharge_jarimename);
            TextView lblpaydate = (TextView) layout.findViewById(R.id.lblpaydate);

            String file_data = fileIO.readFromFile("PaymentData.dat");

            if (!file_data.contains("nothing")) {
                JSONObject json = new JSONObject(file_data);

                JSONArray list = json.getJSONArray("payment_list");
                String[] months = new String[]{"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
                JSONObject obj = list.getJSONObject(posi);

                // Each entry opened here is shown as unpaid in red, and the payment-date row is
                // hidden.
                txtcharge_condition.setText("پرداخت نشده");

                txtcharge_condition.setTextColor(getResources().getColor(R.color.red));

                txtcharge_sarfasl.setText(obj.getString("comp_name"));
                txtcharge_mounth.setText(months[(Integer) obj.get("month") - 1] + " " + obj.getString("year"));
                txtcharge_onvan.setText(obj.getString("title"));
                txtcharge_date.setText(obj.getString("fadate"));
                txtcharge_amount.setText(function_class.sep_adad(obj.getString("bede")));
                txtcharge_jarime.setText(function_class.sep_adad(obj.getString("jarime")));
                txtcharge_jarimename.setText(obj.getString("jarime_name"));
                txtcharge_paydate.setText("");

                txtcharge_paydate.setVisibility(View.GONE);
                lblpaydate.setVisibility(View.GONE);

                // Only a penalty that is exactly the string "0" hides the penalty rows; any other
                // text keeps them visible.
                if (obj.getString("jarime").equals("0")) {
                    txtcharge_jarime.setVisibility(View.GONE);
                    txtcharge_jarimename.setVisibility(View.GONE);
                } else {
                    txtcharge_jarime.setVisibility(View.VISIBLE);
                    txtcharge_jarimename.setVisibility(View.VISIBLE);
                }

            }

            alertDialogBuilder.setView(layout);

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(R.string.btn_cancel_pay_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // closing dialog
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = alertDialogBuilder.create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // Dialog buttons exist only once the dialog has been shown, so they are styled after
            // show(); the null check covers a missing button.
            Button nbutton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (nbutton2 != null) {
                nbutton2.setBackgroundResource(R.color.colorAccent);
                nbutton2.setTextColor(getBaseContext().getResources().getColor(android.R.color.white));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Click handler that takes the clicked View, the shape used for handlers bound from layout
     * XML; it opens PayActivity.
     */
    public void payment_click(View view) {
        Intent payIntent = new Intent(this, PayActivity.class);
        startActivity(payIntent);
    }



    /**
     * Posts the request off the main thread and hands the reply to onPostExecute on the main
     * thread. Network and JSON errors are turned into the same {result, values} shape the server
     * sends, so onPostExecute handles both in one path.
     */
    private class HTTPAsyncTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            String response = "";
            try {
                response = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);

            } catch (JSONException e) {
                e.printStackTrace();
                response = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json_result = new JSONObject(result);

                // result must be a JSON boolean; anything else makes the cast throw, and the cache
                // is left untouched.
                boolean response_result = (Boolean) json_result.get("result");
                String response_values = json_result.getString("values");

                if (response_result) {

                    // values becomes the whole file body, so it must be the object refresh_list
                    // reads; the file is written before it is read back.
                    fileIO.writeText("PaymentData.dat", response_values);

                    refresh_list();

                } else {
                    // On failure values holds a message, either from the server or one of the two
                    // fallback texts above.
                    Toast.makeText(getBaseContext(), response_values, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }
        }
    }


}
