/*
 * Lists one company's debtor records for one month, read from that company's cached debtor file
 * and filtered by paid state. The company id, name, year and month arrive as string extras in the
 * starting intent; the year and month must be numeric. A radio group switches rdtyp, and each
 * change, like the first draw in onCreate, calls list, which rebuilds the whole adapter from the
 * file.
 */
package com.tallabex.charjane;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthDebtorActivity extends AppCompatActivity {
    /**
     * Set from the intent; Comp_id names the cache file that list reads.
     */
    String Comp_id = "",Comp_name ="";
    int year = 0,month = 0;
    /**
     * Paid state to show: true matches records whose payed flag is true. Starts true.
     */
    boolean rdtyp=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_debtor);
        Rtl_Layout.forceRTLIfSupported(this.getWindow().getDecorView());

        Intent intent = getIntent();
        Comp_id = intent.getStringExtra("comp_id");
        Comp_name = intent.getStringExtra("comp_name");
        // parseInt throws on a missing or non-numeric extra, which ends onCreate.
        year = Integer.parseInt(intent.getStringExtra("year"));
        month = Integer.parseInt(intent.getStringExtra("month"));

        // Title format: month name, year, then the company name.
        setTitle(function_class.month_name(""+month) + " "+ year + ":"+Comp_name);

        RadioGroup rdtypp = (RadioGroup) findViewById(R.id.rdtyppaymnt);
        rdtypp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                switch (checkedId) {
                    // rdbede selects records with payed true and rdbest those with payed false;
                    // any other id leaves rdtyp unchanged before relisting.
                    case R.id.rdbede:
                        rdtyp = true;
                        break;
                    case R.id.rdbest:
                        rdtyp = false;
                        break;

                }
                list(rdtyp);
            }

        });

        list(rdtyp);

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

    public void list(final boolean typ) {
        // Reads a JSON array of all of the company's debtor records; text containing "nothing"
        // means no cache, and the list is left as it is.
        String str = fileIO.readFromFile(Comp_id+"_debtor_list_All.dat");
        if(!str.contains("nothing")) {
            try{
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                JSONArray jArray = new JSONArray(str);
                for(int j=0;j<jArray.length();j++)
                {
                    JSONObject obj = jArray.getJSONObject(j);
                    // A record is kept only if its year, month and payed flag all match. A record
                    // missing one of these keys throws, and the list is not updated.
                    if(obj.getInt("year")==year && obj.getInt("month")==month && obj.getBoolean("payed")==typ){
                        Map<String, String> datum = new HashMap<String, String>(2);
                        datum.put("name_famili", obj.getString("name") + " " + obj.getString("famili")+" "+obj.getString("unit_name"));
                        datum.put("phonenumber", obj.getString("phonenumber"));
                        datum.put("user_id", obj.getString("user_id"));
                        datum.put("unit_id", obj.getString("unit_id"));
                        datum.put("sum_bede",function_class.sep_adad(obj.getString("sum_bede")) );
                        datum.put("block",obj.getString("block_name"));
                        datum.put("unit",obj.getString("unit_name"));
                        datum.put("typ",obj.getString("typ"));
                        datum.put("date",obj.getString("date"));
                        datum.put("bede",function_class.sep_adad(obj.getString("bede")));
                        datum.put("title",obj.getString("title"));
                        datum.put("payment",obj.getString("payment"));
                        data.add(datum);
                    }
                }
                // Only these four values are shown, mapped in order onto the four text views; the
                // other map entries are not displayed.
                String[] from = { "name_famili", "phonenumber", "bede", "title" };
                int[] to = { R.id.txtlistdebtormembersname, R.id.txtlistdebtormembersmobile, R.id.txtlistdebtormembersbedehi, R.id.txtlistdebtormembersblock_unit };

                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), data, R.layout.debtor_list_layout, from, to);

                ListView listView  = (ListView) MonthDebtorActivity.this.findViewById(R.id.debtor_list);
                listView.setAdapter(adapter);

                // Row taps are accepted but do nothing.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });

            } catch (Exception e) {
                // Parse errors are only logged, and the previous adapter stays in place.
                Log.i("MatiMessage", "error 1 -> " + e.toString());
            }
        }


    }

}
