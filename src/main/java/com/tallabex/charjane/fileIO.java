/*
 * Reads and writes small text files in a private app directory, and saves bitmaps as PNG files
 * under external storage. All three methods use one static Context that only the constructor sets,
 * so a fileIO instance must exist before any static call. Until then readFromFile and writeText
 * throw internally, and their catch blocks absorb the error. Callers tell a missing file from a
 * present one by the "nothing" marker that readFromFile returns.
 */
package com.tallabex.charjane;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class fileIO {

    /**
     * Static and shared by all instances, so the most recent constructor call decides which
     * Context every method uses.
     */
    private static Context context;

    public fileIO(Context set_context) {
        context = set_context;
    }

    public static String readFromFile(String Filename_) {
        StringBuilder fileContents1 = new StringBuilder();

        try {
            // getDir gives a private directory of the app, not the APK's bundled assets, and the
            // same directory is used by writeText.
            File directory = context.getDir("assets", Context.MODE_PRIVATE);
            File file = new File(directory, Filename_);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                String strLine;
                while ((strLine = reader.readLine()) != null) {
                    // Every line, including the last, gets a trailing '\n', so the returned text
                    // always ends with a newline; the JSON parsers in the activities accept that
                    // trailing whitespace.
                    fileContents1.append(strLine).append('\n');
                }
                reader.close();
            }else {
                // Callers test for this marker with contains rather than checking for an empty
                // result.
                fileContents1.append("nothing");
            }
        } catch (Exception e) {
        }
        return fileContents1.toString();
    }

    public static void writeText(String filename, String value) {
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("assets", Context.MODE_PRIVATE);
            File file = new File(directory, filename);
            FileWriter fWriter;
            // FileWriter without an append flag truncates the file, so each call replaces the
            // whole file content.
            fWriter = new FileWriter(file);
            fWriter.append(value);
            fWriter.flush();
            fWriter.close();
        } catch (Exception e) {
        }
    }

    public static String SavePublicImage(Bitmap image, String fileName) {
        File sd = null;
        File pictureFile = null;
        try {
            sd = new File(Environment.getExternalStorageDirectory(), "sharjane");
            pictureFile = new File(sd, "/" + fileName + ".png");
            // If the folder cannot be created, only a toast is shown. The method then carries on,
            // and the FileOutputStream below throws into the catch.
            if (!sd.exists() && !sd.mkdirs()) {
                Toast.makeText(context, "دسترسی به فایل ها صادر نشده", Toast.LENGTH_LONG).show();
            }
            // Avoids overwriting files. If "card.png" exists, it tries "card_0001.png", then
            // "card_0002.png", and so on until a name is free.
            int i = 0;
            while (pictureFile.exists()) {
                i++;
                pictureFile = new File(sd, "/" + fileName
                        + "_" + String.format("%04d", i) + ".png");
            }
            FileOutputStream out = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("BlockId", e.getMessage());
            // An empty string signals failure to the caller; on success the full path of the
            // written file is returned.
            return "";
        }
        return pictureFile.toString();
    }
}
