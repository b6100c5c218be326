/*
 * Shows pole installation counts as submitted, pending and total. refreshCounts runs on every
 * onResume and decodes the "savedPoleForm" JSON list with Gson. It then fills two sets of views:
 * the coloured Submitted, Pending and Total line, and three plain count views. Submitted and
 * pending come from the integer preferences "submittedCount" and "pendingCount". The preferences
 * field is assigned in onCreate, which always runs before onResume. Tapping the layout opens
 * PolesLinkActivity.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class PoleInstallationActivity extends AppCompatActivity {

    private LinearLayout optclLayout = null;
    private TextView submittedView = null;
    private TextView pendingView = null ;
    private TextView totalView = null ;
    private TextView submissionCountView = null ;
    private TextView pendingCountView = null ;
    private TextView totalCountView = null ;
    SharedPreferences preferences;
    /**
     * Rebuilt from the stored JSON on every refreshCounts. Each entry maps form field names to
     * values, and only "pole_date" is read here.
     */
    ArrayList<HashMap<String,String>> poleForms;

    private void refreshCounts(){

        SharedPreferences storedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gsonConvert = new Gson();
        String storedPoleForms = storedPreferences.getString("savedPoleForm",null);
        // The anonymous TypeToken subclass captures ArrayList<HashMap<String,String>> as the
        // target type for fromJson.
        Type poleType = new TypeToken<ArrayList<HashMap<String,String>>>() {}.getType();

        // With no saved value the list is empty, and the poleForms.size()==0 block below fills the
        // line instead of the loop.
        if (storedPoleForms != null) {
            poleForms = gsonConvert.fromJson(storedPoleForms, poleType);
        } else {
            poleForms = new ArrayList<>();
        }

        ArrayList<HashMap<String,String>> filledPoleForms = new ArrayList<>();

        // Every entry rewrites the same three views, so only the last entry's branch decides what
        // they show. Both branches show Total as submitted plus pending.
        for(int i=0;i<poleForms.size();i++){

            // pole_date is compared as a string with AppUtils.getCurrentDate(). An entry without
            // pole_date yields null here and throws a NullPointerException.
            if(poleForms.get(i).get("pole_date").compareTo(AppUtils.getCurrentDate())==0){

                int submitted = preferences.getInt("submittedCount", 0);

                int pending = preferences.getInt("pendingCount", 0);

                // No of entries which are submitted
                String submittedText = "<font color=#ffffff>Submitted : </font> <font color=#00FF00>"+ String.valueOf(submitted) + "</font>";
                submittedView.setText(Html.fromHtml(submittedText));

                // No of entries which are not submitted
                String pendingText = "<font color=#ffffff> Pending : </font> <font color=#ff0000>"+String.valueOf(pending)+ "</font>";
                pendingView.setText( Html.fromHtml(pendingText) );

                // Total entries, submitted plus pending as in the other branch
                String totalText = "  Total : "+String.valueOf(submitted+pending);
                totalView.setText(totalText);

            }else{

                int submitted = preferences.getInt("submittedCount", 0);

                int pending = preferences.getInt("pendingCount", 0);

                // No of entries which are submitted
                String submittedText = "<font color=#ffffff>Submitted : </font> <font color=#00FF00>"+String.valueOf(submitted)+"</font>";
                submittedView.setText( Html.fromHtml(submittedText) );

                // No of entries which are not submitted
                String pendingText = "<font color=#ffffff> Pending : </font> <font color=#ff0000>"+String.valueOf(pending)+"</font>";
                pendingView.setText( Html.fromHtml(pendingText) );

                // Total entries
                String totalText = "  Total : "+String.valueOf(submitted+pending);
                totalView.setText(totalText);
            }
        }
        // With an empty list the loop sets nothing, so this block fills the line from the
        // preferences alone. For example, submittedCount 3 and pendingCount 2 show "Total : 5".
        if(poleForms.size()==0){
            int submitted = preferences.getInt("submittedCount", 0);

            int pending = preferences.getInt("pendingCount", 0);

            // No of entries which are submitted
            String submittedText = "<font color=#ffffff>Submitted : </font> <font color=#00FF00>"+String.valueOf(submitted)+"</font>";
            submittedView.setText( Html.fromHtml(submittedText) );

            // No of entries which are not submitted
            String pendingText = "<font color=#ffffff> Pending : </font> <font color=#ff0000>"+String.valueOf(pending)+"</font>";
            pendingView.setText( Html.fromHtml(pendingText) );

            // Total entries
            String totalText = "  Total : "+String.valueOf(submitted+pending);
            totalView.setText(totalText);

        }

        // The count views use a different total: the stored form count plus the "isOldDataSize"
        // string preference, which is also added to submitted. For example, 4 forms,
        // submittedCount 2 and isOldDataSize "3" show 5 submitted and a total of 7, with pending
        // taken straight from pendingCount.
        if (poleForms !=null){

            int submitted = preferences.getInt("submittedCount", 0);
            int pending = preferences.getInt("pendingCount", 0);
            pendingCountView.setText(pending+ "") ;
            int total = poleForms.size();
            // Defaults to "0". A stored value that is not numeric makes parseInt throw
            // NumberFormatException.
            String isOldData = preferences.getString("isOldDataSize","0");
           if(isOldData!=null && !isOldData.isEmpty()) {
               total += (Integer.parseInt(isOldData));
               submitted += (Integer.parseInt(isOldData));

           }
            submissionCountView.setText(submitted + "");
            totalCountView.setText(total+"");

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pole_installation);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        getSupportActionBar().setTitle("Pole Installation Data");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        optclLayout = (LinearLayout)findViewById(R.id.ll_pole_optcl);
        submittedView = (TextView)findViewById(R.id.tv_node_item_submitted);
        pendingView = (TextView)findViewById(R.id.tv_node_item_pending);
        totalView = (TextView)findViewById(R.id.tv_node_item_total);
        submissionCountView = (TextView)findViewById(R.id.tv_submission_count);
        pendingCountView = (TextView)findViewById(R.id.tv_pending_count);
        totalCountView = (TextView)findViewById(R.id.tv_total_count);

       // Opens the pole link list. This screen stays in the back stack and recomputes its counts
       // in onResume on return.
       optclLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(PoleInstallationActivity.this,PolesLinkActivity.class);

                startActivity(intent);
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

    /**
     * The counts are recomputed each time the screen comes to the front, so data saved while
     * another screen was in front shows up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshCounts();
    }
}
