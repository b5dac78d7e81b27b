/*
 * Shows the recorded checklist of one elevator service visit. It reads the company's cached
 * service list, finds the entry whose ServiceId matches the one passed in the launching intent,
 * and copies its description, date and time, and its 18 comma-separated flags into read-only
 * checkboxes. The info menu item rereads the same cache file to fill a details dialog for that
 * entry. Both readers depend on the cache file named from Comp_id having been written earlier by
 * ElevatorServicedListActivity.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;

public class ElevatorServicedActivity extends AppCompatActivity {

    /**
     * Company id from the "comp_id" extra; it selects the cache file "<Comp_id>_ServiceList.dat".
     */
    String Comp_id = "";
    /**
     * Service id from the "Service_id" extra; both lookups compare it as a string against each
     * entry's "ServiceId".
     */
    String ServiceId = "";
    /**
     * The number pairs in these names give the order in which frmlst maps flags onto boxes: 11 to
     * 15 take ServiceData positions 0 to 4, 21 to 24 take 5 to 8, 31 to 33 take 9 to 11, 41 and 42
     * take 12 and 13, and 51 to 54 take 14 to 17.
     */
    CheckBox
            chkElevatorService11, chkElevatorService12, chkElevatorService13, chkElevatorService14, chkElevatorService15,
            chkElevatorService21, chkElevatorService22, chkElevatorService23, chkElevatorService24,
            chkElevatorService31, chkElevatorService32, chkElevatorService33,
            chkElevatorService41, chkElevatorService42,
            chkElevatorService51, chkElevatorService52, chkElevatorService53, chkElevatorService54;

    TextView
            ElevatorChecklistServiceDate, ElevatorServiceDescription;

    SwipeRefreshLayout
            pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elevator_serviced);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());


        // The extras must be read before frmlst runs, because it needs Comp_id to pick the file
        // and ServiceId to pick the entry.
        Intent i_intent = getIntent();
        Comp_id = i_intent.getStringExtra("comp_id");
        ServiceId = i_intent.getStringExtra("Service_id");
        setTitle(i_intent.getStringExtra("ElevatorTitle"));

        // Every view is looked up before frmlst, which writes into these fields; setContentView
        // above must come first or the lookups return null.
        ElevatorChecklistServiceDate = (TextView) findViewById(R.id.ElevatorChecklistServiceDate);
        ElevatorServiceDescription = (TextView)findViewById(R.id.ElevatorServiceDescription);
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


        // Runs once per creation; the screen does not refresh from the cache again later.
        frmlst();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Return closes this screen and goes back to the list that started it.
        if (id == R.id.action_return) {
            this.finish();
            return true;
        }
        if (id == R.id.action_info) {
            ShowdInfoDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both menu resources are inflated into the same menu, so the return and info actions
        // appear together.
        getMenuInflater().inflate(R.menu.return_button, menu);
        getMenuInflater().inflate(R.menu.info_button, menu);
        return true;
    }

    /**
     * Fills the read-only checklist from the cached service list. The cache is the only source; a
     * missing file (read as "nothing") counts as having no list, and the boxes stay enabled and
     * unchecked.
     */
    private void frmlst() {

        String _strList = fileIO.readFromFile(Comp_id + "_ServiceList.dat");
        if (!_strList.equals("nothing")) {
            try {
                JSONArray jaList = new JSONArray(_strList);

                for(int i=0;i<jaList.length();i++){

                    // Only the first entry with a matching ServiceId is used, because of the break
                    // below; if none match, the views keep their layout defaults.
                    if (jaList.getJSONObject(i).getString("ServiceId").equals(ServiceId))
                    {
                        // The boxes are disabled before any field is parsed, so a matching entry
                        // always gives a read-only checklist even if a later getString or index
                        // step throws.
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



                        // ServiceData is a comma list of flags where only "1" counts as checked.
                        // If it holds fewer than 18 values, for example "1,0,1", boxes 11 to 13
                        // are set, then ArrData[3] throws and the silent catch leaves the rest
                        // unchecked. Java's split also drops trailing empty values, so "1,0,"
                        // gives only two items.
                        String[] ArrData = jaList.getJSONObject(i).getString("ServiceData").split(",");
                        ElevatorServiceDescription.setText(jaList.getJSONObject(i).getString("ServiceDescription"));
                        // Date and time come from two separate fields and are joined with fixed
                        // labels.
                        ElevatorChecklistServiceDate.setText("تاریخ: " + jaList.getJSONObject(i).getString("ElevatorsServiceDate") + " ساعت: " + jaList.getJSONObject(i).getString("ElevatorsServiceTime"));
                        chkElevatorService11.setChecked(ArrData[0].equals("1") ? true : false);
                        chkElevatorService12.setChecked(ArrData[1].equals("1") ? true : false);
                        chkElevatorService13.setChecked(ArrData[2].equals("1") ? true : false);
                        chkElevatorService14.setChecked(ArrData[3].equals("1") ? true : false);
                        chkElevatorService15.setChecked(ArrData[4].equals("1") ? true : false);
                        chkElevatorService21.setChecked(ArrData[5].equals("1") ? true : false);
                        chkElevatorService22.setChecked(ArrData[6].equals("1") ? true : false);
                        chkElevatorService23.setChecked(ArrData[7].equals("1") ? true : false);
                        chkElevatorService24.setChecked(ArrData[8].equals("1") ? true : false);
                        chkElevatorService31.setChecked(ArrData[9].equals("1") ? true : false);
                        chkElevatorService32.setChecked(ArrData[10].equals("1") ? true : false);
                        chkElevatorService33.setChecked(ArrData[11].equals("1") ? true : false);
                        chkElevatorService41.setChecked(ArrData[12].equals("1") ? true : false);
                        chkElevatorService42.setChecked(ArrData[13].equals("1") ? true : false);
                        chkElevatorService51.setChecked(ArrData[14].equals("1") ? true : false);
                        chkElevatorService52.setChecked(ArrData[15].equals("1") ? true : false);
                        chkElevatorService53.setChecked(ArrData[16].equals("1") ? true : false);
                        chkElevatorService54.setChecked(ArrData[17].equals("1") ? true : false);
                        break;

                    }

                }


            } catch (Exception e) {
            }
        }
    }



    /**
     * Builds the details dialog from the same cache entry that frmlst uses. The dialog is always
     * shown; when the cache is missing, no entry matches or parsing fails, the text views keep the
     * texts from dialog_layout_repairmanelevatorinfo.
     */
    private void ShowdInfoDialog(){

        AlertDialog.Builder dl_builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated view is then passed to setView, so the builder owns it from here.
        View dl_layout = inflater.inflate(R.layout.dialog_layout_repairmanelevatorinfo, (ViewGroup) findViewById(R.id.DialogRepairmanElevatorInfo_layout_root));
        Rtl_Layout.forceRTLIfSupported(dl_layout);
        // The file is read again here instead of keeping the array from frmlst, so the dialog
        // shows whatever the cache holds when the item is tapped.
        String _RepairmanElevatorInfo = fileIO.readFromFile(Comp_id + "_ServiceList.dat");
            if (!_RepairmanElevatorInfo.equals("nothing")) {
                try {
                    JSONArray jaList = new JSONArray(_RepairmanElevatorInfo);

                    for(int i=0;i<jaList.length();i++) {

                        if (jaList.getJSONObject(i).getString("ServiceId").equals(ServiceId)) {
                            TextView
                                    DialogElevatorInfoDate = (TextView) dl_layout.findViewById(R.id.DialogElevatorInfoDate),
                                    DialogElevatorInfoTitle = (TextView) dl_layout.findViewById(R.id.DialogElevatorInfoTitle),
                                    DialogElevatorInfoNationcode = (TextView) dl_layout.findViewById(R.id.DialogElevatorInfoNationcode),
                                    DialogElevatorInfoWeight = (TextView) dl_layout.findViewById(R.id.DialogElevatorInfoWeight),
                                    DialogElevatorInfoCapacity = (TextView) dl_layout.findViewById(R.id.DialogElevatorInfoCapacity),
                                    DialogElevatorInfoRepairman = (TextView) dl_layout.findViewById(R.id.DialogElevatorInfoRepairman);


                            // Each label is a fixed prefix plus one field of the matching entry;
                            // the repairman line joins first and family name with a space.
                            DialogElevatorInfoDate.setText("زمان سرویس: " + jaList.getJSONObject(i).getString("ElevatorsServiceDate") + " ساعت: " + jaList.getJSONObject(i).getString("ElevatorsServiceTime"));
                            DialogElevatorInfoTitle.setText("عنوان: " + jaList.getJSONObject(i).getString("ElevatorTitle"));
                            DialogElevatorInfoNationcode.setText("شناسه ملی: " + jaList.getJSONObject(i).getString("Elevatornationcode"));
                            DialogElevatorInfoWeight.setText("وزن: " + jaList.getJSONObject(i).getString("ElevatorWeight"));
                            DialogElevatorInfoCapacity.setText("ظرفیت: " + jaList.getJSONObject(i).getString("ElevatorCapacity"));
                            DialogElevatorInfoRepairman.setText("سرویسکار: " + jaList.getJSONObject(i).getString("RepairManName") + " " + jaList.getJSONObject(i).getString("RepairManFamily"));
                            break;
                        }

                    }

                } catch (Exception e) {
                }

        }
        // The single button only dismisses the dialog; nothing is saved or sent.
        dl_builder.setNegativeButton("تائید", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        dl_builder.setView(dl_layout);
        AlertDialog alert = dl_builder.create();
        // Touching outside also closes it, and so does the back key by the builder's default.
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }

}
