/*
 * Opens a preference screen and reads the FIRSTRUN flag from the default shared preferences, which
 * is true when the flag was never stored.
 */
package com.tallabex.charjane;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Boolean isFirstRun = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("FIRSTRUN", true);
    }
}
