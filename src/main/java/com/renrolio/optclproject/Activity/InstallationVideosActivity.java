/*
 * Presents nine tappable rows, each opening YoutubeActivity with its own fixed string under the
 * "url" extra. Every row's handler first calls AppUtils.hasActiveNetwork with the application
 * context. Only when that returns true is the activity started; otherwise a short toast asks the
 * user to check the connection. The nine handlers differ only in their layout and string, and the
 * up arrow acts as the back key.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.optclproject.R;
import com.renrolio.optclproject.Activity.utils.AppUtils;

public class InstallationVideosActivity extends AppCompatActivity {

    /**
     * One field per row; each is used only to attach its click handler.
     */
    private LinearLayout clampFixLayout;
    private LinearLayout cableUnwindingLayout;
    private LinearLayout deadEndClampLayout;
    private LinearLayout suspensionProtectiveLayout;
    private LinearLayout suspensionDamperLayout;
    private LinearLayout suspensionClampLayout;
    private LinearLayout tensionClampLayout;
    private LinearLayout storageBracketLayout;
    private LinearLayout storageBracketPoleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation_videos);

        getSupportActionBar().setTitle("Installation Videos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The ids carry a tv_ prefix but must name LinearLayouts in the installation_videos
        // layout, or these casts throw ClassCastException.
        clampFixLayout = (LinearLayout) findViewById(R.id.tv_clamp_fix);
        cableUnwindingLayout = (LinearLayout) findViewById(R.id.tv_cable_unwinding);
        deadEndClampLayout = (LinearLayout) findViewById(R.id.tv_dead_end_clamp);
        suspensionProtectiveLayout = (LinearLayout) findViewById(R.id.tv_suspension_protective);
        suspensionDamperLayout = (LinearLayout) findViewById(R.id.tv_suspension_damper);
        suspensionClampLayout = (LinearLayout) findViewById(R.id.tv_suspension_clamp);
        tensionClampLayout = (LinearLayout) findViewById(R.id.tv_tension_clamp);
        storageBracketLayout = (LinearLayout) findViewById(R.id.tv_storage_bracket);
        storageBracketPoleLayout = (LinearLayout) findViewById(R.id.tv_storage_bracket_pole);

        // Adding a row means a layout id, a field, a lookup and a copy of this handler with its
        // own string.
        clampFixLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on each tap rather than once at start, so a connection
                // lost after the screen opens is still caught.
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    // The key "url" must match what YoutubeActivity reads; the string is passed
                    // unchanged.
                    intent.putExtra("url","pqaH2Ql8nXo");
                    startActivity(intent);
                }else{
                    // No activity starts on this branch; the toast is the only response.
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same check-then-start pattern as the row above, with its own string.
        cableUnwindingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","GJrFeq_3Xcw");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        deadEndClampLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","cJDRToMtzvo");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        suspensionProtectiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","z9K1ear1dFY");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Like every other handler here, this one repeats the check itself; there is no shared
        // helper building the intent.
        suspensionDamperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","Roc8ep2I23U");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        suspensionClampLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","kjpQlMxYs-U");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tensionClampLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","Suj6iET5d6A");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        storageBracketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","pGBJiSOTmX8");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The last of the nine rows; its handler matches the others apart from the string.
        storageBracketPoleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    Intent intent = new Intent(getApplicationContext(), YoutubeActivity.class);
                    intent.putExtra("url","iv_HCO2zey0");
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the up arrow to the default back handling, since this class does not override
        // onBackPressed.
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
