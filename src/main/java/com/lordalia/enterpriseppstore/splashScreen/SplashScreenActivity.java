/*
 * Shows a splash fragment, then after a fixed delay makes sure NixService has a usable database
 * helper and swaps this screen for the enterprise main screen. onCreate loads the fragment and
 * schedules a delayed message whose callback calls openMainScreen, which starts the next activity
 * and finishes this one.
 */
package com.lordalia.enterpriseppstore.splashScreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.lordalia.NixService;
import com.lordalia.R;
import com.lordalia.enterpriseppstore.enterprisemainscreen.EnterpriseMainActivity;

import app.jobs2.NixDatabaseHelper;

import app.splash.SplashFragment;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Loads Fragment
     */
    private void loadFragment() {

        SplashFragment mainFragment = new SplashFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mainFragment, "").commit();

    }

    /**
     * Rebuilds the helper when it is missing or either database handle is null, so the main screen
     * can use NixService.dbHelper; the task-clearing flags leave the new screen alone in its task.
     */
    private void openMainScreen() {
        if(NixService.dbHelper == null || NixService.dbHelper.getWritableDatabase() == null || NixService.dbHelper.getReadableDatabase() == null){
            NixService.dbHelper = new NixDatabaseHelper(getApplicationContext());
        }
        Intent enterpriseMainScreenIntent = new Intent(SplashScreenActivity.this, EnterpriseMainActivity.class);
        enterpriseMainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(enterpriseMainScreenIntent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        /**
         * Replacing Fragment
         */
        loadFragment();

        // Delay in milliseconds before the main screen opens; the callback never reads the message
        // code 100.
        int SPLASH_TIME_OUT = 1200;
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                openMainScreen();
                return false;
            }
        }).sendEmptyMessageDelayed(100, SPLASH_TIME_OUT);
    }
}
