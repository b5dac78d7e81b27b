/*
 * Main screen after login. onCreate wires the profile, settings and pay buttons to their
 * activities and attaches a tab pager. onStart sends the user to LoginActivity when no session id
 * is stored, and the back key asks for confirmation before closing the app.
 */
package com.tallabex.charjane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.tallabex.charjane.ui.main.SectionsPagerAdapter;

public class HomeActivity extends AppCompatActivity {
private SensorService msvs;
private SensorService mSensorService;
Intent mServiceIntent;
    Context ctx;
    DatabaseManager mydb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Rtl_Layout.forceRTLIfSupported(getWindow().getDecorView());
        mydb=new DatabaseManager(this);
        ImageButton imgprofile=findViewById(R.id.imgtoolbarProfile);
        ImageButton imgsetting=findViewById(R.id.imgtoolbarSetting);

        imgprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeActivity.this, ProfileActivity.class);
                HomeActivity.this.startActivity(intent);
            }
        });
        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomeActivity.this, SettingActivity.class);
                HomeActivity.this.startActivity(intent);
            }
        });

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        // The adapter is set on the pager first, so the tabs are filled from it right away.
        tabs.setupWithViewPager(viewPager);
        ImageButton imgpay=(ImageButton)findViewById(R.id.imgbtnPay);
        imgpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomeActivity.this,PayActivity.class);
                startActivity(intent);
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Exit confirmation: the positive choice finishes this activity and every activity below it
     * with the same affinity. The negative button has no listener and only closes the dialog.
     */
    @Override
    public void onBackPressed(){
        new AlertDialog.Builder(this)
                .setTitle("خروج از برنامه")
                .setMessage("آیا مایل به خروج از برنامه هستید؟")
                .setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAffinity();
                        finish();
                    }
                }).setNegativeButton("خیر",null).show();;
    }
    /**
     * The session check runs on every start, including returns from other screens. A read result
     * that is empty or contains "nothing" counts as logged out. In that case this activity is
     * finished and LoginActivity started, so pressing back from login does not return here.
     */
    @Override
    protected void onStart(){
        String id=fileIO.readFromFile("sessionid.dat");
        if(id.contains("nothing")||id.isEmpty())
        {
            Intent home =new Intent(HomeActivity.this,LoginActivity.class);
            this.finish();
            startActivity(home);
        }
        super.onStart();
    }
}
