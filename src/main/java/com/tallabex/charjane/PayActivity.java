/*
 * Lets the user pay part of a debt. pay_list fills the debt, remaining and payment sums from the
 * cached PaymentData.dat, prefills the amount field and sets wage. The button strips separators
 * from the amount, adds wage and posts it. A successful reply gives a date, a purchase number and
 * a url. The confirm dialog shows these, and its accept button opens url_pay with ACTION_VIEW.
 * wage must be set by pay_list before the button is used, and url_pay by the reply before the
 * dialog is accepted.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    EditText txt_pay_amounth;
    /**
     * Stays 0 unless pay_list parses every value before it.
     */
    int wage=0;
    String url_pay="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        txt_pay_amounth=(EditText)findViewById(R.id.txt_pay_amounth);
        // The watcher formats the typed amount with separators, which btn_readytopay removes again
        // before parsing.
        txt_pay_amounth.addTextChangedListener(new function_class.MoneyTextWatcher(txt_pay_amounth));

        pay_list();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void btn_readytopay(View v){
        EditText txt=(EditText) findViewById(R.id.txt_pay_amounth);
        ShowWaiting.show(this);
        JSONObject params = new JSONObject();
        try {
            // Removes $, comma and period, so "1,250,000" becomes 1250000. With wage 5000, payment
            // becomes 1255000. Other non-digits, or a value beyond int range, throw into the
            // catch, which hides the waiting indicator and asks for a correct amount.
            int payment= Integer.parseInt(txt.getText().toString().replaceAll("[$,.]",""));
            payment+=wage;
            params.accumulate("comp_id", "1");
            // The amount goes as text, while sc goes as a number.
            params.accumulate("amount", payment+"");
            params.accumulate("sc", 1);

            new get_pay_address().execute(API_Address.Pay_address, params);
        }catch (Exception e){
            ShowWaiting.hide();
            Toast.makeText(getBaseContext(),"مبلغ را درست وارد کنید.",Toast.LENGTH_LONG).show();
        }
    }

    private class get_pay_address extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... arr) {
            try {
                String url = (String) arr[0];
                JSONObject jobj = (JSONObject) arr[1];
                return HTTP_Response.HttpPost(url, jobj);
            }
            catch (IOException e) {
                ShowWaiting.hide();
                // Only this connection-failure reply carries code "2". The JSONException reply has
                // no code key.
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\",\"code\":\"2\"}";
            } catch (JSONException e) {
                e.printStackTrace();
                ShowWaiting.hide();
                return "{\"result\":false,\"values\":\"خطا!\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ShowWaiting.hide();
            try {
                JSONObject json = new JSONObject(result);
                boolean res = (Boolean) json.get("result");
                String values = json.getString("values");
                if (res) {
                    EditText txt_pay_amounth = (EditText) findViewById(R.id.txt_pay_amounth);
                    // values is itself JSON text holding date_time, pay_number and url.
                    JSONObject jo=new JSONObject(values);
                    // The dialog shows the field text, which excludes wage. url_pay is set right
                    // after, but the accept button reads it only when clicked, so by then it holds
                    // this reply's url.
                    PayActivity.this.showpopup_confirm(txt_pay_amounth.getText().toString(),jo.getString("date_time"),jo.getString("pay_number"));
                    url_pay=jo.getString("url");
                } else {
                    // Only code "2", which the offline and connection-failure replies carry, shows a
                    // toast.
                    if(json.getString("code").equals("2")) {
                        Toast.makeText(getBaseContext(), "اینترنت قطع می باشد", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    public void showpopup_confirm(String amount,String json_date,String number){
        try {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.pay_confirm, (ViewGroup) findViewById(R.id.pay_confirm_layout_root));
            Rtl_Layout.forceRTLIfSupported(layout);
            TextView txt_confirm_amount=(TextView)layout.findViewById(R.id.txtconfirmamount);
            TextView txt_confirm_date=(TextView)layout.findViewById(R.id.txtconfirmdate);
            TextView txt_confirm_number=(TextView)layout.findViewById(R.id.txtconfirmnuber);
            TextView txt_confirm_wage=(TextView)layout.findViewById(R.id.txtconfirmwage);
            txt_confirm_amount.setText("مبلغ: "+function_class.sep_adad(amount)+" ریال");
            txt_confirm_date.setText("زمان پرداخت: "+json_date);
            txt_confirm_number.setText("شماره خرید: "+number);
            // The wage notice appears only for a positive wage. Otherwise the line is blanked.
            if(wage>0) {
                txt_confirm_wage.setText(String.format(getString(R.string.wage_alert), wage));
            }else{
                txt_confirm_wage.setText("");
            }
            alertDialogBuilder.setView(layout);
            // Not cancelable, so only the two buttons close the dialog.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setPositiveButton(R.string.btn_pay_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hands the payment url to whichever app handles viewing it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_pay));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            // The buttons are created when the dialog is shown, so it is shown before they are styled.
            alertDialog.show();
            Button btnCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button btnAccept = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnCancel != null) {
                btnCancel.setBackgroundResource(R.color.colorAccent);
                btnCancel.setTextColor(this.getBaseContext().getResources().getColor(android.R.color.white));
            }
            if (btnAccept != null) {
                btnAccept.setBackgroundResource(R.color.colorPrimary);
                btnAccept.setTextColor(this.getBaseContext().getResources().getColor(android.R.color.white));
            }
        }catch (Exception ignored){}
    }

    public void pay_list(){
        try {
            String payment_json = fileIO.readFromFile("PaymentData.dat");
            JSONObject jo = new JSONObject(payment_json);
            jo = jo.getJSONObject("payment_sum");
            TextView txt_bedehi = (TextView) findViewById(R.id.txtbedehi);
            TextView txt_mande = (TextView) findViewById(R.id.txtmande);
            TextView txt_payment = (TextView) findViewById(R.id.textpayment);
            // The debt is current plus amount_, each stored as numeric text. For example, "200000"
            // and "50000" show as 250000 with separators.
            txt_bedehi.setText(function_class.sep_adad((Integer.parseInt(jo.getString("current")) + Integer.parseInt(jo.getString("amount_")))+""));
            txt_mande.setText(function_class.sep_adad(jo.getString("remain")));
            txt_payment.setText(function_class.sep_adad(jo.getString("payment")));
            // Prefills the payment sum when it is positive, else "0".
            if (Integer.parseInt(jo.getString("payment"))>0){
                txt_pay_amounth.setText(function_class.sep_adad(jo.getString("payment")));
            }else{
                txt_pay_amounth.setText("0");
            }
            // Parsed last. A missing key or non-numeric value earlier jumps to the catch, leaving
            // wage at 0 and later fields unset.
            wage=Integer.parseInt(jo.getString("wage"));
        }catch (Exception ignored){}
    }
}
