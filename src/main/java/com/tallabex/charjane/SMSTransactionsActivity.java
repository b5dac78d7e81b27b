/*
 * Shows the SMS credit and transaction history of the company whose id is read from
 * CompIdSelected.dat, and lets the user buy more credit. createList draws from a per-company cache
 * file named comp_id plus "TransactionsSMSList.dat"; refreshList, called at start and on
 * pull-to-refresh, posts comp_id through TransactionsList, which stores the reply's Data in that
 * file and calls createList again. The pay dialog turns a typed rial amount into a message count
 * using the cached smsprice, posts comp_id and amount through PayAccept, and opens the returned
 * Data as a URI on success. Both tasks read replies shaped as IsSuccess, Message and Data.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSTransactionsActivity extends AppCompatActivity {
    SwipeRefreshLayout pullToRefresh;
    /**
     * Read once in onCreate; it is both the request field and the cache file name prefix, so each
     * company keeps its own cached list.
     */
    String comp_id="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_m_s_transactions);
        Rtl_Layout.forceRTLIfSupported(SMSTransactionsActivity.this.getWindow().getDecorView());
        // Whitespace is trimmed so it does not end up in the file name or the request.
        comp_id=fileIO.readFromFile("CompIdSelected.dat").trim();
        setTitle("اعتبار پیامک:"+ComplexSelect.CurrentCompName(comp_id));
        // The cached data is drawn first, then refreshList asks the server for fresh data.
        createList();
        refreshList();
        Button btnPaySMS=(Button) findViewById(R.id.btnPaySMS);
        btnPaySMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowdPayDialog();
            }
        });
        // This assignment still comes before TransactionsList.onPostExecute, which uses the field,
        // because that callback runs on the UI thread only after onCreate returns.
        pullToRefresh=(SwipeRefreshLayout)findViewById(R.id.pullToRefresh );
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.return_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.action_return){finish();return true;}
        return super.onOptionsItemSelected(item);
    }
    private void refreshList(){
        // Hidden again in TransactionsList.onPostExecute.
        ShowWaiting.show(this);
        try{
            JSONObject P = new JSONObject();
            P.accumulate("comp_id",comp_id);
            new TransactionsList().execute(API_Address.TransactionsSMSList,P);
        }catch (Exception e){}
    }
    protected void createList(){
        try {
            String loadedFromFile = fileIO.readFromFile(comp_id+"TransactionsSMSList.dat");
            // When the read text contains "nothing", nothing is redrawn and the old list and
            // credit text stay.
            if (!loadedFromFile.contains("nothing")){

                JSONObject jRoot = new JSONObject(loadedFromFile);

                TextView txtTransactionsRemain=(TextView)findViewById(R.id.txtTransactionsRemain);
                String remain= function_class.sep_adad(jRoot.getString("remain"));
                // remain and smsprice must be JSON integers, or the cast throws and the catch
                // skips the whole redraw. The count is integer division, e.g. remain 25000 and
                // smsprice 120 give 208 messages.
                int smsprice=((int) jRoot.get("smsprice"));
                int num=((int) jRoot.get("remain")) / smsprice;
                txtTransactionsRemain.setText("اعتبار: {remain} ریال معادل {num} عدد پیامک"
                        .replace("{remain}",remain).replace("{num}",num+""));

                // getString returns the nested array as text whether data is an array or a string
                // holding one, so both forms parse here.
                JSONArray jData = new JSONArray(jRoot.getString("data"));
                List<Map<String, String>> list = new ArrayList<>();
                for (int i = 0; i < jData.length(); ++i) {
                    JSONObject q = jData.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    map.put("title", q.getString("title"));
                    map.put("date", q.getString("date"));
                    // The sign of amount picks the column: 5000 fills Income with "5000", -300
                    // fills Cost with "-300", and 0 counts as income.
                    if (((int)q.get("amount"))>=0) {
                        map.put("Income", q.getString("amount"));
                        map.put("Cost", "");
                    }
                    else {
                        map.put("Income", "");
                        map.put("Cost", q.getString("amount"));
                    }
                    list.add(map);
                }
                // Keys and view ids are matched by index, so both arrays must keep the same order.
                String[] from = {"title", "date", "Income", "Cost"};
                int[] to = {R.id.TransactionsListTitle, R.id.TransactionsListDate, R.id.TransactionsListSMSIncome, R.id.TransactionsListOutgo};

                SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), list, R.layout.transactions_sms_list_row, from, to);
                ListView lv = ((ListView) findViewById(R.id.lvTransactionList));
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int position, long arg) {
                    }
                });

            }
        }catch (Exception e){}
    }

    public void ShowdPayDialog(){
        String loadedFromFile = fileIO.readFromFile(comp_id+"TransactionsSMSList.dat");
        // Defaults to 1 when there is no cache or it cannot be read, so the shown count then
        // equals the amount.
        int smsprice=1;
        if (!loadedFromFile.contains("nothing")){
            try{
                JSONObject jRoot = new JSONObject(loadedFromFile);
                smsprice=((int) jRoot.get("smsprice"));
            }catch (Exception e){}
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final  View layout = inflater.inflate(R.layout.pay_sms_amount,(ViewGroup) findViewById(R.id.pay_sms_amount_layout_root));
        Rtl_Layout.forceRTLIfSupported(layout);
        final EditText SMSPayAmount = (EditText)layout.findViewById(R.id.SMSPayAmount);
        final TextView SMSnum = (TextView)layout.findViewById(R.id.SMSnum);
        TextView SMSPaytitle = (TextView)layout.findViewById(R.id.SMSPaytitle);
        SMSPaytitle.setText("مبلغ مورد نظر را به ریال وارد کنید:");
        SMSPayAmount.addTextChangedListener(new function_class.MoneyTextWatcher(SMSPayAmount));

        final int finalSmsPrice = smsprice;
        // Runs after MoneyTextWatcher, since watchers are called in the order added. Commas are
        // removed before parsing, e.g. "12,000" with smsprice 120 shows 100; BigInteger keeps long
        // amounts from overflowing.
        SMSPayAmount.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s)
            {
                // An emptied field returns early, so the count keeps its last text.
                if( s==null || s.toString().isEmpty()) return;
                SMSnum.setText("معادل [num] عدد پیامک".replace("[num]",new BigInteger(s.toString().replace(",","")).divide(BigInteger.valueOf(finalSmsPrice))+""));
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });

        builder.setNegativeButton(R.string.btn_cancel_pay_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)  { dialog.dismiss(); }
        });

        builder.setPositiveButton("تائید و پرداخت", new DialogInterface.OnClickListener()                        {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ShowWaiting.show(SMSTransactionsActivity.this);
                        try {
                            JSONObject P = new JSONObject();
                            P.accumulate("comp_id", comp_id);
                            // The amount is sent without commas, the same digits the shown count
                            // was computed from.
                            P.accumulate("amount", SMSPayAmount.getText().toString().replace(",",""));
                            new PayAccept().execute(API_Address.paySMS, P);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });

        builder.setView(layout);
        AlertDialog show= builder.create();
        show.setCanceledOnTouchOutside(true);
        show.show();


    }
    /**
     * Starts a payment; IOException and JSONException become an IsSuccess false reply with a
     * message, shown as a toast.
     */
    private class PayAccept extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {return HTTP_Response.HttpPost((String)params[0],(JSONObject)params[1]);} catch(IOException e) { return "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}"; }
            catch(JSONException e){e.printStackTrace(); return "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";}
        }
        @Override
        protected void onPostExecute(String data) {
            try{
                // Hidden first so the indicator clears even if the reply cannot be parsed.
                ShowWaiting.hide();
                JSONObject jsonResponse = new JSONObject(data);
                boolean answer= (boolean) jsonResponse.get("IsSuccess");
                String values=jsonResponse.getString("Message");
                if (answer){
                    // On success Data must hold a URI, which is opened with ACTION_VIEW; if Data
                    // is missing the JSONException is swallowed and nothing opens.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonResponse.getString("Data")));
                    startActivity(intent);
                }else {
                    Toast.makeText(SMSTransactionsActivity.this.getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
            }
        }
    }
    /**
     * Fetches the latest credit and transactions; failures get the same IsSuccess false shape as
     * in PayAccept.
     */
    private class TransactionsList extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {return HTTP_Response.HttpPost((String)params[0],(JSONObject)params[1]);} catch(IOException e) { return "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}"; }
            catch(JSONException e){e.printStackTrace(); return "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";}
        }

        @Override
        protected void onPostExecute(String data) {
            try{
                // Both indicators are cleared before parsing, so a bad reply does not leave them
                // running.
                pullToRefresh.setRefreshing(false);
                ShowWaiting.hide();
                JSONObject jsonResponse = new JSONObject(data);
                boolean answer= (boolean) jsonResponse.get("IsSuccess");
                String values=jsonResponse.getString("Message");
                if (answer){
                    // Data is saved as text and must be the object createList expects, with
                    // remain, smsprice and data.
                    fileIO.writeText(comp_id+"TransactionsSMSList.dat",jsonResponse.getString("Data"));
                    createList();
                }else {
                    Toast.makeText(SMSTransactionsActivity.this.getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
            }
        }
    }
}
