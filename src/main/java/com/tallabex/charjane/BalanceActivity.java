/*
 * Shows a company's account statement and lets the user request a checkout. The company id comes
 * from CompIdSelected.dat. refreshList posts that id with a row count to the balance endpoint. On
 * success, the balance task saves the returned data to a per-company file, which createList reads
 * back to draw the rows and the balance line. The spinner supplies the row count, pull-to-refresh
 * always asks for 10, and a successful checkout reloads with 5. ShowWaiting is shown before each
 * request and hidden in the matching onPostExecute.
 */
package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
    SwipeRefreshLayout pullToRefresh;
    /**
     * Id of the selected company, trimmed. It names the cache file and is sent in every request.
     */
    String comp_id = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        // ComplexSelect.CurrentCompName turns the id into the name shown in the title.
        setTitle("تسویه حساب:"+ComplexSelect.CurrentCompName(comp_id));
        // Setting up the spinner triggers the first load. Spinner reports its initial selection,
        // position 0, through onItemSelected, so the screen first asks for 5 rows.
        numList();
        final Button btnCheckout = (Button) findViewById(R.id.btnCheckout);
        btnCheckout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The waiting indicator is hidden only in CheckoutResponse.onPostExecute. If
                // building the request throws, the task never starts and the indicator stays up.
                ShowWaiting.show(BalanceActivity.this);
                try{
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.accumulate("comp_id",comp_id);
                    new CheckoutResponse().execute(API_Address.CheckoutRequest,jsonParam);
                }catch (Exception ex) {
                }
            }
        });
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh ignores the spinner and always asks for 10 rows. Its refreshing
                // state is cleared in balance.onPostExecute.
                refreshList("10");
            }
        });
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button,menu);
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id== R.id.action_return){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The row counts are kept as strings because the chosen entry is sent unchanged as the num
     * field.
     */
    private void numList(){
        final Spinner spinner = (Spinner) findViewById(R.id.spNumList);
        final List<String> num_list = new ArrayList<String>();
        num_list.add("5");
        num_list.add("10");
        num_list.add("20");
        num_list.add("50");
        num_list.add("100");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,num_list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String num = num_list.get(position);
                refreshList(num);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    /**
     * Each call starts a new task and earlier ones are not cancelled. Every response writes the
     * cache and redraws, so the one that finishes last decides what is shown.
     */
    private void refreshList(String num){
        ShowWaiting.show(this);
        try{
            JSONObject jsonParam = new JSONObject();
            jsonParam.accumulate("comp_id",comp_id);
            jsonParam.accumulate("num",num);
            new balance().execute(API_Address.balance,jsonParam);
        }catch (Exception ex) {

        }
    }
    /**
     * Draws the statement from the cached file rather than from a response, so the file must
     * already have been written by balance.onPostExecute. If the file content contains the word
     * nothing, the method does nothing and the previous list and balance stay on screen.
     */
    protected void createList(){
        try{
            String str_total = "";
            String res = fileIO.readFromFile(comp_id+"_Balance_Income_list.dat");
            if(res.contains("nothing")==false) {
                JSONArray jsonArray = new JSONArray(res);
                List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                long total=0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("BalanceOnvan", jsonObject.getString("title"));
                    map.put("BalanceDate", jsonObject.getString("pay_date"));
                    // Amounts are displayed through function_class.sep_adad, while the raw pay and
                    // reciving strings are used for the total.
                    map.put("BalanceIncome", function_class.sep_adad(jsonObject.getString("pay")));
                    map.put("BalanceCost", function_class.sep_adad(jsonObject.getString("reciving")));
                    // The balance is taken from the last row
                    if(i == jsonArray.length()-1){
                        // If the last row has pay 1500 and reciving 2000, total is -500. A value
                        // that is not an integer within long range throws, and the catch leaves the
                        // screen without a list.
                        total = Long.parseLong(jsonObject.getString("pay")) - Long.parseLong(jsonObject.getString("reciving"));
                    }
                    list.add(map);
                }

                ListAdapter adapter = new SimpleAdapter(this.getBaseContext(),list, R.layout.balancelistrow, new String[]{
                        "BalanceOnvan","BalanceDate","BalanceIncome", "BalanceCost"},
                        new int[]{R.id.txtBalanceOnvan, R.id.txtBalanceDate, R.id.txtBalanceIncome, R.id.txtBalanceCost});
                TextView txtAmountIncome = (TextView) findViewById(R.id.txtamountincome);
                // A negative total gets the debtor word, a positive one gets the creditor word,
                // and 0 gets no word. For example, a last row with pay and reciving both 700 gives
                // total 0 and the label ends after the number.
                str_total = "موجودی: "+ function_class.sep_adad(""+total) + (total!=0?(total<0?" بدهکار":" بستانکار"):"");
                txtAmountIncome.setText(str_total);

                android.widget.ListView lvIncomeList = (android.widget.ListView)findViewById(R.id.lvincomelist);
                lvIncomeList.setAdapter(adapter);
                lvIncomeList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
                    public void onItemClick(AdapterView<?> parent,View view,int position,long id){

                    }
                });
            }

        }catch (Exception ex){
            return;
        }
    }
    private class balance extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            String result = "";
            try {
                String url = (String) data[0];
                JSONObject jsonParam = (JSONObject) data[1];
                result = HTTP_Response
                        .HttpPost(url, jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
                // Errors become a response with result false, so onPostExecute shows values as a
                // toast.
                result = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                result = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The refresh indicator and waiting dialog are cleared first, so they stop even
                // when the response then fails to parse and the catch drops it.
                pullToRefresh.setRefreshing(false);
                ShowWaiting.hide();
                JSONObject resultJson = new JSONObject(result);
                boolean IsSuccess = (Boolean) resultJson.get("result");
                String Message = resultJson.getString("values");
                if (IsSuccess == true) {
                    String res = resultJson.getString("data");
                    // On success, data is a JSON array string, saved under the company's file name
                    // for createList to read back.
                    fileIO.writeText(comp_id+"_Balance_Income_list.dat",res);
                    createList();

                } else {
                    Toast.makeText(getBaseContext(),Message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                return;
            }

            return;
        }


    }
    private class CheckoutResponse extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            String result = "";
            try {
                String url = (String) data[0];
                JSONObject jsonParam = (JSONObject) data[1];
                result = HTTP_Response
                        .HttpPost(url, jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
                result = "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            } catch (IOException e) {
                result = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                ShowWaiting.hide();
                JSONObject resultJson = new JSONObject(result);
                // The checkout response uses the IsSuccess and Message keys, unlike the result and
                // values keys read by the balance task.
                boolean IsSuccess = (Boolean) resultJson.get("IsSuccess");
                String Message = resultJson.getString("Message");
                if (IsSuccess == true) {
                    Toast.makeText(getBaseContext(),Message, Toast.LENGTH_LONG).show();
                    // After a successful checkout, the statement is reloaded with 5 rows, whatever
                    // the spinner currently shows.
                    refreshList("5");
                } else {
                    Toast.makeText(getBaseContext(),Message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                return;
            }

            return;
        }


    }
}
