/*
 * Shows a read-only summary of one daily field report (cable pulling, cable stringing or pole
 * clamping) built from Intent extras, and ends that report when the user presses submit. The
 * pageNavigation extra picks the title, the visible sections, the server endpoint and every
 * SharedPreferences key; any value other than "pulling" or "stringing", including a missing extra,
 * is treated as clamping. With a network, stringing posts a multipart request carrying an optional
 * end-pole photo and the other kinds post a plain parameter map; a "1" status marks the link
 * completed, records the end report and closes the screen. Without a network, the same end data is
 * queued in default SharedPreferences instead, after the link is marked completed. The submitting
 * flag keeps repeated taps from starting a second submission while one is in flight.
 */
package com.renrolio.optclproject.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.renrolio.optclproject.R;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.MultipartRequest;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in fields filled once in onCreate; the click handler and the three private
 * helpers read those fields rather than taking parameters, so they must run only after onCreate
 * has loaded the extras.
 */
public class DialyMISCPSSummaryActivity extends AppCompatActivity {

    /**
     * Record id from the "id" extra; it defaults to 0 when the extra is absent and is sent as
     * cp_id and matched against start_data_id as its decimal string, so 42 becomes "42".
     */
    private int recordId = 0;
    private String pageNavigation = null;

    TextView districtView, blockView, zonalInchargeView, vendorView, linkView,noOfPersonsView,noOfPersonsTeamsView,startTimeView, reasonView, noOfPolesClampedView,endTimeView,remarksView;

    private TextView teamNumber;
    private LinearLayout teamNumberLayout, remarksLayout;
    LinearLayout workProgressYesLayout,workProgressNoLayout;
    Button submitButton;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Raw extras for the common report fields; any of them may be null when the caller omits the
     * extra, and the view setters below skip the null ones so the layout's default text stays.
     */
    private String district,block,zonalIncharge, vendor, link, todaysWorkProgress,reason,noOfPersons,noOfPersonsTeams,startTime,noOfPolesClamped,endTime,remarks,teamMember, linkStatus;


    /**
     * Values for the first and optional second cable drum plus the end coordinates; the
     * second-drum values are shown and sent only when isPlusClick is true.
     */
    private String drumNumberOne,drumNumberTwo,cableTypeOne,cableTypeTwo,cableMeterOne,cableMeterTwo,noOfPolesOne,noOfPolesTwo,secondLatitude,secondLongitude;

    /**
     * Taken from the package info in onCreate; it stays null if the lookup fails, and is then sent
     * as a null "version" value.
     */
    private String appVersion;
    /**
     * Guards against double submission; it is set before a request starts and cleared on every
     * response path, while the offline path leaves it set because the activity finishes straight
     * after.
     */
    private boolean submitting = false;

    /**
     * URI string of the end-pole photo; online it is read back into JPEG bytes for upload, offline
     * the URI string itself is queued.
     */
    private String lastImage = null;
    /**
     * True when the caller captured a second drum; it switches both the second drum's visibility
     * and the one-value versus two-value format of the drum fields.
     */
    private boolean isPlusClick;

    private LinearLayout cableStringingLayout,polesClampedLayout, cableStringingOneLayout,cableStringingTwoLayout,stringingLinkStatusLayout;
    private TextView drumNumberOneView, drumNumberTwoView,cableTypeOneView,cableTypeTwoView,cableMeterOneView,cableMeterTwoView,noOfPolesOneView,noOfPolesTwoView,numberOfPolesLabel, stringingLinkStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialy_mis_summary);

        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        pageNavigation = intent.getStringExtra("pageNavigation");
        // The comparisons ignore case, so "Pulling" and "PULLING" both select the pulling title;
        // the null check keeps a missing extra from throwing and sends it to the clamping title.
        if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling"))
            getSupportActionBar().setTitle("Cable Pulling Summary");
        else if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing"))
            getSupportActionBar().setTitle("Cable Stringing Summary");
        else
            getSupportActionBar().setTitle("Pole Clamping Summary");
        // A failed lookup is only logged, so the screen still opens with appVersion left null.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The editor is kept in a field because saveEndReport writes the report counters through
        // it, separately from the editors the helpers open themselves.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        numberOfPolesLabel = (TextView) findViewById(R.id.tv_summary_no_of_poles_clamped);
        remarksLayout = (LinearLayout) findViewById(R.id.ll_mis_summary_remarks);
        districtView = (TextView) findViewById(R.id.tv_mis_summary_district);
        blockView = (TextView) findViewById(R.id.tv_mis_summary_block);
        zonalInchargeView = (TextView) findViewById(R.id.tv_mis_summary_zonal_incharge);
        vendorView = (TextView) findViewById(R.id.tv_mis_summary_vendor);
        linkView = (TextView) findViewById(R.id.tv_mis_summary_link);
        noOfPersonsView = (TextView) findViewById(R.id.tv_mis_summary_no_of_persons);
        noOfPersonsTeamsView = (TextView) findViewById(R.id.tv_mis_summary_no_of_persons_in_team);
        startTimeView = (TextView) findViewById(R.id.tv_mis_summary_start_time);
        reasonView = (TextView) findViewById(R.id.tv_mis_summary_reasons);
        noOfPolesClampedView = (TextView) findViewById(R.id.tv_mis_summary_number_of_poles_clamped);
        endTimeView = (TextView) findViewById(R.id.tv_mis_summary_end_time);
        remarksView = (TextView) findViewById(R.id.tv_mis_summary_remarks);
        teamNumber = (TextView) findViewById(R.id.tv_mis_summary_team_number);
        teamNumberLayout = (LinearLayout) findViewById(R.id.ll_mis_summary_team_number);
        workProgressYesLayout = (LinearLayout) findViewById(R.id.ll_summary_work_progress_yes);
        workProgressNoLayout = (LinearLayout) findViewById(R.id.ll_summary_work_progress_no);
        submitButton = (Button) findViewById(R.id.btn_summary_submit);
        cableStringingLayout = (LinearLayout) findViewById(R.id.ll_summary_cable_stringing);
        cableStringingOneLayout = (LinearLayout) findViewById(R.id.ll_summary_cable_stringing_one);
        cableStringingTwoLayout = (LinearLayout) findViewById(R.id.ll_summary_cable_stringing_two);
        polesClampedLayout = (LinearLayout) findViewById(R.id.ll_summary_poles_clampped);

        drumNumberOneView = (TextView) findViewById(R.id.tv_summary_stringing_drum_number_one);
        drumNumberTwoView = (TextView) findViewById(R.id.tv_summary_stringing_drum_number_two);
        cableTypeOneView = (TextView) findViewById(R.id.tv_summary_stringing_cable_type_one);
        cableTypeTwoView = (TextView) findViewById(R.id.tv_summary_stringing_cable_type_two);
        cableMeterOneView = (TextView) findViewById(R.id.tv_summary_stringing_number_of_meters_one);
        cableMeterTwoView = (TextView) findViewById(R.id.tv_summary_stringing_number_of_meters_two);
        noOfPolesOneView = (TextView) findViewById(R.id.tv_summary_stringing_number_of_poles_one);
        noOfPolesTwoView = (TextView) findViewById(R.id.tv_summary_stringing_number_of_poles_two);
        stringingLinkStatusLayout = (LinearLayout) findViewById(R.id.ll_summary_stringing_link_status);
        stringingLinkStatusView = (TextView) findViewById(R.id.tv_summary_stringing_link_status);

        // Every extra is read before any view is filled, since the branches below and the later
        // submit path depend on these fields together.
        recordId = intent.getIntExtra("id", 0);
        district = intent.getStringExtra("district");
        block = intent.getStringExtra("block");
        link = intent.getStringExtra("link");
        zonalIncharge = intent.getStringExtra("zonalIncharge");
        vendor = intent.getStringExtra("vendor");
        todaysWorkProgress = intent.getStringExtra("todaysWorkProgress");
        reason = intent.getStringExtra("reason");
        noOfPersons = intent.getStringExtra("noOfPersons");
        noOfPersonsTeams = intent.getStringExtra("noOfPersonsTeams");
        startTime = intent.getStringExtra("startTime");
        noOfPolesClamped = intent.getStringExtra("noOfPolesClamped");
        endTime = intent.getStringExtra("endTime");
        remarks = intent.getStringExtra("remarks");
        teamMember = intent.getStringExtra("teamMember");
        linkStatus = intent.getStringExtra("linkStatus");
        drumNumberOne = intent.getStringExtra("drumNumberOne");
        drumNumberTwo = intent.getStringExtra("drumNumberTwo");
        cableTypeOne = intent.getStringExtra("cableTypeOne");
        cableTypeTwo = intent.getStringExtra("cableTypeTwo");
        cableMeterOne = intent.getStringExtra("cableMeterOne");
        cableMeterTwo = intent.getStringExtra("cableMeterTwo");
        noOfPolesOne = intent.getStringExtra("noOfPolesOne");
        noOfPolesTwo = intent.getStringExtra("noOfPolesTwo");
        secondLatitude = intent.getStringExtra("secondLat");
        secondLongitude = intent.getStringExtra("secondLng");
        lastImage = intent.getStringExtra("lastImage");
        isPlusClick = intent.getBooleanExtra("isPlusClick",false);

        // The team row appears only when a teamMember extra was passed; an empty string still
        // counts as present and shows an empty row.
        if (teamMember != null){
            teamNumberLayout.setVisibility(View.VISIBLE);
            teamNumber.setText(teamMember);
        }else
            teamNumberLayout.setVisibility(View.GONE);


        if (district != null)
            districtView.setText(district);
        if (block != null)
            blockView.setText(block);
        if (zonalIncharge != null)
            zonalInchargeView.setText(zonalIncharge);
        if (vendor != null)
            vendorView.setText(vendor);

        // Each report kind owns a different set of sections: pulling reuses the poles-clamped row
        // for meters, stringing shows drum rows and link status, and clamping shows only the poles
        // row.
        if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling")){
            stringingLinkStatusLayout.setVisibility(View.GONE);
            if (remarks != null){
                remarksLayout.setVisibility(View.VISIBLE);
                remarksView.setText(remarks);
            }else
                remarksLayout.setVisibility(View.GONE);
            polesClampedLayout.setVisibility(View.VISIBLE);
            cableStringingLayout.setVisibility(View.GONE);
            // For pulling the same noOfPolesClamped value is relabelled as meters, and the online
            // request sends it under no_of_meters.
            numberOfPolesLabel.setText("Number Of Meters :");
        }else if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing")){
            stringingLinkStatusLayout.setVisibility(View.VISIBLE);
            if (linkStatus != null)
                stringingLinkStatusView.setText(linkStatus);
            // Stringing hides remarks when they are empty as well as when null, while pulling
            // above shows the row for any non-null value, even an empty one.
            if (remarks != null && !remarks.isEmpty()){
                remarksLayout.setVisibility(View.VISIBLE);
                remarksView.setText(remarks);
            }else
                remarksLayout.setVisibility(View.GONE);
            polesClampedLayout.setVisibility(View.GONE);
            cableStringingLayout.setVisibility(View.VISIBLE);
            // With a second drum both drum rows are filled; otherwise only the first row is filled
            // and the second is hidden, and the second-drum views keep their layout text.
            if (isPlusClick){
                cableStringingOneLayout.setVisibility(View.VISIBLE);
                cableStringingTwoLayout.setVisibility(View.VISIBLE);
                drumNumberOneView.setText(drumNumberOne);
                drumNumberTwoView.setText(drumNumberTwo);
                cableTypeOneView.setText(cableTypeOne);
                cableTypeTwoView.setText(cableTypeTwo);
                cableMeterOneView.setText(cableMeterOne);
                cableMeterTwoView.setText(cableMeterTwo);
                noOfPolesOneView.setText(noOfPolesOne);
                noOfPolesTwoView.setText(noOfPolesTwo);
            }else {
                cableStringingOneLayout.setVisibility(View.VISIBLE);
                cableStringingTwoLayout.setVisibility(View.GONE);
                drumNumberOneView.setText(drumNumberOne);
                cableTypeOneView.setText(cableTypeOne);
                cableMeterOneView.setText(cableMeterOne);
                noOfPolesOneView.setText(noOfPolesOne);
            }
        }else {
            // Clamping always hides remarks, and its online request never sends them.
            stringingLinkStatusLayout.setVisibility(View.GONE);
            polesClampedLayout.setVisibility(View.VISIBLE);
            cableStringingLayout.setVisibility(View.GONE);
            numberOfPolesLabel.setText("Number Of Poles Clamped :");
            remarksLayout.setVisibility(View.GONE);

        }

        if (link != null)
            linkView.setText(link);
        // A todaysWorkProgress of exactly "0" shows the work-done section with persons, team size
        // and start time; any other non-null value shows the no-progress section with the reason.
        // When the extra is null neither section's visibility is changed.
        if (todaysWorkProgress != null){
            if (!todaysWorkProgress.equalsIgnoreCase("0")){
                workProgressYesLayout.setVisibility(View.GONE);
                workProgressNoLayout.setVisibility(View.VISIBLE);
                if (reason != null)
                    reasonView.setText(reason);
            }else {
                workProgressYesLayout.setVisibility(View.VISIBLE);
                workProgressNoLayout.setVisibility(View.GONE);
                if (noOfPersons != null)
                    noOfPersonsView.setText(noOfPersons);
                if (noOfPersonsTeams != null)
                    noOfPersonsTeamsView.setText(noOfPersonsTeams);
                if (startTime != null)
                    startTimeView.setText(startTime);
            }
        }
        // End time and the poles or meters count are filled for every report kind, independent of
        // the work-progress branch above.
        if (noOfPolesClamped != null)
            noOfPolesClampedView.setText(noOfPolesClamped);
        if (endTime != null)
            endTimeView.setText(endTime);

        // The click decides between online submission and local queueing from the network state at
        // the moment of the tap.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog is shown only when no request is running, since a tap made
                // while one runs sends nothing and so no callback would close its dialog.
                if (AppUtils.hasActiveNetwork(getApplicationContext())){
                    final ProgressDialog progressDialog = new ProgressDialog(DialyMISCPSSummaryActivity.this, R.style.AppTheme_Dark_Dialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Please wait...");
                    if (!submitting) progressDialog.show();
                    // Stringing has its own endpoint and a richer payload with coordinates, link
                    // status and drum data, so it is sent separately from pulling and clamping.
                    if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing")){
                        try {
                            // Setting the flag before building the request means a second tap
                            // during the upload skips this block entirely.
                            if (!submitting){
                                submitting = true;
                                HashMap<String, String> params = new HashMap<>();
                                params.put("user_id", preferences.getString("userId",null));
                                params.put("cp_id", String.valueOf(recordId));
                                if (remarks != null) {
                                    params.put("hindrance_remarks", remarks);
                                }
                                // Link status, end time and coordinates go in as they arrived in
                                // the extras and may be null.
                                params.put("link_status", linkStatus);
                                params.put("end_time", endTime);
                                params.put("end_date", AppUtils.getCurrentDate());
                                params.put("status", "completed");
                                params.put("version",appVersion);
                                params.put("cable_string_end_latitude",secondLatitude);
                                params.put("cable_string_end_longitude",secondLongitude);
                                // Two drums are sent as comma-joined pairs in one field: drum
                                // numbers "D1" and "D2" become drum_number "D1,D2", and the same
                                // joining applies to cable type, meters and poles. The values are
                                // read back from the views, which hold the extra values set in
                                // onCreate.
                                if (isPlusClick){
                                    params.put("drum_number",drumNumberOneView.getText().toString()+","+drumNumberTwoView.getText().toString());
                                    params.put("cable_type",cableTypeOneView.getText().toString()+","+cableTypeTwoView.getText().toString());
                                    params.put("no_of_meters",cableMeterOneView.getText().toString()+","+cableMeterTwoView.getText().toString());
                                    params.put("no_of_poles",noOfPolesOneView.getText().toString()+","+noOfPolesTwoView.getText().toString());
                                }else{
                                    params.put("drum_number",drumNumberOneView.getText().toString());
                                    params.put("cable_type",cableTypeOneView.getText().toString());
                                    params.put("no_of_meters",cableMeterOneView.getText().toString());
                                    params.put("no_of_poles",noOfPolesOneView.getText().toString());
                                }

                                // The image map stays empty when no photo URI was passed, so the
                                // multipart request then carries only the text parameters.
                                HashMap<String, MultipartRequest.FilePart> imageMap = new HashMap<>();
                                Bitmap bitmap = null;
                                byte[] byteArray;
                                String name;
                                // The photo is decoded from its URI, turned into bytes and
                                // attached as a JPEG part under cable_string_end_pole_img.
                                if (lastImage != null){
                                    try {
                                        bitmap = AppUtils.decodeSampledBitmap(Uri.parse(lastImage), DialyMISCPSSummaryActivity.this);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    byteArray = AppUtils.bitmapToJpegBytes(bitmap);
                                    // The uploaded file name is four random characters plus
                                    // ".jpeg", for example "a9Kq.jpeg".
                                    name = AppUtils.generateRandomString(4);
                                    imageMap.put("cable_string_end_pole_img", new MultipartRequest.FilePart(name + ".jpeg", byteArray, "image/jpeg"));
                                }

                                // The endpoint is the base_url resource with the path appended,
                                // and the callback receives the raw response body as a string.
                                ApiRequests.requestRaw(DialyMISCPSSummaryActivity.this, getResources().getString(R.string.base_url) + "endNewCableStringingDrumReport", params, imageMap, new StringCallback() {
                                    @Override
                                    public void onResult(String response) {
                                        try {
                                            JSONObject jObject = new JSONObject(response);
                                            String status = jObject.getString("status");
                                            // The server signals success with a "status" field
                                            // equal to "1", compared ignoring case; anything else
                                            // is shown to the user from the "message" field.
                                            if (status.equalsIgnoreCase("1")){
                                                if (progressDialog != null)
                                                    progressDialog.dismiss();
                                                // Local bookkeeping runs only after the server
                                                // accepts, in this order: mark the link completed,
                                                // then record the end report, which counts it as
                                                // submitted when the network is still up.
                                                markLinkCompleted();
                                                saveEndReport(pageNavigation);
                                                Toast.makeText(getApplicationContext(),"Data submitted successfully",Toast.LENGTH_SHORT).show();
                                                submitting = false;
                                                // finish closes the summary after success, so the
                                                // screen is not left open for a second submission of
                                                // the same record.
                                                finish();
                                            }else {
                                                if (progressDialog != null)
                                                    progressDialog.dismiss();
                                                submitting = false;
                                                Toast.makeText(getApplicationContext(),jObject.getString("message"),Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                            submitting = false;
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }

                        }catch (Exception e){
                            // A failure while building the request sends nothing, so the dialog
                            // closes here and the report can be sent again.
                            progressDialog.dismiss();
                            submitting = false;
                            e.printStackTrace();
                        }
                    }else {
                        // Pulling and clamping share the endDailyReport endpoint and differ only
                        // in the field name used for the count.
                        if (!submitting){
                            submitting = true;
                            HashMap<String, String> params = new HashMap<>();
                            params.put("user_id", preferences.getString("userId",null));
                            params.put("cp_id", String.valueOf(recordId));
                            // Only pulling reaches the first arm here, since stringing was handled
                            // in the branch above; pulling sends the count as no_of_meters and may
                            // add remarks, while clamping sends no_of_poles_clamped.
                            if (pageNavigation != null && (pageNavigation.equalsIgnoreCase("pulling") || pageNavigation.equalsIgnoreCase("stringing"))){
                                params.put("no_of_meters", noOfPolesClamped);
                                if (remarks != null) {
                                    params.put("remarks", remarks);
                                }
                            }else {
                                params.put("no_of_poles_clamped", noOfPolesClamped);
                            }
                            // end_date is taken from AppUtils at submit time, not from the extras,
                            // so it reflects the day the report is closed.
                            params.put("end_time", endTime);
                            params.put("end_date", AppUtils.getCurrentDate());
                            params.put("status", "completed");
                            params.put("version",appVersion);
                            // The response handling mirrors the stringing path: a "1" status
                            // finishes the screen, and every other outcome dismisses the dialog
                            // and clears the flag.
                            ApiRequests.requestString(DialyMISCPSSummaryActivity.this, 1, getResources().getString(R.string.base_url) + "endDailyReport", params, new StringCallback() {
                                @Override
                                public void onResult(String response) {
                                    try {
                                        JSONObject jObject = new JSONObject(response);
                                        String status = jObject.getString("status");
                                        if (status.equalsIgnoreCase("1")){
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                            markLinkCompleted();
                                            saveEndReport(pageNavigation);
                                            Toast.makeText(getApplicationContext(),"Data submitted successfully",Toast.LENGTH_SHORT).show();
                                            submitting = false;
                                            finish();
                                        }else {
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                            submitting = false;
                                            Toast.makeText(getApplicationContext(),jObject.getString("message"),Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        if (progressDialog != null)
                                            progressDialog.dismiss();
                                        submitting = false;
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }

                }else{
                    // Offline, the end data is queued rather than sent; the flag stays set because
                    // the activity finishes right after.
                    if (!submitting) {
                        submitting = true;
                        // The click already runs on the UI thread, so runOnUiThread executes this
                        // block immediately instead of posting it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The link is marked completed before queueing, and saveEndReport
                                // then sees no network and increments the pending counter instead
                                // of the submitted one.
                                markLinkCompleted();
                                saveEndDataLocally();
                                saveEndReport(pageNavigation);
                                Toast.makeText(getApplicationContext(), "Data saved locally", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });

                    }
                }
            }
        });

    }

    /**
     * Only the home arrow is handled here, by delegating to onBackPressed; every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rewrites the locally stored link list for the current report kind so the entry for recordId
     * reads as completed. The list is a JSON array of string maps under one of three keys chosen
     * by pageNavigation; a missing key yields an empty list.
     */
    private void markLinkCompleted(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson mapper = new Gson();
        String startInspectionLinks;
        if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling"))
            startInspectionLinks = prefs.getString("DialyDataPullingLinks", null);
        else if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing"))
            startInspectionLinks = prefs.getString("DialyDataStringingLinks", null);
        else
            startInspectionLinks = prefs.getString("DialyDataClampingLinks", null);

        // The TypeToken keeps the generic element type, so Gson builds string maps instead of
        // untyped objects.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
        HashMap<String, String> startInspection = new HashMap<>();
        ArrayList<HashMap<String, String>> inspectionList;
        if (startInspectionLinks != null)
            inspectionList = mapper.fromJson(startInspectionLinks, type);
        else
            inspectionList = new ArrayList<>();
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Entries are matched on start_data_id as a string, so recordId 7 matches "7"; the matched
        // entry's date and link name are kept and the entry is removed from the list.
        for (int i = 0; i < inspectionList.size(); i++){
            String id = inspectionList.get(i).get("start_data_id");
            if (id.equalsIgnoreCase(String.valueOf(recordId))){
                startInspection = inspectionList.get(i);
                inspectionList.remove(i);
            }
        }

        // A fresh map is built instead of editing the old one, so only these four keys survive;
        // when no entry matched, date and link name come from the empty map and are null.
        HashMap<String, String> startInspectionMap = new HashMap<>();
        startInspectionMap.put("start_data_id", String.valueOf(recordId));
        startInspectionMap.put("start_data_date", startInspection.get("start_data_date"));
        startInspectionMap.put("start_data_status", "completed");
        startInspectionMap.put("link_name", startInspection.get("link_name"));

        // The completed entry is appended at the end of the list, so its position changes from
        // where the original entry was.
        inspectionList.add(startInspectionMap);
        String json = mapper.toJson(inspectionList);
        if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling"))
            prefsEditor.putString("DialyDataPullingLinks",json);
        else if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing"))
            prefsEditor.putString("DialyDataStringingLinks",json);
        else
            prefsEditor.putString("DialyDataClampingLinks",json);

        // commit writes synchronously, so the list is on disk before the caller moves on and
        // finishes the activity.
        prefsEditor.commit();

    }

    /**
     * Queues the end data for later sending under a per-kind key. Stringing stores a JSON array of
     * strings, each one a serialized JSON object, while pulling and clamping store a JSON array of
     * string maps; each call appends one entry to whatever is already queued.
     */
    private void saveEndDataLocally() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DialyMISCPSSummaryActivity.this);
        Gson mapper = new Gson();
        String savedLinks;

        if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling"))
            savedLinks = prefs.getString("savedDialyEndDataPullingForm", null);
        else if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing"))
            savedLinks = prefs.getString("savedDialyEndDataStringingFormUpdated", null);
        else
            savedLinks = prefs.getString("savedDialyEndDataClampingForm", null);

        // Stringing uses its own key and element format, so its queue must be read back as strings
        // and not as maps.
        if (pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing")){
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> params;
            if (savedLinks != null)
                params = mapper.fromJson(savedLinks, type);
            else
                params = new ArrayList<>();

            SharedPreferences.Editor prefsEditor = prefs.edit();
            try {
                JSONObject jUpdateCableDrum = new JSONObject();
                jUpdateCableDrum.put("user_id", preferences.getString("userId",null));
                jUpdateCableDrum.put("cp_id",String.valueOf(recordId));
                if (remarks != null) {
                    jUpdateCableDrum.put("hindrance_remarks", remarks);
                }
                jUpdateCableDrum.put("link_status", linkStatus);
                jUpdateCableDrum.put("end_time", endTime);
                jUpdateCableDrum.put("end_date",AppUtils.getCurrentDate());
                jUpdateCableDrum.put("status", "completed");
                jUpdateCableDrum.put("version",appVersion);
                jUpdateCableDrum.put("cable_string_end_latitude",secondLatitude);
                jUpdateCableDrum.put("cable_string_end_longitude",secondLongitude);
                // Offline the photo is kept as its URI string, not as image bytes; the home
                // screen's upload reads it from there, so the file must still exist then.
                jUpdateCableDrum.put("cable_string_end_pole_img",lastImage);
                JSONArray cableDrum = new JSONArray();
                // Offline drums are stored as a drum_data array of one or two objects, for example
                // drums "D1" and "D2" become two objects each with its own drum_number, instead of
                // the comma-joined fields used online.
                if (isPlusClick){
                    JSONObject jCableDrum = new JSONObject();
                    jCableDrum.put("drum_number",drumNumberOneView.getText().toString());
                    jCableDrum.put("cable_type",cableTypeOneView.getText().toString());
                    jCableDrum.put("no_of_meters",cableMeterOneView.getText().toString());
                    jCableDrum.put("no_of_poles",noOfPolesOneView.getText().toString());
                    cableDrum.put(jCableDrum);
                    JSONObject jCableDrumTwo = new JSONObject();
                    jCableDrumTwo.put("drum_number",drumNumberTwoView.getText().toString());
                    jCableDrumTwo.put("cable_type",cableTypeTwoView.getText().toString());
                    jCableDrumTwo.put("no_of_meters",cableMeterTwoView.getText().toString());
                    jCableDrumTwo.put("no_of_poles",noOfPolesTwoView.getText().toString());
                    cableDrum.put(jCableDrumTwo);

                }else {
                    JSONObject jCableDrum = new JSONObject();
                    jCableDrum.put("drum_number",drumNumberOneView.getText().toString());
                    jCableDrum.put("cable_type",cableTypeOneView.getText().toString());
                    jCableDrum.put("no_of_meters",cableMeterOneView.getText().toString());
                    jCableDrum.put("no_of_poles",noOfPolesOneView.getText().toString());
                    cableDrum.put(jCableDrum);

                }
                // The whole object is stored as its JSON text and then wrapped by Gson in a string
                // array, so the saved value is an array of quoted JSON strings.
                jUpdateCableDrum.put("drum_data",cableDrum);
                params.add(jUpdateCableDrum.toString());
                String json = mapper.toJson(params);
                prefsEditor.putString("savedDialyEndDataStringingFormUpdated", json);
                prefsEditor.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // Pulling and clamping queue a flat map of strings with the same field names as the
            // online endDailyReport request.
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
            ArrayList<HashMap<String, String>> params;
            if (savedLinks != null)
                params = mapper.fromJson(savedLinks, type);
            else
                params = new ArrayList<>();

            SharedPreferences.Editor prefsEditor = prefs.edit();
            HashMap<String, String> map = new HashMap<>();
            map.put("cp_id", String.valueOf(recordId));
            // Pulling stores the count under no_of_meters with optional remarks, clamping stores
            // it under no_of_poles_clamped; any other kind reaching this branch is treated as
            // clamping.
            if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling")){
                map.put("no_of_meters", noOfPolesClamped);
                if (remarks != null)
                    map.put("remarks", remarks);
            }else
                map.put("no_of_poles_clamped", noOfPolesClamped);
            map.put("end_time", endTime);
            map.put("end_date",AppUtils.getCurrentDate());
            map.put("status", "completed");
            map.put("version",appVersion);
            params.add(map);
            String json = mapper.toJson(params);
            // The queued JSON is also written to the app log through AppUtils, with the full list
            // in it, not just the new entry.
            if (pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling")){
                prefsEditor.putString("savedDialyEndDataPullingForm", json);
                AppUtils.writeLog("========== Start End Dialy Data Pulling Report Request ========");
                AppUtils.writeLog(json);
                AppUtils.writeLog("========== End End Dialy Data Pulling Report Request ========");
            }else{
                prefsEditor.putString("savedDialyEndDataClampingForm", json);
                AppUtils.writeLog("========== Start End Dialy Data Clamping Report Request ========");
                AppUtils.writeLog(json);
                AppUtils.writeLog("========== End End Dialy Data Clamping Report Request ========");
            }

            prefsEditor.commit();
        }

    }


    /**
     * Appends one entry holding only an end_date to the end-report list for the given kind and
     * bumps a per-kind counter. The list key and counter keys come from string resources; any
     * actionParam other than "stringing" or "pulling", including null, selects the clamping keys.
     */
    private void saveEndReport(String actionParam) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DialyMISCPSSummaryActivity.this);
        Gson mapper = new Gson();
        String completedStartInspectionLinks;
        // The nested conditional chooses the stringing, pulling or clamping key, and the same
        // expression is repeated at the write below so the list is read and written under one key.
        completedStartInspectionLinks = prefs.getString(actionParam != null && actionParam.equalsIgnoreCase("stringing") ? getString(R.string.dialy_mis_end_report_stringing) :
                actionParam != null && actionParam.equalsIgnoreCase("pulling") ? getString(R.string.dialy_mis_end_report_pulling) : getString(R.string.dialy_mis_end_report_clamping),null);

        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
        ArrayList<HashMap<String, String>> completedStartInspectionList;
        if (completedStartInspectionLinks != null)
            completedStartInspectionList = mapper.fromJson(completedStartInspectionLinks, type);
        else
            completedStartInspectionList = new ArrayList<>();
        SharedPreferences.Editor prefsEditor = prefs.edit();

        HashMap<String, String> completedStartInspectionMap = new HashMap<>();
        int submittedCount,pendingCount;
        // The network is checked again here, so the entry counts as submitted when the network is
        // up at this moment and as pending otherwise, regardless of which path called it.
        if (AppUtils.hasActiveNetwork(getApplicationContext())){
            if (actionParam != null && actionParam.equalsIgnoreCase("stringing")){
                submittedCount = preferences.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count),0);
                // Counters start from 0 when absent, so the first report for a kind stores 1.
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count),(submittedCount+1));
            }else if (actionParam != null && actionParam.equalsIgnoreCase("pulling")){
                submittedCount = preferences.getInt(getString(R.string.dialy_mis_report_pulling_submitted_count),0);
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_pulling_submitted_count),(submittedCount+1));
            }else{
                submittedCount = preferences.getInt(getString(R.string.dialy_mis_report_clamping_submitted_count),0);
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_clamping_submitted_count),(submittedCount+1));
            }
        }else{
            if (actionParam != null && actionParam.equalsIgnoreCase("stringing")){
                pendingCount = preferences.getInt(getString(R.string.dialy_mis_report_stringing_pending_count),0);
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),(pendingCount+1));
            }else if (actionParam != null && actionParam.equalsIgnoreCase("pulling")){
                pendingCount = preferences.getInt(getString(R.string.dialy_mis_report_pulling_pending_count),0);
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_pulling_pending_count),(pendingCount+1));
            }else{
                pendingCount = preferences.getInt(getString(R.string.dialy_mis_report_clamping_pending_count),0);
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_clamping_pending_count),(pendingCount+1));
            }
        }
        // The counter is committed through the field editor before the list is written through a
        // second editor; both belong to the default preferences.
        preferencesEditor.commit();
        // The date comes from AppUtils.getCurrentDate, as the end_date sent to the server does.
        completedStartInspectionMap.put("end_date", AppUtils.getCurrentDate());
        completedStartInspectionList.add(completedStartInspectionMap);
        String json = mapper.toJson(completedStartInspectionList);
        prefsEditor.putString(actionParam != null && actionParam.equalsIgnoreCase("stringing") ? getString(R.string.dialy_mis_end_report_stringing) :
                actionParam != null && actionParam.equalsIgnoreCase("pulling") ? getString(R.string.dialy_mis_end_report_pulling) : getString(R.string.dialy_mis_end_report_clamping),json);
        prefsEditor.commit();
    }
}
