/*
 * Shows and edits up to two charge periods (from, to, amount, title) for one year of one charge
 * type of a company. The company id comes from the stored selection unless the intent overrides
 * it, and charge_typ defaults to "1". Both server calls post JSON and, on success, overwrite the
 * cache file comp_id_Charge.dat with the reply's values and reload the fields from that cache
 * through refresh_charge(0). The field texts, id1, id2 and year_en are shared between
 * refresh_charge, which fills them, and send_data, which sends them back, so a save refers to
 * whatever year and ids were last loaded.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MontlyChargeSettingActivity extends AppCompatActivity {
    /**
     * Suffix 1 is tied to item 0 of the year's "set_" array and suffix 2 to item 1, both in
     * refresh_charge and in the keys send_data posts.
     */
    EditText txtaz1,txtaz2,txtta1,txtta2,txtonvan1,txtonvan2,txtamount1,txtamount2;
    /**
     * id1 and id2 hold the ids of the two shown periods and stay empty when a period is absent.
     * charge_typ must be numeric text because send_data runs Integer.parseInt on it.
     */
    String comp_id="",id1="",id2="",year_en="",charge_typ="1";
    AlertDialog dialog_wait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_montly_charge_setting);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        txtaz1=(EditText) findViewById(R.id.txtmontlychargeaz1);
        txtaz2=(EditText) findViewById(R.id.txtmontlychargeaz2);
        txtta1=(EditText) findViewById(R.id.txtmontlychargeta1);
        txtta2=(EditText) findViewById(R.id.txtmontlychargeta2);
        txtamount1=(EditText) findViewById(R.id.txtmontlycharge_amount1);
        txtamount2=(EditText) findViewById(R.id.txtmontlycharge_amount2);
        txtonvan1=(EditText) findViewById(R.id.txtmontlycharge_onvan1);
        txtonvan2=(EditText) findViewById(R.id.txtmontlycharge_onvan2);
        // The stored selection is only the default. trim drops whitespace around the file text
        // before it becomes part of the cache file name.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        // MontlyChargeActivity passes the company and the charge kind it picked.
        if (getIntent().getStringExtra("comp_id") != null && !getIntent().getStringExtra("comp_id").isEmpty())
            comp_id = getIntent().getStringExtra("comp_id");
        if (getIntent().getStringExtra("typ") != null) charge_typ = getIntent().getStringExtra("typ");
        // refresh_list_charge returns at once and its reply arrives later, so refresh_charge(0)
        // first shows what the cache held from an earlier run. The reply then rewrites the cache
        // and loads index 0 again.
        refresh_list_charge();
        refresh_charge(0);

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

    /**
     * sel_nub indexes "ylist" inside the entry whose typ is charge_typ. All fields and ids are cleared
     * first, so a year with fewer than two periods, an index with no match or a parse error leaves
     * nothing stale behind. year_en is not cleared and keeps the last matched year.
     */
    public void refresh_charge(int sel_nub) {
        txtaz1.setText("");
        txtaz2.setText("");
        txtta1.setText("");
        txtta2.setText("");
        txtamount1.setText("");
        txtamount2.setText("");
        txtonvan1.setText("");
        txtonvan2.setText("");
        id1 ="";
        id2 ="";
        // The cache is a JSON array of entries with typ and ylist. Each year in ylist has year and
        // set_, and both are parsed again from their string form.
        String jsonStr = fileIO.readFromFile(comp_id+"_Charge.dat");
        // Any content that contains the text nothing counts as no data, so the fields stay
        // cleared.
        if(!jsonStr.contains("nothing")) {
            try {
                JSONArray ja1 = new JSONArray(jsonStr);
                for (int i1 = 0; i1 < ja1.length(); i1++) {
                    JSONObject jo = ja1.getJSONObject(i1);
                    if(jo.getString("typ").equals(charge_typ)) {
                        JSONArray ja2 = new JSONArray(jo.getString("ylist"));
                        for (int i2 = 0; i2 < ja2.length(); i2++) {
                            JSONObject jo2 = ja2.getJSONObject(i2);
                            if (i2 == sel_nub) {
                                year_en = jo2.getString("year");
                                JSONArray ja3 = new JSONArray(jo2.getString("set_"));
                                for (int i3 = 0; i3 < ja3.length(); i3++) {
                                    JSONObject jo3 = ja3.getJSONObject(i3);
                                    // Only two periods fit the screen. With three items in set_,
                                    // item 0 fills pair 1, item 1 fills pair 2 and item 2 is
                                    // dropped.
                                    if (i3 == 0) {
                                        txtaz1.setText(jo3.getString("from_dt"));
                                        txtta1.setText(jo3.getString("to_dt"));
                                        txtamount1.setText(jo3.getString("charge"));
                                        txtonvan1.setText(jo3.getString("title"));
                                        id1 = jo3.getString("id");
                                    } else if (i3 == 1) {
                                        txtaz2.setText(jo3.getString("from_dt"));
                                        txtta2.setText(jo3.getString("to_dt"));
                                        txtamount2.setText(jo3.getString("charge"));
                                        txtonvan2.setText(jo3.getString("title"));
                                        id2 = jo3.getString("id");
                                    }
                                }
                                // This ends only the year loop. If more than one entry has typ
                                // charge_typ, a later one overwrites these fields.
                                break;

                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void onInsertClick(View v)
    {
        send_data("new");
    }

    public void onEditClick(View v)
    {
        send_data("edit");
    }

    /**
     * The request carries charge_typ as a number. Empty id1/id2 are sent as they are, and all values are
     * sent as raw field text.
     */
    public void send_data(String typ)
    {
        try {
            // The waiting indicator is hidden only in Json_Charge.onPostExecute.
            ShowWaiting.show(this);
            JSONObject params = new JSONObject();
            params.accumulate("comp_id", comp_id);
            params.accumulate("typ", Integer.parseInt(charge_typ));
            params.accumulate("from1", txtaz1.getText().toString());
            params.accumulate("to1", txtta1.getText().toString());
            params.accumulate("amount1", txtamount1.getText().toString());
            params.accumulate("title1", txtonvan1.getText().toString());
            params.accumulate("from2", txtaz2.getText().toString());
            params.accumulate("to2", txtta2.getText().toString());
            params.accumulate("amount2", txtamount2.getText().toString());
            params.accumulate("title2", txtonvan2.getText().toString());
            params.accumulate("id1", id1);
            params.accumulate("id2", id2);
            // year_en is the year refresh_charge last matched. It stays empty if no year has
            // matched since the activity started.
            params.accumulate("year", year_en);

            new Json_Charge().execute(API_Address.ChargeSetting, params);
        }catch (Exception e){}
    }

    public void refresh_list_charge() {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("comp_id", comp_id);
            params.accumulate("typ", "a");
            new Json_Charge_setting().execute(API_Address.Charge_yearlist, params);
        } catch (Exception ignored) {}
    }

    /**
     * Posts the save request. A network IOException becomes a local reply with result false and a
     * message, so onPostExecute handles connection failures and server errors alike.
     */
    private class Json_Charge extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... arr) {
            try {
                String url = (String) arr[0];
                JSONObject jobj = (JSONObject) arr[1];
                return HTTP_Response.HttpPost(url, jobj);
            }
            catch (IOException e) {
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"result\":false,\"values\":\"خطا!\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                ShowWaiting.hide();
                JSONObject json = new JSONObject(result);
                // result must be a JSON boolean. Anything else throws, and the catch swallows it
                // with no message.
                boolean res = (Boolean) json.get("result");
                String values = json.getString("values");
                if (res) {
                    // On success, values is the full charge data, not just the saved year. It
                    // replaces the cache, and the reload jumps back to year index 0.
                    fileIO.writeText(comp_id+"_Charge.dat", values);
                    Toast.makeText(getBaseContext(), "ثبت شد", Toast.LENGTH_LONG).show();
                    refresh_charge(0);
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Same request path as Json_Charge, used for the year list. It neither hides the waiting
     * indicator nor shows a success toast.
     */
    private class Json_Charge_setting extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... arr) {
            try {
                String url = (String) arr[0];
                JSONObject jobj = (JSONObject) arr[1];
                return HTTP_Response.HttpPost(url, jobj);
            }
            catch (IOException e) {
                return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"result\":false,\"values\":\"خطا!\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                boolean res = (Boolean) json.get("result");
                String values = json.getString("values");
                if (res) {
                    fileIO.writeText(comp_id+"_Charge.dat", values);
                    refresh_charge(0);
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {}
        }
    }

}
