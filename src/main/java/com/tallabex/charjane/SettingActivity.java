/*
 * Settings screen. comp_local_list fills a fixed five-row list: terms and rules, complex
 * management, joining a complex, sign out, and exit. A tap picks the next activity by row
 * position. Every row except exit finishes this screen and then starts the chosen activity. Sign
 * out also writes nothing into sessionid.dat before opening LoginActivity. Exit closes the app's
 * task with finishAffinity.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        comp_local_list();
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_return) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void comp_local_list() {
        try {
            // The order of these labels fixes the row positions that onItemClick checks, so
            // reordering them changes which screen each row opens.
            String[] values = new String[]{"شرایط و قوانین", "مدیریت مجتمع", "عضویت در مجتمع","خروج از حساب کاربری", "خروج از برنامه"};
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            // The loop bound of 5 matches the number of labels. Each row gets the same settings
            // subtitle.
            for (int i = 0; i < 5; i++) {

                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("name", values[i]);
                item.put("condition", "تنظیمات");
                // Each index gets its own icon. Indexes 0 to 4 match the labels above, one to one.
                if(i==0)
                    item.put("icon", R.drawable.rule);
                if(i==1)
                    item.put("icon", R.drawable.selected);
                if(i==2)
                    item.put("icon", R.drawable.join_1);
                if(i==3)
                    item.put("icon", R.drawable.log_out);
                if(i==4)
                    item.put("icon", R.drawable.no_icon);
                list.add(item);
            }

            // The keys fill the shared comp_list_layout views in order: label, subtitle, icon.
            String[] from = {"name", "condition", "icon"};
            int[] to = {R.id.txt_comp_onvan, R.id.txt_comp_condition, R.id.imgIconCompName};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), list, R.layout.comp_list_layout, from, to);
            ListView list_comp = (ListView) findViewById(R.id.SettingList);
            list_comp.setAdapter(adapter);
            list_comp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ScrollingActivity is the default target. Position 0 opens it as well.
                    Intent intent = new Intent(SettingActivity.this, ScrollingActivity.class);
                    if (position == 10)
                        intent = new Intent(SettingActivity.this, ProfileActivity.class);
                    else if (position == 1)
                        intent = new Intent(SettingActivity.this, AddCompActivity.class);
                    else if (position == 2)
                        intent = new Intent(SettingActivity.this, joinActivity.class);
                    else if (position == 3) {
                        // Log out: clear the stored session
                        fileIO.writeText("sessionid.dat", "nothing");
                        intent = new Intent(SettingActivity.this, LoginActivity.class);
                    }

                    else if (position == 0) {
                        intent = new Intent(SettingActivity.this, ScrollingActivity.class);
                    }
                    else if (position == 4) {
                        // Exit the app: close its screens and start none
                        finishAffinity();
                        return;
                    }
                    // finish only marks this activity to close, so startActivity on the next line
                    // still launches the chosen screen.
                    finish();
                    startActivity(intent);
                }
            });

        } catch (Exception exx) {
        }
    }
}
