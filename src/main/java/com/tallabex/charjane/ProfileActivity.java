/*
 * Lets the user view and edit a name and a family name, and shows the mobile number read-only. The
 * fields are first filled from the cached login_info.dat, then a "get" request refreshes them. The
 * save button sends an "update" request with the edited text. Both requests go through SaveData,
 * which writes a successful reply's values into login_info.dat and reloads the fields, so that
 * file is the state the two paths share.
 */
package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    EditText name, famili, mobile;
    CheckBox checkadminedit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        ViewCompat.setLayoutDirection(getWindow().getDecorView(), ViewCompat.LAYOUT_DIRECTION_RTL);

        name = (EditText) findViewById(R.id.txtProfileName);
        famili = (EditText) findViewById(R.id.txtProfilefamili);
        mobile = (EditText) findViewById(R.id.txtProfileMobile);
        checkadminedit = (CheckBox) findViewById(R.id.checkadminedit);

        // The mobile field is for display only; save sends only name and famili.
        mobile.setEnabled(false);

        try {
            profile_local_list();
        } catch (Exception e) {
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        JSONObject load_data = new JSONObject();
        try {
            // The get request sends empty name and famili with typ "get"; the fields are filled
            // from the server's reply, not from these values.
            load_data.accumulate("name", "");
            load_data.accumulate("famili", "");
            load_data.accumulate("typ", "get");
            new SaveData().execute(API_Address.users_info, load_data);
        } catch (Exception e) {
        }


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
     * Save handler: the request carries the current field text with typ "update", and the fields
     * are refreshed from the reply once it arrives.
     */
    public void onSaveClick(View v) {
        JSONObject load_data = new JSONObject();
        try {
            load_data.accumulate("name", name.getText().toString());
            load_data.accumulate("famili", famili.getText().toString());
            load_data.accumulate("typ", "update");
            new SaveData().execute(API_Address.users_info, load_data);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the three fields from login_info.dat unless the file contains the "nothing" marker. A
     * missing key or bad JSON stops the filling at that point, and the rest is skipped silently.
     */
    public void profile_local_list() {
        try {

            String file_data = fileIO.readFromFile("login_info.dat");

            if (!file_data.contains("nothing")) {
                JSONObject obj = new JSONObject(file_data);

                name.setText(obj.getString("name"));
                famili.setText(obj.getString("famili"));
                mobile.setText(obj.getString("mobile"));

            }

        } catch (Exception e) {
        }
    }


    private class SaveData extends AsyncTask<Object, Void, String> {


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

                boolean response_result = (Boolean) json_result.get("result");
                String response_values = json_result.getString("values");

                if (response_result) {


                    // values replaces the file wholesale, so it must be the object with name,
                    // famili and mobile that profile_local_list reads.
                    fileIO.writeText("login_info.dat", response_values);

                    profile_local_list();

                    // The confirmation toast shows only when the reply's typ is "3". A reply
                    // without typ throws here after the file is already written and the fields
                    // reloaded, so no toast appears.
                    if (json_result.getString("typ").equals("3"))
                        Toast.makeText(getBaseContext(), "تغییرات ذخیره شد", Toast.LENGTH_LONG).show();


                } else {
                    Toast.makeText(getBaseContext(), response_values, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }
        }
    }
}
