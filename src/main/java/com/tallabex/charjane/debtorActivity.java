/*
 * Lists the debtors of the complex whose id is stored in CompIdSelected.dat, drawing everything
 * from cached JSON files named after comp_id. onCreate reads comp_id, wires the member/month radio
 * toggle, the block spinner and a debounced search box, and then starts the debtorlist task, which
 * posts comp_id to the server. On success the task writes <comp_id>_debtor_list.dat, allList
 * flattens it into <comp_id>_debtor_list_All.dat, and debtor_Members_createlist redraws. The list
 * shows either per-member rows filtered by BlockId and txtsearch, or twelve monthly totals. The
 * options menu renders the member table to an image to save or share, or asks the server to text
 * every debtor.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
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

/**
 * Holds the filter state shared by the UI listeners, the debounce runnable and the async tasks;
 * all of them run on the main thread.
 */
public class debtorActivity extends AppCompatActivity {
    SwipeRefreshLayout pullToRefresh;
    TextView txt_sum;
    private ImageView img1, img2;
    /**
     * Rows of the monthly view; its item click reads year and month by position, so it must stay
     * in step with the adapter built from it.
     */
    ArrayList<HashMap<String, String>> date_list = new ArrayList<>();
    /**
     * comp_id prefixes every cache file name read or written here, so it must be set before any
     * list or task runs.
     */
    String comp_id = "", comp_name = "";
    /**
     * 0 selects the per-member view and 1 the twelve-month view; onStart and the refresh task
     * redraw with whatever value it holds.
     */
    int rdtyp = 0;
    /**
     * Walks the view tree depth first and gives each TextView the asset font, loading the Typeface
     * again for each one. Only children present at call time are visited.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "font/iran_sans_mobile_fa_number.ttf"));
            }
        } catch (Exception e) {
            // A failure in one call shows a toast and ends that call's walk, but the caller's loop
            // carries on with the remaining siblings.
            Toast.makeText(getBaseContext(), "Err", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debtor);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        // Trimmed so that whitespace around the stored id does not end up inside the cache file
        // names built from it.
        comp_id = fileIO.readFromFile("CompIdSelected.dat").trim();
        comp_name = ComplexSelect.CurrentCompName(comp_id);
        final LinearLayout lnd = (LinearLayout) findViewById(R.id.debtorBlockListName);
        final LinearLayout lns = (LinearLayout) findViewById(R.id.debtorSearchText);
        txt_sum = (TextView) findViewById(R.id.debtor_sum_bede);
        RadioGroup rgmember = (RadioGroup) findViewById(R.id.rddebtormonth_member);
        // Monthly totals ignore BlockId and txtsearch, so the block and search panels are hidden
        // in month mode and shown again in member mode.
        rgmember.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rddebtormember) {
                    rdtyp = 0;
                    lnd.setVisibility(View.VISIBLE);
                    lns.setVisibility(View.VISIBLE);
                }

                if (checkedId == R.id.rddebtormonth) {
                    rdtyp = 1;
                    lnd.setVisibility(View.GONE);
                    lns.setVisibility(View.GONE);
                }

                debtor_Members_createlist(rdtyp);
            }
        });
        // Builds the spinner before the first list is drawn; a Spinner normally reports its
        // initial selection, which sets BlockId and redraws the member list.
        Block_list();
        final EditText txtSearch = (EditText) findViewById(R.id.txtSearch_inDebtor);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The CharSequence is copied into a String before
                // function_class.replace_persian_number rewrites it for matching.
                txtsearch = "";
                txtsearch = txtsearch + s;
                txtsearch = function_class.replace_persian_number(txtsearch);

                // restart the delay so the list is rebuilt once typing pauses
                handler.removeCallbacks(runnable);
                // Typing three letters within a second cancels two pending runs, so the list is
                // rebuilt once, one second after the last key. The runnable always draws the
                // member view, the only mode in which the search box is visible.
                handler.postDelayed(runnable, 1000);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final Button btnSave = (Button) findViewById(R.id.btnSaveDebtorReport);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        final Button btnShare = (Button) findViewById(R.id.btnShareDebtorReport);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The request runs in the background, so the next line first draws whatever the cache
        // files held from an earlier run; the task's onPostExecute redraws once fresh data is
        // saved.
        refresh_debtor_members_list();
        debtor_Members_createlist(rdtyp);

        // pull and refresh view
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        // The refresh spinner is stopped in the onPostExecute of debtorlist and of SendToAllSMS.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_debtor_members_list();
            }
        });
    }
    /**
     * Builds the table that function_class.ReportImage renders. The first row holds five numbers,
     * one per column, and the second holds the column headings. Then comes one row per debtor and
     * a final total row. Debtors with sum_bede of "1200" and "300" give a total of 1500, passed
     * through sep_adad.
     */
    private ArrayList<String[]> list_member_Report() {
        String jResult;
        long sum = 0;
        jResult = fileIO.readFromFile(comp_id + "_debtor_list.dat");
        ArrayList<String[]> list = new ArrayList<>();
        // Any file text containing "nothing" counts as no data, and an empty list is returned.
        if (!jResult.contains("nothing")) {
            try {
                JSONArray jArray = new JSONArray(jResult);
                list.add(new String[]{"100", "150", "500", "350", "300"});
                list.add(new String[]{"ردیف", "واحد", "نام و نام خانوادگی", "تلفن", "بدهی"});
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    // A non-numeric sum_bede throws here, and the catch below returns the rows
                    // built so far, without a total row.
                    sum += Integer.parseInt(jObj.getString("sum_bede"));
                    // The unit column shows unit_name when typ_ is "1" and unit_code otherwise.
                    list.add(new String[]{(i + 1) + "", jObj.getString((jObj.getString("typ_").equals("1")) ? "unit_name" : "unit_code")
                            , jObj.getString("name") + " " + jObj.getString("famili"), jObj.getString("phonnumber"), function_class.sep_adad(jObj.getString("sum_bede"))});
                }
                list.add(new String[]{"", "", "جمع کل", "", function_class.sep_adad(sum + "")});
            } catch (Exception e) {
            }
        }
        return list;
    }
    /**
     * Redraws each time the activity becomes visible, for example after returning from
     * DebtorBillActivity or MonthDebtorActivity, so the list reflects the current cache files.
     */
    @Override
    protected void onStart() {
        debtor_Members_createlist(rdtyp);
        super.onStart();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.return_button, menu);
        getMenuInflater().inflate(R.menu.sms_button, menu);
        getMenuInflater().inflate(R.menu.share_button, menu);
        return true;
    }
    /**
     * The return action finishes the activity, SMS asks for confirmation, and share opens a popup
     * anchored at the save button. The SMS and share branches fall through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_return) {
            finish();
            return true;
        } else if (id == R.id.action_SMS) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                // The waiting indicator shown here is hidden in
                                // SendToAllSMS.onPostExecute, which runs on every path where the
                                // task completes.
                                ShowWaiting.show(debtorActivity.this);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.accumulate("comp_id", comp_id);
                                // Only the positive button sends the request; the body carries
                                // nothing but comp_id.
                                new SendToAllSMS().execute(API_Address.SendToAllSMS, jsonObject);
                            } catch (Exception ex) {
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("به همه بدهکاران پیامک ارسال می شود\nآیا اطمینان دارید؟")
                    .setPositiveButton("ارسال پیامک", dialogClickListener)
                    .setNegativeButton("انصراف", dialogClickListener).show();

        } else if (id == R.id.action_share) {
            Button btn = (Button) findViewById(R.id.btnSaveDebtorReport);
            PopupMenu popup = new PopupMenu(debtorActivity.this, btn);
            popup.getMenuInflater().inflate(R.menu.share_list, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Nests the report three levels deep, as content → TopList (title table,
                    // member table) → rows. The title table's first row holds three numbers, and
                    // its second row puts comp_name in the middle column.
                    if (item.getItemId() == R.id.action_menu_repostSave) {
                        try {
                            final ArrayList<String[]> TopTitleLists = new ArrayList<>();
                            TopTitleLists.add(new String[]{"550", "300", "550"});
                            TopTitleLists.add(new String[]{"", comp_name, ""});
                            final ArrayList<ArrayList<String[]>> TopList = new ArrayList<>();
                            TopList.add(TopTitleLists);
                            TopList.add(list_member_Report());

                            final ArrayList<ArrayList<ArrayList<String[]>>> content = new ArrayList<>();
                            content.add(TopList);
                            final Bitmap myBitmap = function_class.ReportImage(content);
                            // insertImage returns null when the gallery write fails, and the toast
                            // reports either that failure or the returned URI string.
                            String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, "sharjane", "sharjaneimage");
                            Toast.makeText(getBaseContext(), imageUrl == null ? "تصویر در گالری ذخیره نشد" : "تصویر در آدرس " + imageUrl + " در گالری ذخیره شد", Toast.LENGTH_LONG).show();
                            function_class.ShowReportImage(myBitmap, getWindow().getDecorView());
                        } catch (Exception ex) {
                            // Any failure while building or saving the image is only logged, so
                            // the user sees no message.
                            Log.i("Err ", ex.getMessage());
                        }
                    } else if (item.getItemId() == R.id.action_menu_reportShare) {
                        final ArrayList<String[]> TopTitleLists = new ArrayList<>();
                        TopTitleLists.add(new String[]{"550", "300", "550"});
                        TopTitleLists.add(new String[]{"", comp_name, ""});
                        final ArrayList<ArrayList<String[]>> TopList = new ArrayList<>();
                        TopList.add(TopTitleLists);
                        TopList.add(list_member_Report());

                        final ArrayList<ArrayList<ArrayList<String[]>>> content = new ArrayList<>();
                        content.add(TopList);
                        final Bitmap myBitmap = function_class.ReportImage(content);
                        String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, "debtorList", "debtorList");
                        if (imagePath == null) {
                            Toast.makeText(getBaseContext(), "تصویر در گالری ذخیره نشد", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The string from insertImage is parsed back into a Uri for EXTRA_STREAM.
                        Uri imageUrl = Uri.parse(imagePath);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, imageUrl);
                        share.setType("image/*");
                        startActivity(Intent.createChooser(share, "Share images to.."));
                    }
                    return true;
                }
            });
            popup.show();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Posts comp_id to the debtor endpoint; everything after the request is handled by
     * debtorlist.onPostExecute.
     */
    public void refresh_debtor_members_list() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("comp_id", comp_id);
            new debtorlist().execute(API_Address.debtor, jsonObject);
        } catch (Exception err) {

        }
    }
    /**
     * first holds the first visible row, tracked by the scroll listener and restored with
     * setSelection on each member-list rebuild, so refreshes and onStart keep the scroll position.
     */
    int first = 0, pos = 0;
    /**
     * Draws either mode into the same ListView and replaces its adapter and click listener. If the
     * needed cache file holds "nothing", the list keeps its previous adapter.
     */
    public void debtor_Members_createlist(final int typ) {
        final ListView lv = (ListView) findViewById(R.id.debtor_list);
        overrideFonts(getBaseContext(), lv);
        // Month mode reads the flattened _debtor_list_All.dat that allList writes, so it shows
        // data only after a successful refresh has produced that file.
        if (typ == 1) {
            date_list.clear();
            CalendarTool cal = new CalendarTool();
            int month = cal.getIranianMonth();
            int year = cal.getIranianYear();
            int m, bede_cp = 0, pardakht_cp = 0, ymz;
            long bede_s = 0, pardakht_s = 0;
            String jResult;
            jResult = fileIO.readFromFile(comp_id + "_debtor_list_All.dat");
            if (!jResult.contains("nothing")) {
                try {
                    JSONArray jArray = new JSONArray(jResult);
                    for (int i = 0; i < 12; i++) {
                        // Walks back from the current month. With month 2 and year 1402, i=0 gives
                        // 2/1402, i=1 gives 1/1402, and i=2 gives m=0, which wraps to 12/1401.
                        // Because i is at most 11, one wrap of 12 is always enough.
                        m = month - i;
                        ymz = year;
                        if (m < 1) {
                            m += 12;
                            ymz = (year - 1);
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("date", function_class.month_name("" + m) + " " + ymz);
                        bede_s = 0;
                        pardakht_s = 0;
                        bede_cp = 0;
                        pardakht_cp = 0;
                        // Scans every flattened entry for each of the twelve months. The match is
                        // on strings, so the stored month must be written exactly as m+"", with no
                        // leading zero.
                        for (int e = 0; e < jArray.length(); e++) {
                            if (jArray.getJSONObject(e).getString("month").equals(m + "") && jArray.getJSONObject(e).getString("year").equals(ymz + "")) {
                                int bede = Integer.parseInt(jArray.getJSONObject(e).getString("bede"));
                                int payment = Integer.parseInt(jArray.getJSONObject(e).getString("payment"));
                                bede_s += bede;
                                pardakht_s += payment;
                                // The counts are of entries with a positive amount. Entries of 500
                                // and 0 give a debt sum of 500 and a count of 1.
                                bede_cp += (bede > 0) ? 1 : 0;
                                pardakht_cp += (payment > 0) ? 1 : 0;
                            }
                        }
                        map.put("bedehi", "بدهی: " + function_class.sep_adad(bede_s + "") + " تعداد: " + bede_cp);
                        map.put("pardakhti", "پرداختی: " + function_class.sep_adad(pardakht_s + "") + " تعداد: " + pardakht_cp);
                        map.put("null", "");
                        // The raw year and month are stored beside the display text so the item
                        // click can pass them to MonthDebtorActivity.
                        map.put("year", ymz + "");
                        map.put("month", m + "");
                        date_list.add(map);
                    }
                    String[] from = {"date", "bedehi", "pardakhti"};
                    int[] to = {R.id.txtlistdebtormonthtitle, R.id.txtlistdebtormemberrt, R.id.txtlistdebtormemberlt};
                    SimpleAdapter da = new SimpleAdapter(getBaseContext(), date_list, R.layout.debtor_list_month_layout,
                            from, to);
                    lv.setAdapter(da);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent pass = new Intent(debtorActivity.this, MonthDebtorActivity.class);
                            pass.putExtra("year", date_list.get(position).get("year"));
                            pass.putExtra("month", date_list.get(position).get("month"));
                            pass.putExtra("comp_id", comp_id);
                            pass.putExtra("comp_name", comp_name);
                            startActivity(pass);
                        }
                    });
                } catch (Exception ex) {

                }
            }
        } else {
            // Member mode filters _debtor_list.dat by block and search text; the total covers only
            // the rows that pass.
            String jResult;
            long total = 0;
            jResult = fileIO.readFromFile(comp_id + "_debtor_list.dat");
            if (!jResult.contains("nothing")) {
                try {
                    JSONArray jArray = new JSONArray(jResult);
                    List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObj = jArray.getJSONObject(i);
                        // BlockId "All" matches every row; otherwise block_Id must equal the
                        // spinner's block_id.
                        if (jObj.getString("block_Id").equals(BlockId) || BlockId.equals("All")) {
                            // Substring match on name, famili, phonnumber, unit_name or unit_code;
                            // an empty search text matches every row.
                            if (jObj.getString("name").contains(txtsearch) || jObj.getString("famili").contains(txtsearch)
                                    || jObj.getString("phonnumber").contains(txtsearch) || jObj.getString("unit_name").contains(txtsearch)
                                    || jObj.getString("unit_code").contains(txtsearch) || txtsearch.equals("")) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("name", jObj.getString("name") + " " + jObj.getString("famili"));
                                map.put("mobile", jObj.getString("phonnumber"));
                                map.put("sum_bede", function_class.sep_adad(jObj.getString("sum_bede")));
                                // The index i is the entry's position in the whole file, not in
                                // the filtered list.
                                map.put("debtor_pos", i + "");
                                // typ_ "1" labels the row with block and unit names; any other
                                // value labels it with unit_code.
                                if (jObj.getString("typ_").equals("1"))
                                    map.put("block_unit", jObj.getString("block_name") + "  " + jObj.getString("unit_name"));
                                else
                                    map.put("block_unit", "شماره حساب:  " + jObj.getString("unit_code"));
                                aList.add(map);
                                // Rows with sum_bede 1000 and 250 give a total of 1250. A
                                // non-numeric value throws, the catch logs it, and txt_sum and the
                                // adapter stay as they were.
                                total += Integer.parseInt(jObj.getString("sum_bede"));
                            }
                        }
                    }
                    txt_sum.setText("مجموع بدهی: " + function_class.sep_adad(total + ""));
                    String[] from = {"name", "mobile", "sum_bede", "block_unit"};
                    int[] to = {R.id.txtlistdebtormembersname, R.id.txtlistdebtormembersmobile, R.id.txtlistdebtormembersbedehi,
                            R.id.txtlistdebtormembersblock_unit};
                    SimpleAdapter da = new SimpleAdapter(getBaseContext(), aList, R.layout.debtor_list_layout, from, to);
                    lv.setAdapter(da);
                    // Restores the row saved by the scroll listener; if the new list is shorter,
                    // ListView clamps the position.
                    lv.setSelection((first));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            pos = position;
                            Intent pass = new Intent(debtorActivity.this, DebtorBillActivity.class);
                            // The row keeps its index in _debtor_list.dat, which a block or
                            // search filter can differ from the position on screen.
                            pass.putExtra("debtor_pos", aList.get(position).get("debtor_pos"));
                            pass.putExtra("comp_id", comp_id);
                            pass.putExtra("comp_name", comp_name);
                            startActivity(pass);
                        }
                    });
                    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // Saved on every scroll callback, so the value is current whenever the
                            // next rebuild reads it.
                            first = lv.getFirstVisiblePosition();
                        }
                    });
                } catch (Exception err) {
                    Log.e("BlockId", err.getMessage());
                }
            }
        }
    }
    /**
     * "All" is the sentinel that Block_list puts first in the spinner and that member filtering
     * treats as no block filter.
     */
    String BlockId = "All";
    List<HashMap<String, String>> BlockLists = new ArrayList<HashMap<String, String>>();
    String txtsearch = "";
    /**
     * Created during field initialisation on the main thread, so the runnable runs there and may
     * touch the views.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            debtor_Members_createlist(0);
        }
    };
    /**
     * Flattens each debtor's "riz" array, which is stored as a JSON string field, into one object
     * per entry. Each object carries copies of the parent's fields. Two debtors with three and one
     * entries give four objects. phonnumber is renamed phonenumber and typ_ is renamed typ. A
     * missing key aborts the loop, and nothing is written.
     */
    protected void allList() {
        String jResult;
        jResult = fileIO.readFromFile(comp_id + "_debtor_list.dat");
        if (!jResult.contains("nothing")) {
            try {
                JSONArray jArray = new JSONArray(jResult);
                JSONArray ja = new JSONArray();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    JSONArray jArray2 = new JSONArray(jObj.getString("riz"));
                    for (int e = 0; e < jArray2.length(); e++) {
                        JSONObject jObj2 = jArray2.getJSONObject(e);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", jObj.getString("name"));
                        jsonObject.put("famili", jObj.getString("famili"));
                        jsonObject.put("phonenumber", jObj.getString("phonnumber"));
                        jsonObject.put("user_id", jObj.getString("user_id"));
                        jsonObject.put("unit_id", jObj.getString("unit_id"));
                        jsonObject.put("sum_bede", jObj.getString("sum_bede"));
                        jsonObject.put("block_name", jObj.getString("block_name"));
                        jsonObject.put("unit_name", jObj.getString("unit_name"));
                        jsonObject.put("typ", jObj.getString("typ_"));
                        jsonObject.put("id", jObj2.getString("id"));
                        jsonObject.put("date", jObj2.getString("date"));
                        jsonObject.put("bede", jObj2.getString("bede"));
                        jsonObject.put("title", jObj2.getString("title"));
                        jsonObject.put("typ_charge", jObj2.getString("typ_charge"));
                        jsonObject.put("year", jObj2.getString("year"));
                        jsonObject.put("month", jObj2.getString("month"));
                        jsonObject.put("jarime", jObj2.getString("jarime"));
                        jsonObject.put("payed", jObj2.getString("payed"));
                        jsonObject.put("jarime_name", jObj2.getString("jarime_name"));
                        jsonObject.put("paydate", jObj2.getString("paydate"));
                        jsonObject.put("payment", jObj2.getString("payment"));
                        ja.put(jsonObject);
                    }
                }
                JSONObject jObj = new JSONObject();
                jObj.put("array", ja);
                // Putting the array into a JSONObject and reading it back with optString yields
                // the array's JSON text for writing.
                jResult = jObj.optString("array");
                fileIO.writeText(comp_id + "_debtor_list_All.dat", jResult);
            } catch (Exception err) {

            }
        }
    }
    /**
     * Builds the spinner items and BlockLists as parallel lists, so a spinner position indexes
     * BlockLists directly. Row 0 adds the "All" entry before its own block, which keeps the two
     * lists aligned.
     */
    public void Block_list() {
        try {
            BlockLists.clear();
            List<String> categories = new ArrayList<String>();
            String jResult;
            jResult = fileIO.readFromFile(comp_id + "_Block_Units.dat");
            if (!jResult.contains("nothing")) {
                JSONArray jArray = new JSONArray(jResult);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    if (i != 0) {
                        // A block is added only when block_id differs from the previous row's, so
                        // rows must be grouped by block. Ids A, A, B, A give All, A, B, A, with A
                        // listed twice.
                        if (!jObj.getString("block_id").equals(jArray.getJSONObject(i - 1).getString("block_id"))) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("block_text", jObj.getString("block_text"));
                            map.put("block_name", jObj.getString("block_name"));
                            map.put("block_id", jObj.getString("block_id"));
                            BlockLists.add(map);
                            categories.add(jObj.getString("block_text"));
                        }
                    } else {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("block_text", "همه");
                        map.put("block_name", "همه");
                        map.put("block_id", "All");
                        BlockLists.add(map);
                        categories.add("همه");
                        HashMap<String, String> map1 = new HashMap<String, String>();
                        map1.put("block_text", jObj.getString("block_text"));
                        map1.put("block_name", jObj.getString("block_name"));
                        map1.put("block_id", jObj.getString("block_id"));
                        BlockLists.add(map1);
                        categories.add(jObj.getString("block_text"));
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = (Spinner) findViewById(R.id.sp_blocknameDebtor);
                spinner.setAdapter(dataAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Member mode is redrawn even if month mode is showing; its rows are
                        // replaced by the next redraw in month mode.
                        BlockId = BlockLists.get(position).get("block_id");
                        debtor_Members_createlist(0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }
        } catch (Exception err) {
            Log.e("Err ", err.getMessage());
        }
    }
    /**
     * Asks the server to send a text message to every debtor of comp_id and shows the server's
     * Message in a toast.
     */
    private class SendToAllSMS extends AsyncTask<Object, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... data) {
            String result;
            try {
                // JSON and IO failures are turned into a reply of the same shape, so onPostExecute
                // parses every outcome the same way.
                result = HTTP_Response.HttpPost((String) data[0], (JSONObject) data[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                result = "{\"IsSuccess\":false,\"Message\":\"خطا!\"}";
            } catch (IOException ioe) {
                result = "{\"IsSuccess\":false,\"Message\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                ShowWaiting.hide();
                pullToRefresh.setRefreshing(false);
                JSONObject jsonObj = new JSONObject(result);
                // IsSuccess must be a JSON boolean; any other type fails the cast, the catch below
                // swallows it, and no toast appears.
                boolean sw = (boolean) jsonObj.get("IsSuccess");
                String values = jsonObj.getString("Message");
                if (sw) {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception err) {
            }
        }
    }
    /**
     * Fetches the debtor list for comp_id and refreshes both cache files before redrawing.
     */
    private class debtorlist extends AsyncTask<Object, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... data) {
            String result;
            try {
                result = HTTP_Response.HttpPost((String) data[0], (JSONObject) data[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                // Failures become a reply with result false, so the message in values is shown as
                // a toast.
                result = "{\"result\":false,\"values\":\"خطا!\"}";
            } catch (IOException ioe) {
                result = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                pullToRefresh.setRefreshing(false);
                JSONObject jsonObj = new JSONObject(result);
                // result must be a JSON boolean; values is read as a string, so an array reply
                // arrives as its JSON text.
                boolean sw = (boolean) jsonObj.get("result");
                String values = jsonObj.getString("values");
                if (sw) {
                    // The order matters here: allList reads the file written on this line, and the
                    // redraw's month mode reads the file that allList writes.
                    fileIO.writeText(comp_id + "_debtor_list.dat", values);
                    allList();
                    debtor_Members_createlist(rdtyp);

                } else {
                    Toast.makeText(getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            } catch (Exception err) {
            }
        }
    }
}
