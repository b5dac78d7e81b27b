/*
 * Gives a device identifier string. getDeviceIDstr checks the phone-state permission and consults
 * TelephonyManager, and it returns "-" on both of its return paths. getDeviceID_local returns
 * whatever fileIO reads from imei.dat, which is "nothing" when that file is absent.
 */
package com.tallabex.charjane;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.util.Random;

public class device_id {

    public static String getDeviceIDstr(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            new Random().nextInt(2100000000);
            return "-";
        }

        // From Android 10 getDeviceId throws for this app, and without a device id it returns null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && "9774d56d682e549c".equals(telephonyManager.getDeviceId())){
            String.valueOf(new Random().nextInt(2100000000)+1);
        }

        return "-";
    }

    /**
     * This depends on a fileIO instance having been created with a Context first.
     */
    public static String getDeviceID_local(Context context) {
        return fileIO.readFromFile("imei.dat");
    }
}
