/*
 * Shows an eighteen-item service checklist for one elevator and posts the answers to the server.
 * The elevator is identified by the company and elevator ids passed in the launching intent.
 * onCreate binds the views, wires the save button, and then calls IsService. IsService reads the
 * cached list in ServiceList.dat and, if this elevator is already marked serviced, fills in and
 * locks the form. Saving packs the boxes into a comma string of 1/0 flags and hands it with the
 * description to a background task. On success the server's returned Data replaces ServiceList.dat
 * and the screen closes, while the info menu item reads the same cache to fill a details dialog.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevatorsServicesActivity extends AppCompatActivity {

    /**
     * Filled from the intent in onCreate. Comp_id and ElevatorId are the keys matched against
     * cached records and sent in the save request, and Date is both shown on screen and sent as
     * ServiceDate.
     */
    String Comp_id = "";
    String Comp_name = "";
    String Date = "";
    String ElevatorId = "";
    String ElevatorTitle = "";

    EditText ElevatorServiceDescription;
    Button ElevatorServiceSaveButton;

    //boxs
    CheckBox chkElevatorService11;
    /**
     * The checkboxes form five groups of 5, 4, 3, 2 and 4. Their order from 11 to 54 is the flag
     * position in the ServiceData string, built on save and read back by index 0 to 17 in
     * IsService, so adding or reordering a box means changing both places.
     */
    CheckBox chkElevatorService12;
    CheckBox chkElevatorService13;
    CheckBox chkElevatorService14;
    CheckBox chkElevatorService15;

    CheckBox chkElevatorService21;
    CheckBox chkElevatorService22;
    CheckBox chkElevatorService23;
    CheckBox chkElevatorService24;

    CheckBox chkElevatorService31;
    CheckBox chkElevatorService32;
    CheckBox chkElevatorService33;

    CheckBox chkElevatorService41;
    CheckBox chkElevatorService42;

    CheckBox chkElevatorService51;
    CheckBox chkElevatorService52;
    CheckBox chkElevatorService53;
    CheckBox chkElevatorService54;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elevators_services);

        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        Intent intent = getIntent();
        // getStringExtra returns null for a missing key. A null Comp_id or ElevatorId never equals
        // a cached string, so no record matches and the form stays editable.
        Comp_id = intent.getStringExtra("comp_id");
        Comp_name = intent.getStringExtra("comp_name");
        Date = intent.getStringExtra("date");
        ElevatorId = intent.getStringExtra("Elevator_id");
        ElevatorTitle = intent.getStringExtra("Elevator_Title");

        // String concatenation turns a missing company name into the text "null" in the title.
        setTitle("سرویس " + Comp_name);

        TextView ElevatorChecklistServiceDate = (TextView) findViewById(R.id.ElevatorChecklistServiceDate);
        ElevatorChecklistServiceDate.setText("تاریخ سرویس:  " + Date);

        ElevatorServiceDescription = (EditText) findViewById(R.id.ElevatorServiceDescription);
        chkElevatorService11 = (CheckBox) findViewById(R.id.chkElevatorService11);
        chkElevatorService12 = (CheckBox) findViewById(R.id.chkElevatorService12);
        chkElevatorService13 = (CheckBox) findViewById(R.id.chkElevatorService13);
        chkElevatorService14 = (CheckBox) findViewById(R.id.chkElevatorService14);
        chkElevatorService15 = (CheckBox) findViewById(R.id.chkElevatorService15);

        chkElevatorService21 = (CheckBox) findViewById(R.id.chkElevatorService21);
        chkElevatorService22 = (CheckBox) findViewById(R.id.chkElevatorService22);
        chkElevatorService23 = (CheckBox) findViewById(R.id.chkElevatorService23);
        chkElevatorService24 = (CheckBox) findViewById(R.id.chkElevatorService24);

        chkElevatorService31 = (CheckBox) findViewById(R.id.chkElevatorService31);
        chkElevatorService32 = (CheckBox) findViewById(R.id.chkElevatorService32);
        chkElevatorService33 = (CheckBox) findViewById(R.id.chkElevatorService33);

        chkElevatorService41 = (CheckBox) findViewById(R.id.chkElevatorService41);
        chkElevatorService42 = (CheckBox) findViewById(R.id.chkElevatorService42);

        chkElevatorService51 = (CheckBox) findViewById(R.id.chkElevatorService51);
        chkElevatorService52 = (CheckBox) findViewById(R.id.chkElevatorService52);
        chkElevatorService53 = (CheckBox) findViewById(R.id.chkElevatorService53);
        chkElevatorService54 = (CheckBox) findViewById(R.id.chkElevatorService54);


        ElevatorServiceSaveButton = (Button) findViewById(R.id.ElevatorServiceSaveButton);
        // The listener reads the boxes at click time, so it sees the state the user left them in.
        ElevatorServiceSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each box adds "1" or "0" plus a comma, so the string always holds 18 flags and
                // ends with a comma. For example, with only 11 and 54 checked it is "1," then
                // sixteen "0," entries and then "1,". String.split drops the trailing empty piece,
                // so IsService gets exactly 18 entries back.
                String Data =
                        (chkElevatorService11.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService12.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService13.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService14.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService15.isChecked() ? "1" : "0") + "," +

                                (chkElevatorService21.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService22.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService23.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService24.isChecked() ? "1" : "0") + "," +

                                (chkElevatorService31.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService32.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService33.isChecked() ? "1" : "0") + "," +

                                (chkElevatorService41.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService42.isChecked() ? "1" : "0") + "," +

                                (chkElevatorService51.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService52.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService53.isChecked() ? "1" : "0") + "," +
                                (chkElevatorService54.isChecked() ? "1" : "0") + ",";


                // The description is sent exactly as typed and may be empty. Nothing here blocks a
                // second tap while the first request is running.
                SaveService(Data, ElevatorServiceDescription.getText().toString());
            }
        });

        // This must run after every view field above is assigned, because IsService disables and
        // fills all of them. Run earlier, the first null field would throw and the catch there
        // would leave the form unlocked.
        IsService();
    }

    /**
     * The return item closes the screen and the info item opens the details dialog. Any other item
     * falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_return) {
            this.finish();
            return true;
        } else if (id == R.id.action_info) {
            ShowdInfoDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu, so the return and info items appear
        // together.
        getMenuInflater().inflate(R.menu.return_button, menu);
        getMenuInflater().inflate(R.menu.info_button, menu);
        return true;
    }

    /**
     * Looks up the cached record with this comp_id and ElevatorId. Only a record whose IsService
     * is "1" restores the saved answers, locks the inputs and hides the save button. A missing
     * file (read as "nothing") counts as having no list. A missing key, bad JSON or short
     * ServiceData throws and is swallowed.
     */
    private void IsService() {

        String ServiceListJson = fileIO.readFromFile("ServiceList.dat");
        // Only a missing file reads as exactly "nothing"; a record's text may hold that word.
        if (!ServiceListJson.equals("nothing")) {
            try {
                // The cache must parse as a JSON array of records carrying comp_id, ElevatorId,
                // IsService, ServiceData and ServiceDescription as strings. Any parse failure
                // lands in the empty catch and leaves the form editable.
                JSONArray jsonArray = new JSONArray(ServiceListJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The loop does not stop at the first id match. A matching record whose
                    // IsService is not "1" is skipped, and a later record with the same ids and
                    // IsService "1" still locks the form.
                    if (jsonArray.getJSONObject(i).getString("comp_id").equals(Comp_id)
                            && jsonArray.getJSONObject(i).getString("ElevatorId").equals(ElevatorId)) {
                        if (jsonArray.getJSONObject(i).getString("IsService").equals("1")) {
                            // The inputs are disabled before the saved values are read. If
                            // ServiceData has fewer than 18 entries, the indexing below throws
                            // partway, so the form stays locked with only the earlier boxes
                            // restored and the save button still visible.
                            ElevatorServiceDescription.setEnabled(false);
                            chkElevatorService11.setEnabled(false);
                            chkElevatorService12.setEnabled(false);
                            chkElevatorService13.setEnabled(false);
                            chkElevatorService14.setEnabled(false);
                            chkElevatorService15.setEnabled(false);

                            chkElevatorService21.setEnabled(false);
                            chkElevatorService22.setEnabled(false);
                            chkElevatorService23.setEnabled(false);
                            chkElevatorService24.setEnabled(false);

                            chkElevatorService31.setEnabled(false);
                            chkElevatorService32.setEnabled(false);
                            chkElevatorService33.setEnabled(false);

                            chkElevatorService41.setEnabled(false);
                            chkElevatorService42.setEnabled(false);

                            chkElevatorService51.setEnabled(false);
                            chkElevatorService52.setEnabled(false);
                            chkElevatorService53.setEnabled(false);
                            chkElevatorService54.setEnabled(false);

                            // Entries are compared with "1", so any other value, including "0" or
                            // an empty entry between two commas, leaves the box unchecked.
                            String[] results = jsonArray.getJSONObject(i).getString("ServiceData").split(",");

                            ElevatorServiceDescription.setText(jsonArray.getJSONObject(i).getString("ServiceDescription"));
                            chkElevatorService11.setChecked(results[0].equals("1"));
                            chkElevatorService12.setChecked(results[1].equals("1"));
                            chkElevatorService13.setChecked(results[2].equals("1"));
                            chkElevatorService14.setChecked(results[3].equals("1"));
                            chkElevatorService15.setChecked(results[4].equals("1"));

                            chkElevatorService21.setChecked(results[5].equals("1"));
                            chkElevatorService22.setChecked(results[6].equals("1"));
                            chkElevatorService23.setChecked(results[7].equals("1"));
                            chkElevatorService24.setChecked(results[8].equals("1"));

                            chkElevatorService31.setChecked(results[9].equals("1"));
                            chkElevatorService32.setChecked(results[10].equals("1"));
                            chkElevatorService33.setChecked(results[11].equals("1"));

                            chkElevatorService41.setChecked(results[12].equals("1"));
                            chkElevatorService42.setChecked(results[13].equals("1"));

                            chkElevatorService51.setChecked(results[14].equals("1"));
                            chkElevatorService52.setChecked(results[15].equals("1"));
                            chkElevatorService53.setChecked(results[16].equals("1"));
                            chkElevatorService54.setChecked(results[17].equals("1"));

                            // Hiding the button is the only thing that stops a serviced record
                            // from being sent again from this screen. The break ends the search at
                            // the first locking record.
                            ElevatorServiceSaveButton.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The waiting indicator is shown before the request is built and is hidden only in
     * onPostExecute. The request keys (Data, Description, ServiceDate) differ from the cache keys
     * that IsService reads (ServiceData, ServiceDescription).
     */
    private void SaveService(String Data, String Description) {
        ShowWaiting.show(ElevatorsServicesActivity.this);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("comp_id", Comp_id);
            jsonObject.accumulate("Data", Data);
            jsonObject.accumulate("Description", Description);
            jsonObject.accumulate("ServiceDate", Date);
            jsonObject.accumulate("ElevatorId", ElevatorId);

            // The task reads its parameters by position, so the URL must come first and the
            // JSONObject second.
            new SaveService().execute(API_Address.ElevatorsService, jsonObject);
        } catch (Exception e) {
        }

    }

    /**
     * Runs HttpPost off the UI thread. Each exception it declares is turned into a JSON reply with
     * IsSuccess false and a Message, so onPostExecute parses the same shape whether or not the
     * request went through.
     */
    private class SaveService extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            try {
                // HttpPost reads the session token and network state itself, so the request
                // depends on the HTTP_Response context having been set.
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (IOException e) {
                return "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            } catch (JSONException e) {
                e.printStackTrace();
                return "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Hidden before any parsing, so the indicator goes away even when the reply below
                // fails to parse.
                ShowWaiting.hide();
                JSONObject jsonObject = new JSONObject(s);
                // The cast needs IsSuccess to be a JSON boolean. A reply without it, such as the
                // typ 1100 and 1200 replies that HttpPost builds, throws into the empty catch, so
                // no toast appears and the screen stays open.
                boolean result = (Boolean) jsonObject.get("IsSuccess");
                String message = jsonObject.getString("Message");
                if (result) {
                    // The server's Data replaces the whole cache file rather than merging into it.
                    // It is written before finish, so the next IsService or info dialog sees the
                    // updated list.
                    fileIO.writeText("ServiceList.dat", jsonObject.getString("Data"));
                    Toast.makeText(ElevatorsServicesActivity.this.getBaseContext(), message, Toast.LENGTH_LONG).show();
                    ElevatorsServicesActivity.this.finish();
                } else {
                    Toast.makeText(ElevatorsServicesActivity.this.getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Fills the dialog from the first cache record whose ids match, whatever its IsService value.
     * With no file or no match, the labels keep their layout defaults. A missing key throws after
     * the earlier labels are set, so the dialog still shows, partly filled.
     */
    public void ShowdInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ElevatorsServicesActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customLayout = inflater.inflate(R.layout.dialog_layout_elevatorinfo, (ViewGroup) findViewById(R.id.DialogElevatorInfo_layout_root));
        Rtl_Layout.forceRTLIfSupported(customLayout);

        //Read Data From File
        String ServiceListJson = fileIO.readFromFile("ServiceList.dat");
        if (!ServiceListJson.equals("nothing")) {
            try {
                JSONArray jsonArray = new JSONArray(ServiceListJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.getJSONObject(i).getString("comp_id").equals(Comp_id)
                            && jsonArray.getJSONObject(i).getString("ElevatorId").equals(ElevatorId)) {
                        TextView DialogElevatorInfoComp = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoComp);
                        TextView DialogElevatorInfoDate = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoDate);
                        TextView DialogElevatorInfoTitle = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoTitle);
                        TextView DialogElevatorInfoNationcode = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoNationcode);
                        TextView DialogElevatorInfoWeight = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoWeight);
                        TextView DialogElevatorInfoCapacity = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoCapacity);
                        TextView DialogElevatorInfoDescriptions = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoDescriptions);
                        TextView DialogElevatorInfoAdress = (TextView) customLayout.findViewById(R.id.DialogElevatorInfoAdress);

                        DialogElevatorInfoComp.setText("مجتمع: " + jsonArray.getJSONObject(i).getString("comp_name"));
                        DialogElevatorInfoDate.setText("تاریخ سرویس: " + jsonArray.getJSONObject(i).getString("ElevatorsServiceDate") + " هرماه ");
                        DialogElevatorInfoTitle.setText("عنوان: " + jsonArray.getJSONObject(i).getString("ElevatorTitle"));
                        DialogElevatorInfoNationcode.setText("شناسه ملی: " + jsonArray.getJSONObject(i).getString("Nationcode"));
                        DialogElevatorInfoWeight.setText("وزن: " + jsonArray.getJSONObject(i).getString("Weight"));
                        DialogElevatorInfoCapacity.setText("ظرفیت: " + jsonArray.getJSONObject(i).getString("Capacity"));
                        DialogElevatorInfoDescriptions.setText("توضیحات: " + jsonArray.getJSONObject(i).getString("Description"));
                        DialogElevatorInfoAdress.setText("آدرس: " + jsonArray.getJSONObject(i).getString("address"));
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        // The single button only dismisses the dialog, and touching outside also closes it.
        builder.setNegativeButton("تائید", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(customLayout);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }
}
