package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a written message to the members of the selected complex (CompIdSelected.dat), either as
 * SMS (SendSMS_Message) or as an app notification (SendNotificationGroup). Both requests carry
 * {"comp_id", "message"}.
 */
public class SendSMSActivity extends AppCompatActivity {
    String comp_id = "";
    EditText txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        // Trimmed because the file text ends with a newline.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        setTitle("ارسال پیام:" + ComplexSelect.CurrentCompName(comp_id));
        txtMessage = (EditText) findViewById(R.id.txtSendSMSMessage);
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

    /** android:onClick of btnSendSMS. */
    public void onSendSMSClick(View v) {
        send(API_Address.SendSMS_Message);
    }

    /** android:onClick of btnSendNotification. */
    public void onSendNotificationClick(View v) {
        send(API_Address.SendNotificationGroup);
    }

    /** An empty (or blank) message only shows a toast; nothing is posted. */
    private void send(String url) {
        String message = txtMessage.getText().toString();
        if (message.trim().isEmpty()) {
            Toast.makeText(getBaseContext(), "متن پیام را بنویسید", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.accumulate("comp_id", comp_id);
            params.accumulate("message", message);
            // Hidden in SendMessage.onPostExecute.
            ShowWaiting.show(SendSMSActivity.this);
            new SendMessage().execute(url, params);
        } catch (Exception e) {
        }
    }

    /** params[0] is the URL and params[1] the JSON body. */
    private class SendMessage extends AsyncTask<Object, Void, String> {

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
                String response_values = json_result.getString("values");
                // The message is cleared only once the server accepted it, so a failed send can
                // be retried without typing it again.
                if (response_result) {
                    txtMessage.setText("");
                }
                Toast.makeText(getBaseContext(), response_values, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }
}
