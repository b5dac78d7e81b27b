package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The monthly SMS setting of the selected complex (CompIdSelected.dat). On open it posts
 * {"comp_id", "typ":"get"} to Send_monthly_Message_setting and shows the reply's values
 * ("active" "1"/"0", "day" of the month, "message"); saving posts the fields with typ "set".
 */
public class Sms_Setting_Activity extends AppCompatActivity {
    String comp_id = "";
    CheckBox chkActive;
    EditText txtDay, txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_setting);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        // Trimmed because the file text ends with a newline.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        setTitle("تنظیم پیامک ماهانه:" + ComplexSelect.CurrentCompName(comp_id));

        chkActive = (CheckBox) findViewById(R.id.chkSmsSettingActive);
        txtDay = (EditText) findViewById(R.id.txtSmsSettingDay);
        txtMessage = (EditText) findViewById(R.id.txtSmsSettingMessage);

        try {
            JSONObject params = new JSONObject();
            params.accumulate("comp_id", comp_id);
            params.accumulate("typ", "get");
            // Hidden in SmsSetting.onPostExecute.
            ShowWaiting.show(Sms_Setting_Activity.this);
            new SmsSetting("get").execute(API_Address.Send_monthly_Message_setting, params);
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
        if (item.getItemId() == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** android:onClick of btnSmsSettingSave; the server checks the day and the message. */
    public void onSaveSmsSettingClick(View v) {
        String day = function_class.replace_persian_number(txtDay.getText().toString()).trim();
        String message = txtMessage.getText().toString();
        boolean active = chkActive.isChecked();
        try {
            JSONObject params = new JSONObject();
            params.accumulate("comp_id", comp_id);
            params.accumulate("typ", "set");
            params.accumulate("active", active ? "1" : "0");
            params.accumulate("day", day);
            params.accumulate("message", message);
            // Hidden in SmsSetting.onPostExecute.
            ShowWaiting.show(Sms_Setting_Activity.this);
            new SmsSetting("set").execute(API_Address.Send_monthly_Message_setting, params);
        } catch (Exception e) {
        }
    }

    /** Fills the fields from the setting object; missing keys leave their field as it is. */
    private void show_setting(JSONObject setting) {
        if (setting.has("active")) {
            String active = setting.optString("active").trim();
            chkActive.setChecked(active.equals("1") || active.equalsIgnoreCase("true"));
        }
        if (setting.has("day")) {
            txtDay.setText(setting.optString("day").trim());
        }
        if (setting.has("message") && !setting.isNull("message")) {
            txtMessage.setText(setting.optString("message"));
        }
    }

    /**
     * typ "get" shows the returned setting, typ "set" toasts the reply. Failures toast the reply's
     * values in both cases. params[0] is the URL and params[1] the JSON body.
     */
    private class SmsSetting extends AsyncTask<Object, Void, String> {
        private final String typ;

        SmsSetting(String typ) {
            this.typ = typ;
        }

        @Override
        protected String doInBackground(Object... params) {
            String response;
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
            ShowWaiting.hide();
            try {
                JSONObject json_result = new JSONObject(result);
                boolean response_result = json_result.getBoolean("result");
                if (response_result && typ.equals("get")) {
                    // values may come as an object or as its JSON text.
                    Object values = json_result.get("values");
                    JSONObject setting = values instanceof JSONObject
                            ? (JSONObject) values : new JSONObject(values.toString());
                    show_setting(setting);
                } else {
                    Toast.makeText(getBaseContext(), json_result.getString("values"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    }
}
