/*
 * Serves as the home screen of a field-reporting app and uploads forms that were queued offline in
 * the default SharedPreferences. Each queue is read by its key, one request is fired per entry,
 * and every success response trims the in-memory list and stores the rest back under the same key.
 * The next queue starts only once the current one is empty, giving the order: start points, poles,
 * end points, daily start clamping/pulling/stringing, daily end clamping/pulling/stringing,
 * updated stringing, hindrance, attendance, district pole reports, then logout. scheduleSync
 * starts the chain, and onCreate, the broadcast receiver and the menu all reach it. The prefs and
 * prefsEditor fields, the progressDialog field and the per-queue list fields are shared by all the
 * network callbacks.
 */
package com.renrolio.optclproject.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.renrolio.optclproject.Activity.utils.BackgroundService;
import com.renrolio.optclproject.Activity.utils.StoragePaths;
import com.renrolio.optclproject.Activity.utils.UpdateChecker;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements UpdateChecker.OnUpdateNeededListener {

    private TextView lastSyncText;
    private LinearLayout dailyReportLayout;
    private TextView versionText;
    private LinearLayout poleInstallationLayout;
    /**
     * Assigned in onCreate and then read by onResume, fetchUserData, logout, showLastSyncDate and
     * the sync callbacks, so any method using it depends on onCreate having run first.
     */
    SharedPreferences prefs;
    /**
     * A single editor created once in onCreate from prefs. The callbacks write counters and
     * session flags through it, while they also open their own local editors on the same default
     * preferences; each change becomes visible only at its own commit call.
     */
    SharedPreferences.Editor prefsEditor;
    private LinearLayout installationVideosLayout;
    private LinearLayout hindranceLayout;
    private LinearLayout attendanceLayout;
    /**
     * Holds whichever dialog was created most recently; syncStartPoints and syncMultiApiData
     * assign it. Later sync stages, onStop and the attendance stage dismiss whatever dialog it
     * points to at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * This list, the daily lists and attendanceData are replaced each time their sync stage
     * reloads them from preferences, and the callbacks of that stage remove from the same list, so
     * each holds the entries of the running stage that the server has not yet accepted.
     */
    ArrayList<HashMap<String, String>> hindranceData;
    ArrayList<HashMap<String, String>> dailyStartClamping;
    ArrayList<HashMap<String, String>> dailyEndClamping;
    private TextView submissionCountText;
    private TextView pendingCountText;
    private TextView totalCountText;
    /**
     * Set only by the logout confirmation in the options menu. logout does nothing while this is
     * false, so an ordinary sync that drains every queue leaves the user on this screen. Once set
     * it stays true, so any later sync that drains the queues completes the logout.
     */
    private boolean logoutRequested = false;
    ArrayList<HashMap<String, String>> dailyStartPulling;
    ArrayList<HashMap<String, String>> dailyEndPulling;
    ArrayList<HashMap<String, String>> dailyStartStringing;
    ArrayList<HashMap<String, String>> dailyEndStringing;
    /**
     * Unlike the other queues this one holds plain strings, each the text of one JSON object that
     * syncEndDailyStringingUpdated turns into a JSONObject before sending.
     */
    ArrayList<String> dailyEndStringingUpdated;
    ArrayList<HashMap<String, String>> attendanceData;
    ArrayList<HashMap<String, String>> districtPoleReportData;
    ArrayList<HashMap<String, String>> startPointData;
    ArrayList<HashMap<String, String>> endPointData;
    /**
     * Filled by refreshPoleCounts from the savedPoleForm key; its size is used for the node total
     * and the overall total on screen.
     */
    ArrayList<HashMap<String, String>> savedPoleForms; //pole form
    private LinearLayout dprLayout;

    private LinearLayout nodeOptclLayout;
    private LinearLayout poleOptclLayout;
    private TextView nodeSubmittedText;
    private TextView nodePendingText;
    private TextView nodeTotalText;
    private Intent serviceIntent;

    /**
     * Registered in onCreate for the action string INTENT_FILTER and unregistered in onDestroy.
     * Any broadcast with that action reruns the offline check, which may schedule a full sync. A
     * receiver registered this way gets onReceive on the main thread, so scheduleSync binds its
     * Handler to the main looper.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkOfflineDataAndSync();
        }
    };


//==========Start Auto Sync Code========//

    private void checkOfflineDataAndSync() {
        // Reads the stored value of all thirteen queue keys, using an empty list for any key that
        // is absent. A sync is scheduled only when at least one list has entries and the network is
        // connected; with every queue empty nothing is posted and lastSyncDate stays unchanged.
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<HashMap<String, String>> endPointData = null;
        ArrayList<HashMap<String, String>> startPointData = null;
        ArrayList<HashMap<String, String>> poleData = null;
        Gson converter = new Gson();
        ArrayList<HashMap<String, String>> dailyStartDataClamping = null;
        ArrayList<HashMap<String, String>> dailyStartDataPulling = null;
        ArrayList<HashMap<String, String>> dailyStartDataStringing = null;

        ArrayList<HashMap<String, String>> dailyEndDataClamping = null;
        ArrayList<HashMap<String, String>> dailyEndDataPulling = null;
        ArrayList<HashMap<String, String>> dailyEndDataStringing = null;
        ArrayList<String> dailyEndDataStringingUpdated = null;
        ArrayList<HashMap<String, String>> hindranceData = null;
        ArrayList<HashMap<String, String>> attendanceData = null;
        ArrayList<HashMap<String, String>> districtPoleReportData = null;

        String endPointJson = prefs1.getString("endPointOfflineData", null);
        String startPointJson = prefs1.getString("startPointOfflineData", null);
        String poleDataJson = prefs1.getString("poleDataOfflineData", null);
        String dailyStartClampingJson = prefs1.getString("savedDialyStartDataClampingForm", null);
        String dailyStartPullingJson = prefs1.getString("savedDialyStartDataPullingForm", null);
        String dailyStartStringingJson = prefs1.getString("savedDialyStartDataStringingForm", null);
        String dailyEndClampingJson = prefs1.getString("savedDialyEndDataClampingForm", null);
        String dailyEndPullingJson = prefs1.getString("savedDialyEndDataPullingForm", null);
        String dailyEndStringingJson = prefs1.getString("savedDialyEndDataStringingForm", null);
        String dailyEndStringingUpdatedJson = prefs1.getString("savedDialyEndDataStringingFormUpdated", null);
        String hindranceJson = prefs1.getString("hindranceOfflineData", null);
        String attendanceJson = prefs1.getString("attendanceOfflineData", null);
        String districtPoleReportJson = prefs1.getString("districtPoleReportOfflineData", null);
        // One list-of-maps type is used for the conversions below, except the updated-stringing
        // key, which holds a list of JSON strings.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        Type stringsType = new TypeToken<ArrayList<String>>() {
        }.getType();


        // Each conversion runs only when a value is stored under its key. Otherwise the list is
        // empty, and its size check in the condition below is false.
        if (endPointJson != null)
            endPointData = converter.fromJson(endPointJson, type);
        else
            endPointData = new ArrayList();

        if (startPointJson != null)
            startPointData = converter.fromJson(startPointJson, type);
        else
            startPointData = new ArrayList();

        if (poleDataJson != null)
            poleData = converter.fromJson(poleDataJson, type);
        else
            poleData = new ArrayList();


        if (dailyStartClampingJson != null)
            dailyStartDataClamping = converter.fromJson(dailyStartClampingJson, type);
        else
            dailyStartDataClamping = new ArrayList();

        if (dailyStartPullingJson != null)
            dailyStartDataPulling = converter.fromJson(dailyStartPullingJson, type);
        else
            dailyStartDataPulling = new ArrayList();

        if (dailyStartStringingJson != null)
            dailyStartDataStringing = converter.fromJson(dailyStartStringingJson, type);
        else
            dailyStartDataStringing = new ArrayList();

        if (dailyEndClampingJson != null)
            dailyEndDataClamping = converter.fromJson(dailyEndClampingJson, type);
        else
            dailyEndDataClamping = new ArrayList();

        if (dailyEndPullingJson != null)
            dailyEndDataPulling = converter.fromJson(dailyEndPullingJson, type);
        else
            dailyEndDataPulling = new ArrayList();

        if (dailyEndStringingJson != null)
            dailyEndDataStringing = converter.fromJson(dailyEndStringingJson, type);
        else
            dailyEndDataStringing = new ArrayList();
        // The last three conversions sit in their own try blocks. If one throws, the stack trace
        // is printed and that list is left as it was, null here, instead of the whole check being
        // abandoned.
        try {
            if (dailyEndStringingUpdatedJson != null)
                dailyEndDataStringingUpdated = dailyEndStringingUpdatedJson != null ? (converter.fromJson(dailyEndStringingUpdatedJson, stringsType)) : new ArrayList<>();
            else
                dailyEndDataStringingUpdated = new ArrayList();

        }catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            if (hindranceJson != null)
                hindranceData = hindranceJson != null ? (converter.fromJson(hindranceJson, type)) : new ArrayList<>();
            else
                hindranceData = new ArrayList();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {


            if (attendanceJson != null)
                attendanceData = attendanceJson != null ? (converter.fromJson(attendanceJson, type)) : new ArrayList<>();
            else
                attendanceData = new ArrayList();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            districtPoleReportData = districtPoleReportJson != null ? converter.fromJson(districtPoleReportJson, type) : new ArrayList<HashMap<String, String>>();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            // Any single non-empty queue is enough. For example, one pending attendance record
            // with every other list empty still schedules the whole chain, whose empty stages pass
            // straight on to the next. dailyEndDataStringingUpdated, attendanceData and
            // districtPoleReportData are null-checked before their size is read. An exception raised
            // anywhere in this condition is caught below, and then no sync is scheduled.
            if ((dailyEndDataStringing.size() > 0 || dailyEndDataPulling.size() > 0 || dailyEndDataClamping.size() > 0 || dailyStartDataStringing.size() > 0
                    || dailyEndDataStringingUpdated != null && dailyEndDataStringingUpdated.size() > 0 || dailyStartDataPulling.size() > 0 || dailyStartDataClamping.size() > 0 || startPointData.size() > 0 || poleData.size() > 0
                    || endPointData.size() > 0 || hindranceData.size() > 0 || attendanceData != null && attendanceData.size() > 0
                    || districtPoleReportData != null && districtPoleReportData.size() > 0)
                    && AppUtils.hasActiveNetwork(getApplicationContext()))
                scheduleSync();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Third stage of the chain, reached from syncPoleData. It uploads each queued end-point record
     * with its photo to endPoleData, then hands over to syncStartDailyClamping once endPointData
     * is empty.
     */
    private void syncEndPoleData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("endPointOfflineData", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        // Stored in the endPointData field rather than a local, because the callbacks below remove
        // from it and test its size after this method has returned.
        endPointData = json != null ? converter.fromJson(json, type) : new ArrayList();

        // With nothing queued the loop below does not run, so the next stage is started here.
        // Otherwise it is started from whichever callback empties the list.
        if(endPointData.size() == 0){
            syncStartDailyClamping();
        }

        // All requests are fired without waiting for earlier replies, so replies can arrive in any
        // order. Each entry is captured for its callback.
        for (int i = 0; i < endPointData.size(); i++) {
            String randomString;
            HashMap<String, MultipartRequest.FilePart> dataPart2 = null;
            // Starts as an empty array, so if loading the image from the d_pole_img URI throws,
            // the record is still sent, with a zero-length JPEG part, rather than skipped.
            byte[] end_pole_file = new byte[0];
            try {
                end_pole_file = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(endPointData.get(i).get("d_pole_img")), this));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            HashMap<String, String> params1 = new HashMap<>();

            params1.put("user_id", endPointData.get(i).get("user_id"));
            params1.put("startpole_id", endPointData.get(i).get("startpole_id"));
            params1.put("d_district_id", endPointData.get(i).get("d_district_id"));
            params1.put("d_mandal_id", endPointData.get(i).get("d_mandal_id"));
            params1.put("d_team_member", endPointData.get(i).get("d_team_member"));
            params1.put("d_node_type", endPointData.get(i).get("d_node_type"));

              // Positions 5 and 2 send the node as d_node_tag and every other position sends
              // d_node_name, so only one of the two keys goes out. Each record must carry
              // end_node_type_item_position, or equalsIgnoreCase is called on null and throws
              // NullPointerException, which this loop does not catch.
              if(endPointData.get(i).get("end_node_type_item_position").equalsIgnoreCase("5") || endPointData.get(i).get("end_node_type_item_position").equalsIgnoreCase("2") ){
                params1.put("d_node_tag", endPointData.get(i).get("d_node_tag"));
            }else {
                params1.put("d_node_name", endPointData.get(i).get("d_node_name"));

            }

            params1.put("d_start_meter", endPointData.get(i).get("d_start_meter"));

            params1.put("d_pole_lat", endPointData.get(i).get("d_pole_lat"));
            params1.put("d_pole_log", endPointData.get(i).get("d_pole_log"));
            params1.put("d_splicer", endPointData.get(i).get("d_splicer"));
            params1.put("d_d_incharge", endPointData.get(i).get("d_d_incharge"));
            params1.put("d_z_incharge", endPointData.get(i).get("d_z_incharge"));
            params1.put("d_link_id", endPointData.get(i).get("d_link_id"));

            params1.put("d_supervisor", endPointData.get(i).get("d_supervisor"));
            params1.put("d_vendor", endPointData.get(i).get("d_vendor"));
            params1.put("d_t_code", endPointData.get(i).get("d_t_code"));
            params1.put("version", endPointData.get(i).get("version"));

            // The upload part's file name is four random characters plus .jpeg; it is not taken
            // from the image URI.
            randomString = AppUtils.generateRandomString(4);

            // end_pole_file starts as an empty array and is only replaced by the result of
            // bitmapToJpegBytes, so the null branch is taken only when that call itself returns
            // null.
            if (end_pole_file != null) {
                dataPart2 = new HashMap<>();

                MultipartRequest.FilePart filePart2 = new MultipartRequest.FilePart(randomString + ".jpeg", end_pole_file,
                        "image/jpeg");
                dataPart2.put("d_pole_img", filePart2);
            } else {
                dataPart2 = null;

            }


           // The callback runs after the loop has moved on, so the entry is kept in a final local
           // that the callback can capture.
           final HashMap<String, String> record = endPointData.get(i);

            // requestRaw receives both the text params and the file parts, with the full endpoint
            // URL built from the base_url string resource. Its reply text is handed to onResult.
            ApiRequests.requestRaw(getApplicationContext(), getResources().getString(R.string.base_url) + "endPoleData", params1, dataPart2, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Any status other than 1 shows the server message and leaves the record
                        // queued. endPointData then never empties in this run, the chain does not
                        // reach syncStartDailyClamping, and the record is sent again on the next
                        // sync.
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {

                            try {
                                // Each success removes its own record, whatever the reply order,
                                // so a rejected record stays queued and an accepted one goes.
                                endPointData.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            // A fresh editor is opened for each reply. commit writes
                            // synchronously, so the trimmed queue is stored before this callback
                            // can start the next stage.
                            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs1.edit();
                            String json1 = converter.toJson(endPointData);

                            // The remaining list is stored back under endPointOfflineData after
                            // every success, so records already accepted are not sent again if the
                            // app stops partway through the run.
                            prefsEditor1.putString("endPointOfflineData", json1);
                            prefsEditor1.commit();

                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks status or message, leaves the
                        // record queued. This catch does not return, so the size check below still
                        // runs for this reply.
                        e.printStackTrace();
                    }

                    // Only the callback that brings the list to zero starts the next stage, so
                    // that stage starts once per run however many records were queued.
                    if (endPointData.size() == 0) {
                        syncStartDailyClamping();
                    }
                }
            });

        }
    }

    /**
     * Second stage: sends each queued pole record as text fields only to insertPoleData. When the
     * queue is empty it refreshes the on-screen counters and moves on to syncEndPoleData.
     */
    private void syncPoleData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("poleDataOfflineData", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        // Kept in a local list rather than a field; the callbacks reach it through finalPoleData.
        ArrayList<HashMap<String, String>> poleData = json != null ? converter.fromJson(json, type) : new ArrayList();

        // An empty queue goes straight to syncEndPoleData without calling refreshPoleCounts. The
        // counters are refreshed only when the last callback empties the queue.
        if (poleData.size() == 0) {
            syncEndPoleData();
        }

        for (int i = 0; i < poleData.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, MultipartRequest.FilePart> dataPart = new HashMap<>();
            // Each field is added only when it is present and non-empty, so a blank pole_number or
            // remarks is left out of the request entirely rather than sent as an empty string.
            if (poleData.get(i).get("startpole_id") != null && !poleData.get(i).get("startpole_id").isEmpty())
                params.put("startpole_id", poleData.get(i).get("startpole_id"));

            if (poleData.get(i).get("user_id") != null && !poleData.get(i).get("user_id").isEmpty())
                params.put("user_id", poleData.get(i).get("user_id"));

            if (poleData.get(i).get("pole_number") != null && !poleData.get(i).get("pole_number").isEmpty())
                params.put("pole_number", poleData.get(i).get("pole_number"));

            if (poleData.get(i).get("cable_meter_no") != null && !poleData.get(i).get("cable_meter_no").isEmpty())
                params.put("cable_meter_no", poleData.get(i).get("cable_meter_no"));

            if (poleData.get(i).get("drum_no") != null && !poleData.get(i).get("drum_no").isEmpty())
                params.put("drum_no", poleData.get(i).get("drum_no"));

            if (poleData.get(i).get("cable_type") != null && !poleData.get(i).get("cable_type").isEmpty())
                params.put("cable_type", poleData.get(i).get("cable_type"));

            if (poleData.get(i).get("clamp_type") != null && !poleData.get(i).get("clamp_type").isEmpty())
                params.put("clamp_type", poleData.get(i).get("clamp_type"));

            if (poleData.get(i).get("pole_shape") != null && !poleData.get(i).get("pole_shape").isEmpty())
                params.put("pole_shape", poleData.get(i).get("pole_shape"));

            if (poleData.get(i).get("pole_material") != null && !poleData.get(i).get("pole_material").isEmpty())
                params.put("pole_material", poleData.get(i).get("pole_material"));

            if (poleData.get(i).get("pole_type") != null && !poleData.get(i).get("pole_type").isEmpty())
                params.put("pole_type", poleData.get(i).get("pole_type"));

            if (poleData.get(i).get("line_type") != null && !poleData.get(i).get("line_type").isEmpty())
                params.put("line_type", poleData.get(i).get("line_type"));

            if (poleData.get(i).get("ofc_cables") != null && !poleData.get(i).get("ofc_cables").isEmpty())
                params.put("ofc_cables", poleData.get(i).get("ofc_cables"));

            if (poleData.get(i).get("pole_feet") != null && !poleData.get(i).get("pole_feet").isEmpty())
                params.put("pole_feet", poleData.get(i).get("pole_feet"));

            if (poleData.get(i).get("cable_feet") != null && !poleData.get(i).get("cable_feet").isEmpty())
                params.put("cable_feet", poleData.get(i).get("cable_feet"));


            if (poleData.get(i).get("no_of_frames") != null && !poleData.get(i).get("no_of_frames").isEmpty())
                params.put("no_of_frames", poleData.get(i).get("no_of_frames"));

            if (poleData.get(i).get("approx_cable_loop_length") != null && !poleData.get(i).get("approx_cable_loop_length").isEmpty())
                params.put("approx_cable_loop_length", poleData.get(i).get("approx_cable_loop_length"));

            if (poleData.get(i).get("pole_position") != null && !poleData.get(i).get("pole_position").isEmpty())
                params.put("pole_position", poleData.get(i).get("pole_position"));

            if (poleData.get(i).get("road_cross") != null && !poleData.get(i).get("road_cross").isEmpty())
                params.put("road_cross", poleData.get(i).get("road_cross"));

            if (poleData.get(i).get("row") != null && !poleData.get(i).get("row").isEmpty())
                params.put("row", poleData.get(i).get("row"));

            if (poleData.get(i).get("terrain") != null && !poleData.get(i).get("terrain").isEmpty())
                params.put("terrain", poleData.get(i).get("terrain"));

            if (poleData.get(i).get("remarks") != null && !poleData.get(i).get("remarks").isEmpty())
                params.put("remarks", poleData.get(i).get("remarks"));

            if (poleData.get(i).get("pole_create_time") != null && !poleData.get(i).get("pole_create_time").isEmpty())
                params.put("pole_create_time", poleData.get(i).get("pole_create_time"));


            // An exception while reading these four optional keys is printed, and the record is
            // still sent without whichever of the four had not been added yet.
            try {
                if (poleData.get(i).get("location_mode") != null && !poleData.get(i).get("location_mode").isEmpty())
                    params.put("location_mode", poleData.get(i).get("location_mode"));

                if (poleData.get(i).get("is_gallery") != null && !poleData.get(i).get("is_gallery").isEmpty())
                    params.put("is_gallery", poleData.get(i).get("is_gallery"));

                if (poleData.get(i).get("is_manual_latlog") != null && !poleData.get(i).get("is_manual_latlog").isEmpty())
                    params.put("is_manual_latlog", poleData.get(i).get("is_manual_latlog"));

                if (poleData.get(i).get("version") != null && !poleData.get(i).get("version").isEmpty())
                    params.put("version", poleData.get(i).get("version"));

            }catch (Exception ex){
                ex.printStackTrace();
            }
            if (poleData.get(i).get("gps_coordinates") != null && !poleData.get(i).get("gps_coordinates").isEmpty())
                params.put("gps_coordinates", poleData.get(i).get("gps_coordinates"));

            // The photo travels as the pole_base64 text field. This stage attaches no file parts
            // and uses requestString, unlike the start-point and end-point stages.
            if (poleData.get(i).get("pole_base64") != null && !poleData.get(i).get("pole_base64").isEmpty())
                params.put("pole_base64", poleData.get(i).get("pole_base64"));


            final HashMap<String, String> record = poleData.get(i);
            ArrayList<HashMap<String, String>> finalPoleData = poleData;
            ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "insertPoleData", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    // The raw reply is written to the log at info level under the tag tag before
                    // it is parsed.
                    Log.i("tag", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            Toast.makeText(MainActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                finalPoleData.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs1.edit();
                            String json1 = converter.toJson(finalPoleData);

                            prefsEditor1.putString("poleDataOfflineData", json1);
                            prefsEditor1.commit();


                            // prefs here is the local read at the top of syncPoleData, and
                            // prefsEditor is the field. submittedCount goes up by one per accepted
                            // pole, for example 4 becomes 5.
                            int submittedCount = prefs.getInt("submittedCount", 0);
                            submittedCount = submittedCount +1;
                            prefsEditor.putInt("submittedCount", submittedCount);
                            prefsEditor.commit();

                            // pendingCount is lowered by one but never below zero: 2 becomes 1,
                            // and 0 stays 0.
                            int pendingCount = prefs.getInt("pendingCount", 0);
                            if(pendingCount > 0)
                                prefsEditor.putInt("pendingCount", --pendingCount);
                            else
                                prefsEditor.putInt("pendingCount", pendingCount);

                            prefsEditor.commit();

                            // The reply must hold a data object with startpole_id. If either is
                            // missing, JSONException is thrown after the record has already been
                            // removed and its counters committed. The catch then returns, so this
                            // reply skips the next-stage check.
                            JSONObject responseData = jsonObject.getJSONObject("data");

                            // Moves the matching entry of the newNodeData cache, keyed by the id
                            // the server returned, so that its submitted count rises and its
                            // pending count falls.
                            updateNewNodeData(responseData.get("startpole_id").toString());

                        }

                    } catch (JSONException e) {
                        // The dialog held by the field is dismissed and the method returns, so a
                        // malformed reply never advances the chain, even when it answers the last
                        // record.
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }
                    // When the queue is empty, refreshPoleCounts redraws the counters from the
                    // values just committed, and then the end-point stage begins.
                    if (finalPoleData.size() == 0){
                        refreshPoleCounts();
                        syncEndPoleData();
                    }

                }
            });


        }
    }
        /**
         * First stage of the chain, called from scheduleSync. It uploads each queued start-point
         * record with its photo to insertStartPole and calls syncPoleData once startPointData is
         * empty.
         */
        private void syncStartPoints () {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Gson converter = new Gson();
            String json = prefs.getString("startPointOfflineData", null);
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();

            startPointData = json != null ? converter.fromJson(json, type) : new ArrayList();

            // Even with no start points, a dialog is shown before the pole stage, so the rest of
            // the chain runs with a visible progress indicator. Several later stages dismiss it on
            // failure, the end-stringing stages dismiss it on success, and the district pole report
            // stage dismisses it at the end.
            if(startPointData.size() == 0) {
                progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
                syncPoleData();
            }

            for (int i = 0; i < startPointData.size(); i++) {
                String randomString;
                HashMap<String, MultipartRequest.FilePart> dataPart = new HashMap<>();
                byte[] start_pole_file = new byte[0];
                try {
                    start_pole_file = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(startPointData.get(i).get("s_pole_img")), this));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // One dialog is created, with the first record, for the whole stage. The field
                // holds it, and that is the one later dismiss calls close.
                if (i == 0) {
                    progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();
                }
                HashMap<String, String> params = new HashMap<>();

                params.put("user_id", startPointData.get(i).get("user_id"));
                params.put("s_district_id", startPointData.get(i).get("s_district_id"));
                params.put("s_mandal_id", startPointData.get(i).get("s_mandal_id"));
                params.put("s_team_member", startPointData.get(i).get("s_team_member"));
                params.put("s_node_type", startPointData.get(i).get("s_node_type"));

                // Positions 2 and 5 send s_node_tag and all others send s_node_name, the same rule
                // the end-point stage applies to its own position key. The record must carry
                // start_node_type_item_position, or equalsIgnoreCase throws NullPointerException.
                if(startPointData.get(i).get("start_node_type_item_position").equalsIgnoreCase("2") || startPointData.get(i).get("start_node_type_item_position").equalsIgnoreCase("5")){
                    params.put("s_node_tag", startPointData.get(i).get("s_node_tag"));
                }else {
                    params.put("s_node_name", startPointData.get(i).get("s_node_name"));
                }

                params.put("s_start_meter", startPointData.get(i).get("s_start_meter"));
                // pole_id is sent only by this stage; the end-point stage sends startpole_id
                // instead.
                params.put("pole_id", startPointData.get(i).get("pole_id"));
                params.put("s_pole_lat", startPointData.get(i).get("s_pole_lat"));
                params.put("s_pole_log", startPointData.get(i).get("s_pole_log"));
                params.put("s_splicer", startPointData.get(i).get("s_splicer"));
                params.put("s_d_incharge", startPointData.get(i).get("s_d_incharge"));
                params.put("s_z_incharge", startPointData.get(i).get("s_z_incharge"));
                params.put("s_link_id", startPointData.get(i).get("s_link_id"));
                params.put("s_supervisor", startPointData.get(i).get("s_supervisor"));
                params.put("s_vendor", startPointData.get(i).get("s_vendor"));
                params.put("s_t_code", startPointData.get(i).get("s_t_code"));
                params.put("version", startPointData.get(i).get("version"));

                randomString = AppUtils.generateRandomString(4);

                if (start_pole_file != null) {
                    dataPart = new HashMap<>();

                    MultipartRequest.FilePart filePart2 = new MultipartRequest.FilePart(randomString + ".jpeg", start_pole_file,
                            "image/jpeg");
                    dataPart.put("s_pole_img", filePart2);
                } else {
                    dataPart = null;

                }


                final HashMap<String, String> record = startPointData.get(i);
                // Every queued start point is posted before any reply arrives, and record keeps
                // the entry for the callback.
                ApiRequests.requestRaw(getApplicationContext(), getResources().getString(R.string.base_url) + "insertStartPole", params, dataPart, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    startPointData.remove(record);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor prefsEditor =prefs.edit();
                                String json = converter.toJson(startPointData);

                                prefsEditor.putString("startPointOfflineData", json);
                                prefsEditor.commit();


                            }

                        } catch (JSONException e) {
                            // A malformed reply closes the dialog held by the field and returns
                            // before the size check, so syncPoleData is not started by this reply.
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            e.printStackTrace();
                            return;
                        }

                        // The pole stage starts only once every start point has been accepted. A
                        // single rejected record keeps the rest of the chain, including any
                        // requested logout, from running in this pass.
                        if (startPointData.size() == 0) {
                            syncPoleData();
                        }

                    }
                });


            }
        }

        /**
         * Recomputes the home-screen counters from savedPoleForm and from the submittedCount,
         * pendingCount and isOldDataSize preferences. It runs from onResume and after the pole
         * queue drains.
         */
        private void refreshPoleCounts () {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Gson converter = new Gson();
            String json = prefs.getString("savedPoleForm", null);
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            savedPoleForms = json != null ? converter.fromJson(json, type) : new ArrayList();
            ArrayList<HashMap<String, String>> currentDayForm = new ArrayList<>();
            // For every saved form whose pole_date equals AppUtils.getCurrentDate(), the node
            // texts are set. They get the same values on each match, so several matches give the
            // same result as one, and with no match they keep whatever they showed before. Each
            // saved form needs a pole_date, or compareTo throws NullPointerException.
            for (int i = 0; i < savedPoleForms.size(); i++) {
                if (savedPoleForms.get(i).get("pole_date").compareTo(AppUtils.getCurrentDate()) == 0) {
                    int submittedCount = prefs.getInt("submittedCount", 0);
                    int pendingCount = prefs.getInt("pendingCount", 0);
                    nodeSubmittedText.setText("Submitted : "+String.valueOf(submittedCount));
                    nodePendingText.setText("  Pending : "+String.valueOf(pendingCount));
                    // The node total is the size of all saved forms, not only those dated today.
                    nodeTotalText.setText("  Total : "+String.valueOf(savedPoleForms.size()));
                }
            }

            if (savedPoleForms != null) {
                int submittedCount = prefs.getInt("submittedCount", 0);
                int pendingCount = prefs.getInt("pendingCount", 0);
                // Pending is shown exactly as stored, without adding the server count that
                // submitted and total receive below.
                pendingCountText.setText(String.valueOf(pendingCount));
                int totalData = savedPoleForms.size();
                // isOldDataSize is the server pole count stored by fetchUserData, and it is added
                // to both submitted and total. Example: 5 saved forms, submittedCount 3 and
                // isOldDataSize 10 give submitted 13 and total 15. A missing key counts as 0. A
                // non-numeric value makes parseInt throw NumberFormatException.
                String isOldDataSizeVal = prefs.getString("isOldDataSize", "0");
                if (isOldDataSizeVal != null && !isOldDataSizeVal.isEmpty()) {
                    totalData = totalData + Integer.parseInt(isOldDataSizeVal);
                    submittedCount = submittedCount + Integer.parseInt(isOldDataSizeVal);
                }

                submissionCountText.setText(String.valueOf(submittedCount));
                totalCountText.setText(String.valueOf(totalData));

            }
        }

        //==========End Auto Sync Code========//

        private void fetchUserData () {
            // Loads the user's server-side history from userApiData and rebuilds the local caches
            // newNodeData, newDialyData, DialyDataClampingLinks, DialyDataPullingLinks and
            // DialyDataStringingLinks. onResume calls it only while isOldData is false, and a
            // status 1 reply sets isOldData true so it is not requested again.
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", prefs.getString("userId", null));

            ApiRequests.requestString(this, 1,
                    getResources().getString(R.string.base_url) + "userApiData", params, new StringCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                ArrayList<HashMap<String, String>> formData = new ArrayList<>();
                                // Only a reply with status 1 changes anything. Any other status
                                // leaves the caches and isOldData as they were, so the next
                                // onResume asks again.
                                if (jsonObject.getString("status").equalsIgnoreCase("1")) {

                                    prefsEditor.putBoolean("isOldData", true);
                                    prefsEditor.commit();
                                    JSONObject responseData = jsonObject.getJSONObject("data");
                                    // The server pole count is shown as both submitted and total
                                    // and saved as isOldDataSize. refreshPoleCounts later adds it
                                    // on top of the local counters, so a later local refresh still
                                    // includes it.
                                    if(!responseData.isNull("userPoleCount")){
                                        submissionCountText.setText(String.valueOf(responseData.get("userPoleCount")));
                                        totalCountText.setText(String.valueOf(responseData.get("userPoleCount")));
                                        prefsEditor.putString("isOldDataSize", String.valueOf(responseData.get("userPoleCount")));

                                    }else {
                                        prefsEditor.putString("isOldDataSize", "0");
                                    }
                                    prefsEditor.commit();

                                    // Links gives one pole count per pole_id. formData collects
                                    // these pairs so each start-pole entry below can look up its
                                    // count. A link missing pole_id or polescount is skipped while
                                    // the others are still collected.
                                    JSONArray jsonArray = responseData.getJSONArray("Links");
                                    if (jsonArray.length() > 0) {
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            HashMap<String, String> formData1 = new HashMap<>();
                                            try {
                                                formData1.put("pole_id", String.valueOf(jsonArray.getJSONObject(j).get("pole_id")));
                                                formData1.put("pole_count", String.valueOf(jsonArray.getJSONObject(j).get("polescount")));
                                                formData.add(formData1);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }


                                    JSONArray startPoleData = responseData.getJSONArray("startpoledata");

                                    SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                    SharedPreferences.Editor prefsEditor1 = prefs1.edit();
                                    // Storing null removes the key, so the getString below always
                                    // returns null and the cache is rebuilt from scratch from this
                                    // reply alone. Entries left from an earlier call are dropped.
                                    prefsEditor1.putString("newNodeData", null);
                                    prefsEditor1.commit();
                                    if (startPoleData.length() > 0) {

                                        Gson converter = new Gson();
                                        ArrayList<HashMap<String, String>> newNodeFormData = null;
                                        String newNode = prefs1.getString("newNodeData", null);
                                        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                        }.getType();
                                        if (newNode != null) {
                                            newNodeFormData = converter.fromJson(newNode, type);
                                        } else {
                                            newNodeFormData = new ArrayList();
                                        }

                                        for (int k = 0; k < startPoleData.length(); k++) {
                                            HashMap<String, String> newNodeFormData1 = new HashMap<>();

                                            try {
                                                // The stored id is the server pole_id.
                                                // updateNewNodeData later finds the entry by
                                                // comparing this id with the startpole_id returned
                                                // by insertPoleData.
                                                newNodeFormData1.put("id", String.valueOf(startPoleData.getJSONObject(k).get("pole_id")));

                                                // A JSON null reads back as JSONObject.NULL, whose
                                                // string form is the text null. In that case the
                                                // node name falls back to s_node_tag. A missing
                                                // s_node key throws JSONException, and this whole
                                                // entry is skipped while the loop continues.
                                                if (startPoleData.getJSONObject(k).get("s_node") != null && startPoleData.getJSONObject(k).get("s_node").toString() != null && !startPoleData.getJSONObject(k).get("s_node").toString().equalsIgnoreCase("null"))
                                                    newNodeFormData1.put("startNodeName", String.valueOf(startPoleData.getJSONObject(k).get("s_node")));
                                                else
                                                    newNodeFormData1.put("startNodeName", String.valueOf(startPoleData.getJSONObject(k).get("s_node_tag")));

                                                if (!startPoleData.getJSONObject(k).isNull("s_node_type_name"))
                                                    newNodeFormData1.put("startNodeType", String.valueOf(startPoleData.getJSONObject(k).get("s_node_type_name")));
                                                else
                                                    newNodeFormData1.put("startNodeType", "Other");

                                                if (startPoleData.getJSONObject(k).get("d_node") != null && startPoleData.getJSONObject(k).get("d_node").toString() != null && !startPoleData.getJSONObject(k).get("d_node").toString().equalsIgnoreCase("null"))
                                                    newNodeFormData1.put("endNodeName", String.valueOf(startPoleData.getJSONObject(k).get("d_node")));
                                                else
                                                    newNodeFormData1.put("endNodeName", String.valueOf(startPoleData.getJSONObject(k).get("d_node_tag")));

                                                if (!startPoleData.getJSONObject(k).isNull("d_node_type_name"))
                                                    newNodeFormData1.put("endNodeType", String.valueOf(startPoleData.getJSONObject(k).get("d_node_type_name")));
                                                else
                                                    newNodeFormData1.put("endNodeType", "Other");


                                                // Start-side ids and display names are copied under
                                                // the same keys that updateNewNodeData later carries
                                                // forward. Any of these keys missing from the server
                                                // entry throws JSONException, dropping this entry
                                                // while the loop goes on.
                                                newNodeFormData1.put("s_district_name", String.valueOf(startPoleData.getJSONObject(k).get("s_district")));
                                                newNodeFormData1.put("s_district_id", String.valueOf(startPoleData.getJSONObject(k).get("s_district_id")));
                                                newNodeFormData1.put("s_mandal_name", String.valueOf(startPoleData.getJSONObject(k).get("s_block")));
                                                newNodeFormData1.put("s_mandal_id", String.valueOf(startPoleData.getJSONObject(k).get("s_mandal_id")));
                                                newNodeFormData1.put("s_splicer_name", String.valueOf(startPoleData.getJSONObject(k).get("s_splicer_name")));
                                                newNodeFormData1.put("s_splicer_id", String.valueOf(startPoleData.getJSONObject(k).get("s_splicer")));
                                                newNodeFormData1.put("s_d_incharge_name", String.valueOf(startPoleData.getJSONObject(k).get("s_d_incharge_name")));
                                                newNodeFormData1.put("s_d_incharge_id", String.valueOf(startPoleData.getJSONObject(k).get("s_d_incharge")));
                                                newNodeFormData1.put("s_z_incharge_name", String.valueOf(startPoleData.getJSONObject(k).get("s_z_incharge_name")));
                                                newNodeFormData1.put("s_z_incharge_id", String.valueOf(startPoleData.getJSONObject(k).get("s_z_incharge")));
                                                newNodeFormData1.put("s_link_name", String.valueOf(startPoleData.getJSONObject(k).get("s_link_name")));
                                                newNodeFormData1.put("s_link_id", String.valueOf(startPoleData.getJSONObject(k).get("s_link_id")));
                                                newNodeFormData1.put("s_supervisor_name", String.valueOf(startPoleData.getJSONObject(k).get("s_supervisor_name")));
                                                newNodeFormData1.put("s_supervisor_id", String.valueOf(startPoleData.getJSONObject(k).get("s_supervisor")));
                                                newNodeFormData1.put("s_vendor_name", String.valueOf(startPoleData.getJSONObject(k).get("s_vendor_name")));
                                                newNodeFormData1.put("s_vendor_id", String.valueOf(startPoleData.getJSONObject(k).get("s_vendor")));
                                                newNodeFormData1.put("s_t_code", String.valueOf(startPoleData.getJSONObject(k).get("s_t_code")));

                                                boolean isset = false;

                                                // Matches formData by pole_id, ignoring case. A
                                                // match sets both submitted and polesSize to that
                                                // link's pole count, so polescount 12 gives
                                                // submitted 12 and polesSize 12. With no match both
                                                // are 0. If several links share a pole_id, the last
                                                // one wins.
                                                for (int l = 0; l < formData.size(); l++) {
                                                    HashMap<String, String> formData2 = formData.get(l);
                                                    if (formData2.get("pole_id").equalsIgnoreCase(String.valueOf(startPoleData.getJSONObject(k).get("pole_id")))) {
                                                        newNodeFormData1.put("submitted", formData2.get("pole_count"));
                                                        newNodeFormData1.put("polesSize", formData2.get("pole_count"));
                                                        isset = true;
                                                    }
                                                }

                                                if (!isset) {
                                                    newNodeFormData1.put("submitted", "0");
                                                    newNodeFormData1.put("polesSize", "0");
                                                }
                                                // pending always starts at 0 for nodes loaded from
                                                // the server; updateNewNodeData keeps it from going
                                                // below zero.
                                                newNodeFormData1.put("pending", "0");
                                                newNodeFormData1.put("status", String.valueOf(startPoleData.getJSONObject(k).get("status")));

                                                newNodeFormData.add(newNodeFormData1);
                                                // The key is rewritten with the whole list after
                                                // each added entry, so an entry that throws later in
                                                // the loop does not lose the entries already stored.
                                                prefsEditor1.putString("newNodeData", converter.toJson(newNodeFormData));
                                                prefsEditor1.commit();

                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }

                                    // supervisorPoleData rebuilds newDialyData the same way, with
                                    // report id, start time, status and contractor name. If this
                                    // or any later array key is missing, getJSONArray throws
                                    // before that cache is cleared, and the outer catch ends the
                                    // rebuild, leaving the remaining caches as they were.
                                    JSONArray supervisorPoleData = responseData.getJSONArray("supervisorPoleData");

                                    prefsEditor1.putString("newDialyData", null);
                                    prefsEditor1.commit();
                                    if (supervisorPoleData.length() > 0) {

                                        Gson converter = new Gson();
                                        ArrayList<HashMap<String, String>> newDialyData = null;
                                        String newDialy = prefs1.getString("newDialyData", null);
                                        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                        }.getType();
                                        if (newDialy != null) {
                                            newDialyData = converter.fromJson(newDialy, type);
                                        } else {
                                            newDialyData = new ArrayList();
                                        }

                                        for (int k = 0; k < supervisorPoleData.length(); k++) {
                                            HashMap<String, String> newDialyData1 = new HashMap<>();

                                            try {
                                                newDialyData1.put("start_data_id", String.valueOf(supervisorPoleData.getJSONObject(k).get("dp_id")));
                                                newDialyData1.put("start_data_date", String.valueOf(supervisorPoleData.getJSONObject(k).get("start_time")));
                                                newDialyData1.put("start_data_status", String.valueOf(supervisorPoleData.getJSONObject(k).get("status")));
                                                newDialyData1.put("start_data_contractor_name", String.valueOf(supervisorPoleData.getJSONObject(k).get("contractor_name")));

                                                newDialyData.add(newDialyData1);

                                                prefsEditor1.putString("newDialyData", converter.toJson(newDialyData));
                                                prefsEditor1.commit();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }

                                    //--------------clamping//

                                    JSONArray clampingCountData = responseData.getJSONArray("PoleClampingingCountData");

                                    // The clamping, pulling and stringing blocks differ only in
                                    // their source array and target key. Each clears its key and
                                    // then appends one map per server report.
                                    prefsEditor1.putString("DialyDataClampingLinks", null);
                                    prefsEditor1.commit();
                                    if (clampingCountData.length() > 0) {

                                        Gson converter = new Gson();
                                        ArrayList<HashMap<String, String>> dailyClampingData = null;
                                        String newDialy = prefs1.getString("DialyDataClampingLinks", null);
                                        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                        }.getType();
                                        if (newDialy != null) {
                                            dailyClampingData = converter.fromJson(newDialy, type);
                                        } else {
                                            dailyClampingData = new ArrayList();
                                        }

                                        // Each report's cp_id is stored as start_data_id. A report
                                        // missing any field read below is skipped through the
                                        // catch, and the entries already stored stay.
                                        for (int k = 0; k < clampingCountData.length(); k++) {
                                            String newDialyData1;
                                            HashMap<String, String> dailyClampingData1 = new HashMap<>();

                                            try {
                                                JSONObject countRecord = clampingCountData.getJSONObject(k);
                                                dailyClampingData1.put("start_data_id", String.valueOf(countRecord.get("cp_id")));

                                                dailyClampingData1.put("district_name", String.valueOf(clampingCountData.getJSONObject(k).get("district_name")));
                                                dailyClampingData1.put("block_name", String.valueOf(clampingCountData.getJSONObject(k).get("block_name")));
                                                dailyClampingData1.put("team_member", String.valueOf(clampingCountData.getJSONObject(k).get("team_member")));
                                                dailyClampingData1.put("zonal_incharge_name", String.valueOf(clampingCountData.getJSONObject(k).get("zi_name")));
                                                dailyClampingData1.put("vendor_name", String.valueOf(clampingCountData.getJSONObject(k).get("contractor")));
                                                dailyClampingData1.put("link_name", String.valueOf(clampingCountData.getJSONObject(k).get("link_name")));

                                                // today_work_progress Yes becomes work_in_progress
                                                // 0, and anything else becomes 1. The value No keeps
                                                // reasons and status, while any other value keeps
                                                // the person counts, start time and status. Example:
                                                // Yes gives 0 with counts, No gives 1 with reasons,
                                                // and a JSON null becomes the text null, so 1 with
                                                // counts.
                                                String todayWorkStatus = String.valueOf(clampingCountData.getJSONObject(k).get("today_work_progress"));
                                                if (todayWorkStatus != null && todayWorkStatus.equalsIgnoreCase("Yes")) {
                                                    dailyClampingData1.put("work_in_progress", "0");
                                                } else {
                                                    dailyClampingData1.put("work_in_progress", "1");
                                                }

                                                if (todayWorkStatus != null && todayWorkStatus.equalsIgnoreCase("No")) {
                                                    dailyClampingData1.put("detailed_reason", String.valueOf(clampingCountData.getJSONObject(k).get("reasons")));
                                                    dailyClampingData1.put("start_data_status", String.valueOf(clampingCountData.getJSONObject(k).get("status")));
                                                } else {
                                                    dailyClampingData1.put("no_of_persons", String.valueOf(clampingCountData.getJSONObject(k).get("no_of_persons")));
                                                    dailyClampingData1.put("total_persons", String.valueOf(clampingCountData.getJSONObject(k).get("total_persons")));
                                                    dailyClampingData1.put("start_time", String.valueOf(clampingCountData.getJSONObject(k).get("start_time")));
                                                    dailyClampingData1.put("start_data_status", String.valueOf(clampingCountData.getJSONObject(k).get("status")));
                                                }

                                                dailyClampingData1.put("start_data_date", String.valueOf(clampingCountData.getJSONObject(k).get("start_date")));
                                                dailyClampingData1.put("vendor_name", String.valueOf(clampingCountData.getJSONObject(k).get("contractor")));


                                                dailyClampingData.add(dailyClampingData1);
                                                newDialyData1 = converter.toJson(dailyClampingData);
                                                prefsEditor1.putString("DialyDataClampingLinks", newDialyData1);
                                                prefsEditor1.commit();

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }

                                    //--------------pulling//

                                    JSONArray pullingCountData = responseData.getJSONArray("CablePullingCountData");

                                    prefsEditor1.putString("DialyDataPullingLinks", null);
                                    prefsEditor1.commit();
                                    if (pullingCountData.length() > 0) {

                                        Gson converter = new Gson();
                                        ArrayList<HashMap<String, String>> dailyPullingData = null;
                                        String newDialy = prefs1.getString("DialyDataPullingLinks", null);
                                        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                        }.getType();
                                        if (newDialy != null) {
                                            dailyPullingData = converter.fromJson(newDialy, type);
                                        } else {
                                            dailyPullingData = new ArrayList();
                                        }

                                        for (int k = 0; k < pullingCountData.length(); k++) {
                                            String newDialyData1;
                                            HashMap<String, String> dailyPullingData1 = new HashMap<>();

                                            try {
                                                JSONObject countRecord = pullingCountData.getJSONObject(k);
                                                dailyPullingData1.put("start_data_id", String.valueOf(countRecord.get("cp_id")));

                                                dailyPullingData1.put("district_name", String.valueOf(pullingCountData.getJSONObject(k).get("district_name")));
                                                dailyPullingData1.put("block_name", String.valueOf(pullingCountData.getJSONObject(k).get("block_name")));
                                                dailyPullingData1.put("team_member", String.valueOf(pullingCountData.getJSONObject(k).get("team_member")));
                                                dailyPullingData1.put("zonal_incharge_name", String.valueOf(pullingCountData.getJSONObject(k).get("zi_name")));
                                                dailyPullingData1.put("vendor_name", String.valueOf(pullingCountData.getJSONObject(k).get("contractor")));
                                                dailyPullingData1.put("link_name", String.valueOf(pullingCountData.getJSONObject(k).get("link_name")));

                                                String todayWorkStatus = String.valueOf(pullingCountData.getJSONObject(k).get("today_work_progress"));
                                                if (todayWorkStatus != null && todayWorkStatus.equalsIgnoreCase("Yes")) {
                                                    dailyPullingData1.put("work_in_progress", "0");
                                                } else {
                                                    dailyPullingData1.put("work_in_progress", "1");
                                                }

                                                if (todayWorkStatus != null && todayWorkStatus.equalsIgnoreCase("No")) {
                                                    dailyPullingData1.put("detailed_reason", String.valueOf(pullingCountData.getJSONObject(k).get("reasons")));
                                                    dailyPullingData1.put("start_data_status", String.valueOf(pullingCountData.getJSONObject(k).get("status")));
                                                } else {
                                                    dailyPullingData1.put("no_of_persons", String.valueOf(pullingCountData.getJSONObject(k).get("no_of_persons")));
                                                    dailyPullingData1.put("total_persons", String.valueOf(pullingCountData.getJSONObject(k).get("total_persons")));
                                                    dailyPullingData1.put("start_time", String.valueOf(pullingCountData.getJSONObject(k).get("start_time")));
                                                    dailyPullingData1.put("start_data_status", String.valueOf(pullingCountData.getJSONObject(k).get("status")));
                                                }

                                                dailyPullingData1.put("start_data_date", String.valueOf(pullingCountData.getJSONObject(k).get("start_date")));
                                                dailyPullingData1.put("vendor_name", String.valueOf(pullingCountData.getJSONObject(k).get("contractor")));


                                                dailyPullingData.add(dailyPullingData1);
                                                newDialyData1 = converter.toJson(dailyPullingData);
                                                prefsEditor1.putString("DialyDataPullingLinks", newDialyData1);
                                                prefsEditor1.commit();

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }

                                    //----------------stringing//

                                    JSONArray stringingCountData = responseData.getJSONArray("CableStringingCountData");

                                    prefsEditor1.putString("DialyDataStringingLinks", null);
                                    prefsEditor1.commit();
                                    if (stringingCountData.length() > 0) {

                                        Gson converter = new Gson();
                                        ArrayList<HashMap<String, String>> dailyStringingData = null;
                                        String newDialy = prefs1.getString("DialyDataStringingLinks", null);
                                        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                        }.getType();
                                        if (newDialy != null) {
                                            dailyStringingData = converter.fromJson(newDialy, type);
                                        } else {
                                            dailyStringingData = new ArrayList();
                                        }

                                        for (int k = 0; k < stringingCountData.length(); k++) {
                                            String newDialyData1;
                                            HashMap<String, String> dailyStringingData1 = new HashMap<>();

                                            try {
                                                JSONObject countRecord = stringingCountData.getJSONObject(k);
                                                dailyStringingData1.put("start_data_id", String.valueOf(countRecord.get("cp_id")));

                                                dailyStringingData1.put("district_name", String.valueOf(stringingCountData.getJSONObject(k).get("district_name")));
                                                dailyStringingData1.put("block_name", String.valueOf(stringingCountData.getJSONObject(k).get("block_name")));
                                                dailyStringingData1.put("team_member", String.valueOf(stringingCountData.getJSONObject(k).get("team_member")));
                                                dailyStringingData1.put("zonal_incharge_name", String.valueOf(stringingCountData.getJSONObject(k).get("zi_name")));
                                                dailyStringingData1.put("vendor_name", String.valueOf(stringingCountData.getJSONObject(k).get("contractor")));
                                                dailyStringingData1.put("link_name", String.valueOf(stringingCountData.getJSONObject(k).get("link_name")));

                                                String todayWorkStatus = String.valueOf(stringingCountData.getJSONObject(k).get("today_work_progress"));
                                                if (todayWorkStatus != null && todayWorkStatus.equalsIgnoreCase("Yes")) {
                                                    dailyStringingData1.put("work_in_progress", "0");
                                                } else {
                                                    dailyStringingData1.put("work_in_progress", "1");
                                                }

                                                if (todayWorkStatus != null && todayWorkStatus.equalsIgnoreCase("No")) {
                                                    dailyStringingData1.put("detailed_reason", String.valueOf(stringingCountData.getJSONObject(k).get("reasons")));
                                                    dailyStringingData1.put("start_data_status", String.valueOf(stringingCountData.getJSONObject(k).get("status")));
                                                } else {
                                                    dailyStringingData1.put("no_of_persons", String.valueOf(stringingCountData.getJSONObject(k).get("no_of_persons")));
                                                    dailyStringingData1.put("total_persons", String.valueOf(stringingCountData.getJSONObject(k).get("total_persons")));
                                                    dailyStringingData1.put("start_time", String.valueOf(stringingCountData.getJSONObject(k).get("start_time")));
                                                    dailyStringingData1.put("start_data_status", String.valueOf(stringingCountData.getJSONObject(k).get("status")));
                                                }

                                                dailyStringingData1.put("start_data_date", String.valueOf(stringingCountData.getJSONObject(k).get("start_date")));
                                                dailyStringingData1.put("vendor_name", String.valueOf(stringingCountData.getJSONObject(k).get("contractor")));


                                                dailyStringingData.add(dailyStringingData1);
                                                newDialyData1 = converter.toJson(dailyStringingData);
                                                prefsEditor1.putString("DialyDataStringingLinks", newDialyData1);
                                                prefsEditor1.commit();

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });


        }

        /**
         * Opens url in whatever app handles ACTION_VIEW for it. FLAG_ACTIVITY_NEW_TASK starts that
         * app in its own task.
         */
        private void openUrl (String url){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        /**
         * Moves one entry of the newNodeData cache to the end of the list, with submitted raised
         * by one and pending lowered by one but not below zero. It is called after each accepted
         * pole with the startpole_id from the server reply.
         */
        private void updateNewNodeData (String nodeId){
            HashMap<String, String> hashMap = new HashMap<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Gson converter = new Gson();
            String json = prefs.getString("newNodeData", null);
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            ArrayList<HashMap<String, String>> nodeNameFormData = json != null ? converter.fromJson(json, type) : new ArrayList();
            SharedPreferences.Editor prefsEditor1 = prefs.edit();

            // Entries whose id matches nodeId, ignoring case, are removed, and the last match is
            // copied into hashMap.
            for (int k = 0; k < nodeNameFormData.size(); k++) {
                if (nodeNameFormData.get(k).get("id").equalsIgnoreCase(nodeId)) {
                    hashMap = nodeNameFormData.get(k);
                    nodeNameFormData.remove(k);
                }
            }

            HashMap<String, String> newNodeFormData1 = new HashMap<>();
            newNodeFormData1.put("id", nodeId);
            newNodeFormData1.put("startNodeName", hashMap.get("startNodeName"));
            newNodeFormData1.put("startNodeType", hashMap.get("startNodeType"));
            newNodeFormData1.put("endNodeName", hashMap.get("endNodeName"));
            newNodeFormData1.put("endNodeType", hashMap.get("endNodeType"));

            // Requires a matching entry whose submitted and pending are integer strings. With no
            // match there is no cached entry to move, and nothing changes.
            if (hashMap.isEmpty())
                return;
            int finalSubmitted = Integer.parseInt(hashMap.get("submitted"));
            int finalPending = Integer.parseInt(hashMap.get("pending"));

            try {
                newNodeFormData1.put("s_district_name", hashMap.get("s_district_name"));
                newNodeFormData1.put("s_district_id", hashMap.get("s_district_id"));
                newNodeFormData1.put("s_mandal_name", hashMap.get("s_mandal_name"));
                newNodeFormData1.put("s_mandal_id", hashMap.get("s_mandal_id"));
                newNodeFormData1.put("s_splicer_name", hashMap.get("s_splicer_name"));
                newNodeFormData1.put("s_splicer_id", hashMap.get("s_splicer_id"));
                newNodeFormData1.put("s_d_incharge_name", hashMap.get("s_d_incharge_name"));
                newNodeFormData1.put("s_d_incharge_id", hashMap.get("s_d_incharge_id"));
                newNodeFormData1.put("s_z_incharge_name", hashMap.get("s_z_incharge_name"));
                newNodeFormData1.put("s_z_incharge_id", hashMap.get("s_z_incharge_id"));
                newNodeFormData1.put("s_link_name", hashMap.get("s_link_name"));
                newNodeFormData1.put("s_link_id", hashMap.get("s_link_id"));
                newNodeFormData1.put("s_supervisor_name", hashMap.get("s_supervisor_name"));
                newNodeFormData1.put("s_supervisor_id", hashMap.get("s_supervisor_id"));
                newNodeFormData1.put("s_vendor_name", hashMap.get("s_vendor_name"));
                newNodeFormData1.put("s_vendor_id", hashMap.get("s_vendor_id"));
                newNodeFormData1.put("s_t_code", hashMap.get("s_t_code"));
                newNodeFormData1.put("s_team_member", hashMap.get("s_team_member"));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // Example: submitted 3 and pending 2 become 4 and 1. With pending 0 it stays 0 while
            // submitted still rises.
            newNodeFormData1.put("submitted", String.valueOf(++finalSubmitted));
            newNodeFormData1.put("pending", String.valueOf(finalPending > 0 ? --finalPending : finalPending));
            // polesSize and status are carried over unchanged from the old entry.
            newNodeFormData1.put("polesSize", hashMap.get("polesSize"));
            newNodeFormData1.put("status", hashMap.get("status"));

            // The rebuilt entry is appended, so the updated node ends up last in the list whatever
            // its earlier position.
            nodeNameFormData.add(newNodeFormData1);

            prefsEditor1.putString("newNodeData", converter.toJson(nodeNameFormData));
            prefsEditor1.commit();
        }

        /**
         * Twelfth stage: posts each queued attendance record to insertSupervisorActivity,
         * attaching a weather photo when the reason is Bad Weather, and starts
         * syncDistrictPoleReportData once the queue is empty.
         */
        private void syncAttendanceData () {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Gson converter = new Gson();
            String json11 = prefs.getString("attendanceOfflineData", null);
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            try {


                attendanceData = json11 != null ? (converter.fromJson(json11, type)) : new ArrayList<>();
                // With nothing queued, the district pole reports follow at once.
                if (attendanceData.size() == 0) {
                    syncDistrictPoleReportData();
                }

                // Every attendance record is posted without waiting for the previous reply, and
                // record keeps it for the callback.
                for (int k = 0; k < attendanceData.size(); k++) {
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        HashMap<String, MultipartRequest.FilePart> dataPart1 = null;

                        params.put("user_id", attendanceData.get(k).get("user_id"));
                        params.put("district_id", attendanceData.get(k).get("district_id"));
                        params.put("block_id", attendanceData.get(k).get("block_id"));
                        params.put("z_id", attendanceData.get(k).get("z_id"));
                        params.put("working", attendanceData.get(k).get("working"));

                        // A working record, with working Yes, sends activity, link1 and team_code,
                        // plus link2 when plusClick is the text true. Any other value of working,
                        // or none, sends reason_type with the fields that type needs.
                        if (attendanceData.get(k).get("working") != null && attendanceData.get(k).get("working").equalsIgnoreCase("Yes")) {
                            params.put("activity", attendanceData.get(k).get("activity"));

                            try {
                                if (attendanceData.get(k).get("link1") != null)
                                    params.put("link1", attendanceData.get(k).get("link1"));

                                if (attendanceData.get(k).get("plusClick") != null && attendanceData.get(k).get("plusClick").equalsIgnoreCase("true") )
                                    params.put("link2", attendanceData.get(k).get("link2"));

                                if (attendanceData.get(k).get("team_code") != null)
                                    params.put("team_code", attendanceData.get(k).get("team_code"));
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                        } else {
                            params.put("reason_type", attendanceData.get(k).get("reason_type"));

                            // Leave adds reason and no_of_days. No Work adds reason. Bad Weather
                            // adds reason and the photo. Any other reason_type is sent alone with
                            // no reason.
                            if (attendanceData.get(k).get("reason_type") != null && attendanceData.get(k).get("reason_type").equalsIgnoreCase("Leave")) {
                                params.put("reason", attendanceData.get(k).get("reason"));
                                params.put("no_of_days", attendanceData.get(k).get("no_of_days"));
                            } else if (attendanceData.get(k).get("reason_type") != null && attendanceData.get(k).get("reason_type").equalsIgnoreCase("No Work")) {
                                params.put("reason", attendanceData.get(k).get("reason"));
                            } else if (attendanceData.get(k).get("reason_type") != null && attendanceData.get(k).get("reason_type").equalsIgnoreCase("Bad Weather")) {

                                params.put("reason", attendanceData.get(k).get("reason"));

                                // The map is created before the photo is read. If decoding throws,
                                // the request still goes out with an empty file map rather than
                                // null.
                                dataPart1 = new HashMap<>();

                                try {
                                    byte[] file1 = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(attendanceData.get(k).get("bad_weather_image")), this));

                                    String randomImageName = AppUtils.generateRandomString(4);
                                    if (file1 != null) {
                                        MultipartRequest.FilePart filePart = new MultipartRequest.FilePart(randomImageName + ".jpeg", file1,
                                                "image/jpeg");
                                        dataPart1.put("w_photo", filePart);
                                    } else {
                                        dataPart1 = null;
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }



                            }

                        }

                        // Version, coordinates and time stamp are sent for every record, working
                        // or not.
                        params.put("version_number", attendanceData.get(k).get("version_number"));

                        params.put("latitude", attendanceData.get(k).get("latitude"));
                        params.put("longitude", attendanceData.get(k).get("longitude"));

                        params.put("time_stamp", attendanceData.get(k).get("time_stamp"));

                        final HashMap<String, String> record = attendanceData.get(k);
                        // Only Bad Weather records pass a non-null file map; every other record
                        // sends dataPart1 as null.
                        ApiRequests.requestRaw(getApplicationContext(), getResources().getString(R.string.base_url) + "insertSupervisorActivity", params, dataPart1, new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    } else {

                                        try {
                                            attendanceData.remove(record);
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }

                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                        SharedPreferences.Editor prefsEditor =prefs.edit();
                                        String json = converter.toJson(attendanceData);

                                        prefsEditor.putString("attendanceOfflineData", json);
                                        prefsEditor.commit();



                                    }

                                } catch (JSONException e) {
                                    if(progressDialog != null)
                                        progressDialog.dismiss();
                                    e.printStackTrace();
                                    return;
                                }

                                // The district pole reports follow only when the last attendance
                                // record is accepted. A rejected record keeps the list non-empty,
                                // and the rest waits for a later sync that drains it.
                                if (attendanceData.size() == 0) {
                                    syncDistrictPoleReportData();
                                }

                            }
                        });
                    } catch (Exception ex) {
                        // A failure while building one record is printed and the loop goes on to
                        // the next record, leaving this one queued.
                        ex.printStackTrace();
                    }


                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }


    /**
     * Last upload stage: posts each queued district pole report to dpr under the names the
     * report screen sends online, and calls logout once the queue is empty.
     */
    private void syncDistrictPoleReportData () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json12 = prefs.getString("districtPoleReportOfflineData", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        try {
            districtPoleReportData = json12 != null ? (converter.fromJson(json12, type)) : new ArrayList<>();
            // With nothing queued, the dialog is closed and logout runs at once. logout only
            // acts if the user asked for it from the menu.
            if (districtPoleReportData.size() == 0) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                logout();
            }

            for (int k = 0; k < districtPoleReportData.size(); k++) {
                HashMap<String, String> report = districtPoleReportData.get(k);
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", report.get("user_id"));
                params.put("district_id", report.get("dpr_district_id"));
                params.put("mandal_id", report.get("dpr_mandal_id"));
                params.put("di_id", report.get("dpr_d_incharge"));
                params.put("zi_id", report.get("dpr_z_incharge"));
                params.put("sid", report.get("dpr_supervisor"));
                params.put("vid", report.get("dpr_vendor"));
                params.put("team_code", report.get("dpr_team_code"));
                params.put("clamping_details", report.get("dpr_clamp_details"));
                params.put("no_of_helpers", report.get("dpr_clamp_details_no_of_helpers"));
                params.put("clamp_installed", report.get("dpr_clamp_details_clamp_installed"));
                params.put("cable_laying_details", report.get("dpr_cable_laying_details"));
                params.put("c_no_of_helpers", report.get("dpr_cable_laying_details_no_of_helpers"));
                params.put("cable_layed", report.get("dpr_cable_laying_details_cable_layed"));

                ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "dpr", params, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // Each success removes its own report, as in the stages before.
                                districtPoleReportData.remove(report);

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putString("districtPoleReportOfflineData", new Gson().toJson(districtPoleReportData));
                                prefsEditor.commit();
                            }
                        } catch (JSONException e) {
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            e.printStackTrace();
                            return;
                        }

                        if (districtPoleReportData.size() == 0) {
                            if(progressDialog != null){
                                progressDialog.dismiss();
                            }
                            logout();
                        }
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The queued photo at uri as a one-entry file map under name, or null when there is no uri or
     * it cannot be read as an image.
     */
    private HashMap<String, MultipartRequest.FilePart> photoPart (String name, String uri) {
        if (uri == null)
            return null;
        try {
            byte[] file1 = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(uri), this));
            if (file1 != null) {
                HashMap<String, MultipartRequest.FilePart> dataPart = new HashMap<>();
                dataPart.put(name, new MultipartRequest.FilePart(AppUtils.generateRandomString(4) + ".jpeg", file1, "image/jpeg"));
                return dataPart;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates StoragePaths.APP_DIR when it is missing. mkdir makes only the last path element, so
     * nothing is created if the parent directory does not exist, and a false return is not
     * reported.
     */
    private void createFolders() {
        File folder = new File(StoragePaths.APP_DIR);

        if (!folder.exists()) {
            try {
                folder.mkdir();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the manual sync menu item and by the logout confirmation. Without a connection only
     * a toast is shown. logoutRequested stays set, so a later sync that drains every queue can
     * still complete it.
     */
    private void syncIfConnected () {
       if (AppUtils.hasActiveNetwork(getApplicationContext()))
           scheduleSync();
       else
           Toast.makeText(getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();

    }

    /**
     * Seventh stage, after syncStartDailyStringing. It posts each queued clamping end report to
     * endDailyReport, updates the clamping counters and goes on to syncEndDailyPulling once the
     * queue is empty.
     */
    private void syncEndDailyClamping () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyEndDataClampingForm", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        dailyEndClamping = json != null ? converter.fromJson(json, type) : new ArrayList();

        if (dailyEndClamping.size() == 0) {
            syncEndDailyPulling();
        }

        for (int i = 0; i < dailyEndClamping.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            // End reports are keyed by cp_id, with the poles clamped, end time, end date, status
            // and version; no user or location fields are sent.
            params.put("cp_id", dailyEndClamping.get(i).get("cp_id"));
            params.put("no_of_poles_clamped", dailyEndClamping.get(i).get("no_of_poles_clamped"));

            params.put("end_time", dailyEndClamping.get(i).get("end_time"));
            params.put("end_date", dailyEndClamping.get(i).get("end_date"));
            params.put("status", dailyEndClamping.get(i).get("status"));
            params.put("version", dailyEndClamping.get(i).get("version"));

            final HashMap<String, String> record = dailyEndClamping.get(i);
            ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "endDailyReport", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A rejection closes the dialog and shows the server message. The record
                        // stays queued, and the chain stops here for this run.
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                dailyEndClamping.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs.edit();
                            String json = converter.toJson(dailyEndClamping);

                            prefsEditor1.putString("savedDialyEndDataClampingForm", json);
                            prefsEditor1.commit();

                            // The counter keys are string resources shared with the start-clamping
                            // stage. submitted rises by one, for example 2 to 3, and pending falls
                            // by one with 0 as the floor.
                            int submitted = prefs.getInt(getString(R.string.dialy_mis_report_clamping_submitted_count),0);
                            submitted = submitted+1;
                            prefsEditor.putInt(getString(R.string.dialy_mis_report_clamping_submitted_count),submitted);
                            prefsEditor.commit();

                            int pending = prefs.getInt(getString(R.string.dialy_mis_report_clamping_pending_count),0);
                            if(pending > 0)
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_clamping_pending_count),--pending);
                            else
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_clamping_pending_count),pending);

                            prefsEditor.commit();

                        }

                    } catch (JSONException e) {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }

                    if (dailyEndClamping.size() == 0) {
                        syncEndDailyPulling();
                    }
                }
            });
        }
    }

    /**
     * Eighth stage: the same flow as end clamping, for pulling reports, which carry no_of_meters
     * and remarks instead of a pole count. It hands over to syncEndDailyStringing.
     */
    private void syncEndDailyPulling () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyEndDataPullingForm", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        dailyEndPulling = json != null ? converter.fromJson(json, type) : new ArrayList();

        if (dailyEndPulling.size() == 0) {
            syncEndDailyStringing();
        }

        for (int i = 0; i < dailyEndPulling.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("cp_id", dailyEndPulling.get(i).get("cp_id"));
            params.put("no_of_meters", dailyEndPulling.get(i).get("no_of_meters"));
            params.put("remarks", dailyEndPulling.get(i).get("remarks"));
            params.put("end_time", dailyEndPulling.get(i).get("end_time"));
            params.put("end_date", dailyEndPulling.get(i).get("end_date"));
            params.put("status", dailyEndPulling.get(i).get("status"));
            params.put("version", dailyEndPulling.get(i).get("version"));

            final HashMap<String, String> record = dailyEndPulling.get(i);
            // All three end-report stages post to the same endDailyReport endpoint. Their requests
            // carry cp_id but no type field.
            ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "endDailyReport", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                dailyEndPulling.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs.edit();
                            String json = converter.toJson(dailyEndPulling);

                            prefsEditor1.putString("savedDialyEndDataPullingForm", json);
                            prefsEditor1.commit();

                            int submitted = prefs.getInt(getString(R.string.dialy_mis_report_pulling_submitted_count),0);
                            submitted = submitted+1;
                            prefsEditor.putInt(getString(R.string.dialy_mis_report_pulling_submitted_count),submitted);
                            prefsEditor.commit();

                            int pending = prefs.getInt(getString(R.string.dialy_mis_report_pulling_pending_count),0);
                            if(pending > 0)
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_pulling_pending_count),--pending);
                            else
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_pulling_pending_count),pending);

                            prefsEditor.commit();

                        }

                    } catch (JSONException e) {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }

                    if (dailyEndPulling.size() == 0) {
                        syncEndDailyStringing();
                    }
                }
            });
        }
    }

    /**
     * Ninth stage: end stringing reports go to endDailyReport with the stringing counter keys,
     * then syncEndDailyStringingUpdated runs.
     */
    private void syncEndDailyStringing () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyEndDataStringingForm", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        dailyEndStringing = json != null ? converter.fromJson(json, type) : new ArrayList();

        if (dailyEndStringing.size() == 0) {
            syncEndDailyStringingUpdated();
        }

        for (int i = 0; i < dailyEndStringing.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("cp_id", dailyEndStringing.get(i).get("cp_id"));
            params.put("no_of_meters", dailyEndStringing.get(i).get("no_of_meters"));
            params.put("remarks", dailyEndStringing.get(i).get("remarks"));
            params.put("end_time", dailyEndStringing.get(i).get("end_time"));
            params.put("end_date", dailyEndStringing.get(i).get("end_date"));
            params.put("status", dailyEndStringing.get(i).get("status"));
            params.put("version", dailyEndStringing.get(i).get("version"));

            final HashMap<String, String> record = dailyEndStringing.get(i);
            ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "endDailyReport", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            // Unlike the clamping and pulling end stages, a success here also
                            // closes the dialog, even while other requests of this stage are still
                            // outstanding.
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            try {
                                dailyEndStringing.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs.edit();
                            String json = converter.toJson(dailyEndStringing);

                            prefsEditor1.putString("savedDialyEndDataStringingForm", json);
                            prefsEditor1.commit();

                            int submitted = prefs.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count),0);
                            submitted = submitted+1;
                            prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count),submitted);
                            prefsEditor.commit();

                            int pending = prefs.getInt(getString(R.string.dialy_mis_report_stringing_pending_count),0);
                            if(pending > 0)
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),--pending);
                            else
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),pending);

                            prefsEditor.commit();

                        }

                    } catch (JSONException e) {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }

                    if (dailyEndStringing.size() == 0) {
                        syncEndDailyStringingUpdated();
                    }
                }
            });
        }
    }

    /**
     * Tenth stage. Each queued string is the text of a JSON object. Entries with
     * cable_string_end_longitude go to endNewCableStringingDrumReport as text fields with their
     * drums flattened, and the rest are posted whole as JSON to endCableStringingDrumReport. The
     * hindrance stage follows once the list is empty.
     */
    private void syncEndDailyStringingUpdated () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyEndDataStringingFormUpdated", null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();

        try {
            dailyEndStringingUpdated = json != null ? (converter.fromJson(json, type)) : new ArrayList<>();

        }catch (Exception ex){
            ex.printStackTrace();
        }

        // With an empty list the hindrance stage starts immediately.
        if (dailyEndStringingUpdated.size() == 0) {
            syncHindranceData();
        }

        for (int i = 0; i < dailyEndStringingUpdated.size(); i++) {

            JSONObject queuedRecord=null;
            try {
                queuedRecord = new JSONObject(dailyEndStringingUpdated.get(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // getString throws when the key is missing, leaving end_longitude null. That routes
            // the entry to the requestJson branch below.
            String end_longitude = null;
            try {
                end_longitude = queuedRecord.getString("cable_string_end_longitude");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (queuedRecord != null && end_longitude != null){
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("user_id", queuedRecord.getString("user_id"));
                params.put("cp_id", queuedRecord.getString("cp_id"));
                // A missing hindrance_remarks, or any other missing key in this block, throws
                // JSONException. The continue in the catch then skips the entry, leaving it
                // queued.
                if (queuedRecord.getString("hindrance_remarks") != null)
                    params.put("hindrance_remarks", queuedRecord.getString("hindrance_remarks"));

                params.put("link_status", queuedRecord.getString("link_status"));
                params.put("end_time", queuedRecord.getString("end_time"));
                params.put("end_date", queuedRecord.getString("end_date"));
                params.put("status", queuedRecord.getString("status"));
                params.put("version", queuedRecord.getString("version"));

                params.put("cable_string_end_latitude", queuedRecord.getString("cable_string_end_latitude"));
                params.put("cable_string_end_longitude", queuedRecord.getString("cable_string_end_longitude"));

                JSONArray jsonArray = queuedRecord.getJSONArray("drum_data");

                String drumNumber = null;
                String cable_type = null;
                String no_of_meters = null;
                String no_of_poles = null;
                // Drum fields are joined with commas in array order. Example: drum D1 with 100
                // meters and 4 poles and drum D2 with 50 meters and 2 poles give drum_number
                // D1,D2, no_of_meters 100,50 and no_of_poles 4,2. An empty drum_data leaves all
                // four params null.
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject drumEntry = jsonArray.getJSONObject(j);

                    if (j == 0){
                        drumNumber = drumEntry.getString("drum_number");
                        // A drum without cable_type is tolerated: the exception is printed and the
                        // other three fields still join. Those three are required, and a missing
                        // one skips the entry.
                        try {
                            cable_type = drumEntry.getString("cable_type");
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        no_of_meters = drumEntry.getString("no_of_meters");
                        no_of_poles = drumEntry.getString("no_of_poles");
                    } else{
                        drumNumber = drumNumber +","+drumEntry.getString("drum_number");
                        try {
                            cable_type = cable_type +","+drumEntry.getString("cable_type");
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        no_of_meters = no_of_meters +","+drumEntry.getString("no_of_meters");
                        no_of_poles = no_of_poles +","+drumEntry.getString("no_of_poles");
                    }
                }

                params.put("drum_number", drumNumber);
                params.put("cable_type", cable_type);
                params.put("no_of_meters", no_of_meters);
                params.put("no_of_poles", no_of_poles);
            } catch (JSONException e) {
                e.printStackTrace();
                // continue skips the request for an entry that could not be read, so it stays
                // queued and the list cannot empty in this run.
                continue;
            }

            // The queued photo, when there is one, is sent as the file part
            // cable_string_end_pole_img.
            HashMap<String, MultipartRequest.FilePart> dataPart = photoPart("cable_string_end_pole_img", queuedRecord.optString("cable_string_end_pole_img", null));

            final String record = dailyEndStringingUpdated.get(i);
            ApiRequests.requestRaw(getApplicationContext(), getResources().getString(R.string.base_url) + "endNewCableStringingDrumReport", params, dataPart, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            try {
                                dailyEndStringingUpdated.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }


                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 = prefs.edit();
                            String json = converter.toJson(dailyEndStringingUpdated);

                            prefsEditor1.putString("savedDialyEndDataStringingFormUpdated", json);
                            prefsEditor1.commit();

                            int submitted = prefs.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count), 0);
                            submitted = submitted + 1;
                            prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count), submitted);
                            prefsEditor.commit();

                            int pending = prefs.getInt(getString(R.string.dialy_mis_report_stringing_pending_count), 0);
                            if (pending > 0)
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count), --pending);
                            else
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count), pending);

                            prefsEditor.commit();

                        }

                    } catch (JSONException e) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }

                    if (dailyEndStringingUpdated.size() == 0) {
                        syncHindranceData();
                    }
                }
            });

        }else {
                // Entries without end coordinates are posted as the stored JSON object itself
                final String record = dailyEndStringingUpdated.get(i);
                // The stored object is sent as it is, so the server receives exactly the keys that
                // were saved with it.
                ApiRequests.requestJson(this, 1, getResources().getString(R.string.base_url) + "endCableStringingDrumReport", queuedRecord, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                try {
                                    dailyEndStringingUpdated.remove(record);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }


                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor prefsEditor1 = prefs.edit();
                                String json = converter.toJson(dailyEndStringingUpdated);

                                prefsEditor1.putString("savedDialyEndDataStringingFormUpdated", json);
                                prefsEditor1.commit();

                                int submitted = prefs.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count), 0);
                                submitted = submitted + 1;
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count), submitted);
                                prefsEditor.commit();

                                int pending = prefs.getInt(getString(R.string.dialy_mis_report_stringing_pending_count), 0);
                                if (pending > 0)
                                    prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count), --pending);
                                else
                                    prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count), pending);

                                prefsEditor.commit();

                            }

                        } catch (JSONException e) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            e.printStackTrace();
                            return;
                        }

                        if (dailyEndStringingUpdated.size() == 0) {
                            syncHindranceData();
                        }
                    }
                });
            }
        }
    }

    /**
     * Eleventh stage: sends queued hindrance reports to createHindranceReport, each with one photo
     * chosen by hindranceType, and starts syncAttendanceData once the queue is empty.
     */
    private void syncHindranceData () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json10 = prefs.getString("hindranceOfflineData", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        try {
            hindranceData = json10 != null ? (converter.fromJson(json10, type)) : new ArrayList<>();

            if (hindranceData.size() == 0) {
                syncAttendanceData();
            }

            // Records are posted together, each with its own parameter map and file map.
            for (int j = 0; j < hindranceData.size(); j++) {
                try {
                    HashMap<String, MultipartRequest.FilePart> dataPart1 = new HashMap<>();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("user_id", hindranceData.get(j).get("user_id"));
                    params.put("district_id", hindranceData.get(j).get("district_id"));
                    params.put("block_id", hindranceData.get(j).get("block_id"));
                    params.put("link_id", hindranceData.get(j).get("link_id"));
                    params.put("hindrance_type", hindranceData.get(j).get("hindrance_type"));

                    try {
                        // hindranceType 0 sends new-pole fields with new_pole_image, 1 sends
                        // farmer fields with farmer_image, and 2 sends crossing fields with
                        // crossing_image. Any other value, or a missing key, sends other_reason
                        // with other_image. A non-numeric value makes parseInt throw, which skips
                        // this record's request.
                        if (hindranceData.get(j).get("hindranceType") != null && Integer.parseInt(hindranceData.get(j).get("hindranceType")) == 0) {
                            params.put("new_pole_type", hindranceData.get(j).get("new_pole_type"));
                            params.put("newpole_reason", hindranceData.get(j).get("newpole_reason"));
                            params.put("no_of_poles", hindranceData.get(j).get("no_of_poles"));

                            byte[] file1 = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(hindranceData.get(j).get("new_pole_image")), this));
                            String randomImageName = AppUtils.generateRandomString(4);
                            if (file1 != null) {
                                // Only this branch replaces the file map; the other branches add
                                // to the map created at the start of this iteration.
                                dataPart1 = new HashMap<>();
                                MultipartRequest.FilePart filePart1 = new MultipartRequest.FilePart(randomImageName + ".jpeg", file1,
                                        "image/jpeg");
                                dataPart1.put("new_pole_image", filePart1);
                            } else {
                                dataPart1 = null;
                            }
                        } else if ((hindranceData.get(j).get("hindranceType") != null && Integer.parseInt(hindranceData.get(j).get("hindranceType")) == 1)) {
                            params.put("farmer_newpole", hindranceData.get(j).get("farmer_newpole"));

                            // farmer_newpole_count is sent only when farmerNewPole is 0.
                            // crossing_poles below follows the same rule with crossingNewPole.
                            if (hindranceData.get(j).get("farmerNewPole") != null && Integer.parseInt(hindranceData.get(j).get("farmerNewPole")) == 0)
                                params.put("farmer_newpole_count", hindranceData.get(j).get("farmer_newpole_count"));

                            params.put("farmer_reason", hindranceData.get(j).get("farmer_reason"));

                            byte[] file1 = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(hindranceData.get(j).get("farmer_image")), this));
                            String randomImageName = AppUtils.generateRandomString(4);

                            if (file1 != null) {
                                MultipartRequest.FilePart filePart1 = new MultipartRequest.FilePart(randomImageName + ".jpeg", file1,
                                        "image/jpeg");
                                dataPart1.put("farmer_image", filePart1);
                            } else {
                                dataPart1 = null;
                            }
                        } else if (hindranceData.get(j).get("hindranceType") != null && Integer.parseInt(hindranceData.get(j).get("hindranceType")) == 2) {
                            params.put("crossing_new_pole", hindranceData.get(j).get("crossing_new_pole"));

                            if (hindranceData.get(j).get("crossingNewPole") != null && Integer.parseInt(hindranceData.get(j).get("crossingNewPole")) == 0)
                                params.put("crossing_poles", hindranceData.get(j).get("crossing_poles"));

                            params.put("crossing_type", hindranceData.get(j).get("crossing_type"));
                            params.put("crossing_reason", hindranceData.get(j).get("crossing_reason"));

                            byte[] file1 = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(hindranceData.get(j).get("crossing_image")), this));
                            String randomImageName = AppUtils.generateRandomString(4);

                            if (file1 != null) {
                                MultipartRequest.FilePart filePart1 = new MultipartRequest.FilePart(randomImageName + ".jpeg", file1,
                                        "image/jpeg");
                                dataPart1.put("crossing_image", filePart1);
                            } else {
                                dataPart1 = null;
                            }
                        }else {
                            byte[] file1 = AppUtils.bitmapToJpegBytes(AppUtils.decodeSampledBitmap(Uri.parse(hindranceData.get(j).get("other_image")), this));
                            String randomImageName = AppUtils.generateRandomString(4);

                            if (file1 != null) {
                                MultipartRequest.FilePart filePart1 = new MultipartRequest.FilePart(randomImageName + ".jpeg", file1,
                                        "image/jpeg");
                                dataPart1.put("other_image", filePart1);
                            }else {
                                dataPart1 = null;
                            }

                            params.put("other_reason", hindranceData.get(j).get("other_reason"));
                        }


                        // latitude, longitude and create_time are sent for every type; version is
                        // sent only when it is stored.
                        params.put("latitude", hindranceData.get(j).get("latitude"));
                        params.put("longitude", hindranceData.get(j).get("longitude"));
                        params.put("create_time", hindranceData.get(j).get("create_time"));

                        try {
                            if (hindranceData.get(j).get("version") != null)
                                params.put("version", hindranceData.get(j).get("version"));
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }


                        final HashMap<String, String> record = hindranceData.get(j);
                        ApiRequests.requestRaw(getApplicationContext(), getResources().getString(R.string.base_url) + "createHindranceReport", params, dataPart1, new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    } else {

                                        try {
                                            hindranceData.remove(record);
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }

                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                        SharedPreferences.Editor prefsEditor =prefs.edit();
                                        String json = converter.toJson(hindranceData);

                                        prefsEditor.putString("hindranceOfflineData", json);
                                        prefsEditor.commit();



                                    }

                                } catch (JSONException e) {
                                    if(progressDialog != null)
                                        progressDialog.dismiss();
                                    e.printStackTrace();
                                    return;
                                }

                                // Attendance starts only after every hindrance report has been
                                // accepted.
                                if (hindranceData.size() == 0) {
                                    syncAttendanceData();
                                }

                            }
                        });
                    } catch (Exception ex) {
                        // An exception anywhere while building the record, such as an unreadable
                        // photo URI or a non-numeric type, ends up here. The request is not sent
                        // and the record stays queued.
                        ex.printStackTrace();
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Shows the stored lastSyncDate. With no stored date the text view keeps what it already
     * shows. logout stores null here, so after a fresh login no date appears until the next sync.
     */
    private void showLastSyncDate () {
        String lastDate = prefs.getString("lastSyncDate", null);
        if (lastDate != null && !lastDate.isEmpty()) {
            lastSyncText.setText("Last Sync Date:  " + lastDate);
        }
    }

    /**
     * Requests master data from multiApiPostData through ApiRequests.syncMasterData, passing it
     * this activity, the dialog and the shared editor. The callback closes the dialog only on
     * status 1. On other replies it leaves the dialog open, and onStop dismisses it when the
     * screen stops.
     */
    private void syncMultiApiData () {
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait ...");
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", prefs.getString("userId", null));
        ApiRequests.syncMasterData(this, this, 1, getResources().getString(R.string.base_url) + "multiApiPostData", params, progressDialog, prefsEditor, new StringCallback() {
            @Override
            public void onResult(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the session and local progress keys, then opens LoginUpdatedActivity and finishes
     * this screen. It runs at the end of every sync chain but acts only when logoutRequested is
     * set. It is reached only after the district pole report queue, the last one, has drained.
     */
    private void logout () {
        if(logoutRequested){
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor prefsEditor1 = prefs1.edit();
            // The local editor and the field editor both edit the same default preferences, and
            // each put takes effect with its own commit.
            prefsEditor1.putString("savedPoleForm", null);
            prefsEditor1.commit();

            // Storing null removes the newNodeData cache, so fetchUserData rebuilds it after the
            // next login.
            prefsEditor1.putString("newNodeData", null);
            prefsEditor1.commit();

            // lastSyncDate, isOldData and isLastUpdatedSynccNew are reset, so after the next login
            // onResume fetches user data and master data again and no sync date is shown.
            prefsEditor.putString("lastSyncDate", null);
            prefsEditor.commit();


            prefsEditor.putBoolean("isOldData", false);
            prefsEditor.commit();

            prefsEditor.putBoolean("isLastUpdatedSynccNew", false);
            prefsEditor.commit();


            prefsEditor.putBoolean("isLogin", false);
            prefsEditor.commit();
            // submittedCount and pendingCount are zeroed, while contractorName and linkName are
            // set to empty strings rather than removed.
            prefsEditor.putInt("submittedCount", 0);
            prefsEditor.commit();
            prefsEditor.putInt("pendingCount", 0);
            prefsEditor.commit();
            prefsEditor.putString("contractorName", "");
            prefsEditor.commit();
            prefsEditor.putString("linkName", "");
            prefsEditor.commit();


            // finish ends this screen, and onDestroy then unregisters the broadcast receiver.
            startActivity(new Intent(getApplicationContext(), LoginUpdatedActivity.class));
            finish();
        }

    }

    /**
     * Starts the upload chain after a 100 ms delay, on a Handler bound to the calling thread's
     * looper. onCreate, the menu and the receiver call it on the main thread. The sync date is
     * saved and logged before any upload runs, so it records when a sync started, whatever its
     * outcome.
     */
    private void scheduleSync () {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Pattern MMM d, yyyy hh:mm:ss a in the default locale: a 12-hour hour followed by
                // an AM/PM marker.
                String currentDate = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a").format(new Date());
                prefsEditor.putString("lastSyncDate", currentDate);
                prefsEditor.commit();

                AppUtils.writeLog("========== Start Last Sync Date ========");
                AppUtils.writeLog(currentDate);
                AppUtils.writeLog("========== End Last Sync Date ========");

                // showLastSyncDate reads back the value just committed, and then the first stage
                // starts.
                showLastSyncDate();
                syncStartPoints();
            }
        }, 100);

    }

    /**
     * Fourth stage, after the end-point stage: posts queued clamping start reports to
     * createDailyReport and goes to syncStartDailyPulling once the queue is empty.
     */
    private void syncStartDailyClamping () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyStartDataClampingForm", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        dailyStartClamping = json != null ? converter.fromJson(json, type) : new ArrayList();

        // An empty queue passes straight to the pulling stage.
        if(dailyStartClamping.size() == 0){
            syncStartDailyPulling();

        }

        for (int i = 0; i < dailyStartClamping.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", dailyStartClamping.get(i).get("user_id"));
            params.put("cp_id", dailyStartClamping.get(i).get("cp_id"));
            params.put("district_id", dailyStartClamping.get(i).get("district_id"));
            params.put("block_id", dailyStartClamping.get(i).get("block_id"));
            params.put("zi_id", dailyStartClamping.get(i).get("zi_id"));
            params.put("contractor", dailyStartClamping.get(i).get("contractor"));
            params.put("link_name", dailyStartClamping.get(i).get("link_name"));
            params.put("team_member", dailyStartClamping.get(i).get("team_member"));

            // A report with today_work_progress No sends reasons and status. Any other value, or
            // none, sends status with the person counts and start_time. start_date, version and
            // type go out in both cases.
            if (dailyStartClamping.get(i).get("today_work_progress") != null && dailyStartClamping.get(i).get("today_work_progress").equalsIgnoreCase("No")) {
                params.put("reasons", dailyStartClamping.get(i).get("reasons"));
                params.put("status", dailyStartClamping.get(i).get("status"));
            }
            else {
                params.put("status", dailyStartClamping.get(i).get("status"));
                params.put("no_of_persons", dailyStartClamping.get(i).get("no_of_persons"));
                params.put("total_persons", dailyStartClamping.get(i).get("total_persons"));
                params.put("start_time", dailyStartClamping.get(i).get("start_time"));
            }

            params.put("start_date", dailyStartClamping.get(i).get("start_date"));
            params.put("version", dailyStartClamping.get(i).get("version"));
            params.put("type", dailyStartClamping.get(i).get("type"));

            final HashMap<String, String> record = dailyStartClamping.get(i);
            ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "createDailyReport", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {

                            try {
                                dailyStartClamping.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs.edit();
                            String json = converter.toJson(dailyStartClamping);

                            prefsEditor1.putString("savedDialyStartDataClampingForm", json);
                            prefsEditor1.commit();

                            // Start and end clamping share these counter keys, so both a start
                            // report and an end report raise the same submitted count by one.
                            int submitted = prefs.getInt(getString(R.string.dialy_mis_report_clamping_submitted_count),0);
                            submitted = submitted+1;
                            prefsEditor.putInt(getString(R.string.dialy_mis_report_clamping_submitted_count),submitted);
                            prefsEditor.commit();

                            int pending = prefs.getInt(getString(R.string.dialy_mis_report_clamping_pending_count),0);
                            if(pending > 0)
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_clamping_pending_count),--pending);
                            else
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_clamping_pending_count),pending);

                            prefsEditor.commit();

                        }

                    } catch (JSONException e) {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }

                     if(dailyStartClamping.size() == 0){
                         syncStartDailyPulling();
                    }
                }
            });

        }
    }

    /**
     * Fifth stage: pulling start reports, with the same fields and rules as clamping and the
     * pulling counter keys, then syncStartDailyStringing.
     */
    private void syncStartDailyPulling () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyStartDataPullingForm", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        dailyStartPulling = json != null ? converter.fromJson(json, type) : new ArrayList();

        if (dailyStartPulling.size() == 0) {
            syncStartDailyStringing();
        }

        for (int i = 0; i < dailyStartPulling.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", dailyStartPulling.get(i).get("user_id"));
            params.put("cp_id", dailyStartPulling.get(i).get("cp_id"));
            params.put("district_id", dailyStartPulling.get(i).get("district_id"));
            params.put("block_id", dailyStartPulling.get(i).get("block_id"));
            params.put("zi_id", dailyStartPulling.get(i).get("zi_id"));
            params.put("contractor", dailyStartPulling.get(i).get("contractor"));
            params.put("link_name", dailyStartPulling.get(i).get("link_name"));
            params.put("team_member", dailyStartPulling.get(i).get("team_member"));

            if (dailyStartPulling.get(i).get("today_work_progress") != null && dailyStartPulling.get(i).get("today_work_progress").equalsIgnoreCase("No")) {
                params.put("reasons", dailyStartPulling.get(i).get("reasons"));
                params.put("status", dailyStartPulling.get(i).get("status"));
            }
            else {
                params.put("status", dailyStartPulling.get(i).get("status"));
                params.put("no_of_persons", dailyStartPulling.get(i).get("no_of_persons"));
                params.put("total_persons", dailyStartPulling.get(i).get("total_persons"));
                params.put("start_time", dailyStartPulling.get(i).get("start_time"));
            }

            params.put("start_date", dailyStartPulling.get(i).get("start_date"));
            params.put("version", dailyStartPulling.get(i).get("version"));
            params.put("type", dailyStartPulling.get(i).get("type"));

            final HashMap<String, String> record = dailyStartPulling.get(i);
            ApiRequests.requestString(getApplicationContext(), 1, getResources().getString(R.string.base_url) + "createDailyReport", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                            if(progressDialog != null)
                                progressDialog.dismiss();

                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                dailyStartPulling.remove(record);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor prefsEditor1 =prefs.edit();
                            String json = converter.toJson(dailyStartPulling);

                            prefsEditor1.putString("savedDialyStartDataPullingForm", json);
                            prefsEditor1.commit();
                            int submitted = prefs.getInt(getString(R.string.dialy_mis_report_pulling_submitted_count),0);
                            submitted = submitted+1;
                            prefsEditor.putInt(getString(R.string.dialy_mis_report_pulling_submitted_count),submitted);
                            prefsEditor.commit();

                            int pending = prefs.getInt(getString(R.string.dialy_mis_report_pulling_pending_count),0);
                            if(pending > 0)
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_pulling_pending_count),--pending);
                            else
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_pulling_pending_count),pending);

                            prefsEditor.commit();

                        }

                    } catch (JSONException e) {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                        e.printStackTrace();
                        return;
                    }

                    if(dailyStartPulling.size() == 0){
                        syncStartDailyStringing();
                    }
                }
            });

        }
    }

    /**
     * Sixth stage: stringing start reports, which may also carry start coordinates, then
     * syncEndDailyClamping.
     */
    private void syncStartDailyStringing () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String json = prefs.getString("savedDialyStartDataStringingForm", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        dailyStartStringing = json != null ? converter.fromJson(json, type) : new ArrayList();

        if (dailyStartStringing.size() == 0) {
            syncEndDailyClamping();
        }

        for (int i = 0; i < dailyStartStringing.size(); i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", dailyStartStringing.get(i).get("user_id"));
            params.put("cp_id", dailyStartStringing.get(i).get("cp_id"));
            params.put("district_id", dailyStartStringing.get(i).get("district_id"));
            params.put("block_id", dailyStartStringing.get(i).get("block_id"));
            params.put("zi_id", dailyStartStringing.get(i).get("zi_id"));
            params.put("contractor", dailyStartStringing.get(i).get("contractor"));
            params.put("link_name", dailyStartStringing.get(i).get("link_name"));
            params.put("team_member", dailyStartStringing.get(i).get("team_member"));

            if (dailyStartStringing.get(i).get("today_work_progress") != null && dailyStartStringing.get(i).get("today_work_progress").equalsIgnoreCase("No")) {
                params.put("reasons", dailyStartStringing.get(i).get("reasons"));
                params.put("status", dailyStartStringing.get(i).get("status"));
            }
            else {
                params.put("status", dailyStartStringing.get(i).get("status"));
                params.put("no_of_persons", dailyStartStringing.get(i).get("no_of_persons"));
                params.put("total_persons", dailyStartStringing.get(i).get("total_persons"));
                params.put("start_time", dailyStartStringing.get(i).get("start_time"));
            }
            params.put("start_date", dailyStartStringing.get(i).get("start_date"));
            params.put("version", dailyStartStringing.get(i).get("version"));
            params.put("type", dailyStartStringing.get(i).get("type"));
            // Start coordinates are added only when stored; a record without them is sent without
            // those keys.
            if(dailyStartStringing.get(i).get("cable_string_start_latitude") != null){
                params.put("cable_string_start_latitude", dailyStartStringing.get(i).get("cable_string_start_latitude"));
            }if(dailyStartStringing.get(i).get("cable_string_start_longitude") != null){
                params.put("cable_string_start_longitude", dailyStartStringing.get(i).get("cable_string_start_longitude"));
            }

            // A stored cable_string_start_pole_img switches the request to requestRaw, with the
            // photo read from its URI as the file part of that name. Both branches post to
            // createDailyReport and share the same success handling.
            if(dailyStartStringing.get(i).get("cable_string_start_pole_img") != null){
                HashMap<String, MultipartRequest.FilePart> dataPart = photoPart("cable_string_start_pole_img", dailyStartStringing.get(i).get("cable_string_start_pole_img"));

                final HashMap<String, String> record = dailyStartStringing.get(i);
                ApiRequests.requestRaw(getApplicationContext(), getResources().getString(R.string.base_url) + "createDailyReport", params, dataPart, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            if (!jsonObject.getString("status").equalsIgnoreCase("1")) {
                                if(progressDialog != null)
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    dailyStartStringing.remove(record);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor prefsEditor1 =prefs.edit();
                                String json = converter.toJson(dailyStartStringing);

                                prefsEditor1.putString("savedDialyStartDataStringingForm", json);
                                prefsEditor1.commit();

                                int submitted = prefs.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count),0);
                                submitted = submitted+1;
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count),submitted);
                                prefsEditor.commit();

                                int pending = prefs.getInt(getString(R.string.dialy_mis_report_stringing_pending_count),0);
                                if(pending > 0)
                                    prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),--pending);
                                else
                                    prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),pending);

                                prefsEditor.commit();

                            }

                        } catch (JSONException e) {
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            e.printStackTrace();
                            return;
                        }

                        if(dailyStartStringing.size() == 0){
                            syncEndDailyClamping();
                        }
                    }
                });

            }else {
                final HashMap<String, String> record = dailyStartStringing.get(i);
                ApiRequests.requestString(this, 1, getResources().getString(R.string.base_url) + "createDailyReport", params, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (!jsonObject.getString("status").equalsIgnoreCase("1")) {

                                if(progressDialog != null)
                                    progressDialog.dismiss();

                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    dailyStartStringing.remove(record);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor prefsEditor1 =prefs.edit();
                                String json = converter.toJson(dailyStartStringing);

                                prefsEditor1.putString("savedDialyStartDataStringingForm", json);
                                prefsEditor1.commit();

                                int submitted = prefs.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count),0);
                                submitted = submitted+1;
                                prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count),submitted);
                                prefsEditor.commit();

                                int pending = prefs.getInt(getString(R.string.dialy_mis_report_stringing_pending_count),0);
                                if(pending > 0)
                                    prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),--pending);
                                else
                                    prefsEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count),pending);

                                prefsEditor.commit();

                            }

                        } catch (JSONException e) {
                            if(progressDialog != null)
                                progressDialog.dismiss();

                            e.printStackTrace();
                            return;
                        }

                        if(dailyStartStringing.size() == 0){
                            syncEndDailyClamping();
                        }
                    }
                });

            }

        }
    }

    /**
     * Shows the update prompt when UpdateChecker reports a newer version. Update opens the given
     * URL, No thanks just closes the dialog, and the app keeps running either way.
     */
    @Override
    public void onNewVersionAvailable (final String url){
        new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue reposting.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openUrl(url);

                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        })
                .setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Binds the views, creates prefs and prefsEditor, registers the sync receiver, sets the tile
     * click listeners and then checks for queued offline data. prefs must be set before
     * checkOfflineDataAndSync and any menu action runs.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hindranceLayout = findViewById(R.id.ll_hindrance_form);
        attendanceLayout = findViewById(R.id.ll_attendance_form);
        installationVideosLayout = findViewById(R.id.ll_installation_videos);
        dailyReportLayout = findViewById(R.id.ll_dialy_data_report);
        poleInstallationLayout = findViewById(R.id.ll_pole_installation_data);
        lastSyncText = findViewById(R.id.tv_home_last_sync_time);
        versionText = findViewById(R.id.tv_home_version_number);
        nodeSubmittedText = findViewById(R.id.tv_node_item_submitted);
        nodePendingText = findViewById(R.id.tv_node_item_pending);
        nodeTotalText = findViewById(R.id.tv_node_item_total);
        submissionCountText = findViewById(R.id.tv_submission_count);
        pendingCountText = findViewById(R.id.tv_pending_count);
        totalCountText = findViewById(R.id.tv_total_count);
        dprLayout = findViewById(R.id.ll_dpr);

        nodeOptclLayout = findViewById(R.id.ll_node_optcl);
        poleOptclLayout = findViewById(R.id.ll_pole_optcl);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefsEditor = prefs.edit();

        getSupportActionBar().setTitle("Site Reports");

        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole life of this activity, including while it is in the background.
        registerReceiver(syncReceiver, new IntentFilter("INTENT_FILTER"));

        // When location is off the user is asked to enable it, but the screen still loads. The
        // attendance tile repeats the check before opening its form.
        if (!AppUtils.isLocationEnabled(this)) {
            AppUtils.requestLocationSettings(this);
        }


        // Each tile only opens its own screen; none of these listeners reads or changes the sync
        // state.
        poleInstallationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, PoleInstallationActivity.class);
                startActivity(intent);
            }
        });

        dailyReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, DialyMisReportActivity.class);
                startActivity(intent);
            }
        });

        // Attendance opens only with location enabled. Otherwise the settings request is repeated
        // and a toast asks for GPS.
        attendanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                if (!AppUtils.isLocationEnabled(MainActivity.this)) {
                    AppUtils.requestLocationSettings(MainActivity.this);
                    Toast.makeText(getApplicationContext(), "Please enable GPS", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(MainActivity.this, AttendanceActivity.class);
                    startActivity(intent);
                }

            }
        });

        hindranceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, HindranceFormActivity.class);
                startActivity(intent);
            }
        });

        installationVideosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, InstallationVideosActivity.class);
                startActivity(intent);
            }
        });
        dprLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, DPRActivity.class);
                startActivity(intent);
            }
        });

        nodeOptclLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, NodeOptclActivity.class);
                startActivity(intent);
            }
        });

        poleOptclLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(MainActivity.this, PolesLinkActivity.class);
                startActivity(intent);
            }
        });

        try {
            // The version name, not the numeric version code, is shown despite the label.
            String versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("Version Code: " + versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Runs once per creation of the activity. Later syncs come from the receiver, the menu or
        // the logout confirmation.
        checkOfflineDataAndSync();

        createFolders();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

        // syncReceiver is set when the field is declared and never reassigned, so this unregister
        // always runs.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
    }

    /**
     * item1 syncs now, item2 refreshes master data, item3 opens password change and item4 confirms
     * logout. Items 2 and 4 need a connection first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item1:
                syncIfConnected();
                return true;
            case R.id.item2:
                // Master data sync needs a connection; without one a toast is shown and nothing
                // else happens.
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    syncMultiApiData();

                }else {
                    Toast.makeText(getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.item3:
                startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
                return true;
            case R.id.item4:
                if(AppUtils.hasActiveNetwork(getApplicationContext())){
                    // The confirmation is offered only when online, because confirming starts a
                    // sync that must drain every queue before logout takes effect.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Are you sure you want to logout?");
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout is not done here. The flag is set and a full sync is started,
                            // and logout runs only when the chain reaches the end of the
                            // district pole report stage with every queue drained.
                            logoutRequested = true;
                            syncIfConnected();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();


                }else {
                    Toast.makeText(getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs on every return to the screen. It fetches master data until isLastUpdatedSynccNew is
     * true, checks for an update, starts BackgroundService, shows the last sync date, fetches user
     * history until isOldData is true and recomputes the counters.
     */
    @Override
    protected void onResume () {
        super.onResume();
        if (!prefs.getBoolean("isLastUpdatedSynccNew", false)) {

            AppUtils.writeLog("========== Start User Data ========");
            AppUtils.writeLog(prefs.getString("userId", null));
            AppUtils.writeLog(prefs.getString("username", null));
            AppUtils.writeLog("========== End User Data ========");

            syncMultiApiData();
        }

        try {
            // Exceptions from building or running the update check are printed and ignored, so the
            // rest of onResume still runs.
            UpdateChecker.Builder appVersionChecker = UpdateChecker.with(this);
            appVersionChecker.onUpdateNeeded(this);
            appVersionChecker.check();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // startService is issued on every resume. A service that is already running receives
        // another start request rather than being created a second time.
        serviceIntent = new Intent(this, BackgroundService.class);
        startService(serviceIntent);

        showLastSyncDate();

        if(!prefs.getBoolean("isOldData", false)) {
            fetchUserData();
        }

        // Counters are computed here from local preferences. If fetchUserData has just been
        // started, its reply later overwrites the submitted and total texts with the server count.
        refreshPoleCounts();
    }

    @Override
    public void onStart () {
        super.onStart();

    }

    /**
     * Closes the dialog the field currently holds so it does not outlive the visible screen.
     * Uploads already started keep running, and their callbacks still update preferences.
     */
    @Override
    public void onStop () {
        super.onStop();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

}
