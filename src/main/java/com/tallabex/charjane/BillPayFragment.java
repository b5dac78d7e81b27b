/*
 * Lists payment items from a payment endpoint, drawing them from a cached copy in PaymentData.dat.
 * onCreate starts the request before any view exists, and onCreateView draws whatever the cache
 * holds. When the request succeeds, the task overwrites the cache and redraws, and pull-to-refresh
 * repeats the request. Each row shows the company, the title with month name and year, the sum of
 * two amounts, and block and unit. A row is marked overdue when its month is before the current
 * Iranian month.
 */
package com.tallabex.charjane;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of bill payments.
 */
public class BillPayFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    android.widget.ListView listBill;
    SwipeRefreshLayout pullToRefresh;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BillPayFragment() {
    }

    @SuppressWarnings("unused")
    public static BillPayFragment newInstance(int columnCount) {
        BillPayFragment fragment = new BillPayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // The request starts before onCreateView has run; onPostExecute depends on views created
        // there.
        get_charge();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_pay_list, container, false);
        listBill = (android.widget.ListView) view.findViewById(R.id.Pay_list);
        // Draws the cached data at once. If the file is missing or invalid, the catch in
        // refresh_list leaves the list empty until a response arrives.
        refresh_list();
        pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get_charge();
            }
        });
        return view;
    }
    private void get_charge(){
        JSONObject jsonParam = new JSONObject();
        try{
            // Every request sends this fixed company id together with all_cm set to 1.
            String comp_id = "E659995F-7D37-4E34-A97D-74144A58185B";
            jsonParam.accumulate("comp_id",comp_id);
            jsonParam.accumulate("all_cm",1);
            new HTTPAsyncTask().execute(API_Address.Payment,jsonParam);
        }catch (Exception ex){

        }

    }
    private void refresh_list(){
        try{
            CalendarTool cal = new CalendarTool();
            String res = fileIO.readFromFile("PaymentData.dat");
            JSONObject jsonObject = new JSONObject(res);
            // Both payment_sum and payment_list must be present in the cache. A missing key
            // throws, and nothing is drawn.
            JSONObject jo = jsonObject.getJSONObject("payment_sum");
            JSONArray jsonArray = jsonObject.getJSONArray("payment_list");


            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            String[] month_name = {"فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور",
                    "مهر","آبان","آذر","دی","بهمن","اسفند"};
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo1 = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("compname", jo1.getString("comp_name"));
                // month must be a JSON integer from 1 to 12. A value outside that range throws,
                // and the catch drops the whole list, not just this row.
                map.put("onvan", jo1.getString("title") + " " + month_name[(Integer) jo1.get("month") -1] + " " + jo1.getString("year"));
                int month = (Integer) jo1.get("month");
                int year = (Integer) jo1.get("year");
                // Months counted from the start of 1395 to compare against today
                int pay_month = (year -1395)*12 + month;
                int now_month = (cal.getIranianMonth() + ((cal.getIranianYear()-1395) * 12));
                if(now_month > pay_month){
                    map.put("vaziat", "معوقه");
                }
                else{
                    map.put("vaziat","");
                }
                // bede and jarime are parsed as int and added. A non-numeric string throws and
                // drops the whole list, and a sum beyond int range wraps around.
                int SumPay = Integer.parseInt(jo1.getString("bede"))+Integer.parseInt(jo1.getString("jarime"));
                String SumPay_str = function_class.sep_adad(""+SumPay);
                map.put("amount", SumPay_str);
                String str_blck_umt= jo1.getString("block")+" "+jo1.getString("unit");
                map.put("blockunit", str_blck_umt);
                list.add(map);

            }
            ListAdapter adapter = new SimpleAdapter(this.getContext(), list, R.layout.pay_list_layout_, new String[]{
                    "compname", "onvan","amount", "blockunit","vaziat"},
                    new int[]{R.id.txtpayList_compname_, R.id.txtpayList_onvanname_, R.id.txtpayList_amount_pay_, R.id.txtpayList_blockunit_, R.id.txtpayList_vaziat_});
            listBill.setAdapter(adapter);
            listBill.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent,View view,int position,long id){

                }
            });
        }catch (Exception ex){
            return;
        }
    }
    private class HTTPAsyncTask extends AsyncTask<Object, Void, String> {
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
                result = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException e) {
                result = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // pullToRefresh is assigned only in onCreateView. If the response arrives before
                // that, this line throws, the catch returns, and the data is neither saved nor
                // shown.
                pullToRefresh.setRefreshing(false);
                JSONObject resultJson = new JSONObject(result);
                boolean success = (Boolean) resultJson.get("result");
                String values = resultJson.getString("values");
                if (success) {
                    // On success, values carries the payment JSON itself, saved for refresh_list
                    // to read. On failure, it carries the message shown in the toast.
                    fileIO.writeText("PaymentData.dat",values);
                    refresh_list();
                } else {
                    Toast.makeText(getContext(),values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                return;
            }

            return;
        }

    }
}
