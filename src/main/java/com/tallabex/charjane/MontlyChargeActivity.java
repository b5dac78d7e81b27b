/*
 * Lets the user pick a company from the cached comp_data.dat and open the charge settings for one
 * of four charge kinds. The company spinner is built in onCreateOptionsMenu. Selecting a company
 * sets comp_id and calls refresh_list, which posts that id on a Json_Charge task. A successful
 * reply's values are saved as <comp_id>_Charge.dat, and the four button handlers start
 * MontlyChargeSettingActivity with comp_id and a kind code.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MontlyChargeActivity extends AppCompatActivity {
    /**
     * Empty until a company is selected in the spinner; the buttons pass whatever it holds at the
     * moment they are pressed.
     */
    String comp_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_montly_charge);
        Rtl_Layout.forceRTLIfSupported(this.getWindow().getDecorView());

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dr_comp, menu);
        getMenuInflater().inflate(R.menu.return_button, menu);


        // The spinner is this menu item's action view, so it exists only after the menu is
        // inflated.
        MenuItem item = menu.findItem(R.id.action_spiner);
        Spinner sp = (Spinner) MenuItemCompat.getActionView(item);

        List<String> list = new ArrayList<String>();

        // comp_data.dat is a JSON array of companies, listed by name in file order. Text
        // containing "nothing", or a parse error, leaves the spinner with whatever names were
        // added before that point.
        String str = fileIO.readFromFile("comp_data.dat");
        if (!str.contains("nothing")) {

            try {
                JSONArray jArray = new JSONArray(str);
                for (int j = 0; j < jArray.length(); j++) {
                    JSONObject obj = jArray.getJSONObject(j);
                    list.add(obj.getString("comp_name"));
                }

            } catch (Exception e) {
            }
        }
        ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
        arr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp.setAdapter(arr);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The file is read again, and the entry at the chosen position supplies comp_id,
                // so spinner positions must match the file order.
                String str = fileIO.readFromFile("comp_data.dat");
                if (!str.contains("nothing")) {

                    try {
                        JSONArray jArray = new JSONArray(str);
                        JSONObject obj = jArray.getJSONObject(position);
                        comp_id = obj.getString("comp_id");

                        // The spinner normally reports its first item as selected once it is
                        // filled, so this also runs for the first company without a tap.
                        refresh_list();
                    } catch (Exception e) {
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        return true;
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

    public void refresh_list() {
        try {
            JSONObject obj = new JSONObject();
            // Body: the selected company and the fixed typ "a".
            obj.accumulate("comp_id", comp_id);
            obj.accumulate("typ", "a");

            new Json_Charge().execute(API_Address.Charge_yearlist, obj);
        } catch (Exception e) {
        }
    }

    /**
     * The four handlers differ only in the typ code (1 to 4) and the display name sent to
     * MontlyChargeSettingActivity.
     */
    public void DefaultCharge(View v) {
        Intent intent = new Intent(this, MontlyChargeSettingActivity.class);
        intent.putExtra("comp_id", comp_id);
        intent.putExtra("typ", "1");
        intent.putExtra("typ_name", "شارژ ماهانه معمولی");
        startActivity(intent);
    }

    public void MeterCharge(View v) {
        Intent intent = new Intent(this, MontlyChargeSettingActivity.class);
        intent.putExtra("comp_id", comp_id);
        intent.putExtra("typ", "2");
        intent.putExtra("typ_name", "شارژ بر اساس متراژ");
        startActivity(intent);
    }

    public void NumberCharge(View v) {
        Intent intent = new Intent(this, MontlyChargeSettingActivity.class);
        intent.putExtra("comp_id", comp_id);
        intent.putExtra("typ", "3");
        intent.putExtra("typ_name", "شارژ بر اساس افراد خانوار");
        startActivity(intent);
    }

    public void ParkingCharge(View v) {
        Intent intent = new Intent(this, MontlyChargeSettingActivity.class);
        intent.putExtra("comp_id", comp_id);
        intent.putExtra("typ", "4");
        intent.putExtra("typ_name", "شارژ به تعداد پارکینگ");
        startActivity(intent);
    }

    //region
    private class Json_Charge extends AsyncTask<Object, Void, String> {
        // The company this request is sent for, kept when the task is made in refresh_list.
        String sent_comp_id = comp_id;

        @Override
        protected String doInBackground(Object... params) {
            try {
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                // A connection failure becomes a local failure reply, so onPostExecute toasts its
                // message.
                return "{\"result\":false,\"values\":\"" + "امکان ارتباط وجود ندارد!" + "\"}";
            }
            // Reached after a JSONException.
            return "{\"result\":false,\"values\":\"خطا!\"}";
        }

        protected void onPostExecute(String response) {

            try {
                JSONObject obj = new JSONObject(response);
                boolean result = (boolean) obj.get("result");
                String values = obj.getString("values");
                if (result) {
                    // The file is named after the company the request was sent for, even if
                    // another one has been selected since.
                    fileIO.writeText(sent_comp_id + "_Charge.dat", values);

                } else {
                    // On failure, values holds the message shown, including the local fallback
                    // messages.
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    }
    //endregion

}
