/*
 * One progress dialog shared by network calls. show opens the dialog in the given activity and
 * schedules a 20-second timeout that dismisses it and shows an error toast. hide dismisses the
 * dialog and cancels every pending timeout. Only the latest dialog is referenced.
 */
package com.tallabex.charjane;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ShowWaiting {
    static ProgressDialog dialog_wait;

    static Handler handler = new Handler();

    public static void show(final Context context) {
        dialog_wait = ProgressDialog.show(context, "در حال ارتباط", "لطفا صبر کنید...", true);
        // Give up waiting after 20 seconds, unless the activity is gone and its dialog with it
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The context is cast to Activity, so show must be given an activity.
                if (((Activity) context).isDestroyed()) return;
                dialog_wait.dismiss();
                Toast.makeText(context, "خطا در برقراری ارتباط...", Toast.LENGTH_LONG).show();
            }
        }, 20000);
    }

    public static void hide() {
        try {
            if(dialog_wait!=null) {
                dialog_wait.dismiss();
            }
            // A null token removes every pending post on this handler, including timeouts from
            // earlier show calls.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
    }

}
