package com.tallabex.charjane;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shown after login to a user who has no complex at all: one button creates a complex, the other
 * joins an existing one.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
    }

    /** android:onClick of btnStartAddComp. */
    public void onAddCompClick(View v) {
        Intent intent = new Intent(StartActivity.this, AddCompActivity.class);
        startActivity(intent);
    }

    /** android:onClick of btnStartJoin. */
    public void onJoinClick(View v) {
        Intent intent = new Intent(StartActivity.this, joinActivity.class);
        startActivity(intent);
    }
}
