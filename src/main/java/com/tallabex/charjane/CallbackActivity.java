/*
 * Shows the result of a payment after the app is opened through a link. onCreate reads the tkl
 * query parameter from the intent URI, shows a waiting indicator, and posts it as Authority in a
 * JSON body to API_Address.Callback on a background task. The task turns JSON and network failures
 * into a JSON string with result false, so they reach onPostExecute in the same shape as a server
 * reply. onPostExecute hides the waiting views and fills in the amount, time and tracking number.
 * It then picks the success or failure texts and background colour from the reply. The return menu
 * item and onReturnClick both just finish the activity.
 */
package com.tallabex.charjane;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackActivity extends AppCompatActivity {
    /**
     * Holds "0" until onCreate overwrites it with the query parameter. Because of the "" +
     * concatenation, a null value would be sent as the text "null".
     */
    String Authority="0";
    int retray=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callback);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        Uri data=getIntent().getData();
        Authority=data.getQueryParameter("tkl");
        ShowWaiting.show(CallbackActivity.this);
        try {
            JSONObject obj = new JSONObject();
            obj.accumulate("Authority", "" + Authority);
            // The arguments are the URL, then the JSON body. doInBackground casts them in that
            // order, so swapping them would throw ClassCastException.
            new get_Callback_data().execute(API_Address.Callback, obj);
        }catch (Exception ee){

        }
    }

    private class get_Callback_data extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... Obj) {
            String response = "";
            try {
                // JSONException is caught here and IOException by the outer try. Each yields a
                // fallback object with result false and a message in values, which onPostExecute
                // then shows as a failed payment.
                try {
                    response = HTTP_Response.HttpPost((String) Obj[0], (JSONObject) Obj[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = "{\"result\":false,\"values\":\"خطا!\"}";
                }
            } catch (IOException e) {
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String Resualt) {
            try {
                ShowWaiting.hide();
                ((TextView) findViewById(R.id.txtwait)).setVisibility(View.GONE);
                TextView txt_callback_titr=((TextView) findViewById(R.id.txt_callback_titr));
                TextView txt_callback_alert=((TextView) findViewById(R.id.txt_callback_alert));
                LinearLayout ly_callback_back=((LinearLayout) findViewById(R.id.ly_callback_back));
                ly_callback_back.setVisibility(View.VISIBLE);

                TextView txt_pay_amount=((TextView) findViewById(R.id.txt_pay_amount));
                TextView txt_pay_time=((TextView) findViewById(R.id.txt_pay_time));
                TextView txt_pay_number=((TextView) findViewById(R.id.txt_pay_number));

                JSONObject json=new JSONObject(Resualt);
                // The cast needs result to be a JSON boolean. A string such as "true" throws
                // ClassCastException and ends up in the empty catch.
                boolean result= (boolean) json.get("result");
                String res=json.getString("values");
                if (result==true) {
                    // On success, values carries the payment details as a nested object, which is
                    // parsed again to read Amount, date_time, Authority and status.
                    JSONObject json2=new JSONObject(res);
                    txt_pay_amount.setText("مبلغ پرداختی: "+function_class.sep_adad(json2.getString("Amount")));
                    txt_pay_time.setText("زمان پرداخت: "+json2.getString("date_time"));
                    txt_pay_number.setText("شماره پیگیری: "+json2.getString("Authority"));
                    // This is a substring test, so a status such as "payment_success" also counts
                    // as successful.
                    if(json2.getString("status").contains("success")) {
                        txt_callback_titr.setText(R.string.pay_Succeesful_titr);
                        txt_callback_alert.setText(R.string.pay_Succeesful_alert);
                        ly_callback_back.setBackgroundResource(R.color.callback_success);
                    }
                    else
                    {
                        txt_callback_titr.setText(R.string.pay_Unsuccessful_titr);
                        txt_callback_alert.setText(R.string.pay_Unsuccessful_alert);
                        ly_callback_back.setBackgroundResource(R.color.callback_Unsuccess);
                    }
                }
                else
                {
                        txt_callback_titr.setText(R.string.pay_Unsuccessful_titr);
                        txt_callback_alert.setText(R.string.pay_Unsuccessful_alert);
                        ly_callback_back.setBackgroundResource(R.color.callback_Unsuccess);

                         // Only a reply with result false gets a toast on top of the failure
                         // texts.
                         Toast.makeText(getBaseContext(),"Err",Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ee)
            {

            }
        }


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
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * It is public and takes a View, so it can serve as a click handler; it closes the screen like
     * the return menu item.
     */
    public void onReturnClick(View v){
        this.finish();
    }
}
