/*
 * Shows a list of message contacts built from the cached GroupMessage.dat and keeps it current by
 * polling the server. A Timer calls refresh_messenger_list every five seconds, and that method
 * posts the poll fields on a Messengerlist task. A successful reply is written to
 * GroupMessage.dat, and GroupMessage_createlist then rebuilds the list from that file. Each
 * rebuild makes new row maps, a new AdapterViewCustom and one ImageDownloaderTask per row, which
 * fills the row's image path from a private file cache or a download. msg_count is summed during
 * the rebuild and sent with the next poll, and tapping a row stops polling and opens
 * Message_list_Activity for that contact.
 */
package com.tallabex.charjane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerActivity extends AppCompatActivity {

    /**
     * Replaced by each startTimer call; cancelled in onStop, onBackPressed, the return menu item
     * and a row tap.
     */
    private Timer timer;
    /**
     * The task scheduled on timer; a new one is made with each new Timer.
     */
    private TimerTask timerTask;
    /**
     * Poll fields sent by refresh_messenger_list. contact_id, rownum_ and typ keep these start
     * values in this class; msg_count is recomputed by each list rebuild and sent as count_all.
     */
    String contact_id="0";int rownum_=0,typ=0,msg_count=0;long oldTime=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);
        Rtl_Layout.forceRTLIfSupported(this.getWindow().getDecorView());
        // Shows the cached list at once, before the first poll reply arrives.
        GroupMessage_createlist();
        startTimer();

    }
    @Override
    protected void onStart() {

        // Also runs right after onCreate, so on launch the list is built and the timer started
        // twice; startTimer cancels the earlier Timer, so only one schedule remains.
        GroupMessage_createlist();
        startTimer();
        super.onStart();
    }
    @Override
    protected void onStop() {
        // Polling stops while the screen is hidden or being recreated; onStart starts it again.
        timer.cancel();
        super.onStop();
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finish alone closes the screen once polling is
        // stopped.
        timerTask.cancel();
        timer.cancel();
        finish();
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
            // The same stop-and-close sequence as the back button.
            timerTask.cancel();
            timer.cancel();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //region

    public void startTimer() {
        // stop the previous schedule so only one refresh timer runs at a time
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled Timer accepts no new tasks and a TimerTask can be scheduled only once, so
        // both are made fresh here.
        timer = new Timer();
        initializeTimerTask();
        long intervalPeriod = 5*1000;
        // First poll after 500 ms, then one every 5000 ms, each run on the Timer's own thread.
        timer.schedule(timerTask,500, intervalPeriod);
    }
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                refresh_messenger_list();
            }
        };
    }

    /**
     * Builds the poll body and starts a new Messengerlist task on each tick; an error while
     * building is ignored, and the next tick tries again.
     */
    public void refresh_messenger_list(){
        try{
            JSONObject obj = new JSONObject();
            obj.accumulate("contact_id",contact_id);
            obj.accumulate("rownum_",rownum_);
            obj.accumulate("typ",typ);
            // The server receives the sum from GroupMessage_createlist under the key count_all, or
            // 0 before any list was built or right after a row tap.
            obj.accumulate("count_all",msg_count);
            new  Messengerlist().execute(API_Address.messenger,obj);
        }catch (Exception ex){}
    }

    /**
     * Posts params[0] (the URL) with params[1] (the JSON body) off the main thread and hands the
     * reply text to onPostExecute.
     */
    private class Messengerlist extends AsyncTask<Object,Void,String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                return HTTP_Response.HttpPost((String) params[0], (JSONObject) params[1]);
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                // A connection failure becomes a local reply with result false and a fixed
                // message, so onPostExecute shows the error toast.
                return "{\"result\":false,\"values\":\"" + "امکان ارتباط وجود ندارد!" + "\",\"Contact\":\"\",\"msgs\":\"\"}";
            }
            // Reached after a JSONException; this is also a result-false reply.
            return "{\"result\":false,\"values\":\"خطا!\",\"Contact\":\"\",\"msgs\":\"\"}";

        }

        protected void onPostExecute(String response) {

            try {
                JSONObject obj = new JSONObject(response);
                // The reply must contain result, Contact and msgs. The local fallback strings
                // carry all three, so they show the "Err" toast like a server reply with result
                // false; a reply without them throws here and is silently ignored.
                boolean result = (boolean) obj.get("result");
                String contact = obj.getString("Contact");
                String msg = obj.getString("msgs");
                if (result) {
                    // Contact is itself a JSON text with its own result flag. It is stored and the
                    // list rebuilt only when that flag is true; otherwise the cached list stays
                    // shown.
                    JSONObject obj2 = new JSONObject(contact);
                    boolean result2 = (boolean) obj2.get("result");
                    if(result2) {
                        // The whole Contact text becomes the cache that GroupMessage_createlist
                        // and the row click listener read.
                        fileIO.writeText("GroupMessage.dat", contact);
                        GroupMessage_createlist();
                    }
                }else {
                    Toast.makeText(getBaseContext(), "Err", Toast.LENGTH_LONG).show();
                }

            } catch (Exception localException) {

            }
        }
    }

    /**
     * Rebuilds the list from GroupMessage.dat. Any parse error drops into the empty catch before a
     * new adapter is set, so the current list and listener stay as they were.
     */
    public void GroupMessage_createlist() {
        try{
            // convert String to JSON
            String str = fileIO.readFromFile("GroupMessage.dat");
            // Text containing "nothing" is treated as no cache: nothing is rebuilt, and msg_count
            // keeps its last value.
            if(!str.contains("nothing")) {

                msg_count = 0;

                JSONObject finalResult = new JSONObject(str);

                // values holds the contact array as a string, so it is read with getString and
                // parsed a second time.
                JSONArray list = new JSONArray(finalResult.getString("values"));

                ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("onvan", obj.getString("name") + " " + obj.getString("famili"));
                    hm.put("count", obj.getString("msg_count") );
                    // Every ".." is removed so the path can be appended to the host name in
                    // ImageDownloaderTask.
                    hm.put("icon", obj.getString("photo").replace("..",""));
                    hm.put("id", obj.getString("id"));
                    // ImageDownloaderTask writes the image path back into this row. image starts
                    // empty so the default icon shows until a download finishes.
                    hm.put("position", "" + i);
                    hm.put("image", "");

                    // The casts need integer JSON values; any other type throws and stops the
                    // rebuild. Each row adds count_all times its 1-based index plus its msg_count.
                    // For example, rows (count_all 3, msg_count 1) and (5, 0) give 3*1+1 + 5*2+0 =
                    // 14.
                    msg_count = msg_count+((int)obj.get("count_all")*(i+1)+(int)obj.get("msg_count"));
                    aList.add(hm);
                    // One download task per row. Each result goes into the row its task was started
                    // for.
                    new ImageDownloaderTask().execute(hm);
                }



                AdapterViewCustom aAdptr = new AdapterViewCustom(MessengerActivity.this, aList);


                final ListView listView = (ListView) findViewById(R.id.group_list_contact);
                listView.setAdapter(aAdptr);

                // A new listener replaces the old one on every rebuild.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listAdapter, View view, int position, long id) {
                        // The file is read again at click time, and the tapped position indexes
                        // its values array. This relies on the cache rows being in the same order
                        // as the displayed list.
                        String str = fileIO.readFromFile("GroupMessage.dat");
                        try {
                            if (!str.contains("nothing")) {
                                // Resets the sum, so a poll sent before the next rebuild reports
                                // count_all 0.
                                msg_count = 0;
                                JSONObject finalResult = new JSONObject(str);
                                JSONArray list = new JSONArray(finalResult.getString("values"));
                                JSONObject obj = list.getJSONObject(position);
                                Intent intent = new Intent(MessengerActivity.this, Message_list_Activity.class);
                                intent.putExtra("contact_id", obj.getString("id"));
                                intent.putExtra("typ",obj.getString("typ"));
                                intent.putExtra("name", obj.getString("name")+" "+obj.getString("famili"));
                                // The icon extra carries the contact id, not the photo path.
                                intent.putExtra("icon",obj.getString("id"));

                                // Polling stops before leaving; onStart restarts it when this
                                // screen comes back.
                                timerTask.cancel();
                                timer.cancel();
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }catch(Exception e)
        {
        }
    }

    /**
     * Resolves one row's icon to a local file path on a background thread and stores that path in
     * the row when done.
     */
    private class ImageDownloaderTask extends AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> {

        // The row this task was started for.
        private HashMap<String, String> row;

        @Override
        protected HashMap<String, String> doInBackground(HashMap<String, String>... param) {
            row = param[0];
            String icon_name=param[0].get("icon");
            String icon_file="";
            int position= Integer.parseInt(param[0].get("position"));
            // The remote URL is a fixed host plus the row's icon path; spaces are escaped as %20
            // before connecting.
            String icon_full_path="http://www.server.example"+param[0].get("icon");

            //read from Cache
            File dir = getBaseContext().getDir("drawable", Context.MODE_PRIVATE);

            if (!dir.exists()) {
                dir.mkdir();
            }
            // The cache key is only the last path segment, so an icon "/img/a b.jpg" is stored as
            // "a b.jpg". Different paths with the same file name therefore share one cached image.
            icon_file = new File(icon_name).getName();
            String file = dir.getPath() + "/" + icon_file;
            File icon=new File(file );
            // A cached file is used without any network access; otherwise a download is tried only
            // when a connection is reported.
            if (!icon.exists()) {
                if (HTTP_Response.checkNetworkConnection()) {
                    try {
                        URL aURL = new URL(icon_full_path.replace(" ", "%20"));
                        HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        File cacheDirectory = getBaseContext().getCacheDir();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        // Data that cannot be decoded yields null, and the row keeps the default
                        // icon.
                        if (bitmap == null) return null;
                        FileOutputStream fos = new FileOutputStream(icon);
                        // Saved as PNG at full quality, whatever the original format or file name.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("image", icon.getPath());
                        hm.put("position", "" + position);
                        return hm;
                    } catch (Exception e) {
                        // Any network or file error also leaves the default icon; a later rebuild
                        // starts a new attempt.
                        return null;
                    }
                } else {
                    return null;

                }
            } else {
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("image", icon.getPath());
                hm.put("position", "" + position);
                return hm;
            }


        }

        @Override
        protected void onPostExecute(HashMap<String, String> param) {
            // null means no image was obtained, so the row is left untouched.
            if (param != null) {
                ListView myList = (ListView) findViewById(R.id.group_list_contact);
                String image=param.get("image");
                AdapterViewCustom adapter=((AdapterViewCustom)myList.getAdapter());
                // The row map is changed in place, and the notify call makes getView read the new
                // image path. A list rebuilt since then has its own rows and tasks, and a first
                // build that stopped at a bad row set no adapter.
                row.put("image", image);
                if (adapter != null) adapter.notifyDataSetChanged();

            }
        }


    }
    /**
     * Binds the row maps to message_group_list_layout rows, reusing inflated views through a
     * ViewHolder.
     */
    public class AdapterViewCustom extends BaseAdapter {

        private Activity context;
        private ArrayList<HashMap<String, String>> pairs;

        public AdapterViewCustom(Activity context, ArrayList<HashMap<String, String>> pairs_) {
            super();
            this.context = context;
            this.pairs = pairs_;

        }

        public int getCount() {
            return pairs.size();
        }

        public HashMap<String, String> getItem(int position) {
            return pairs.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the position, not the id.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new view is inflated once and its child views are cached in its tag; a recycled
            // view reuses that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.message_group_list_layout, null);

                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.imggroupicon);

                holder.txt = (TextView) convertView.findViewById(R.id.txtgrouptext);
                holder.count = (TextView) convertView.findViewById(R.id.txtmsgr_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txt.setText(pairs.get(position).get("onvan"));
            holder.count.setText(pairs.get(position).get("count"));
            String str_count = pairs.get(position).get("count");
            // A count of exactly "0" hides the badge, and any other text is shown. Visibility is
            // set both ways because the view may be recycled from a row with a different count.
            if(str_count.equals("0"))
            {
                holder.count.setVisibility(View.GONE);
            }else
            {
                holder.count.setVisibility(View.VISIBLE);
            }
            String file_image = pairs.get(position).get("image");
            // An empty path means no download result yet and shows the default icon; a non-empty
            // path is shown only if its file still exists.
            if (!file_image.isEmpty())

            {

                File image = new File(file_image);
                try {
                    if (image.exists()) {
                        holder.img.setImageURI(Uri.fromFile(image));
                    }
                } catch (Exception e) {
                }
            } else

            {
                holder.img.setImageResource(R.drawable.icon);
            }

            return convertView;
        }

        public class ViewHolder {
            public TextView txt;
            public ImageView img;
            public TextView count;
        }
    }
    //endregion

}
