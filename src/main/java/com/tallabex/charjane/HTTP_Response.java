/*
 * Sends JSON POST requests and downloads images through static methods that share static state.
 * The constructor stores the Context that checkNetworkConnection and save_image_fromstream need,
 * so an instance must be created before any of them runs. HttpPost attaches the stored session
 * token, retries through recursion while the shared counter allows it, and turns certain typ
 * values in the reply into session-file updates. save_image_fromstream returns a file path at once
 * and starts a background task that writes the downloaded image there as PNG.
 */
package com.tallabex.charjane;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTP_Response {

    /**
     * Static, so every construction replaces the context used by all later static calls.
     */
    private static Context context;

    public HTTP_Response(Context Set_context) {
        context = Set_context;
    }

    /**
     * retray is shared by every call and, in the code shown, only increases. Retries spent by one
     * request reduce those left for later ones, so at most five happen in total.
     */
    static int retray_time = 5;
    static int retray = 0;

    public static String HttpPost(String myUrl, JSONObject jsonObject) throws IOException, JSONException {

        if (checkNetworkConnection()) {
            // An empty token becomes "-" so the secure-token header is never blank.
            String Secure_token = fileIO.readFromFile("sessionid.dat").trim();
            String sUid = fileIO.readFromFile("imei.dat").trim();
            if (Secure_token.isEmpty()) {
                Secure_token = "-";
            }
            if (sUid.isEmpty()) {
                sUid = "-";
            }
            String result = "";
            URL url = new URL(myUrl + "-/-");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("secure-token", Secure_token);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // An HTTP error status makes getInputStream throw IOException. That exception reaches
            // the caller and never enters the retry branch below.
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            inputStream.close();

            // Success is judged by the reason phrase containing "OK", not by the numeric status
            // code.
            if (conn.getResponseMessage().contains("OK")) {
                result = sb.toString();
                JSONObject jsonResponse = new JSONObject(result);
                String Jtyp = jsonResponse.getString("typ");

                // typ "1100" stores values as the new session token, and typ "1200" writes
                // "nothing" to the session file. In both cases the body is replaced by a reply
                // with result false and no IsSuccess key. Any other typ returns the server body
                // unchanged.
                if (Jtyp.equals("1100")) {
                    fileIO.writeText("sessionid.dat", jsonResponse.getString("values"));
                    result = "{\"result\":false,\"values\":\"بارگذاری\", \"typ\":1100}";
                } else if (Jtyp.equals("1200")) {
                    fileIO.writeText("sessionid.dat", "nothing");
                    result = "{\"result\":false,\"values\":\" بارگذاری\", \"typ\":1200}";
                }
            } else {
                // The retry happens at once, with no delay, and re-sends the same body.
                if (retray_time > retray) {
                    retray += 1;
                    return HttpPost(myUrl, jsonObject);
                }
                result = "{\"result\":false,\"values\":\"دسترسی غیر مجاز\",\"IsSuccess\":false,\"Message\":\"دسترسی غیر مجاز\", \"typ\":3}";
            }
            return result;
        } else {
            // With no network, each retry re-checks connectivity immediately. Once the counter
            // reaches 5 the method returns the offline reply with IsSuccess false, code 2 and typ
            // 4.
            if (retray_time > retray) {
                retray += 1;
                return HttpPost(myUrl, jsonObject);
            }
            return "{\"result\":false,\"values\":\"اینترنت قطع می باشد.\",\"IsSuccess\":false,\"Message\":\"اینترنت قطع می باشد.\",\"code\":2, \"typ\":4}";
        }

    }

    /**
     * This reads the static context, so it fails if no HTTP_Response was constructed first.
     */
    public static boolean checkNetworkConnection() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Returns the path before the download has finished, and skips the download when the file
     * exists and renew is false. When a download is needed but there is no network, it returns a
     * JSON error string instead, so callers must tell the two apart.
     */
    public static String save_image_fromstream(String iconurl, String filename, boolean renew) {

        //check for directory
        File directory = context.getDir("drawable", Context.MODE_PRIVATE);
        if (directory.exists() == false) {
            directory.mkdir();
        }
        String path = directory.getPath() + "/" + filename;
        File file = new File(directory.getPath() + "/" + filename);
        //check for file
        if (file.exists() == false || renew) {
            if (checkNetworkConnection()) {

                try {

                    HashMap<String, String> config = new HashMap<String, String>();
                    // Only spaces are escaped in the URL; other characters are passed through as
                    // given.
                    config.put("url", iconurl.replace(" ", "%20"));
                    config.put("name", filename);
                    config.put("path", directory.getPath());
                    new ImageDownloaderTask().execute(config);
                } catch (Exception e) {
                }

            } else {
                path = "{\"result\":false,\"values\":\"اینترنت قطع می باشد.\", \"code\":2}";
            }
        }
        return path;
    }

    /**
     * Decodes the response into a Bitmap and re-encodes it as PNG, for which the quality argument
     * has no effect. The output file is opened only after decoding succeeds, so a failed or
     * non-image download leaves any earlier file in place.
     */
    private static class ImageDownloaderTask extends AsyncTask<HashMap<String, String>, Void, String> {


        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            try {

                String url = params[0].get("url");
                String name = params[0].get("name");
                String path = params[0].get("path");

                File file;
                file = new File(path + "/" + name);
                URL imgURL = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) imgURL.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) return null;
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                return file.getPath();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }
}
