/*
 * Dashboard that summarises three kinds of daily reports: pole clamping, cable pulling and cable
 * stringing. Tapping a section opens DailyMISCPSLinksActivity, sending "pulling" or "stringing" as
 * pageNavigation and no extra for clamping. Every onResume starts a fresh ReportLoadTask. Its
 * doInBackground calls loadReportCounts, which parses six stored JSON lists off the main thread,
 * then posts a Runnable that fills the views. Submitted and pending numbers come from separate
 * integer preferences, while each total is the count of stored start and end entries.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import com.renrolio.optclproject.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class DialyMisReportActivity extends AppCompatActivity {

    private LinearLayout clampingLayout,pullingLayout,stringingLayout;
    /**
     * Hidden when the screen is created. Nothing in this class makes them visible again.
     */
    private TextView clampingOfflineCountText,pullingOfflineCountText
                    ,stringingOfflineCountText;
    private TextView clampingSubmittedText,clampingPendingText,clampingTotalText;
    private TextView pullingSubmittedText,pullingPendingText,pullingTotalText;
    private TextView stringingSubmittedText,stringingPendingText,stringingTotalText;

    //Daily MIS Report
    ArrayList<HashMap<String,String>>
            clampingStartReports,clampingEndReports,
            pullingStartReports,pullingEndReports,
            stringingStartReports,stringingEndReports;


    /**
     * Used by the UI Runnable to read the integer counts. loadReportCounts parses the lists
     * through a local preferences object obtained the same way.
     */
    SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dialy_mis);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Daily MIS");

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        this.clampingOfflineCountText = (TextView) this.findViewById(R.id.tv_dialy_mis_pole_clamping_offline_count);
        this.clampingOfflineCountText.setVisibility(View.GONE);
        this.pullingOfflineCountText = (TextView) this.findViewById(R.id.tv_dialy_mis_cable_pulling_offline_count);
        this.pullingOfflineCountText.setVisibility(View.GONE);
        this.stringingOfflineCountText = (TextView) this.findViewById(R.id.tv_dialy_mis_cable_stringing_offline_count);
        this.stringingOfflineCountText.setVisibility(View.GONE);

        this.clampingSubmittedText = (TextView) this.findViewById(R.id.tv_dialy_attendance_pole_clamping_item_submitted);
        this.clampingPendingText = (TextView) this.findViewById(R.id.tv_dialy_attendance_pole_clamping_item_pending);
        this.clampingTotalText = (TextView) this.findViewById(R.id.tv_dialy_attendance_pole_clamping_item_total);

        this.pullingSubmittedText = (TextView) this.findViewById(R.id.tv_dialy_attendance_cable_pulling_item_submitted);
        this.pullingPendingText = (TextView) this.findViewById(R.id.tv_dialy_attendance_cable_pulling_item_pending);
        this.pullingTotalText = (TextView) this.findViewById(R.id.tv_dialy_attendance_cable_pulling_item_total);

        this.stringingSubmittedText = (TextView) this.findViewById(R.id.tv_dialy_attendance_cable_stringing_item_submitted);
        this.stringingPendingText = (TextView) this.findViewById(R.id.tv_dialy_attendance_cable_stringing_item_pending);
        this.stringingTotalText = (TextView) this.findViewById(R.id.tv_dialy_attendance_cable_stringing_item_total);


        this.clampingLayout = (LinearLayout) this.findViewById(R.id.ll_dialy_mis_clamping);
        this.pullingLayout = (LinearLayout) this.findViewById(R.id.ll_dialy_mis_cable_pulling);
        this.stringingLayout = (LinearLayout) this.findViewById(R.id.ll_dialy_mis_stringing);

        // No pageNavigation extra is sent here. The links screen treats a missing value as pole
        // clamping.
        this.clampingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cpsLinksIntent = new Intent(getApplicationContext(),DailyMISCPSLinksActivity.class);
                DialyMisReportActivity.this.startActivity(cpsLinksIntent);
            }
        });
        this.pullingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cpsLinksIntent = new Intent(getApplicationContext(),DailyMISCPSLinksActivity.class);
                cpsLinksIntent.putExtra("pageNavigation","pulling");
                DialyMisReportActivity.this.startActivity(cpsLinksIntent);
            }
        });
        this.stringingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cpsLinksIntent = new Intent(getApplicationContext(),DailyMISCPSLinksActivity.class);
                cpsLinksIntent.putExtra("pageNavigation","stringing");
                DialyMisReportActivity.this.startActivity(cpsLinksIntent);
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
        super.onResume();
        // A new task is created on each resume because an AsyncTask instance can only be executed
        // once. The "" argument is never read.
        new ReportLoadTask().execute("");
    }

    /**
     * Called from ReportLoadTask.doInBackground on a worker thread. It parses the lists there and
     * posts all view updates to the UI thread, because views may only be touched from that thread.
     */
    private void loadReportCounts(){

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    this);
            Gson converter = new Gson();

            String startClampingString = preferences.getString(getString(R.string.dialy_mis_start_report_clamping)
                    , null);
            // One Type object is built once and reused for all six lists, since they share the
            // same list-of-maps shape.
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            // A missing key becomes an empty list, so the later size() calls give 0 instead of
            // throwing.
            this.clampingStartReports = startClampingString != null ? converter.fromJson(startClampingString, type)
                    : new ArrayList<HashMap<String, String>>();

            String startPullingString = preferences.getString(getString(R.string.dialy_mis_start_report_pulling)
                    , null);
            this.pullingStartReports = startPullingString != null ? converter.fromJson(startPullingString, type)
                    : new ArrayList<HashMap<String, String>>();

            String startStringingString = preferences.getString(getString(R.string.dialy_mis_start_report_stringing)
                    , null);
            this.stringingStartReports = startStringingString != null ? converter.fromJson(startStringingString, type)
                    : new ArrayList<HashMap<String, String>>();

            // The end-report lists are read the same way as the start lists. They only feed the
            // totals below.
            String endClampingString = preferences.getString(getString(R.string.dialy_mis_end_report_clamping)
                    , null);
            this.clampingEndReports = endClampingString != null ? converter.fromJson(endClampingString, type)
                    : new ArrayList<HashMap<String, String>>();

            String endPullingString = preferences.getString(getString(R.string.dialy_mis_end_report_pulling)
                    , null);
            this.pullingEndReports = endPullingString != null ? converter.fromJson(endPullingString, type)
                    : new ArrayList<HashMap<String, String>>();

            String endStringingString = preferences.getString(getString(R.string.dialy_mis_end_report_stringing)
                    , null);
            this.stringingEndReports = endStringingString != null ? converter.fromJson(endStringingString, type)
                    : new ArrayList<HashMap<String, String>>();

            // The six list fields are assigned on the worker thread and read inside this Runnable
            // after it is posted.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Pole Clamping Report
                        int clampingSubmitted = DialyMisReportActivity.this.preferences.getInt(getString(R.string.dialy_mis_report_clamping_submitted_count), 0);
                        int clampingPending = DialyMisReportActivity.this.preferences.getInt(getString(R.string.dialy_mis_report_clamping_pending_count), 0);
                        // Html.fromHtml colours the label white and the number green. For example,
                        // 3 renders as "Submitted : 3" with the 3 in green.
                        String clampingColorText = "<font color=#ffffff>Submitted : </font> <font color=#00FF00>" + String.valueOf(clampingSubmitted) + "</font>";
                        DialyMisReportActivity.this.clampingSubmittedText.setText(Html.fromHtml(clampingColorText));
                        // The pending number is rendered in red, and the label starts with a
                        // space.
                        clampingColorText = "<font color=#ffffff> Pending : </font> <font color=#ff0000>" + String.valueOf(clampingPending) + "</font>";
                        DialyMisReportActivity.this.clampingPendingText.setText(Html.fromHtml(clampingColorText));
                        // The total is the start-list size plus the end-list size, not submitted
                        // plus pending. For example, 2 start and 1 end entries show "  Total : 3"
                        // whatever the integer counts are.
                        DialyMisReportActivity.this.clampingTotalText.setText("  Total : " + String.valueOf(DialyMisReportActivity.this.clampingStartReports.size()+
                                DialyMisReportActivity.this.clampingEndReports.size()));

                        // Cable Pulling Report Count
                        int pullingSubmitted = DialyMisReportActivity.this.preferences.getInt(getString(R.string.dialy_mis_report_pulling_submitted_count), 0);
                        int pullingPending = DialyMisReportActivity.this.preferences.getInt(getString(R.string.dialy_mis_report_pulling_pending_count), 0);
                        String pullingColorText = "<font color=#ffffff>Submitted : </font> <font color=#00FF00>" + String.valueOf(pullingSubmitted) + "</font>";
                        DialyMisReportActivity.this.pullingSubmittedText.setText(Html.fromHtml(pullingColorText));
                        pullingColorText = "<font color=#ffffff> Pending : </font> <font color=#ff0000>" + String.valueOf(pullingPending) + "</font>";
                        DialyMisReportActivity.this.pullingPendingText.setText(Html.fromHtml(pullingColorText));
                        DialyMisReportActivity.this.pullingTotalText.setText("  Total : " + String.valueOf(DialyMisReportActivity.this.pullingStartReports.size()+
                                DialyMisReportActivity.this.pullingEndReports.size()));

                        // Cable Stringing Report Count
                        int stringingSubmitted = DialyMisReportActivity.this.preferences.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count), 0);
                        int stringingPending = DialyMisReportActivity.this.preferences.getInt(getString(R.string.dialy_mis_report_stringing_pending_count), 0);
                        String colorText = "<font color=#ffffff>Submitted : </font> <font color=#00FF00>" + String.valueOf(stringingSubmitted) + "</font>";
                        DialyMisReportActivity.this.stringingSubmittedText.setText(Html.fromHtml(colorText));
                        colorText = "<font color=#ffffff> Pending : </font> <font color=#ff0000>" + String.valueOf(stringingPending) + "</font>";
                        DialyMisReportActivity.this.stringingPendingText.setText(Html.fromHtml(colorText));
                        DialyMisReportActivity.this.stringingTotalText.setText("  Total : " + String.valueOf(DialyMisReportActivity.this.stringingStartReports.size()+
                                DialyMisReportActivity.this.stringingEndReports.size()));

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only doInBackground does work. The other hooks are empty, and the returned "" is ignored.
     */
    private class ReportLoadTask extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // This is the single call that moves loadReportCounts onto the worker thread. The view
            // updates come back to the UI thread through runOnUiThread.
            DialyMisReportActivity.this.loadReportCounts();
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(String s) {

        }
    }

}
