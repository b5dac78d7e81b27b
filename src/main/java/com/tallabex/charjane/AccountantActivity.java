/*
 * Shows the accounting report for the selected complex: income and cost totals, a balance, and a
 * list of transactions that can be filtered by type. Report posts the complex id and the date
 * range to the income endpoint. GetReport saves the returned Data in a per-complex cache file, and
 * LoadList parses that file into AccList. CreateList then filters AccList by rdtyp into List_ and
 * binds List_ to the ListView. Adding, editing and deleting all go through AddTransactions, whose
 * success calls Report, so each change ends with a new fetch and redraw.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class AccountantActivity extends AppCompatActivity {
    /**
     * StartDate and EndDate hold the report range as year/month/day strings from CalendarTool's
     * Iranian date; onCreate sets them to the current month and the filter dialog replaces them.
     * comp_id selects the complex in every request and prefixes the cache file name.
     */
    String StartDate = "", EndDate = "", comp_id = "";
    /**
     * Every row of the cached report, with each field kept as the raw string from the JSON.
     */
    List<HashMap<String, String>> AccList = new ArrayList<HashMap<String, String>>();
    /**
     * Rows currently shown, with amounts formatted for display; its positions match the ListView
     * positions, which the click handlers and both transaction dialogs index by.
     */
    ArrayList<HashMap<String, String>> List_ = new ArrayList<HashMap<String, String>>();
    TextView txtAccIncome, txtAccCost, txtAccAmount, txtAccSum;
    /**
     * rdtyp is the list filter: 1 for income rows, 2 for cost rows, 3 for rows of any type.
     * Transactionsrdtyp is the type a new transaction is saved with; it is kept between dialogs,
     * so the add dialog opens on the last chosen type.
     */
    int rdtyp = 3, Transactionsrdtyp = 1;
    String CurrentDate = "";
    /**
     * Cleared by a long click and set back to true by ShowDeleteDialog or by the non-deletable
     * branch; while false, tapping an editable row opens the read-only dialog instead of the edit
     * form.
     */
    boolean delOrEdit = true;
    SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountant);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());

        CalendarTool cal = new CalendarTool();
        int year = cal.getIranianYear();
        int month = cal.getIranianMonth();
        int day = cal.getIranianDay();
        // The month is zero-padded to two digits, so month 7 gives "07" and month 11 stays "11".
        // The range runs from day 01 to the last day of the month, as given by
        // function_class.LastDayOfMonth.
        StartDate = year + "/" + (month >= 10 ? month + "" : "0" + month) + "/01";
        EndDate = year + "/" + (month >= 10 ? month + "" : "0" + month) + "/" + function_class.LastDayOfMonth(year, month);
        // The day is padded the same way. CurrentDate is the default date of a new transaction and
        // the date sent with a delete.
        CurrentDate = year + "/" + (month >= 10 ? month + "" : "0" + month) + "/" + (day >= 10 ? day + "" : "0" + day);

        // The selected complex id is read from a file and trimmed before use, because it is also
        // part of the cache file name and of every request.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        setTitle("حسابداری:" + ComplexSelect.CurrentCompName(comp_id));

        txtAccIncome = (TextView) findViewById(R.id.txtAccIncome);
        txtAccCost = (TextView) findViewById(R.id.txtAccCost);
        txtAccAmount = (TextView) findViewById(R.id.txtAccAmount);
        txtAccSum = (TextView) findViewById(R.id.txtAccSum);


        // A change of filter only re-filters the rows already in AccList through CreateList; it
        // sends no new request.
        RadioGroup rdgrp = (RadioGroup) findViewById(R.id.rdAccountantFilter);
        rdgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdIncomeAccountantFilter) {
                    rdtyp = 1;
                } else if (checkedId == R.id.rdCostAccountantFilter)
                    rdtyp = 2;
                else if (checkedId == R.id.rdAllAccountantFilter)
                    rdtyp = 3;
                CreateList();
            }
        });
        // Shows the last cached report at once. Report then fetches fresh data, and GetReport
        // writes it to the cache and calls LoadList again.
        LoadList();
        Report();

        // GetReport.onPostExecute stops this spinner, so a pull always ends when the report reply
        // arrives.
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Report();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.return_button, menu);
        // The return, add and filter buttons come from three separate menu resources, all inflated
        // into the same menu.
        getMenuInflater().inflate(R.menu.pluse_button, menu);
        getMenuInflater().inflate(R.menu.filter_button, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_return:
                // Return consumes the event. Filter and add fall through to the superclass call
                // after opening their dialogs.
                finish();
                return true;
            case R.id.action_filter:
                ShowdFilterDialog();
                break;
            case R.id.action_pluse:
                // An index of -1 and an empty id tell ShowdDialogAddTransactions to open in add
                // mode rather than edit mode.
                ShowdDialogAddTransactions(-1, "");
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    public void ShowdFilterDialog() {
        // Builds the date-range dialog with the current StartDate and EndDate filled in.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = (LayoutInflater) this.getSystemService(
                this.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = factory.inflate(R.layout.reportfilter,
                (ViewGroup) findViewById(R.id.report_filter_inflate_layout_root));
        Rtl_Layout.forceRTLIfSupported(alertLayout);
        final EditText FromDate = (EditText) alertLayout.findViewById(R.id.txtFromDateAccountantFilter);
        final EditText ToDate = (EditText) alertLayout.findViewById(R.id.txtToDateAccountantFilter);
        FromDate.setText(StartDate);
        ToDate.setText(EndDate);
        FromDate.addTextChangedListener(function_class.DateTextWatcher(FromDate));
        ToDate.addTextChangedListener(function_class.DateTextWatcher(ToDate));
        builder.setNegativeButton(R.string.btn_cancel_pay_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("تایید",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The report is fetched again only when at least one date changed, so
                        // confirming unchanged dates sends no request.
                        if (!StartDate.equals(FromDate.getText().toString()) || !EndDate.equals(ToDate.getText().toString())) {
                            StartDate = FromDate.getText().toString();
                            EndDate = ToDate.getText().toString();
                            Report();

                        }
                        dialog.dismiss();
                    }
                });
        builder.setView(alertLayout);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void Report() {
        // The waiting indicator shown here is hidden in GetReport.onPostExecute. The request body
        // is {comp_id, az, ta}, where az and ta are the start and end dates.
        ShowWaiting.show(this);
        try {
            JSONObject data = new JSONObject();
            data.accumulate("comp_id", comp_id);
            data.accumulate("az", StartDate);
            data.accumulate("ta", EndDate);
            new GetReport().execute(API_Address.income, data);
        } catch (Exception e) {
        }
    }

    protected void LoadList() {
        // Fills AccList and the three total views from the cache file. The file must hold an
        // object whose "sum_income_amount" is a JSON string containing an object with "income" and
        // "cost", and whose "income_Items" is a JSON string containing an array of rows. A parse
        // failure ends the method early, so CreateList is not reached for that load.
        try {
            // AccList is cleared first, so a reload replaces the rows instead of appending to
            // them.
            AccList.clear();
            String accountant = fileIO.readFromFile(comp_id + "_accountant.dat");
            // A file containing "nothing" is taken as having no report. AccList stays empty, and
            // the totals and the ListView are emptied below.
            if (!accountant.contains("nothing")) {
                JSONObject mainObject = new JSONObject(accountant);
                // sum_income_amount is read as a string and parsed a second time; income_Items at
                // the array step below is handled the same way.
                JSONObject incomeSum = new JSONObject(mainObject.getString("sum_income_amount"));
                txtAccIncome.setText("درآمد: " + function_class.sep_adad(incomeSum.getString("income")));
                txtAccCost.setText("هزینه: " + function_class.sep_adad(incomeSum.getString("cost")));
                // The balance is income minus cost, for example 5000 and 1200 give 3800. Both
                // values must be plain integer strings for parseLong.
                txtAccAmount.setText("مانده حساب: " + function_class.sep_adad(Long.parseLong(incomeSum.getString("income")) - Long.parseLong(incomeSum.getString("cost")) + ""));

                JSONArray requests = new JSONArray(mainObject.getString("income_Items"));
                for (int i = 0; i < requests.length(); i++) {
                    // Each row must have all fourteen keys; getString throws on a missing key,
                    // which stops the load at that row.
                    JSONObject row = requests.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", row.getString("id"));
                    map.put("title", row.getString("title"));
                    map.put("pay_date", row.getString("pay_date"));
                    map.put("pay", row.getString("pay"));
                    map.put("reciving", row.getString("reciving"));
                    map.put("editable", row.getString("editable"));
                    map.put("typ", row.getString("typ"));
                    map.put("block_name", row.getString("block_name"));
                    map.put("unit_name", row.getString("unit_name"));
                    map.put("famili", row.getString("famili"));
                    map.put("name", row.getString("name"));
                    map.put("fa_pay_date", row.getString("fa_pay_date"));
                    map.put("fa_charge_date", row.getString("fa_charge_date"));
                    map.put("Mobile", row.getString("Mobile"));
                    AccList.add(map);
                }
                CreateList();
            } else {
                txtAccIncome.setText("");
                txtAccCost.setText("");
                txtAccAmount.setText("");
                CreateList();
            }
        } catch (Exception ex) {
        }
    }

    private void CreateList() {
        // Rows pass when their typ equals rdtyp, or always when rdtyp is 3. A pay or reciving of
        // "0" is shown as an empty cell, and other amounts go through sep_adad. Caption joins the
        // title and the unit name.
        List_.clear();
        long sum = 0;
        for (int i = 0; i < AccList.size(); i++) {
            if (AccList.get(i).get("typ").equals(rdtyp + "") || rdtyp == 3) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", AccList.get(i).get("id"));
                map.put("title", AccList.get(i).get("title"));
                map.put("pay_date", AccList.get(i).get("pay_date"));
                map.put("pay", AccList.get(i).get("pay").equals("0") ? "" : function_class.sep_adad(AccList.get(i).get("pay")));
                map.put("reciving", AccList.get(i).get("reciving").equals("0") ? "" : function_class.sep_adad(AccList.get(i).get("reciving")));
                map.put("editable", AccList.get(i).get("editable"));
                map.put("typ", AccList.get(i).get("typ"));
                map.put("block_name", AccList.get(i).get("block_name"));
                map.put("unit_name", AccList.get(i).get("unit_name"));
                map.put("famili", AccList.get(i).get("famili"));
                map.put("name", AccList.get(i).get("name"));
                map.put("fa_pay_date", AccList.get(i).get("fa_pay_date"));
                map.put("fa_charge_date", AccList.get(i).get("fa_charge_date"));
                map.put("Mobile", AccList.get(i).get("Mobile"));
                map.put("Caption", AccList.get(i).get("title") + " " + AccList.get(i).get("unit_name"));
                List_.add(map);
                // The sum uses the raw AccList strings, not the formatted ones, and adds pay minus
                // reciving for each shown row. For example, a row with pay 5000 and one with
                // reciving 1200 give 3800. Both values must parse as longs.
                sum = sum + (Long.parseLong(AccList.get(i).get("pay")) - Long.parseLong(AccList.get(i).get("reciving")));

            }
        }
        String[] from = {"Caption", "fa_pay_date", "pay", "reciving"};
        int[] to = {R.id.AccountantListTitle, R.id.AccountantListDate, R.id.AccountantListSMSIncome, R.id.AccountantListOutgo};
        // A new adapter is built on every call. It maps the four List_ keys to the four row views
        // of accountant_list_row.
        SimpleAdapter ADA = new SimpleAdapter(this.getBaseContext(), List_, R.layout.accountant_list_row, from, to);
        txtAccSum.setText("جمع: " + function_class.sep_adad(sum + ""));
        ListView lv = (ListView) findViewById(R.id.lvAccList);
        lv.setAdapter(ADA);

        // The listeners are set again on each call and read List_ only when a row is clicked, so
        // they always see the latest filtered rows.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Only rows whose editable is "1" open the edit form. Any other row opens the
                // read-only dialog and a toast saying it can't be edited.
                if (List_.get(position).get("editable").equals("1") && delOrEdit)
                    ShowdDialogAddTransactions(position, List_.get(position).get("id"));
                else {
                    ShowViewTransactionsDialog(position);
                    Toast.makeText(getBaseContext(), "این تراکنش امکان ویرایش ندارد", Toast.LENGTH_LONG).show();
                }
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long click. Rows that are not editable only get a toast,
            // and the flag is restored at once.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                delOrEdit = false;
                if (List_.get(position).get("editable").equals("1"))
                    ShowDeleteDialog("اخطار", "این تراکنش حذف می شود\n آیا اطمینان دارید؟", List_.get(position).get("id"));
                else {
                    Toast.makeText(getBaseContext(), "این تراکنش امکان حذف ندارد", Toast.LENGTH_LONG).show();
                    delOrEdit = true;
                }
                return true;
            }
        });

    }

    //----------------------------------------------------------- Show Dialog AddTransactions-------------------------------------------------
    public void ShowdDialogAddTransactions(final int index, final String id) {
        // Opens one form for both adding and editing. In edit mode index points into List_ and id
        // is the row's server id. The save button sends id as EditId, so an empty id creates a row
        // and a non-empty id updates one; the request goes through AddTransactions.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory1 = (LayoutInflater) this.getSystemService(
                this.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = factory1.inflate(R.layout.add_transactions_acc,
                (ViewGroup) findViewById(R.id.AddTransactionsAccInflate_layout_root));
        Rtl_Layout.forceRTLIfSupported(alertLayout);
        final EditText AddTransactionsAccTitle = (EditText) alertLayout.findViewById(R.id.AddTransactionsAccTitle);
        final EditText AddTransactionsAccDate = (EditText) alertLayout.findViewById(R.id.AddTransactionsAccDate);
        final EditText AddTransactionsAccamount = (EditText) alertLayout.findViewById(R.id.AddTransactionsAccamount);
        TextView AddTransactionsAccBlockUnit = (TextView) alertLayout.findViewById(R.id.AddTransactionsAccBlockUnit);
        TextView AddTransactionsAccName = (TextView) alertLayout.findViewById(R.id.AddTransactionsAccName);
        TextView AddTransactionsAccMobile = (TextView) alertLayout.findViewById(R.id.AddTransactionsAccMobile);
        TextView AddTransactionsCaption = (TextView) alertLayout.findViewById(R.id.TransactionsAccCaption);
        // An edited row keeps its own type.
        final int rowTyp = index != -1 ? Integer.parseInt(List_.get(index).get("typ")) : 0;
        // In edit mode the fields are filled from List_, which holds sep_adad-formatted amounts.
        // The amount shown comes from pay for type 1 and from reciving otherwise.
        if (index != -1) {
            AddTransactionsCaption.setText("ویرایش تراکنش ");
            LinearLayout rdgrp = (LinearLayout) alertLayout.findViewById(R.id.rdAddTransactionsAccLayout);
            // The type radio group is hidden when editing, and the row's own type is saved.
            rdgrp.setVisibility(View.GONE);
            AddTransactionsAccTitle.setText(List_.get(index).get("title"));
            AddTransactionsAccDate.setText(List_.get(index).get("fa_pay_date"));
            AddTransactionsAccamount.setText(List_.get(index).get("typ").equals("1") ? List_.get(index).get("pay") : List_.get(index).get("reciving"));
            AddTransactionsAccBlockUnit.setText(List_.get(index).get("unit_name") + " " + List_.get(index).get("block_name"));
            AddTransactionsAccName.setText(List_.get(index).get("name") + " " + List_.get(index).get("famili"));
            AddTransactionsAccMobile.setText(List_.get(index).get("Mobile"));
            // The delete button is added only in edit mode. It opens the confirmation dialog for
            // the same row id and closes this form.
            builder.setNeutralButton("حذف تراکنش", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ShowDeleteDialog("اخطار", "این تراکنش حذف می شود\nآیا اطمینان دارید؟", List_.get(index).get("id"));
                    dialog.dismiss();
                }
            });
        } else
            AddTransactionsAccDate.setText(CurrentDate);

        RadioGroup rdgrp = (RadioGroup) alertLayout.findViewById(R.id.rdAddTransactionsAcc);
        RadioButton rdIncomeAddTransactionsAcc = (RadioButton) alertLayout.findViewById(R.id.rdIncomeAddTransactionsAcc);
        RadioButton rdCostAddTransactionsAcc = (RadioButton) alertLayout.findViewById(R.id.rdCostAddTransactionsAcc);
        // The type radio buttons mirror Transactionsrdtyp. In edit mode the group is hidden, so
        // the buttons have no effect on an edit.
        if (Transactionsrdtyp == 1) {
            rdIncomeAddTransactionsAcc.setChecked(true);
            rdCostAddTransactionsAcc.setChecked(false);
        } else {
            rdIncomeAddTransactionsAcc.setChecked(false);
            rdCostAddTransactionsAcc.setChecked(true);
        }
        AddTransactionsAccDate.addTextChangedListener(function_class.DateTextWatcher(AddTransactionsAccDate));
        AddTransactionsAccamount.addTextChangedListener(new function_class.MoneyTextWatcher(AddTransactionsAccamount));
        // The chosen type is stored in the activity field, not in the dialog, so the next add
        // dialog starts from it.
        rdgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdIncomeAddTransactionsAcc) {
                    Transactionsrdtyp = 1;
                } else if (checkedId == R.id.rdCostAddTransactionsAcc)
                    Transactionsrdtyp = 2;
            }
        });

        builder.setNegativeButton(R.string.btn_cancel_pay_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("ذخیره تراکنش",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The waiting indicator is hidden in AddTransactions.onPostExecute.
                        ShowWaiting.show(AccountantActivity.this);
                        try {
                            // For a new row the list filter is switched to all. Through the filter
                            // listener this sets rdtyp to 3 and redraws, so the added row is
                            // listed whatever its type.
                            if (id.isEmpty()) ((RadioGroup) findViewById(R.id.rdAccountantFilter)).check(R.id.rdAllAccountantFilter);
                            JSONObject data = new JSONObject();
                            data.accumulate("comp_id", comp_id);
                            data.accumulate("date", AddTransactionsAccDate.getText().toString());
                            data.accumulate("amount", AddTransactionsAccamount.getText().toString());
                            // A new row is saved with the type chosen in the radio group. An
                            // edited row is saved with rowTyp, taken from List_ before the dialog
                            // opened.
                            data.accumulate("typ", id.isEmpty() ? Transactionsrdtyp : rowTyp);
                            data.accumulate("title", AddTransactionsAccTitle.getText().toString());
                            data.accumulate("EditId", id);
                            new AddTransactions().execute(API_Address.AddTransactions, data);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
        builder.setView(alertLayout);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    //----------------------------Show Dialog View Transactions------------------------------------
    public void ShowViewTransactionsDialog(int index) {
        // Read-only view of one List_ row, opened for rows that can't be edited. It uses the same
        // field mapping as the edit form and has only a close button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory1 = (LayoutInflater) this.getSystemService(
                this.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = factory1.inflate(R.layout.view_transactions_acc,
                (ViewGroup) findViewById(R.id.ViewTransactionsAccInflate_layout_root));
        Rtl_Layout.forceRTLIfSupported(alertLayout);
        TextView ViewTransactionsAccTitle = (TextView) alertLayout.findViewById(R.id.ViewTransactionsAccTitle);
        TextView ViewTransactionsAccDate = (TextView) alertLayout.findViewById(R.id.ViewTransactionsAccDate);
        TextView ViewTransactionsAccamount = (TextView) alertLayout.findViewById(R.id.ViewTransactionsAccAmount);
        TextView ViewTransactionsAccBlockUnit = (TextView) alertLayout.findViewById(R.id.ViewTransactionsAccBlockUnit);
        TextView ViewTransactionsAccName = (TextView) alertLayout.findViewById(R.id.ViewTransactionsAccName);
        TextView ViewTransactionsAccMobile = (TextView) alertLayout.findViewById(R.id.ViewTransactionsAccMobile);

        ViewTransactionsAccTitle.setText(List_.get(index).get("title"));
        ViewTransactionsAccDate.setText(List_.get(index).get("fa_pay_date"));
        // Type 1 rows show their pay amount; every other type shows reciving.
        ViewTransactionsAccamount.setText(List_.get(index).get("typ").equals("1") ? List_.get(index).get("pay") : List_.get(index).get("reciving"));
        ViewTransactionsAccBlockUnit.setText(List_.get(index).get("unit_name") + " " + List_.get(index).get("block_name"));
        ViewTransactionsAccName.setText(List_.get(index).get("name") + " " + List_.get(index).get("famili"));
        ViewTransactionsAccMobile.setText(List_.get(index).get("Mobile"));

        builder.setNegativeButton(R.string.btn_cancel_pay_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setView(alertLayout);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    //----------------------------------- Dialg Delete Record------------------------------------------------
    public void ShowDeleteDialog(String Caption, String Message, final String id) {
        // Asks for confirmation before a delete. Confirming posts DeleteId to the same
        // AddTransactions endpoint used for saving, together with CurrentDate and an amount of
        // "0".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater factory1 = (LayoutInflater) this.getSystemService(
                this.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = factory1.inflate(R.layout.alert_dialog,
                (ViewGroup) findViewById(R.id.Alert_Dialog_layout_root));
        Rtl_Layout.forceRTLIfSupported(alertLayout);
        TextView txtalertcaption = (TextView) alertLayout.findViewById(R.id.txtalertcaption);
        TextView txtalertMessage = (TextView) alertLayout.findViewById(R.id.txtalertMessage);

        txtalertcaption.setText(Caption);
        txtalertMessage.setText(Message);

        builder.setNegativeButton(R.string.btn_cancel_pay_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("حذف تراکنش",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ShowWaiting.show(AccountantActivity.this);
                            JSONObject data = new JSONObject();
                            data.accumulate("comp_id", comp_id);
                            data.accumulate("DeleteId", id);
                            data.accumulate("date", CurrentDate);
                            data.accumulate("amount", "0");
                            new AddTransactions().execute(API_Address.AddTransactions, data);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
        builder.setView(alertLayout);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // The flag is restored as soon as the dialog is shown, not when it is closed, so the next
        // tap on a row behaves normally whichever button is pressed.
        delOrEdit = true;
    }


    private class AddTransactions extends AsyncTask<Object, Void, String> {
        /**
         * Runs the POST off the main thread. JSON and I/O failures become a reply with IsSuccess
         * false and a message, in the same shape onPostExecute reads from the server.
         */
        protected String doInBackground(Object... params) {
            String result;
            try {
                result = HTTP_Response.HttpPost((String) params[0], ((JSONObject) params[1]));
            } catch (JSONException ex) {
                ex.printStackTrace();
                result = "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            } catch (IOException ex) {
                result = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                ShowWaiting.hide();
                // IsSuccess must be a JSON boolean for the cast to succeed. On success the
                // server's Data text is shown as a toast, and Report reloads the list so the
                // change appears.
                JSONObject JO = new JSONObject(result);
                boolean IsSuccess = (boolean) JO.get("IsSuccess");
                String Message = JO.getString("Message");
                if (IsSuccess) {
                    String Data = JO.getString("Data");
                    Toast.makeText(getBaseContext(), Data, Toast.LENGTH_LONG).show();
                    Report();
                } else
                    Toast.makeText(getBaseContext(), Message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Fetches the report, stores its "Data" in the per-complex cache file, then redraws from that
     * file through LoadList.
     */
    private class GetReport extends AsyncTask<Object, Void, String> {
        /**
         * Same request handling as AddTransactions, aimed at the report endpoint passed in by
         * Report.
         */
        protected String doInBackground(Object... params) {
            String result;
            try {
                result = HTTP_Response.HttpPost((String) params[0], ((JSONObject) params[1]));
            } catch (JSONException ex) {
                ex.printStackTrace();
                result = "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            } catch (IOException ex) {
                result = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The spinner and the waiting indicator are cleared before the reply is parsed, so
                // a reply that fails to parse still leaves neither running.
                pullToRefresh.setRefreshing(false);
                ShowWaiting.hide();
                JSONObject JO = new JSONObject(result);
                boolean IsSuccess = (boolean) JO.get("IsSuccess");
                String Message = JO.getString("Message");
                if (IsSuccess) {
                    String Data = JO.getString("Data");
                    // Data is written to the cache before LoadList runs, because LoadList reads
                    // the file and not the reply. The same file is shown first on the next
                    // onCreate; on a failed reply it is left unchanged and only the message is
                    // shown.
                    fileIO.writeText(comp_id + "_accountant.dat", Data);
                    LoadList();
                } else
                    Toast.makeText(getBaseContext(), Message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
    }
}
