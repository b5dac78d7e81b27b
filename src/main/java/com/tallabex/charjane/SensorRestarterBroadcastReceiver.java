/*
 * Restarts SensorService whenever it receives a broadcast; SensorService.onDestroy sends that
 * broadcast. HTTP_Response and fileIO are first constructed with the receiver's context. Any
 * failure is logged through Err_Log.
 */
package com.tallabex.charjane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            HTTP_Response Http_Response = new HTTP_Response(context);
            fileIO fileIO = new fileIO(context);

            Intent iService = new Intent(context, SensorService.class);
            context.startService(iService);

        } catch (Exception err) {
            Err_Log.Save_Err_Log("Restarter", new String[]{err.getMessage()});
        }
    }


}
