/*
 * Shows the splash layout for two seconds. It then opens the main screen if the default shared
 * preferences hold isLogin as true, and the login screen otherwise, finishing itself either way.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.optclproject.R;

public class SplashActivity extends AppCompatActivity {
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.splash_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                Intent i;
                // isLogin defaults to false, so an install with no stored flag goes to the login
                // screen.
                if(preferences.getBoolean("isLogin",false)){
                    i = new Intent(SplashActivity.this, MainActivity.class);
                }else {
                    i = new Intent(SplashActivity.this, LoginUpdatedActivity.class);
                }
                startActivity(i);
                // Finishing keeps the splash off the back stack, so pressing back on the next
                // screen does not return here.
                finish();
            }
        }, 2000);
    }

}
