/*
 * Appends one line to Err_List_Log.dat holding a timestamp, the page name and each message trimmed
 * and followed by " <,> ". It does this by reading the whole file and writing it back with the new
 * line added.
 */
package com.tallabex.charjane;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Err_Log {
    public static void Save_Err_Log(String Page, String[] Err_message) {
        String mesg = "";
        for (int i = 0; i < Err_message.length; i++) {
            mesg += Err_message[i].trim() + " <,> ";
        }
        Locale locale = Locale.getDefault();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", locale);
        String currentDateandTime = dateFormat.format(new Date());
        fileIO.writeText("Err_List_Log.dat", fileIO.readFromFile("Err_List_Log.dat") + "\n" + currentDateandTime + " : " + Page + " : " + mesg);
    }
}
