/*
 * Lists saved reports of one kind, chosen by the "pageNavigation" extra. "pulling" and "stringing"
 * are matched ignoring case, and any other value, including no extra, means pole clamping.
 * onResume reads the matching preference key, parses its JSON into a list of string maps, reverses
 * it, and shows it through DataLinkAdapter. If the list is empty it shows the empty-state text
 * instead. The new-report button opens DialyMISCPSStartReportActivity and passes the same
 * pageNavigation value on, so the next screen works on the same kind.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.renrolio.optclproject.Activity.adapter.DataLinkAdapter;
import com.renrolio.optclproject.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DailyMISCPSLinksActivity extends AppCompatActivity {

    ArrayList<HashMap<String,String>> links;
    private ListView reportListView;
    private TextView emptyText;
    private Button newReportButton;
    /**
     * Null when the caller sends no extra, as the clamping entry point does. Every check below
     * handles null as clamping.
     */
    private String pageType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mis_cps_links);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.pageType = getIntent().getStringExtra("pageNavigation");
        if(pageType !=null && pageType.equalsIgnoreCase("pulling")){
            this.getSupportActionBar().setTitle("Cable Pulling");
        }else if(pageType !=null && pageType.equalsIgnoreCase("stringing")){
            this.getSupportActionBar().setTitle("Cable Stringing");
        }else
            this.getSupportActionBar().setTitle("Pole Clamping");

        this.reportListView = (ListView) findViewById(R.id.lv_data_report) ;
        this.emptyText = (TextView) findViewById(R.id.tv_data_link_no_data_found) ;
        this.newReportButton = (Button) findViewById(R.id.btn_new_data_report) ;

        this.newReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newReportIntent = new Intent(DailyMISCPSLinksActivity.this,
                        DialyMISCPSStartReportActivity.class);
                // May pass null through; the start-report screen then receives no usable value,
                // just as this screen did.
                newReportIntent.putExtra("pageNavigation",pageType);
                DailyMISCPSLinksActivity.this.startActivity(newReportIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The list is rebuilt on every resume, so a report saved in the start-report screen shows
        // up when the user returns.
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                this);
        Gson converter = new Gson();

        String linksString = null;

        // Each branch picks both the preference key and the button label. For example, "Pulling"
        // reads "DialyDataPullingLinks" and labels the button "New Cable Pulling".
        if(pageType !=null && pageType.equalsIgnoreCase("pulling")) {
            linksString = preferences.getString(
                    "DialyDataPullingLinks", null);
            this.newReportButton.setText("New Cable Pulling");
        }else if(pageType !=null && pageType.equalsIgnoreCase("stringing")){
            linksString = preferences.getString(
                    "DialyDataStringingLinks", null);
            this.newReportButton.setText("New Cable Stringing");
        }else {
            linksString = preferences.getString(
                    "DialyDataClampingLinks", null);
            this.newReportButton.setText("New Pole Clamping");
        }

        // An anonymous subclass keeps the generic list-of-maps type at runtime, so converter.fromJson can
        // build the nested collections.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        // A key that was never written gives an empty list, which takes the empty-text branch
        // below.
        this.links = linksString != null ? converter.fromJson(linksString, type)
                : new ArrayList<HashMap<String, String>>();

        if(this.links.size()>0) {

            // Reverses in place. The list is parsed fresh on each resume, so the order does not
            // flip back and forth. For example, stored A, B, C is shown as C, B, A.
            Collections.reverse(this.links);

            this.emptyText.setVisibility(View.GONE);
            this.reportListView.setVisibility(View.VISIBLE);

            DataLinkAdapter adapter = new DataLinkAdapter(this,
                    this.links,this.pageType);

            // A new adapter is built on each resume from the freshly parsed list, replacing the
            // previous one.
            this.reportListView.setAdapter(adapter);
        }else{
            this.emptyText.setVisibility(View.VISIBLE);
            this.reportListView.setVisibility(View.GONE);
        }
    }
}
