/*
 * Lists requestable services and sends a request for the one the user picks. The list is drawn
 * from the cached Service_list.dat first, then Req_list posts a "list" request and, on success,
 * overwrites that file with the reply's values and redraws the list. Each drawn row starts an
 * ImageDownloaderTask that stores its icon in private storage and writes the local path back into
 * that row's map, which the adapter shares. Tapping a row asks for confirmation, takes the code at
 * that index from the file and posts it through Req_Response, whose reply is shown as a dialog on
 * success or a toast on failure.
 */
package com.tallabex.charjane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReqsaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reqsa);
        Rtl_Layout.forceRTLIfSupported(ReqsaActivity.this.getWindow().getDecorView());

        // Drawing from the cache first gives the list content before any reply arrives;
        // Services_list runs again from Req_list once fresh data is saved.
        Services_list(); //load services from file
        JSONObject P = new JSONObject();
        try {
            P.accumulate("request_code","list");
            // The request body is {"request_code":"list"}; an exception while building or starting
            // it skips the request silently.
            new Req_list().execute(API_Address.ServiceList,P);
        } catch (Exception e) {
        }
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

    //for load from file
    public void Services_list() {
        try {
            String loadedFromFile = fileIO.readFromFile("Service_list.dat");
            // When the read text contains "nothing", no list is built and no click listener is
            // set, so the screen stays empty until Req_list saves data.
            if (!loadedFromFile.contains("nothing")){
                JSONArray jRoot = new JSONArray(loadedFromFile);
                ArrayList<HashMap<String,String>> list = new ArrayList<>();
                for (int i = 0; i < jRoot.length(); ++i) {
                    JSONObject jchild = jRoot.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("title",jchild.getString("title"));
                    map.put("detail", jchild.getString("detail"));
                    // Every ".." is removed from the icon path, e.g. "../img/a.png" becomes
                    // "/img/a.png", which ImageDownloaderTask appends to the server host.
                    String loaded_icon = jchild.getString("icon").replace("..","");
                    map.put("icon", loaded_icon);
                    map.put("code",jchild.getString("code"));
                    String refresh_icom = jchild.getString("icon_refresh");
                    map.put("icon_refresh",refresh_icom);
                    // The row index is kept as a string so the download task, which gets only this
                    // map, can find the same row in the adapter later.
                    map.put("position",""+i);
                    list.add(map);
                    // The task's onPostExecute runs on the UI thread, which stays busy in this
                    // method until the adapter below is set, so the adapter is in place whenever
                    // an icon path is written back.
                    new ImageDownloaderTask().execute(map);
                }

                // The adapter keeps this same list of maps, so a later put on one of them changes
                // what getView shows.
                AdapterViewCustom mSchedule = new AdapterViewCustom(ReqsaActivity.this ,list );
                ListView lv = (ListView) findViewById(R.id.Service_list);
                lv.setAdapter(mSchedule);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, final int position, long arg) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ReqsaActivity.this);
                        alert.setTitle("سوال");
                        alert.setMessage("آیا نیاز به این خدمات دارید؟");
                        alert.setPositiveButton("بله دارم", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                JSONObject P = new JSONObject();
                                try {
                                    // The code is read from the file at click time, taking the
                                    // entry at the tapped index of the array stored there now.
                                    String loadedFromFile = fileIO.readFromFile("Service_list.dat");
                                    if (!loadedFromFile.contains("nothing")){
                                        JSONArray jRoot = new JSONArray(loadedFromFile);
                                        P.accumulate("request_code", jRoot.getJSONObject(position).getString("code"));
                                        new Req_Response().execute(API_Address.Reqs, P);
                                        // The indicator is shown after the task starts; the hide
                                        // in Req_Response.onPostExecute cannot run first, since
                                        // that callback waits for this UI-thread handler to
                                        // return.
                                        ShowWaiting.show(ReqsaActivity.this);
                                    }
                                } catch (Exception e) {
                                }
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton("خیر", new DialogInterface.OnClickListener()                        {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        android.app.AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                });

            }


        } catch (Exception e) {
        }
    }

    /**
     * Binds the row maps to service rows, reading the "title", "detail" and "icon" keys.
     */
    public class AdapterViewCustom extends BaseAdapter {
        private Activity context;
        private ArrayList<HashMap<String, String>> data;

        public AdapterViewCustom(Activity activity, ArrayList<HashMap<String, String>> d) {
            context = activity;
            data = d;
        }

        public int getCount() {
            return data.size();
        }

        public HashMap<String, String> getItem(int position) {
            return data.get(position);
        }

        /**
         * Every id is 0; the click listener works from position instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // A row is inflated only when no recycled view is given; its child views are cached in
            // a ViewHolder tag so recycled rows skip the lookups.
            if (convertView == null) {
                vi = LayoutInflater.from(context).inflate(R.layout.service_row_list_layout, null);
                holder = new ViewHolder();
                holder.img = (ImageView) vi.findViewById(R.id.service_imgicon);
                holder.txt = (TextView) vi.findViewById(R.id.service_txttitle);
                holder.detail = (TextView) vi.findViewById(R.id.service_txttozih);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }


            holder.txt.setText(data.get(position).get("title"));
            holder.detail.setText(data.get(position).get("detail"));

            // icon holds either the server path or, after a download, the local file path. An
            // empty path shows the bundled icon. A non-empty path sets an image only if a file
            // exists there, so server paths show the bundled icon too until ImageDownloaderTask
            // swaps in the local path.
            String loaded_icon = data.get(position).get("icon");
            if (!loaded_icon.isEmpty()) {
                File check_file = new File(loaded_icon);
                if (check_file.exists()) {
                    try {
                        // Any exception while loading the file into the image is swallowed.
                        holder.img.setImageURI(Uri.fromFile(check_file));
                    } catch (Exception e) {
                    }
                } else {
                    holder.img.setImageResource(R.drawable.icon);
                }
            } else {
                holder.img.setImageResource(R.drawable.icon);
            }

            return vi;
        }

        public class ViewHolder {
            public ImageView img;
            public TextView txt, detail;
        }
    }


    public void ontestclick(View view) {


    }
    /**
     * Posts the tapped service's request. IOException and JSONException become a reply of the same
     * shape the server sends, {"result":false,"values":message}, so onPostExecute shows them as a
     * failure toast.
     */
    private class Req_Response extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                return HTTP_Response.HttpPost((String)params[0],(JSONObject)params[1]);} catch(IOException e) { return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}"; }
            catch(JSONException e){e.printStackTrace(); return "{\"result\":false,\"values\":\"خطا!\"}";}
        }

        @Override
        protected void onPostExecute(String data) {
            try{
                // The indicator is hidden before parsing, so it clears even when the reply is not
                // valid JSON.
                ShowWaiting.hide();
                JSONObject jsonResponse = new JSONObject(data);
                // result must be a JSON boolean; any other type throws ClassCastException, which
                // the catch swallows, so nothing is shown.
                boolean answer= (boolean) jsonResponse.get("result");
                String values=jsonResponse.getString("values");
                if (answer){
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReqsaActivity.this);
                    alert.setTitle("متشکر");
                    alert.setMessage(values);
                    alert.setNegativeButton("باشه", new DialogInterface.OnClickListener()                        {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    android.app.AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }else {
                    Toast.makeText(ReqsaActivity.this.getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
            }
        }
    }



    /**
     * Fetches one row's icon into the app's private "drawable" directory and returns a map with
     * the local "icon" path and the row's "position", or null when the icon is neither saved
     * already nor downloadable.
     */
    private class ImageDownloaderTask extends AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> {

        @Override
        protected HashMap<String, String> doInBackground(HashMap<String, String>... rows) {
            String path =rows[0].get("icon");
            int position = Integer.parseInt(rows[0].get("position"));
            String url = "http://www.service.example"+rows[0].get("icon");
            File dirc = getBaseContext().getDir("drawable", Context.MODE_PRIVATE);
            if (!dirc.exists()){
                dirc.mkdir();
            }
            // Only the file name is kept, e.g. "/img/a.png" gives "a.png", so rows whose icons
            // share a name under different folders share one local file.
            String namefile =new File(path).getName();

            String fulladrs = dirc.getPath() + '/' + namefile;
            File check_file = new File(fulladrs);

            // An existing file is reused as is, without contacting the server.
            if (!check_file.exists()) {
                // With no connection the task returns null and the row keeps the bundled icon.
                if (HTTP_Response.checkNetworkConnection()) {
                    try {
                        // Only spaces are encoded; other characters go into the URL unchanged.
                        url = url.replace(" ", "%20");
                        URL u = new URL(url);
                        HttpURLConnection c = (HttpURLConnection) u.openConnection();
                        c.setDoInput(true);
                        c.connect();
                        InputStream in = c.getInputStream();
                        File cacheDir = getBaseContext().getCacheDir();
                        File outFile = new File(dirc, namefile);
                        FileOutputStream fos = new FileOutputStream(outFile);
                        // The image is decoded and re-encoded as PNG whatever its source format;
                        // PNG ignores the quality value of 100. Any failure, including an
                        // undecodable image that leaves b null, falls to the catch and the task
                        // returns null.
                        Bitmap b = BitmapFactory.decodeStream(in);
                        b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        HashMap<String,String> info=new HashMap<>();
                        // check_file has the same path as outFile, so the returned path is the
                        // file just written.
                        info.put("icon",check_file.getPath());
                        info.put("position",""+position);
                        return info;
                    } catch (Exception e) {
                    }
                }
            }else {
                HashMap<String,String> info=new HashMap<>();
                info.put("icon",check_file.getPath());
                info.put("position",""+position);
                return info;
            }


            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            if (result != null) {
                // Point the row's icon at the downloaded file and refresh the list
                ListView lv = (ListView) findViewById(R.id.Service_list);
                String path = result.get("icon");
                // The position indexes whatever adapter is on the list at this moment.
                int position = Integer.parseInt(result.get("position"));
                AdapterViewCustom adapter = (AdapterViewCustom) lv.getAdapter();
                adapter.getItem(position).put("icon", path);
                // Redrawing makes getView find the local file and show it in place of the bundled
                // icon.
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Fetches the service list; failures become the same {"result":false,"values":message} shape
     * as in Req_Response.
     */
    private class Req_list extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                return HTTP_Response.HttpPost((String)params[0],(JSONObject)params[1]);} catch(IOException e) { return "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}"; }
            catch(JSONException e){e.printStackTrace(); return "{\"result\":false,\"values\":\"خطا!\"}";}
        }

        @Override
        protected void onPostExecute(String data) {
            try{
                JSONObject jsonResponse = new JSONObject(data);
                boolean answer= (boolean) jsonResponse.get("result");
                String values=jsonResponse.getString("values");
                if (answer){
                    // values is stored as the raw text that Services_list parses as a JSON array;
                    // the redraw starts icon downloads again, but files already saved are reused.
                    fileIO.writeText("Service_list.dat",values);
                    Services_list();
                }else {
                    Toast.makeText(ReqsaActivity.this.getBaseContext(), values, Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
            }
        }
    }
}
