/*
 * Shows one conversation with a contact as a ListView of messages, built from a per-contact cache
 * file and refreshed by polling the server every ten seconds. onCreate reads the contact from the
 * launching intent, draws the cached list, then starts a Timer whose task posts the contact id,
 * last seen row number and type through the Messengerlist task. A successful reply is written back
 * to the cache file, and the list is rebuilt from it. Each message row starts an
 * ImageDownloaderTask, which stores the sender's avatar in app-private storage and writes its path
 * into the shared messageItems row that AdapterViewCustom reads when drawing. Sending goes through
 * SendMessage, and the Timer is cancelled when the screen closes so polling stops.
 */
package com.tallabex.charjane;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message_list_Activity extends AppCompatActivity {
    String messeges_str="[]";
    String icon="";
    String name="";
    /**
     * Id of the conversation partner. It names the cache file (contact_id + "message_list.dat")
     * and is sent both when polling and when sending.
     */
    String contact_id="0";
    /**
     * num_r of the last element handled by the most recent build, sent back to the server as
     * rownum_ on each poll; it is 0 before any build.
     */
    int rownum_=0;
    int typ=0;
    int msg_count=0;
    /**
     * Rows drawn by AdapterViewCustom, one map per distinct num_r. The list persists across
     * rebuilds so repeated polls do not duplicate rows, and the image tasks update its maps in
     * place by index.
     */
    ArrayList<HashMap<String, String>> messageItems = new ArrayList<>();
    /**
     * Backs the RecyclerView adapter and is filled through addMessage, separately from
     * messageItems.
     */
    List<UserMessage> messageList = new ArrayList<UserMessage>();
    /**
     * Appends a message whose text is source and message joined by a colon, then redraws the
     * RecyclerView. mMessageAdapter is only set in onCreate, so this must not run before that.
     */
    public void addMessage(String source, final String message){
        String m = "";
        messageList.add(new UserMessage(source + ":" + message, source, "55", m, "1234567"));
        mMessageAdapter.notifyDataSetChanged();
    }
    private RecyclerView mMessageRecycler;
    private MessageListAdapter mMessageAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list_);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        Intent intent = getIntent();
        contact_id=intent.getStringExtra("contact_id");
        // The launching intent must carry typ as a numeric string; Integer.parseInt throws on a
        // missing or non-numeric value and onCreate fails.
        typ=Integer.parseInt(intent.getStringExtra("typ"));
        name=intent.getStringExtra("name");
        icon=intent.getStringExtra("icon");
        setTitle(name);
        // Draws whatever is cached for this contact before the first network reply arrives.
        GroupMessage_createlist();
        startTimer();
        mMessageRecycler = (RecyclerView) findViewById(R.id.reyclerview_message_list);
        mMessageAdapter = new MessageListAdapter(this, messageList);
        mMessageRecycler.setLayoutManager(new LinearLayoutManager(this));
        mMessageRecycler.setAdapter(mMessageAdapter);
    }

    public void onBackPressed() {
        // Stops polling before finishing, so no more Messengerlist requests start for a closed
        // screen.
        timerTask.cancel();timer.cancel();
        finish();
    }
    @Override
    protected void onDestroy() {
        // A screen closed by rotation or by the system stops polling too.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.return_button, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_return) {
            // Same shutdown as onBackPressed: cancel polling, then close.
            timerTask.cancel();timer.cancel();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Created by startTimer in onCreate; onBackPressed, the return action and onDestroy cancel it.
     */
    private Timer timer;
    private TimerTask timerTask;
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // first run after half a second, then every ten seconds
        timer.schedule(timerTask, 500, 10000);
    }
    /**
     * The task runs on the Timer's own thread, not the UI thread; it only builds the request and
     * hands it to an AsyncTask.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                refresh_messenger_list();
            }};}
    public void refresh_messenger_list(){
        try {
            // Body of each poll: the contact, the last num_r seen and typ, plus msg_count as
            // count_all. Any failure while building it is swallowed, and that poll is skipped.
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("contact_id",contact_id);
            jsonObject.accumulate("rownum_",rownum_);
            jsonObject.accumulate("typ",typ);
            jsonObject.accumulate("count_all",msg_count);
            new Messengerlist().execute(API_Address.messenger, jsonObject);
        }catch (Exception err){}
    }
    /**
     * Rebuilds the message list from the cache file, merges new elements into messageItems by
     * num_r, and replaces the ListView adapter; it runs at startup and after each successful poll.
     * Any exception, such as malformed JSON or a missing key, ends the build silently at that
     * point.
     */
    public void GroupMessage_createlist(){
        try {
            String data = fileIO.readFromFile((contact_id + "message_list.dat"));
            // Content containing "nothing" leaves the current list untouched.
            if(!data.contains("nothing")){
               msg_count=0;
                JSONArray jsonArray = new JSONArray(data);
                // Only rows present before this build are searched for duplicates, so two elements
                // with the same num_r in one file are both added.
                int l_msg=messageItems.size();
                int no_item=1;
                for (int i = 0; i < jsonArray.length(); i++) {
                    no_item=1;
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("onvan",jsonObj.getString("name")+" "+jsonObj.getString("famili"));
                    map.put("icon",jsonObj.getString("photo").replace("..",""));
                    map.put("title",jsonObj.getString("title"));
                    map.put("typ_r",jsonObj.getString("typ_r"));
                    map.put("SendDateTime",jsonObj.getString("SendDateTime"));
                    map.put("ReciveDateTime",jsonObj.getString("ReciveDateTime"));
                    map.put("num_r",jsonObj.getString("num_r"));
                    // This is the element's row in messageItems, the list every adapter here shows
                    // (the row of its earlier copy when it is already listed); ImageDownloaderTask
                    // later puts the avatar into that row.
                    map.put("position",""+messageItems.size());
                    // The value is cast, not parsed, so a num_r that JSON holds as a string throws
                    // here and stops the build. After a full loop, rownum_ holds the last
                    // element's num_r.
                    rownum_=(int)jsonObj.get("num_r");
                    // For example, with rows num_r 10, 11 and 12 already listed and a file of 11,
                    // 12 and 13, elements 11 and 12 get positions 1 and 2 and are not added, while
                    // 13 is appended at position 3.
                    for (int j=0;j<l_msg;j++){
                        if(messageItems.get(j).get("num_r").equals(jsonObj.getString("num_r"))){
                            no_item=0;map.put("position",""+j);
                        }
                    }
                    if(no_item!=0) {messageItems.add(map);no_item=1;}
                    // Runs for every element, listed or new, so an existing row can receive its
                    // avatar path again; the task reuses the cached file when one is present.
                    new ImageDownloaderTask().execute(map);
                    }
                // A new adapter is made on every build, over the same messageItems list.
                AdapterViewCustom adapter = new AdapterViewCustom(this, messageItems);
                ListView lv = (ListView) findViewById(R.id.message_lists);
                if(jsonArray.length()>0){
                // Scrolls to the newest row; an empty array keeps the previous adapter.
                lv.setAdapter(adapter);lv.setSelection(lv.getCount() - 1); }
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ClipboardManager clipboard = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        // position indexes messageItems directly, because the adapter shows that
                        // list unfiltered.
                        ClipData clip = ClipData.newPlainText("sharjane_text",messageItems.get(position).get("title"));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getBaseContext(), "متن کپی شد", Toast.LENGTH_LONG).show();
                    }
                });}
        }catch (Exception err){ }
    }
    public  void onSendclick(View view){
        try{
            EditText editText=(EditText)findViewById(R.id.txt_send_message);
            // Posts the typed text to the server for contact_id. The field is cleared right after
            // the request starts, before its result is known, and an empty field only shows a
            // toast.
            if(!editText.getText().toString().isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("Reciver_id", contact_id);
                jsonObject.accumulate("Message", editText.getText().toString());
                new SendMessage().execute(API_Address.SendMessage, jsonObject);
                editText.setText("");
            }
            else{Toast.makeText(getBaseContext(), " چیزی بنویس", Toast.LENGTH_LONG).show();}
        }catch(Exception err){}
    }
    /**
     * Posts the poll body on a background thread; then, on the UI thread, it saves the contact
     * list and this conversation to their cache files and rebuilds the view.
     */
    private class Messengerlist extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... args) {
            String response = "";
            try {
                try {
                    // A JSONException and an IOException each become a fallback body with result
                    // false and empty Contact and msgs.
                    response = HTTP_Response.HttpPost((String) args[0], (JSONObject) args[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = "{\"result\":false,\"values\":\"خطا!\",\"Contact\":\"\",\"msgs\":\"\"}";
                }
            } catch (IOException e) {
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\",\"Contact\":\"\",\"msgs\":\"\"}";
            }
            return response;
        }
        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject1 = new JSONObject(s);
                Boolean valu = (Boolean) jsonObject1.get("result");
                // Contact and msgs are read before result is checked; the fallback bodies carry
                // both, empty, so a failed request shows the error toast.
                String Contact=jsonObject1.getString("Contact");
                String msgs=jsonObject1.getString("msgs");
                if (valu) {
                    // Contact and msgs are themselves JSON strings, each with its own result flag,
                    // and each is saved independently of the other.
                    JSONObject jsonObject2 = new JSONObject(Contact);
                    Boolean contactResult=(Boolean) jsonObject2.get("result");
                    if(contactResult){
                        fileIO.writeText("GroupMessage.dat",Contact);
                    }
                    JSONObject jsonObject3 = new JSONObject(msgs);
                    Boolean msgsResult=(Boolean) jsonObject3.get("result");
                    if(msgsResult){
                        // Only the values part is cached, which is the array
                        // GroupMessage_createlist reads back.
                        fileIO.writeText((contact_id + "message_list.dat"), jsonObject3.getString("values"));
                        GroupMessage_createlist();
                    }
                }
                else{
                    Toast.makeText(getBaseContext(), "Err", Toast.LENGTH_LONG).show();
                }
            } catch (Exception err) {
            }
        }}
    /**
     * Fetches the avatar at the map's icon path once, caches it as a PNG named after the path's
     * last segment, and reports the saved path with the row position. A null result means no
     * image: no network, a decode failure or an error.
     */
    private class ImageDownloaderTask extends AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(HashMap<String, String>... maps) {
            HashMap<String, String> result = null;
            HashMap<String, String> map=maps[0];
            String url = map.get("icon");final int position=Integer.parseInt(map.get("position"));
            String s_url = "http://www.messenger-app.example" + map.get("icon");
            // App-private directory from getDir. The cache is kept across runs, so an existing
            // file skips the download.
            File cacheDir = getBaseContext().getDir("drawable", Context.MODE_PRIVATE);
            if (!cacheDir.exists()) {cacheDir.mkdir();}
            // Only the file name is kept, so an icon path such as /img/a/p.jpg is cached as p.jpg
            // in that directory.
            File ft = new File(url);String fName=ft.getName();
            File f = new File(cacheDir.getPath() + "/"+fName);
            if (!f.exists()) {
                if(HTTP_Response.checkNetworkConnection()){
                    try {
                        // Spaces are the only characters escaped in the URL.
                        String stringUrl = s_url.replace(" ", "%20");
                        HttpURLConnection connection = (HttpURLConnection) new URL(stringUrl).openConnection();
                        connection.setDoInput(true);connection.connect();
                        InputStream input = connection.getInputStream();
                        File cacheDirectory = getBaseContext().getCacheDir();
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        if (myBitmap == null) return null;
                        OutputStream fOut = null;
                        fOut = new FileOutputStream(f);
                        // Stored as PNG whatever the source format; PNG is lossless, so the
                        // quality value 100 has no effect.
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();fOut.close();
                        result = new HashMap<>();
                        result.put("image", f.getPath());
                        result.put("position", "" + position);
                        return result;
                    } catch (Exception e) { }}
                }else{
                result = new HashMap<>();
                result.put("image", f.getPath());
                result.put("position", "" + position);
                return result;
            }
            return result;
        }
        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            if (result != null) {
                AdapterViewCustom viewCustom;
                ListView listView = (ListView) findViewById(R.id.message_lists);
                String imageLocation = result.get("image");
                // position was taken from the map when the task started and indexes messageItems
                // directly.
                int position = Integer.parseInt(result.get("position"));
                viewCustom = (AdapterViewCustom) listView.getAdapter();
                HashMap<String, String> map = messageItems.get(position);
                // The map is the same object held in messageItems, so the next getView picks up
                // the image path. No adapter is set yet when a first build stopped at a bad row.
                map.put("image", imageLocation);
                if (viewCustom != null) viewCustom.notifyDataSetChanged();
            }}}
    /**
     * Posts one outgoing message. On success the server's values text is shown as a toast;
     * otherwise "Err" is shown, including for the fallback bodies.
     */
    private class SendMessage extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... args) {
            String response = "";
            try {
                try {
                    response = HTTP_Response.HttpPost((String) args[0], (JSONObject) args[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = "{\"result\":false,\"values\":\"خطا!\"}";
                }
            } catch (IOException e) {
                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }
            return response;
        }
        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject1 = new JSONObject(s);
                Boolean valu = (Boolean) jsonObject1.get("result");
                if (valu) {
                    String val = jsonObject1.getString("values");
                    Toast.makeText(getBaseContext(), val, Toast.LENGTH_LONG).show();

                     }
                else{
                    Toast.makeText(getBaseContext(), "Err", Toast.LENGTH_LONG).show();
                }
            } catch (Exception err) {}
        }}
    /**
     * Draws messageItems rows, choosing the layout by typ_r: "1" is a message sent by this user,
     * and any other value is one received from the contact.
     */
    public class AdapterViewCustom extends BaseAdapter {
        private Activity context;
        private ArrayList<HashMap<String, String>> pairs;
        public AdapterViewCustom(Activity context, ArrayList<HashMap<String, String>> alpairs) {
            super();
            this.context = context;
            this.pairs = alpairs;
        }
        @Override
        public int getCount() {
            return pairs.size();
        }
        @Override
        public HashMap<String, String> getItem(int position) {
            return pairs.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is replaced by a fresh inflation on every call, and the holder is set as
            // its tag but not read back here.
            if(pairs.get(position).get("typ_r").equals("1")){
                //my message view
                convertView = LayoutInflater.from(context).inflate(R.layout.my_message_list_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.message_ = (TextView)convertView.findViewById(R.id.message_body);
                holder.SendDateTime_=(TextView)convertView.findViewById(R.id.message_date);
                convertView.setTag(holder);
                holder.message_.setText(pairs.get(position).get("title"));
                Linkify.addLinks(holder.message_, Linkify.ALL);
                holder.SendDateTime_.setText(pairs.get(position).get("SendDateTime"));
            }
            else{
                //their message view
                convertView = LayoutInflater.from(context).inflate(R.layout.their_message_list_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.message_ = (TextView)convertView.findViewById(R.id.message_body_content);
                holder.SendDateTime_=(TextView)convertView.findViewById(R.id.message_date_content);
                holder.txtname = (TextView) convertView.findViewById(R.id.message_name);
                holder.img = (ImageView) convertView.findViewById(R.id.message_avatar);
                convertView.setTag(holder);
                holder.txtname.setText(pairs.get(position).get("onvan"));
                holder.message_.setText(pairs.get(position).get("title"));
                holder.SendDateTime_.setText(pairs.get(position).get("SendDateTime"));
                Linkify.addLinks(holder.message_, Linkify.ALL);
                // local copy of the avatar saved by ImageDownloaderTask
                String imagePath = pairs.get(position).get("image");
                // No path yet means the download has not finished or has failed; the avatar keeps
                // the layout's default until a later redraw.
                if (imagePath != null) {
                    File img_file = new File(imagePath);
                    if (img_file.exists()){
                        Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getAbsolutePath());
                        holder.img.setImageBitmap(myBitmap);}
                }
            }
            return convertView;
        }
        /**
         * Plain view references for one row.
         */
        public class ViewHolder {
            public TextView txtname;
            public TextView message_;
            public TextView SendDateTime_;
            public ImageView img;
        }
    }
    long oldTime=0;
}
