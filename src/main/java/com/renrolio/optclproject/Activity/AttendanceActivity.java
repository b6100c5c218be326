/*
 * Runs a supervisor's daily attendance form: cascading spinners pick district, block and zonal
 * incharge, and a yes/no working answer reveals either an activity section, with pole link names
 * and a team code, or a reason section with leave, no-work or bad-weather details. Spinner lists
 * come from JSON string maps cached in default shared preferences and from link rows loaded
 * through LinkNameDbHelper. Every spinner event goes through onItemSelected, which writes the
 * chosen names, ids and indexes into fields. On submit, validateForm checks those fields. With a
 * network the parameters are posted to the insertSupervisorActivity endpoint, with a bad-weather
 * photo as a multipart file; without one the same map is appended to an offline JSON list in
 * preferences. A Google API client, connected in onResume and disconnected in onPause, keeps
 * latitude and longitude current, and the camera flow writes the photo to a temp file whose Uri is
 * decoded on return.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrolio.optclproject.Activity.database.LinkNameDbHelper;
import com.renrolio.optclproject.Activity.model.FieldTriple;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.MultipartRequest;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the spinner, Google API connection and location listener callbacks itself, so this
 * one activity is the listener passed to every spinner, to the API client builder and to
 * requestLocationUpdates.
 */
public class AttendanceActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Lists of string maps parsed from the preference keys districts, mandals and zonalIncharges.
     * Each spinner label is a map's name entry, and the id is found again later by matching that
     * name. mandals is reloaded from preferences whenever a district is picked.
     */
    ArrayList<HashMap<String, String>> districts;
    ArrayList<HashMap<String, String>> mandals;
    ArrayList<HashMap<String, String>> zonalIncharges;

    /**
     * Default shared preferences, holding the cached lists, the userId sent with each record and
     * the offline record queue.
     */
    SharedPreferences prefs;
    /**
     * Package version name sent as version_number; it stays null if the package lookup throws.
     */
    String versionName = null;

    /**
     * Sections shown or hidden by the spinners: the yes and no sections follow the working answer,
     * the leave, no-work and bad-weather sections follow the reason type, and the first link row,
     * plus button and team code follow the activity type. The second link row appears only after
     * the plus button is tapped.
     */
    private LinearLayout workingYesLayout;
    private LinearLayout workingNoLayout;
    private LinearLayout badPhotoLayout;
    private LinearLayout leaveLayout;
    private LinearLayout noWorkLayout;
    private LinearLayout badWeatherLayout;
    private LinearLayout poleLineOneLayout;
    private LinearLayout poleLineTwoLayout;
    private LinearLayout plusLayout;
    private LinearLayout teamCodeLayout;

    private Spinner districtSpinner;
    private Spinner blockSpinner;
    private Spinner zonalInchargeSpinner;
    private Spinner workingTodaySpinner;
    private Spinner activityTypeSpinner;
    private Spinner reasonTypeSpinner;
    private Spinner teamCodeSpinner;

    private ImageView badPhotoView;
    private ImageView badPhotoDefaultView;
    private EditText leaveDaysField;

    private AutoCompleteTextView leaveReasonView;
    private AutoCompleteTextView noWorkReasonView;
    private AutoCompleteTextView badWeatherReasonView;

    private AutoCompleteTextView poleLinkOneView;
    private AutoCompleteTextView poleLinkTwoView;

    /**
     * One flag per spinner. Each starts false so that the selection event fired when the spinner
     * first lays out its placeholder is swallowed; every later event is handled as a user choice.
     */
    private boolean districtSelected = false;
    private boolean blockSelected = false;
    private boolean inchargeSelected = false;
    private boolean workingSelected = false;
    private boolean activitySelected = false;
    private boolean reasonSelected = false;
    private boolean teamSelected = false;

    /**
     * Values captured in onItemSelected and read by validateForm and the submit handler. The ids
     * stay null until a matching name is found, which validateForm treats as not selected. The
     * index fields hold spinner positions and default to 0.
     */
    private String districtName = null;
    private String districtId = null;
    private String blockName = null;
    private String blockId = null;
    private String zonalInchargeName = null;
    private String zonalInchargeId = null;
    private String working = null;
    private int workingIndex = 0;
    private String activityType = null;
    private int activityIndex = 0;
    private String reasonType = null;
    private int reasonIndex = 0;
    private String teamCode = null;

    private Button submitButton;

    /**
     * The client is built in onCreate, connected in onResume and disconnected in onPause. latitude
     * and longitude keep their default 0.0 until a last-known location or an update arrives, and
     * whatever they hold at submit time is sent.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    private double latitude;
    private double longitude;

    private ProgressDialog progressDialog;
    /**
     * photoUri is the file Uri set by createImageFile and decoded in onActivityResult; photo is
     * the decoded bitmap, required by validateForm for a bad-weather reason and encoded to JPEG
     * when posting online.
     */
    private Uri photoUri;
    Bitmap photo = null;

    /**
     * Decodes the captured photo at 1/8 of its width and height, which keeps the bitmap small. For
     * example, a 4000x3000 image decodes to 500x375, about 1/64 of the pixels. Returns null if the
     * file cannot be opened or decoded, because the exception is only logged. The descriptor is
     * closed once decoding is done.
     */
    private Bitmap decodeImage(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 8;
            AssetFileDescriptor assetFileDescriptor =
                    getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
            assetFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Permissions checked before the camera opens: camera, external storage read and write, and
     * fine location.
     */
    private String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };


    /**
     * Returns true only when every listed permission is granted. Otherwise it asks for the missing
     * ones with request code 2 on Android 6.0 and later and returns false, so the tap that called
     * it does not open the camera; a later tap does once all are granted.
     */
    private boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permissionString : permissions) {
            int permissionResult = ContextCompat.checkSelfPermission(this, permissionString);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permissionString);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
            return false;
        }
        return true;
    }


    /**
     * Suggestion and link lists for the AutoCompleteTextViews. linkNames and linkIds are parallel:
     * the id at each index of linkIds belongs to the shown name at the same index of linkNames,
     * and both are rebuilt when a block is chosen.
     */
    ArrayList<String> activitySuggestions = new ArrayList<>();
    ArrayList<String> linkNames = new ArrayList<>();
    ArrayList<String> linkIds = new ArrayList<>();

    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory, named JPEG_
     * plus the current time plus a suffix added by createTempFile, and stores its file Uri in
     * photoUri as a side effect. If creation throws, the exception is logged, null is returned and
     * photoUri is left unchanged.
     */
    private File createImageFile() {
        File image = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            image = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            photoUri = Uri.fromFile(image);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Binds the views, fills each spinner from preferences or fixed lists, wires the listeners and
     * sets up the submit handler. The location client is only built here; connecting is left to
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_form);
        getSupportActionBar().setTitle("Attendance Form");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();

        prefs = PreferenceManager.getDefaultSharedPreferences(AttendanceActivity.this);
        SharedPreferences.Editor editor = prefs.edit();

        districtSpinner = (Spinner) findViewById(R.id.sp_attendance_district);
        blockSpinner = (Spinner) findViewById(R.id.sp_attendance_block);
        workingTodaySpinner = (Spinner) findViewById(R.id.sp_attendance_working_today);
        activityTypeSpinner = (Spinner) findViewById(R.id.sp_attendance_type_of_activity);
        zonalInchargeSpinner = (Spinner) findViewById(R.id.sp_attendance_zonal_incharge);
        teamCodeSpinner = (Spinner) findViewById(R.id.sp_attendance_pole_team_code);
        reasonTypeSpinner = (Spinner) findViewById(R.id.sp_attendance_type_of_reasons);

        workingYesLayout = (LinearLayout) findViewById(R.id.ll_working_yes);
        workingNoLayout = (LinearLayout) findViewById(R.id.ll_working_no);
        badPhotoLayout = (LinearLayout) findViewById(R.id.ll_attendance_work_no_bad_photo);
        submitButton = (Button) findViewById(R.id.btn_attendance_form_submit);

        badPhotoDefaultView = (ImageView) findViewById(R.id.iv_attendance_work_no_bad_photo_default);
        badPhotoView = (ImageView) findViewById(R.id.iv_attendance_work_no_bad_photo);

        leaveLayout = (LinearLayout) findViewById(R.id.ll_attendance_work_no_leave);
        noWorkLayout = (LinearLayout) findViewById(R.id.ll_attendance_work_no_work);
        badWeatherLayout = (LinearLayout) findViewById(R.id.ll_attendance_work_no_bad_weather);
        poleLineOneLayout = (LinearLayout) findViewById(R.id.ll_attendance_work_yes_pole_line_name_one);
        poleLineTwoLayout = (LinearLayout) findViewById(R.id.ll_attendance_work_yes_pole_line_name_two);
        plusLayout = (LinearLayout) findViewById(R.id.ll_attendance_plus);
        teamCodeLayout = (LinearLayout)findViewById(R.id.ll_attendance_form_team_code);

        leaveReasonView = (AutoCompleteTextView) findViewById(R.id.ac_attendance_leave_reason);
        leaveDaysField = (EditText) findViewById(R.id.et_attendance_leave_reason_no_of_days);

        noWorkReasonView = (AutoCompleteTextView) findViewById(R.id.ac_attendance_no_work_reason);
        badWeatherReasonView = (AutoCompleteTextView) findViewById(R.id.ac_attendance_bad_weather_reason);

        poleLinkOneView = (AutoCompleteTextView) findViewById(R.id.ac_attendance_pole_link_name_one);
        poleLinkTwoView = (AutoCompleteTextView) findViewById(R.id.ac_attendance_pole_link_name_two);


        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String[] districtsArray;
        List<String> districtsList = new ArrayList<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        Gson gson = new Gson();
        // Each cached list is a JSON array of string maps. A missing key gives an empty list, so
        // the matching spinner then holds only its placeholder.
        String jsonText = prefs.getString("districts", null);
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        if (jsonText != null) districts = gson.fromJson(jsonText, type);
        else districts = new ArrayList<>();

        for (int i = 0; i < districts.size(); i++) {
            districtsList.add(districts.get(i).get("name"));
        }


        // The placeholder goes last. getCount below reports one less than the list size, so the
        // dropdown lists only real names, while setSelection(getCount()) selects the placeholder's
        // index so the closed spinner shows the prompt. For example, three districts give a
        // four-item array, getCount returns 3 and index 3, the placeholder, is selected.
        districtsList.add("Please select district");
        final int districtLastItemPosition = districtsList.size() - 1;
        districtsArray = new String[districtsList.size()];
        districtsArray = districtsList.toArray(districtsArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, districtsArray) {
            @Override
            public int getCount() {
                return (districtLastItemPosition);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(adapter);
        districtSpinner.setSelection(adapter.getCount());


        // Before a district is picked the block spinner lists every cached mandal with no district
        // filter; picking a district replaces this adapter with a filtered one.
        String mandalsJson = prefs.getString("mandals", null);
        if (mandalsJson != null) mandals = gson.fromJson(mandalsJson, type);
        else mandals = new ArrayList<>();

        List<String> mandal = new ArrayList<>();
        for (int i = 0; i < mandals.size(); i++) {
            mandal.add(mandals.get(i).get("name"));
        }
        mandal.add("Please select block");
        final int blockLastItemPosition = mandal.size() - 1;
        ArrayAdapter<String> mandalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mandal.toArray(new String[mandal.size()])) {
            @Override
            public int getCount() {
                return (blockLastItemPosition); // Truncate the list
            }
        };
        mandalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockSpinner.setAdapter(mandalAdapter);
        blockSpinner.setSelection(mandalAdapter.getCount());


        // Zonal incharges are not filtered by district or block; their id is read from the
        // zonalInchargeId key in onItemSelected.
        String zonalInchargesJson = prefs.getString("zonalIncharges", null);
        if (zonalInchargesJson != null) zonalIncharges = gson.fromJson(zonalInchargesJson, type);
        else zonalIncharges = new ArrayList<>();

        List<String> zonalInchargesList = new ArrayList<>();
        for (int i = 0; i < zonalIncharges.size(); i++) {
            zonalInchargesList.add(zonalIncharges.get(i).get("name"));
        }
        zonalInchargesList.add("Please select zonal incharge");
        final int zonalInchargeLastItemPosition = zonalInchargesList.size() - 1;
        ArrayAdapter<String> zonalInchargeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zonalInchargesList.toArray(new String[zonalInchargesList.size()])) {
            @Override
            public int getCount() {
                return (zonalInchargeLastItemPosition); // Truncate the list
            }
        };
        zonalInchargeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zonalInchargeSpinner.setAdapter(zonalInchargeAdapter);
        zonalInchargeSpinner.setSelection(zonalInchargeAdapter.getCount());

        // Position 0 is Yes and 1 is No; workingIndex, validateForm and the submit handler rely on
        // this order.
        List<String> workingTodayList = new ArrayList<>();
        workingTodayList.add("Yes");
        workingTodayList.add("No");
        workingTodayList.add("Please select working today");
        final int workingTodayLastItemPosition = workingTodayList.size() - 1;
        ArrayAdapter<String> workingTodayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, workingTodayList.toArray(new String[workingTodayList.size()])) {
            @Override
            public int getCount() {
                return (workingTodayLastItemPosition); // Truncate the list
            }
        };
        workingTodayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workingTodaySpinner.setAdapter(workingTodayAdapter);
        workingTodaySpinner.setSelection(workingTodayAdapter.getCount());

        // Positions 0, 1 and 2 are Leave, No Work and Bad Weather. reasonIndex is compared against
        // these positions in onItemSelected, validateForm and the submit handler, so reordering
        // them changes which fields are shown, checked and sent.
        List<String> reasonTypesList = new ArrayList<>();
        reasonTypesList.add("Leave");
        reasonTypesList.add("No Work");
        reasonTypesList.add("Bad Weather");
        reasonTypesList.add("Please select type of reasons");
        final int reasonTypeLastItemPosition = reasonTypesList.size() - 1;
        ArrayAdapter<String> reasonTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasonTypesList.toArray(new String[reasonTypesList.size()])) {
            @Override
            public int getCount() {
                return (reasonTypeLastItemPosition); // Truncate the list
            }
        };
        reasonTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonTypeSpinner.setAdapter(reasonTypesAdapter);
        reasonTypeSpinner.setSelection(reasonTypesAdapter.getCount());


        // Activity types come from the activityTypes preference key. Positions 0 to 3 of this list
        // are the ones that show and require link names and a team code, so the order saved in
        // preferences decides which activities need them.
        String activityTypesJson = prefs.getString("activityTypes", null);
        if (activityTypesJson != null) activityTypes = gson.fromJson(activityTypesJson, type);
        else activityTypes = new ArrayList<>();

        List<String> activityTypesList = new ArrayList<>();
        for (int i = 0; i < activityTypes.size(); i++) {
            activityTypesList.add(activityTypes.get(i).get("name"));
        }
        activityTypesList.add("Please select type of activity");
        final int activityTypeLastItemPosition = activityTypesList.size() - 1;
        ArrayAdapter<String> activityTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, activityTypesList.toArray(new String[activityTypesList.size()])) {
            @Override
            public int getCount() {
                return (activityTypeLastItemPosition); // Truncate the list
            }
        };
        activityTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activityTypeSpinner.setAdapter(activityTypesAdapter);
        activityTypeSpinner.setSelection(activityTypesAdapter.getCount());


        // suggestions for the reason fields
        activitySuggestions.add("MATERIAL SHIFTING");

        // One shared adapter serves all three reason fields; a threshold of 1 shows matching
        // suggestions after the first typed character.
        String[] activities = new String[activitySuggestions.size()];
        activities = activitySuggestions.toArray(activities);

        // Creating the adapter and setting it to the AutoCompleteTextView
        ArrayAdapter<String> suggestionAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, activities);

        leaveReasonView.setThreshold(1);
        leaveReasonView.setAdapter(suggestionAdapter);
        leaveReasonView.setTextColor(Color.BLACK);

        noWorkReasonView.setThreshold(1);
        noWorkReasonView.setAdapter(suggestionAdapter);
        noWorkReasonView.setTextColor(Color.BLACK);

        badWeatherReasonView.setThreshold(1);
        badWeatherReasonView.setAdapter(suggestionAdapter);
        badWeatherReasonView.setTextColor(Color.BLACK);

        // All pole links are loaded once and kept in poleLinks. Each link's hint becomes a shown
        // name and its name the matching id; the block handler later filters the same list by each
        // link's value.
        LinkNameDbHelper linkNameDbHelper = new LinkNameDbHelper(getApplicationContext());
        poleLinks = linkNameDbHelper.loadLinks();

        for (int i = 0; i < poleLinks.size(); i++) {
            linkNames.add(poleLinks.get(i).getHint());
            linkIds.add(poleLinks.get(i).getName());
        }

        String[] links = new String[linkNames.size()];
        links = linkNames.toArray(links);

        ArrayAdapter<String> adapterLink = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, links);


        poleLinkOneView.setThreshold(1);
        poleLinkOneView.setAdapter(adapterLink);
        poleLinkOneView.setTextColor(Color.BLACK);


        poleLinkTwoView.setThreshold(1);
        poleLinkTwoView.setAdapter(adapterLink);
        poleLinkTwoView.setTextColor(Color.BLACK);

        // Team codes are the fixed strings 1 to 10; the chosen string is sent unchanged as
        // team_code.
        List<String> teamCodeList = new ArrayList<>();
        teamCodeList.add("1");
        teamCodeList.add("2");
        teamCodeList.add("3");
        teamCodeList.add("4");
        teamCodeList.add("5");
        teamCodeList.add("6");
        teamCodeList.add("7");
        teamCodeList.add("8");
        teamCodeList.add("9");
        teamCodeList.add("10");
        teamCodeList.add("Please select team code");
        final int teamCodeLastItemPosition = teamCodeList.size() - 1;
        ArrayAdapter teamCodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, teamCodeList.toArray(new String[teamCodeList.size()])) {
            @Override
            public int getCount() {
                return (teamCodeLastItemPosition); // Truncate the list
            }
        };
        teamCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        teamCodeSpinner.setAdapter(teamCodeAdapter);
        teamCodeSpinner.setSelection(teamCodeAdapter.getCount());
        teamCodeSpinner.setOnItemSelectedListener(this);


        // Picking a suggestion looks its text up in linkNames, ignoring case, and takes the id at
        // the same index; with duplicate names the last match wins. Text typed without picking a
        // suggestion leaves linkOneId as it was, so after a block change validateForm still sees
        // null.
        poleLinkOneView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLinkName = (String) parent.getItemAtPosition(position);

                for (int i = 0; i < linkNames.size(); i++) {
                    if (linkNames.get(i).equalsIgnoreCase(selectedLinkName)) {
                        linkOneId = linkIds.get(i);
                    }
                }
            }
        });

        // Same lookup as the first link field, writing linkTwoId instead.
        poleLinkTwoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLinkName = (String) parent.getItemAtPosition(position);

                for (int i = 0; i < linkNames.size(); i++) {
                    if (linkNames.get(i).equalsIgnoreCase(selectedLinkName)) {
                        linkTwoId = linkIds.get(i);
                    }
                }
            }
        });


        // The plus tap is one-way: plusClicked stays true and the second link row stays visible,
        // so from then on a second link id is required by validateForm and sent with the record.
        plusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusClicked = true;
                poleLineTwoLayout.setVisibility(View.VISIBLE);
                plusLayout.setVisibility(View.GONE);
            }
        });

        // The photo area opens the camera only when all permissions are already granted.
        badPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermissions()) {
                    openCamera();
                }
            }
        });


        // All spinners share this activity as listener; onItemSelected tells them apart by view
        // id.
        districtSpinner.setOnItemSelectedListener(this);
        blockSpinner.setOnItemSelectedListener(this);
        workingTodaySpinner.setOnItemSelectedListener(this);
        zonalInchargeSpinner.setOnItemSelectedListener(this);
        activityTypeSpinner.setOnItemSelectedListener(this);
        reasonTypeSpinner.setOnItemSelectedListener(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm shows a toast for every failing check, so returning here may follow
                // several messages.
                if (!validateForm()) return;

                // Online path: the record is posted now. The else branch stores the same
                // parameters in preferences instead.
                if (AppUtils.hasActiveNetwork(getApplicationContext())) {
                    progressDialog = new ProgressDialog(AttendanceActivity.this,
                            R.style.AppTheme_Dark_Dialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();

                    // files stays null except for a bad-weather reason, the only case that carries
                    // a photo part.
                    HashMap<String, MultipartRequest.FilePart> files = null;

                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("user_id", prefs.getString("userId", null));
                    requestParams.put("district_id", districtId);
                    requestParams.put("block_id", blockId);
                    requestParams.put("z_id", zonalInchargeId);
                    requestParams.put("working", working);



                    // Only the chosen branch's fields are added; keys of the other branch are left
                    // out rather than sent empty. For activity positions 0 to 3 link1 and
                    // team_code are added, and link2 only after the plus tap.
                    if(workingIndex == 0) {
                        // working today yes
                        requestParams.put("activity", String.valueOf(activityType));
                        if(activityIndex == 0 || activityIndex == 1 || activityIndex == 2 || activityIndex == 3) {
                            requestParams.put("link1", linkOneId);
                            if(plusClicked) {
                                requestParams.put("link2", linkTwoId);
                            }
                            requestParams.put("team_code",teamCode);
                        }
                    } else if(workingIndex == 1){
                        // working today no

                        requestParams.put("reason_type", reasonType);

                        // reasonIndex picks which reason field is sent; leave also sends
                        // no_of_days as the typed text, unparsed.
                        if (reasonIndex == 0) {
                            requestParams.put("reason", leaveReasonView.getText().toString());
                            requestParams.put("no_of_days", leaveDaysField.getText().toString());
                        } else if(reasonIndex == 1) {
                            requestParams.put("reason",noWorkReasonView.getText().toString());
                        } else if (reasonIndex == 2) {
                            files = new HashMap<>();
                            requestParams.put("reason", badWeatherReasonView.getText().toString());
                            // photoFileData stays empty when photo is null; validateForm blocks a
                            // bad-weather submit without a photo, so normally the JPEG bytes of
                            // the decoded bitmap are used.
                            byte[] photoFileData = new byte[0];
                            if (photo != null) {
                                photoFileData = AppUtils.bitmapToJpegBytes(photo);
                            }
                            // The part is named with a 4-character random string plus .jpeg and
                            // sent under the w_photo field with type image/jpeg.
                            String randomStringForPhoto = AppUtils.generateRandomString(4);
                            files.put("w_photo", new MultipartRequest.FilePart(randomStringForPhoto + ".jpeg", photoFileData, "image/jpeg"));
                        }
                    }

                    // These fields go with every record. latitude and longitude are the latest
                    // values from the location callbacks, or 0.0 if none has arrived.
                    requestParams.put("version_number", versionName);
                    requestParams.put("latitude", String.valueOf(latitude));
                    requestParams.put("longitude", String.valueOf(longitude));
                    requestParams.put("time_stamp", AppUtils.getCurrentDateTime());


                    // The callback dismisses the progress dialog, shows a success toast and
                    // finishes the activity; the result string itself is not inspected.
                    ApiRequests.requestRaw(AttendanceActivity.this, getResources().getString(R.string.base_url) + "insertSupervisorActivity",
                            requestParams, files, new StringCallback() {
                                @Override
                                public void onResult(String result) {
                                    try {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }

                                        Toast.makeText(getApplicationContext(), "Record submitted successfully", Toast.LENGTH_SHORT).show();

                                        AttendanceActivity.this.finish();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    // Disabled right after sending so a second tap cannot post the same record
                    // again while the request is pending.
                    submitButton.setEnabled(false);
                } else {
                    progressDialog = new ProgressDialog(AttendanceActivity.this, R.style.AppTheme_Dark_Dialog);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();
                    submitButton.setEnabled(false);

                    // The offline queue is a JSON array of parameter maps under
                    // attendanceOfflineData; each offline submit reads it, appends one map and
                    // writes the whole list back.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AttendanceActivity.this);
                    Gson gson = new Gson();
                    String attendanceJson = sharedPreferences.getString("attendanceOfflineData", null);
                    Type attendanceType = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                    ArrayList<HashMap<String, String>> attendanceRecords = null;

                    if(attendanceJson != null) attendanceRecords = gson.fromJson(attendanceJson, attendanceType);
                    else attendanceRecords = new ArrayList<>();

                    SharedPreferences.Editor attendanceEditor = sharedPreferences.edit();

                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("user_id", prefs.getString("userId", null));
                    requestParams.put("district_id", districtId);
                    requestParams.put("block_id", blockId);
                    requestParams.put("z_id", zonalInchargeId);
                    requestParams.put("working", working);


                    if(workingIndex == 0) {
                        // working today yes
                        requestParams.put("activity", String.valueOf(activityType));
                        // Unlike the online path, the stored record also keeps a plusClick flag as
                        // the string true or false.
                        if(activityIndex == 0 || activityIndex == 1 || activityIndex == 2 || activityIndex == 3) {
                            requestParams.put("link1", linkOneId);
                            if(plusClicked) {
                                requestParams.put("plusClick", "true");
                                requestParams.put("link2", linkTwoId);
                            } else {
                                requestParams.put("plusClick", "false");
                            }
                            requestParams.put("team_code",teamCode);
                        }
                    } else if(workingIndex == 1){
                        // working today no
                        requestParams.put("reason_type", reasonType);
                        if (reasonIndex == 0) {
                            requestParams.put("reason", leaveReasonView.getText().toString());
                            requestParams.put("no_of_days", leaveDaysField.getText().toString());
                        } else if(reasonIndex == 1) {
                            requestParams.put("reason",noWorkReasonView.getText().toString());
                        } else if (reasonIndex == 2) {
                            requestParams.put("reason", badWeatherReasonView.getText().toString());
                            // The map holds only strings, so the photo is kept as the text of the
                            // file Uri in photoUri rather than as bytes.
                            requestParams.put("bad_weather_image", photoUri.toString());
                        }
                    }


                    requestParams.put("version_number", versionName);
                    requestParams.put("latitude", String.valueOf(latitude));
                    requestParams.put("longitude", String.valueOf(longitude));
                    requestParams.put("time_stamp", AppUtils.getCurrentDateTime());

                    attendanceRecords.add(requestParams);

                    attendanceEditor.putString("attendanceOfflineData", gson.toJson(attendanceRecords));
                    // commit writes synchronously, so the record is saved before the activity
                    // finishes.
                    attendanceEditor.commit();

                    Toast.makeText(getApplicationContext(), "Record submitted locally successfully", Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                    AttendanceActivity.this.finish();

                    submitButton.setEnabled(true);
                }


            }
        });
    }

    /**
     * Set once by the plus tap and never cleared; it decides whether link2 is required and sent
     * and, offline, how plusClick is flagged.
     */
    private boolean plusClicked = false;

    /**
     * Last suggestion text picked in either link field; both item click listeners write it.
     */
    private String selectedLinkName = null;


    /**
     * Link rows from LinkNameDbHelper, kept whole so each block change can filter them again.
     */
    List<FieldTriple> poleLinks;

    /**
     * Ids for the two link fields, set by suggestion clicks and reset to null whenever a block is
     * chosen.
     */
    String linkOneId = null;
    String linkTwoId = null;

    /**
     * Handles every spinner's selection by view id. Each case reads the spinner's current
     * selection rather than the position argument, and each skips the first event for its spinner
     * through its flag.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_attendance_district:
                if (districtSelected) {
                    // The id comes from a case-insensitive name match over districts, the last
                    // match winning; if nothing matches, districtId keeps its previous value.
                    districtName = districtSpinner.getSelectedItem().toString();

                    for (int i = 0; i < districts.size(); i++) {
                        if (districts.get(i).get("name").equalsIgnoreCase(districtName)) {
                            districtId = districts.get(i).get("id");
                        }
                    }

                    // Blocks are reloaded and filtered to those whose districtId equals the chosen
                    // id, ignoring case. The new adapter selects its placeholder, which reaches
                    // the block handler and clears blockId and the link ids, so a block must be
                    // chosen again.
                    if (districtName != null && !districtName.equalsIgnoreCase("Please select district")) {


                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AttendanceActivity.this);
                        Gson gson = new Gson();
                        String jsonText = sharedPreferences.getString("mandals", null);
                        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType();
                        if (jsonText != null)
                            mandals = gson.fromJson(jsonText, type);
                        else mandals = new ArrayList<>();

                        List<String> mandal = new ArrayList<String>();
                        for (int i = 0; i < mandals.size(); i++) {
                            if (mandals.get(i).get("districtId") != null && mandals.get(i).get("districtId").equalsIgnoreCase(districtId)) {
                                mandal.add(mandals.get(i).get("name"));
                            }
                        }
                        // The placeholder here reads Please select mandal, while the first block
                        // list built in onCreate uses Please select block.
                        mandal.add("Please select mandal");
                        final int blockLastItemPosition = mandal.size() - 1;

                        ArrayAdapter<String> blockAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mandal.toArray(new String[mandal.size()])) {
                            @Override
                            public int getCount() {
                                return (blockLastItemPosition); // Truncate the list
                            }
                        };
                        blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        blockSpinner.setAdapter(blockAdapter);
                        blockSpinner.setSelection(blockAdapter.getCount());

                    }
                } else {
                    districtSelected = true;
                }

                break;

            case R.id.sp_attendance_block:
                if (blockSelected) {


                    blockName = blockSpinner.getSelectedItem().toString();
                    final int blockPosition = blockSpinner.getSelectedItemPosition();

                    // The block id comes from the "mandalId" key, not "id", of the chosen
                    // district's block with this name. If none matches, as for the placeholder
                    // that a new district selects, blockId is null. The link ids are cleared too,
                    // since they belong to the block chosen before.
                    blockId = null;
                    linkOneId = null;
                    linkTwoId = null;
                    for (int i = 0; i < mandals.size(); i++) {
                        if (mandals.get(i).get("name").equalsIgnoreCase(blockName)
                                && districtId != null && districtId.equalsIgnoreCase(mandals.get(i).get("districtId"))) {
                            blockId = mandals.get(i).get("mandalId");
                        }
                    }


                    // Fresh lists replace the old ones, so the link click listeners can only match
                    // names from the block now chosen.
                    linkIds = new ArrayList<>();
                    linkNames = new ArrayList<>();


                    List<String> blockLinkNames = new ArrayList<>();
                    // A link belongs to the block when its value equals blockId, ignoring case.
                    // With blockId null no link matches, so both link fields get an empty
                    // suggestion list.
                    for (int i = 0; i < poleLinks.size(); i++) {
                        if (poleLinks.get(i).getValue() != null && poleLinks.get(i).getValue().equalsIgnoreCase(blockId)) {
                            blockLinkNames.add(poleLinks.get(i).getHint());
                            linkIds.add(poleLinks.get(i).getName());
                        }
                    }

                    linkNames.addAll(blockLinkNames);

                    String[] links = new String[blockLinkNames.size()];
                    links = blockLinkNames.toArray(links);

                    // Creating the adapter and setting it to the AutoCompleteTextView
                    ArrayAdapter<String> adapterLink = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, links);

                    // The same adapter goes to both link fields, so both offer only this block's
                    // links.
                    poleLinkOneView.setThreshold(1);
                    poleLinkOneView.setAdapter(adapterLink);
                    poleLinkOneView.setTextColor(Color.BLACK);

                    poleLinkTwoView.setThreshold(1);
                    poleLinkTwoView.setAdapter(adapterLink);
                    poleLinkTwoView.setTextColor(Color.BLACK);

                } else {
                    blockSelected = true;
                }

                break;


            case R.id.sp_attendance_working_today:
                if(workingSelected) {
                    working = workingTodaySpinner.getSelectedItem().toString();
                    workingIndex = workingTodaySpinner.getSelectedItemPosition();

                    // Every sub-section is hidden first, so a previous choice's fields do not stay
                    // visible when the answer changes. The answer's own sub-section is then shown
                    // again for the activity or reason already picked, whose spinner fires no
                    // event when the same item is picked again.
                    leaveLayout.setVisibility(View.GONE);
                    noWorkLayout.setVisibility(View.GONE);
                    badWeatherLayout.setVisibility(View.GONE);
                    poleLineOneLayout.setVisibility(View.GONE);
                    plusLayout.setVisibility(View.GONE);
                    teamCodeLayout.setVisibility(View.GONE);

                    if(workingIndex == 0) {
                        workingYesLayout.setVisibility(View.VISIBLE);
                        workingNoLayout.setVisibility(View.GONE);
                        if (activityType != null) onItemSelected(activityTypeSpinner, null, activityIndex, activityIndex);
                    } else if(workingIndex == 1) {
                        workingYesLayout.setVisibility(View.GONE);
                        workingNoLayout.setVisibility(View.VISIBLE);
                        if (reasonType != null) onItemSelected(reasonTypeSpinner, null, reasonIndex, reasonIndex);
                    }
                } else {
                    workingSelected = true;
                }

                break;

            // The team code is taken as the selected string; the try only logs any exception from
            // reading it.
            case R.id.sp_attendance_pole_team_code:

                try {
                    if(teamSelected) {
                        teamCode = teamCodeSpinner.getSelectedItem().toString();
                    } else {
                        teamSelected = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.sp_attendance_type_of_activity:
                if(activitySelected) {
                    activityType = activityTypeSpinner.getSelectedItem().toString();
                    activityIndex = activityTypeSpinner.getSelectedItemPosition();

                    // Positions 0 to 3 of the activity list show the first link row, the plus
                    // button and the team code; any other position hides them. The second link
                    // row's visibility is not changed here.
                    if(activityIndex == 0 || activityIndex == 1 || activityIndex ==2 || activityIndex == 3) {
                        poleLineOneLayout.setVisibility(View.VISIBLE);
                        plusLayout.setVisibility(View.VISIBLE);
                        teamCodeLayout.setVisibility(View.VISIBLE);
                    } else {
                        poleLineOneLayout.setVisibility(View.GONE);
                        plusLayout.setVisibility(View.GONE);
                        teamCodeLayout.setVisibility(View.GONE);
                    }
                } else {
                    activitySelected = true;
                }

                break;

            case R.id.sp_attendance_zonal_incharge:
                if(inchargeSelected) {
                    zonalInchargeName = zonalInchargeSpinner.getSelectedItem().toString();

                    // The id comes from the zonalInchargeId key of the case-insensitive name
                    // match, the last match winning.
                    for (int i = 0; i < zonalIncharges.size(); i++) {
                        if (zonalIncharges.get(i).get("name").equalsIgnoreCase(zonalInchargeName)) {
                            zonalInchargeId = zonalIncharges.get(i).get("zonalInchargeId");
                        }
                    }
                } else {
                    inchargeSelected = true;
                }

                break;

            case R.id.sp_attendance_type_of_reasons:
                if(reasonSelected) {
                    reasonType = reasonTypeSpinner.getSelectedItem().toString();
                    reasonIndex = reasonTypeSpinner.getSelectedItemPosition();

                    // Only positions 0 to 2 are listed in the dropdown, so after a real pick
                    // exactly one of the three sections is shown.
                    if(reasonIndex == 0) {
                        leaveLayout.setVisibility(View.VISIBLE);
                        noWorkLayout.setVisibility(View.GONE);
                        badWeatherLayout.setVisibility(View.GONE);
                    }  else if(reasonIndex == 1) {
                        leaveLayout.setVisibility(View.GONE);
                        noWorkLayout.setVisibility(View.VISIBLE);
                        badWeatherLayout.setVisibility(View.GONE);
                    }  else if(reasonIndex == 2) {
                        leaveLayout.setVisibility(View.GONE);
                        noWorkLayout.setVisibility(View.GONE);
                        badWeatherLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    reasonSelected = true;
                }

                break;


        }
    }

    /**
     * Nothing is cleared here; captured values keep their last state.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The action bar's up arrow, enabled in onCreate, behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the captured ids and the text inputs of the current branch and returns true only if
     * all pass. It keeps checking after a failure, showing a toast for each, so every missing item
     * is reported at once. For example, with Yes, activity position 2, the plus row opened and no
     * link picked, both link checks fail and two identical toasts appear.
     */
    public boolean validateForm() {
        boolean valid = true;

        // Ids are checked rather than names, so a picked name with no matching map entry still
        // counts as missing.
        if (districtId == null) {
            Toast.makeText(this, "Please select district", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if(blockId == null) {
            Toast.makeText(this, "Please select block", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if(zonalInchargeId == null) {
            Toast.makeText(this, "Please select zonal Incharge", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if(working == null) {
            Toast.makeText(this, "Please select working today", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // workingIndex starts at 0, so before any working answer the Yes rules run too, alongside
        // the working toast.
        if(workingIndex == 0) {
            // check for the values of the working today yes case
            if (activityType == null) {
                Toast.makeText(this, "Please select type of activity", Toast.LENGTH_SHORT).show();
                valid = false;
            }


            // Link one and a team code are needed for activity positions 0 to 3; link two only
            // after the plus tap.
            if(activityIndex == 0 || activityIndex == 1 || activityIndex == 2 || activityIndex == 3) {
                if (plusClicked && linkTwoId == null)  {
                    Toast.makeText(this, "Please select valid link name", Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (linkOneId == null) {
                    Toast.makeText(this, "Please select valid link name", Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (teamCode == null) {
                    Toast.makeText(this, "Please select team code", Toast.LENGTH_SHORT).show();
                    valid = false;
                }
            }


        } else if(workingIndex == 1 ){

            // Until a reason type is picked, none of the reason fields is shown or asked for.
            if (reasonType == null) {
                Toast.makeText(this, "Please select type of reasons", Toast.LENGTH_SHORT).show();
                valid = false;
            } else if(reasonIndex == 0) {
                if(leaveReasonView.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Please enter leave reason", Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if(leaveDaysField.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Please enter no of days for leave", Toast.LENGTH_SHORT).show();
                    valid = false;
                }

            } else if(reasonIndex == 1) {
                if(noWorkReasonView.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Please enter no work reason", Toast.LENGTH_SHORT).show();
                    valid = false;
                }
            } else if(reasonIndex == 2) {

                // photo is set only when onActivityResult decodes a capture, so a cancelled or
                // undecodable capture keeps this check failing.
                if(photo == null){
                    Toast.makeText(getApplicationContext(), "Please take picture for bad weather", Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if(badWeatherReasonView.getText().toString().isEmpty()) {
                    Toast.makeText(this, "Please enter reason for bad weather", Toast.LENGTH_SHORT).show();
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Starts the camera app so that it writes a full-size photo into a new temp file. On Android
     * 7.0 and later the file is shared through FileProvider with the app's authority, since file
     * Uris cannot be handed to other apps there; earlier versions pass the file Uri directly.
     * Request code 101 is matched in onActivityResult.
     */
    public void openCamera() {
        // use standard intent to capture an image
        try {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // we will handle the returned data in onActivityResult
            File photoFile = createImageFile();
            // If createImageFile returned null, this line throws and the catch below logs it, so
            // the camera does not start.
            Log.d("", "openCamera: isDirectoryCreated: " + photoFile.getParentFile().mkdirs());
            // This local Uri is only for the intent; the photoUri field keeps the file Uri set by
            // createImageFile, which onActivityResult decodes.
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoUri = FileProvider.getUriForFile(getApplicationContext(),
                        "com.renrolio.optclproject", photoFile);
            } else {
                photoUri = Uri.fromFile(photoFile);
            }
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            startActivityForResult(captureIntent, 101);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a successful capture the file behind photoUri is decoded at reduced size and shown in
     * place of the default image; any other result, or a failed decode, leaves photo and the views
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    photo = decodeImage(photoUri);
                    if(photo != null) {
                        badPhotoDefaultView.setVisibility(View.GONE);
                        badPhotoView.setVisibility(View.VISIBLE);
                        badPhotoView.setImageBitmap(photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * A suspended connection changes nothing; the coordinates keep their last values.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Needs fine or coarse location permission; without either it returns and the coordinates stay
     * as they were. Otherwise it seeds them from the last known location, which may be null, and
     * then starts periodic updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        startLocationUpdates();
    }

    /**
     * Each update overwrites both coordinates, so a submit sends the newest fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * Requests high-accuracy updates every 5 seconds, and no more often than every 5 seconds,
     * delivered to onLocationChanged. Any exception from the request is logged, and updates run
     * until onPause removes them.
     */
    private void startLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * A failed connection is ignored, leaving latitude and longitude at 0.0 unless set earlier.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Connects on every resume, since onPause disconnects also when the screen stays visible, as
     * behind a permission prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (apiClient != null)
            apiClient.connect();
    }

    /**
     * Updates are removed before disconnecting, and only while connected; the next onResume
     * reconnects and onConnected starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }


    /**
     * Replaced in onCreate by the list parsed from preferences; only its names are shown, and
     * their positions 0 to 3 drive the link section.
     */
    ArrayList<HashMap<String, String>> activityTypes = new ArrayList<>();
}
