/*
 * Lists the stored pole link entries and starts new ones. onResume decodes the "newNodeData"
 * preference JSON into a list of string maps and reverses it so the last stored entry comes first.
 * It hands that list to PoleLinkAdapter, or shows the no-data text when the list is empty. The
 * new-pole button opens StartPointActivity only when both location permissions are granted.
 * Otherwise it requests them with code 2, and onRequestPermissionsResult opens that screen if the
 * first result is a grant.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.renrolio.optclproject.Activity.adapter.PoleLinkAdapter;
import com.renrolio.optclproject.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PolesLinkActivity extends AppCompatActivity {

    private Button newPoleButton = null;
    private ListView poleListView = null;
    private TextView noDataText = null ;
    /**
     * Replaced by a freshly decoded list on every onResume, so the reversal there applies exactly
     * once to each copy.
     */
    ArrayList<HashMap<String,String>> nodeList;
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};


    /**
     * Returns true only when both permissions are granted. Otherwise, on API 23 and above, it
     * requests the missing ones with code 2 and returns false. Below API 23 it returns false
     * without any request.
     */
    private boolean checkLocationPermissions(){

        List<String> missingPermissions = new ArrayList<>();

        for (String permission : locationPermissions){

            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),2);
            }
            return false;
        }
        return  true;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_poles_link);
        getSupportActionBar().setTitle("Survey Data");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        poleListView = (ListView)findViewById(R.id.lv_pole_data);
        noDataText = (TextView)findViewById(R.id.tv_poles_ling_no_data_found);
        newPoleButton = (Button)findViewById(R.id.btn_new_pole_data);

        newPoleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A false result means a permission request may be pending, and the navigation
                // then happens in onRequestPermissionsResult instead.
                if (checkLocationPermissions()){
                    Intent intent = new Intent(PolesLinkActivity.this,StartPointActivity.class);
                    startActivity(intent);
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode == 2) {
            // The first and the last result are checked, so when both permissions were requested
            // both must be granted, as the button requires.
            if(grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(PolesLinkActivity.this, StartPointActivity.class);
                startActivity(intent);

            }
            else {
                Toast.makeText(getApplicationContext(),"Make sure enable GPS",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The list is read in onResume rather than onCreate, so entries stored while another
        // screen was in front appear on return.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Gson gsonConvert = new Gson();
        String newNodesList = preferences.getString("newNodeData", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        if (newNodesList != null) {
            nodeList = gsonConvert.fromJson(newNodesList, type);
        } else {
            nodeList = new ArrayList<>();
        }


        if (nodeList.size() > 0) {
            // Reversing puts the last entry of the stored list at the top of the ListView.
            Collections.reverse(nodeList);
            noDataText.setVisibility(View.GONE);
            poleListView.setVisibility(View.VISIBLE);
            // A new adapter is built on each resume over the freshly decoded and reversed list.
            PoleLinkAdapter nodeListAdapter = new PoleLinkAdapter(this, nodeList);
            poleListView.setAdapter(nodeListAdapter);
        } else {
            noDataText.setVisibility(View.VISIBLE);
            poleListView.setVisibility(View.GONE);
        }

    }

}
