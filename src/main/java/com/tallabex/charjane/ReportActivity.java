/*
 * Draws a bar chart of income and cost over twelve entries and a monthly list for the company
 * whose id is stored in CompIdSelected.dat. onCreate reads that id and calls chart() to draw from
 * the cache file named after it. It then calls chartrefresh(), which starts chart_income to post
 * the id to API_Address.chart_incom off the main thread. On a successful reply, onPostExecute
 * overwrites the same cache file with the reply's Data and calls chart() again, so cached figures
 * show first and are redrawn when fresh ones arrive. comp_id is the one piece of state these steps
 * share, and it must be set before either call.
 */
package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    /**
     * Serves as both the request's comp_id value and the prefix of the cache file name
     * "<id>_comp_chart.dat", so the request and chart() refer to the same company. It stays empty
     * until onCreate reads it.
     */
    String comp_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        // trim drops surrounding whitespace, such as a trailing newline, which would otherwise end
        // up in both the request body and the cache file name.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        // Drawing before the refresh puts the last cached result on screen at once; the network
        // reply later replaces it through onPostExecute.
        chart();
        chartrefresh();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only action_return is handled here: it finishes the activity and reports the event as
        // consumed. Any other item goes to the superclass.
        if (id == R.id.action_return) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the one-field body {"comp_id": id} and starts chart_income with the URL first and the
     * body second, the order in which doInBackground casts its params. Any exception while
     * building or starting is swallowed, which leaves the cached chart on screen.
     */
    private void chartrefresh() {
        try {
            JSONObject obj = new JSONObject();
            obj.accumulate("comp_id", comp_id);
            new chart_income().execute(API_Address.chart_incom, obj);
        } catch (Exception e) {

        }
    }

    /**
     * Runs the POST on a background thread and handles the reply in onPostExecute on the main
     * thread, where chart() is allowed to touch views.
     */
    private class chart_income extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            // Both failure branches below return JSON shaped like a server reply, with IsSuccess
            // false and a fixed Message. onPostExecute therefore shows a lost connection or a JSON
            // error as a Toast, the same way as a server-side error.
            String result = "";
            try {
                result = HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (IOException e) {
                result = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply must hold a boolean IsSuccess and a string Message, even on success.
                // Otherwise the cast or getString throws, the catch ignores it, and neither the
                // cache nor the screen changes.
                JSONObject jsonObj = new JSONObject(result);
                boolean IsSuccess = (boolean) jsonObj.get("IsSuccess");
                String Message = jsonObj.getString("Message");
                if (IsSuccess) {
                    // Data is saved as text without being parsed here; chart() is where its shape
                    // is checked, on this call and on every later one.
                    String Details = jsonObj.getString("Data");
                    fileIO.writeText(comp_id + "_comp_chart.dat", Details);
                    chart();
                } else {
                    // Shows the server's Message, or the fixed message built in doInBackground,
                    // and leaves the cache file untouched.
                    Toast.makeText(getBaseContext(), Message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the cached text and fills twelve month labels, two scale labels, twelve income bars
     * and twelve cost bars, then the list. Every view is looked up again on each call, so the same
     * method serves both the first draw in onCreate and the redraw after a refresh.
     */
    private void chart() {
        TextView chartsum1 = (TextView) findViewById(R.id.chart_sum1);
        TextView chartsum2 = (TextView) findViewById(R.id.chart_sum2);

        TextView chart1 = (TextView) findViewById(R.id.ChartText1);
        TextView chart2 = (TextView) findViewById(R.id.ChartText2);
        TextView chart3 = (TextView) findViewById(R.id.ChartText3);
        TextView chart4 = (TextView) findViewById(R.id.ChartText4);
        TextView chart5 = (TextView) findViewById(R.id.ChartText5);
        TextView chart6 = (TextView) findViewById(R.id.ChartText6);
        TextView chart7 = (TextView) findViewById(R.id.ChartText7);
        TextView chart8 = (TextView) findViewById(R.id.ChartText8);
        TextView chart9 = (TextView) findViewById(R.id.ChartText9);
        TextView chart10 = (TextView) findViewById(R.id.ChartText10);
        TextView chart11 = (TextView) findViewById(R.id.ChartText11);
        TextView chart12 = (TextView) findViewById(R.id.ChartText12);

        View incomeBox1 = (View) findViewById(R.id.chartincome1);
        View incomeBox2 = (View) findViewById(R.id.chartincome2);
        View incomeBox3 = (View) findViewById(R.id.chartincome3);
        View incomeBox4 = (View) findViewById(R.id.chartincome4);
        View incomeBox5 = (View) findViewById(R.id.chartincome5);
        View incomeBox6 = (View) findViewById(R.id.chartincome6);
        View incomeBox7 = (View) findViewById(R.id.chartincome7);
        View incomeBox8 = (View) findViewById(R.id.chartincome8);
        View incomeBox9 = (View) findViewById(R.id.chartincome9);
        View incomeBox10 = (View) findViewById(R.id.chartincome10);
        View incomeBox11 = (View) findViewById(R.id.chartincome11);
        View incomeBox12 = (View) findViewById(R.id.chartincome12);

        View CostBox1 = (View) findViewById(R.id.chartcost1);
        View CostBox2 = (View) findViewById(R.id.chartcost2);
        View CostBox3 = (View) findViewById(R.id.chartcost3);
        View CostBox4 = (View) findViewById(R.id.chartcost4);
        View CostBox5 = (View) findViewById(R.id.chartcost5);
        View CostBox6 = (View) findViewById(R.id.chartcost6);
        View CostBox7 = (View) findViewById(R.id.chartcost7);
        View CostBox8 = (View) findViewById(R.id.chartcost8);
        View CostBox9 = (View) findViewById(R.id.chartcost9);
        View CostBox10 = (View) findViewById(R.id.chartcost10);
        View CostBox11 = (View) findViewById(R.id.chartcost11);
        View CostBox12 = (View) findViewById(R.id.chartcost12);

        String jsonchart = fileIO.readFromFile(comp_id + "_comp_chart.dat");
        // Cached text containing "nothing" skips all drawing and leaves the views as the layout
        // defines them. Any other text must parse as the JSON array described below.
        if (!jsonchart.contains("nothing")) {
            final JSONArray transArray;
            try {
                // The array needs at least 12 objects, and only indexes 0 to 11 feed ChartText1 to
                // 12 and the bar pairs. Each object needs a "date" with a second '-' separated
                // part, plus "income" and "cost" as integer strings within long range. A shorter
                // array or a bad field throws, and the catch then skips everything after it,
                // including the monthly list.
                transArray = new JSONArray(jsonchart);
                //mahe
                chart1.setText(transArray.getJSONObject(0).getString("date").split("-")[1]);
                chart2.setText(transArray.getJSONObject(1).getString("date").split("-")[1]);
                chart3.setText(transArray.getJSONObject(2).getString("date").split("-")[1]);
                chart4.setText(transArray.getJSONObject(3).getString("date").split("-")[1]);
                chart5.setText(transArray.getJSONObject(4).getString("date").split("-")[1]);
                chart6.setText(transArray.getJSONObject(5).getString("date").split("-")[1]);
                chart7.setText(transArray.getJSONObject(6).getString("date").split("-")[1]);
                chart8.setText(transArray.getJSONObject(7).getString("date").split("-")[1]);
                chart9.setText(transArray.getJSONObject(8).getString("date").split("-")[1]);
                chart10.setText(transArray.getJSONObject(9).getString("date").split("-")[1]);
                chart11.setText(transArray.getJSONObject(10).getString("date").split("-")[1]);
                chart12.setText(transArray.getJSONObject(11).getString("date").split("-")[1]);
                //daramad
                long inc1 = Long.parseLong(transArray.getJSONObject(0).getString("income"));
                long cost1 = Long.parseLong(transArray.getJSONObject(0).getString("cost"));
                long inc2 = Long.parseLong(transArray.getJSONObject(1).getString("income"));
                long cost2 = Long.parseLong(transArray.getJSONObject(1).getString("cost"));
                long inc3 = Long.parseLong(transArray.getJSONObject(2).getString("income"));
                long cost3 = Long.parseLong(transArray.getJSONObject(2).getString("cost"));
                long inc4 = Long.parseLong(transArray.getJSONObject(3).getString("income"));
                long cost4 = Long.parseLong(transArray.getJSONObject(3).getString("cost"));
                long inc5 = Long.parseLong(transArray.getJSONObject(4).getString("income"));
                long cost5 = Long.parseLong(transArray.getJSONObject(4).getString("cost"));

                long inc6 = Long.parseLong(transArray.getJSONObject(5).getString("income"));
                long cost6 = Long.parseLong(transArray.getJSONObject(5).getString("cost"));
                long inc7 = Long.parseLong(transArray.getJSONObject(6).getString("income"));
                long cost7 = Long.parseLong(transArray.getJSONObject(6).getString("cost"));
                long inc8 = Long.parseLong(transArray.getJSONObject(7).getString("income"));
                long cost8 = Long.parseLong(transArray.getJSONObject(7).getString("cost"));
                long inc9 = Long.parseLong(transArray.getJSONObject(8).getString("income"));
                long cost9 = Long.parseLong(transArray.getJSONObject(8).getString("cost"));
                long inc10 = Long.parseLong(transArray.getJSONObject(9).getString("income"));
                long cost10 = Long.parseLong(transArray.getJSONObject(9).getString("cost"));
                long inc11 = Long.parseLong(transArray.getJSONObject(10).getString("income"));
                long cost11 = Long.parseLong(transArray.getJSONObject(10).getString("cost"));
                long inc12 = Long.parseLong(transArray.getJSONObject(11).getString("income"));
                long cost12 = Long.parseLong(transArray.getJSONObject(11).getString("cost"));
                //y scal
                long max = Math.max(inc1, inc2);
                max = Math.max(max, inc3);
                max = Math.max(max, inc4);
                max = Math.max(max, inc5);
                max = Math.max(max, inc6);
                max = Math.max(max, inc7);
                max = Math.max(max, inc8);
                max = Math.max(max, inc9);
                max = Math.max(max, inc10);
                max = Math.max(max, inc11);
                max = Math.max(max, inc12);

                max = Math.max(max, cost1);
                max = Math.max(max, cost2);
                max = Math.max(max, cost3);
                max = Math.max(max, cost4);
                max = Math.max(max, cost5);
                max = Math.max(max, cost6);
                max = Math.max(max, cost7);
                max = Math.max(max, cost8);
                max = Math.max(max, cost9);
                max = Math.max(max, cost10);
                max = Math.max(max, cost11);
                max = Math.max(max, cost12);

                // Rounds the largest income or cost up to whole units of 10,000,000. For example,
                // 25,000,000 gives 2.5, which rounds up to 3. Because no value exceeds max times
                // 10,000,000, each bar height below is at most about 285 and fits an int. If every
                // income and cost is 0, max is taken as 1, so the divisions below stay defined.
                double dmax = (double) max;
                dmax = dmax / 10000000.0;
                max = Math.max(1, (long) Math.ceil(dmax));

                // max*10 is the rounded top of the scale in millions, and max*5 is its midpoint.
                // For example, max 3 gives 30, meaning 30,000,000, and 15.
                chartsum1.setText((max * 10) + "");
                chartsum2.setText((max * 5) + "");

                //chart_size
                int inS = 5 * 140 * 50;
                //income
                inc1 = inc1 / (max * inS);
                // Each income, starting with inc1 above, and each cost below is divided by max*inS
                // in integer long division, where inS = 5*140*50 = 35,000. With max 3 the divisor
                // is 105,000, so an income of 25,000,000 becomes a height of 238. Any value under
                // 105,000 becomes 0 and draws no visible bar.
                inc2 = inc2 / (max * inS);
                inc3 = inc3 / (max * inS);
                inc4 = inc4 / (max * inS);
                inc5 = inc5 / (max * inS);
                inc6 = inc6 / (max * inS);
                inc7 = inc7 / (max * inS);
                inc8 = inc8 / (max * inS);
                inc9 = inc9 / (max * inS);
                inc10 = inc10 / (max * inS);
                inc11 = inc11 / (max * inS);
                inc12 = inc12 / (max * inS);

                //cost
                cost1 = cost1 / (max * inS);
                cost2 = cost2 / (max * inS);
                cost3 = cost3 / (max * inS);
                cost4 = cost4 / (max * inS);
                cost5 = cost5 / (max * inS);
                cost6 = cost6 / (max * inS);
                cost7 = cost7 / (max * inS);
                cost8 = cost8 / (max * inS);
                cost9 = cost9 / (max * inS);
                cost10 = cost10 / (max * inS);
                cost11 = cost11 / (max * inS);
                cost12 = cost12 / (max * inS);


                // Each bar gets the computed height in pixels, a fixed width of 5 pixels and
                // weight 1. Replacing the params resizes the bar on the next layout pass.
                incomeBox1.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc1, 1.0f));
                incomeBox2.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc2, 1.0f));
                incomeBox3.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc3, 1.0f));
                incomeBox4.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc4, 1.0f));
                incomeBox5.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc5, 1.0f));

                incomeBox6.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc6, 1.0f));
                incomeBox7.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc7, 1.0f));
                incomeBox8.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc8, 1.0f));
                incomeBox9.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc9, 1.0f));
                incomeBox10.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc10, 1.0f));

                incomeBox11.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc11, 1.0f));
                incomeBox12.setLayoutParams(new LinearLayout.LayoutParams(5, (int) inc12, 1.0f));

                // Cost bars use the same divisor as income bars, so heights in the two series
                // compare directly against one shared scale.
                CostBox1.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost1, 1.0f));
                CostBox2.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost2, 1.0f));
                CostBox3.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost3, 1.0f));
                CostBox4.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost4, 1.0f));
                CostBox5.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost5, 1.0f));

                CostBox6.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost6, 1.0f));
                CostBox7.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost7, 1.0f));
                CostBox8.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost8, 1.0f));
                CostBox9.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost9, 1.0f));
                CostBox10.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost10, 1.0f));

                CostBox11.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost11, 1.0f));
                CostBox12.setLayoutParams(new LinearLayout.LayoutParams(5, (int) cost12, 1.0f));


                List<HashMap<String, String>> aList1;
                aList1 = new ArrayList<HashMap<String, String>>();
                // The list covers every entry in the array, not just the twelve that feed the
                // chart.
                int len_t = transArray.length();

                // Walks from the last index down to 0, so the last array entry becomes the first
                // row.
                for (int i1 = len_t - 1; i1 >= 0; i1--) {
                    JSONObject c = transArray.getJSONObject(i1);
                    HashMap<String, String> hm = new HashMap<String, String>();

                    // The title takes the month part, the second '-' field, parses it as an int
                    // and passes it to monthname, then appends the first field. A non-numeric
                    // month throws, and the catch leaves the ListView without a new adapter.
                    hm.put("BalanceOnvan", function_class.monthname(Integer.parseInt(c.getString("date").split("-")[1]), 1) + " " + c.getString("date").split("-")[0]);
                    hm.put("BalanceIncome", "درآمد: " + function_class.sep_adad(c.getString("income")));
                    hm.put("BalanceCost", "هزینه: " + function_class.sep_adad(c.getString("cost")));
                    // BalanceDate is always empty, so each row's date TextView shows nothing.
                    hm.put("BalanceDate", "");
                    aList1.add(hm);
                }

                String[] from = {"BalanceOnvan", "BalanceDate", "BalanceIncome", "BalanceCost"};
                int[] to = {R.id.txtBalanceOnvan, R.id.txtBalanceDate, R.id.txtBalanceIncome, R.id.txtBalanceCost};
                // SimpleAdapter binds each key in from to the view at the same index in to, so the
                // two arrays must keep the same order and length.
                SimpleAdapter list = new SimpleAdapter(getBaseContext(), aList1, R.layout.balancelistrow, from, to);

                final ListView lv;
                lv = (ListView) findViewById(R.id.MontlyReport);
                lv.setAdapter(list);

                // Rows accept clicks, but the handler is empty, so tapping a row has no effect.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    }
                });

            } catch (Exception ignored) {

            }
        }

    }

}
