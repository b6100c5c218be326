/*
 * Collects one hindrance report against a link: the user picks a district, a mandal within it and
 * a link in that mandal, chooses one of four hindrance types, fills the section that type reveals,
 * takes one camera photo and supplies a GPS fix or typed coordinates. onCreate fills every spinner
 * from JSON lists in default SharedPreferences and the link suggestions from a local database, and
 * onItemSelected turns spinner choices into ids and visible sections. The Play Services client is
 * connected in onResume and disconnected in onPause, and while connected it feeds latitude and
 * longitude through onConnected and onLocationChanged. The camera result arrives in
 * onActivityResult as a downsampled bitmap kept in locationPhoto. Submit checks the shared fields,
 * then the fields of the chosen type, then any manual coordinates, and only then builds the
 * request or the offline entry.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.Activity.database.LinkNameDbHelper;
import com.renrolio.optclproject.Activity.model.FieldTriple;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.MultipartRequest;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form for filing one hindrance report against a link. It also receives Play Services connection
 * and location callbacks through the interfaces it implements. Submission either posts
 * the form to the server or, when there is no network, appends it to a JSON list kept in default
 * SharedPreferences.
 */
public class HindranceFormActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private Spinner districtSpinner;
    private Spinner mandalSpinner;
    private Spinner hindranceTypeSpinner;
    private AutoCompleteTextView linkNameField;
    private LinearLayout newPoleDataLayout;
    private LinearLayout farmersDataLayout;
    private LinearLayout crossingDataLayout;
    private LinearLayout otherDataLayout;
    private Spinner farmerNewPoleSpinner;
    private Spinner crossingNewPoleSpinner;
    private Spinner crossingTypeSpinner;
    private LinearLayout farmerHowManyPolesLayout;
    private LinearLayout crossingHowManyPolesLayout;
    private LinearLayout crossingTypeReasonLayout;
    private LinearLayout gpsLayout;
    private LinearLayout latLngLayout;
    private EditText latLngText;
    private Button submitButton;
    /**
     * Position chosen in the type spinner: 0 New Pole, 1 Farmer / Public Issue, 2 Crossing, 3
     * Other. It is 0 by default before any choice, which is why submit also requires hindranceType
     * to be non-null. It selects the validation branch, the request keys and the preview that
     * shows the photo.
     */
    private int hindranceTypeIndex;
    private ImageView editLatLngIcon;
    private RadioGroup newPoleRadioGroup;
    /**
     * Assigned during New Pole validation in submit and read again right afterwards when the
     * request or offline entry is built, so it only holds a usable value once that validation has
     * passed.
     */
    private RadioButton selectedNewPoleRadio;
    private EditText newPoleCountEdit;
    private EditText galleryLatEdit;
    private EditText galleryLngEdit;
    private LinearLayout newPoleLocationPhotoLayout;
    private LinearLayout farmersPhotoLayout;
    private LinearLayout otherPhotoLayout;
    private LinearLayout crossingPhotoLayout;
    private ImageView newPoleLocationPhotoDefault;
    private ImageView newPoleLocationPhoto;
    private ImageView farmersPhotoDefault;
    private ImageView farmersPhoto;
    private ImageView otherPhotoDefault;
    private ImageView otherPhoto;
    private ImageView crossingPhotoDefault;
    private ImageView crossingPhoto;
    private EditText farmerPolesEdit;
    private EditText farmersReasonEdit;
    private EditText otherReasonEdit;
    private EditText crossingPolesEdit;
    private EditText crossingReasonEdit;
    private EditText newPoleReasonEdit;
    /**
     * Parsed from the districts preference; each map is read through its name and id keys.
     */
    ArrayList<HashMap<String, String>> districts;
    /**
     * Parsed from the mandals preference and matched through its name, districtId and mandalId
     * keys. onCreate loads the full list, and the district handler parses it again but shows only
     * the chosen district's names.
     */
    ArrayList<HashMap<String, String>> mandals;
    /**
     * Loaded once from the local database. getHint gives the shown name, getName the id sent as
     * link_id, and getValue is compared with the mandal id to filter links by mandal.
     */
    List<FieldTriple> links;
    /**
     * Parallel with linkIds, so index i of one belongs to index i of the other. The mandal handler
     * replaces both lists with the links of the chosen mandal.
     */
    ArrayList<String> linkNames = new ArrayList<>();
    ArrayList<String> linkIds = new ArrayList<>();
    SharedPreferences prefs;
    private String farmerNewPole;
    private String crossingNewPole;
    private String crossingType;
    private String hindranceType;
    /**
     * Each flag drops the first selection callback of its spinner, which reports the hint selected
     * in onCreate, so no value is taken until a real choice. Every later callback is handled,
     * including those caused by setting a new adapter.
     */
    private boolean hindranceTypeInitialized = false;
    private boolean crossingNewPoleInitialized = false;
    private boolean farmerNewPoleInitialized = false;
    private boolean crossingTypeInitialized = false;
    private boolean districtInitialized = false;
    private boolean mandalInitialized = false;
    /**
     * Shown names of the chosen district and mandal. Submit requires both to be non-null, and it
     * also checks mandalId, because the hint text alone would pass the name check.
     */
    private String selectedDistrict = null;
    private String selectedMandal = null;
    /**
     * Checked before the camera opens. At start, onCreate requests only the location permissions.
     */
    private String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * The single photo for the report, shared by all four types, so a photo taken under one type
     * still satisfies validation after the type is switched. It is null until a capture decodes.
     */
    Bitmap locationPhoto = null;
    /**
     * Resolved from the chosen names and sent as district_id and block_id.
     */
    String districtId = null;
    String mandalId = null;
    private String selectedLinkName = null;
    /**
     * Set only by tapping a suggestion, so typing a name without choosing one leaves it null and
     * blocks submit. Choosing a mandal resets it to null.
     */
    String linkId = null;
    /**
     * Location permissions still ungranted at onCreate. They are requested with code 1011 and
     * checked again in onRequestPermissionsResult.
     */
    private ArrayList<String> missingPermissions;
    /**
     * The entries of missingPermissions still denied after the last 1011 result; the rationale
     * dialog requests exactly these again.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<>();
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    /**
     * Latest coordinates. Both stay 0.0 until onConnected or onLocationChanged sets them, and that
     * value is what a GPS-based submit sends.
     */
    private double latitude;
    private double longitude;
    private ArrayList<String> permissionsToRequest = new ArrayList<>();
    /**
     * Set once the edit icon is tapped. From then on, submit validates and sends the two typed
     * fields instead of latitude and longitude, and nothing here switches it back.
     */
    private boolean useManualLocation = false;
    /**
     * versionName of the installed package, sent as version. It stays null if the lookup fails.
     */
    private String appVersion;

    /**
     * Runs in this order: location permission request, client build, view lookup, spinner and link
     * adapters, then the listeners. Every spinner starts on its hint, and the Initialized flags
     * absorb those first callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the form first appears, so the spinners are not
        // covered.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_hindrance_form);
        getSupportActionBar().setTitle("Hindrance Form");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A failed lookup is only logged, which leaves appVersion null in the report.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Only location is requested at start; camera and storage are asked for later by
        // ensurePermissions when a photo area is tapped.
        this.permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        this.permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        missingPermissions = this.filterUngrantedPermissions(this.permissionsToRequest);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (missingPermissions.size() > 0) {
                // The answer arrives in onRequestPermissionsResult under code 1011. Before
                // Marshmallow, permissions are granted at install, so no request is made.
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 1011);
            }
        }

        // The client is built here but not connected; onResume connects it.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        this.googleApiClient = builder.build();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        gpsLayout = (LinearLayout) findViewById(R.id.ll_hindrance_gps);
        latLngLayout = (LinearLayout) findViewById(R.id.ll_hindrance_lat_lng);

        // The manual coordinate fields start hidden; the edit icon swaps them in place of the GPS
        // line.
        latLngLayout.setVisibility(View.GONE);

        galleryLatEdit = (EditText) findViewById(R.id.et_hindrance_gallery_lat);
        galleryLngEdit = (EditText) findViewById(R.id.et_hindrance_gallery_lng);
        editLatLngIcon = (ImageView) findViewById(R.id.iv_hindrance_edit_lat_lng);
        latLngText = (EditText) findViewById(R.id.et_hindrance_lat_lng);
        districtSpinner = (Spinner) findViewById(R.id.sp_hindrance_district);
        mandalSpinner = (Spinner) findViewById(R.id.sp_hindrance_mandal);
        hindranceTypeSpinner = (Spinner) findViewById(R.id.sp_hindrance_type);
        linkNameField = (AutoCompleteTextView) findViewById(R.id.ac_hindrance_link_name);
        newPoleDataLayout = (LinearLayout) findViewById(R.id.ll_new_pole_data);
        farmersDataLayout = (LinearLayout) findViewById(R.id.ll_farmers_data);
        crossingDataLayout = (LinearLayout) findViewById(R.id.ll_crossing_data);
        otherDataLayout = (LinearLayout) findViewById(R.id.ll_other_data);
        farmerNewPoleSpinner = (Spinner) findViewById(R.id.sp_farmer_new_pole);
        crossingNewPoleSpinner = (Spinner) findViewById(R.id.sp_crossing_new_pole);
        crossingTypeSpinner = (Spinner) findViewById(R.id.sp_crossing_type);
        farmerHowManyPolesLayout = (LinearLayout) findViewById(R.id.ll_farmer_how_many_poles);
        crossingHowManyPolesLayout = (LinearLayout) findViewById(R.id.ll_crossing_how_many_poles);
        crossingTypeReasonLayout = (LinearLayout) findViewById(R.id.ll_crossing_type_reason);
        submitButton = (Button) findViewById(R.id.btn_hindrance_submit);
        newPoleRadioGroup = (RadioGroup) findViewById(R.id.rg_new_pole);
        newPoleCountEdit = (EditText) findViewById(R.id.et_hindrance_how_many_pole);
        farmerPolesEdit = (EditText) findViewById(R.id.et_farmer_how_many_poles);
        otherPhotoLayout = (LinearLayout) findViewById(R.id.ll_other_photo);
        crossingPhotoLayout = (LinearLayout) findViewById(R.id.ll_crossing_photo);
        newPoleLocationPhotoLayout = (LinearLayout) findViewById(R.id.ll_new_pole_location_photo);
        newPoleLocationPhotoDefault = (ImageView) findViewById(R.id.iv_new_pole_location_photo_default);
        newPoleLocationPhoto = (ImageView) findViewById(R.id.iv_new_pole_location_photo);
        farmersPhotoLayout = (LinearLayout) findViewById(R.id.ll_farmers_photo);
        farmersPhotoDefault = (ImageView) findViewById(R.id.iv_farmers_photo_default);
        farmersPhoto = (ImageView) findViewById(R.id.iv_farmers_photo);
        otherPhotoDefault = (ImageView) findViewById(R.id.iv_other_photo_default);
        otherPhoto = (ImageView) findViewById(R.id.iv_other_photo);
        crossingPhotoDefault = (ImageView) findViewById(R.id.iv_crossing_photo_default);
        crossingPhoto = (ImageView) findViewById(R.id.iv_crossing_photo);
        farmersReasonEdit = (EditText) findViewById(R.id.et_farmers_reason);
        otherReasonEdit = (EditText) findViewById(R.id.et_other_reason);
        crossingPolesEdit = (EditText) findViewById(R.id.et_crossing_how_many_poles);
        crossingReasonEdit = (EditText) findViewById(R.id.et_crossing_type_reason);
        newPoleReasonEdit = (EditText) findViewById(R.id.et_new_pole_reason);

        //Set Data to Spinners.Using SharedPreferences.
        ArrayList<String> districtsList = new ArrayList<>();
        // Districts are stored as a JSON array of string maps. If the key is missing the list is
        // empty and only the hint remains.
        Gson converter = new Gson();
        String districtsString = prefs.getString("districts", null);
        Type districtsType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        districts = districtsString != null ? converter.fromJson(districtsString, districtsType) : new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < districts.size(); i++) {
            districtsList.add(districts.get(i).get("name"));
        }

        // The last entry is a hint; the adapters below hide it from the dropdown.
        districtsList.add("Please select district");
        // Example: three districts give a list of four, so count is 3. getCount then reports 3,
        // keeping the dropdown to indices 0 to 2, while setSelection(3) displays the hint.
        final int count = districtsList.size() - 1;
        String[] districtsArray = districtsList.toArray(new String[districtsList.size()]);

        ArrayAdapter<String> districtsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, districtsArray) {
            @Override
            public int getCount() {
                return (count);
            }
        };
        districtsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(districtsAdapter);
        districtSpinner.setSelection(count);

        //block spinner
        String mandalsString = prefs.getString("mandals", null);
        // Before a district is chosen, the mandal spinner lists every stored mandal without
        // filtering; the district handler later replaces this adapter with that district's mandals
        // only. The districts type token is reused because both lists have the same shape.
        mandals = mandalsString != null ? converter.fromJson(mandalsString, districtsType) : new ArrayList<HashMap<String, String>>();
        ArrayList<String> mandalsList = new ArrayList<>();
        for (int i = 0; i < mandals.size(); i++) {
            mandalsList.add(mandals.get(i).get("name"));
        }

        mandalsList.add("Please select mandal");
        final int mandalcount = mandalsList.size() - 1;
        String[] mandalsArray = mandalsList.toArray(new String[mandalsList.size()]);

        ArrayAdapter<String> mandalsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mandalsArray) {
            @Override
            public int getCount() {
                return (mandalcount);
            }
        };
        mandalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mandalSpinner.setAdapter(mandalsAdapter);
        mandalSpinner.setSelection(mandalcount);

        // Links are read once here from the database, not from preferences, and the mandal handler
        // filters this same list.
        LinkNameDbHelper linkNameDbHelper = new LinkNameDbHelper(getApplicationContext());
        links = linkNameDbHelper.loadLinks();

        for (int i = 0; i < links.size(); i++) {
            // The hint is the text shown and matched; the name is the id kept at the same index in
            // linkIds.
            linkNames.add(links.get(i).getHint());
            linkIds.add(links.get(i).getName());
        }

        String[] linkArray = new String[linkNames.size()];
        linkArray = linkNames.toArray(linkArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, linkArray);
        linkNameField.setThreshold(1);//will start working from first character
        linkNameField.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
        linkNameField.setTextColor(Color.BLACK);

        // The order matters. Positions 0 to 3 become hindranceTypeIndex and drive the sections,
        // the validation, the request keys and the preview, and the server value is the position
        // plus one.
        ArrayList<String> hindranceTypesList = new ArrayList<>();
        hindranceTypesList.add("New Pole");
        hindranceTypesList.add("Farmer / Public Issue");
        hindranceTypesList.add("Crossing");
        hindranceTypesList.add("Other");
        hindranceTypesList.add("Please select hindrance type");
        final int hindranceTypeCount = hindranceTypesList.size() - 1;
        String[] hindranceTypesArray = hindranceTypesList.toArray(new String[hindranceTypesList.size()]);

        ArrayAdapter<String> hindranceTypesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, hindranceTypesArray) {
            @Override
            public int getCount() {
                return (hindranceTypeCount);
            }
        };

        hindranceTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hindranceTypeSpinner.setAdapter(hindranceTypesAdapter);
        hindranceTypeSpinner.setSelection(hindranceTypeCount);
        hindranceTypeSpinner.setOnItemSelectedListener(HindranceFormActivity.this);

        // Position 0 is Yes. Both new-pole spinners treat position 0 as the case that needs a pole
        // count.
        ArrayList<String> newPolesList = new ArrayList<>();
        newPolesList.add("Yes");
        newPolesList.add("No");
        newPolesList.add("Please select new pole");
        final int newPoleCount = newPolesList.size() - 1;
        String[] newPolesArray = newPolesList.toArray(new String[newPolesList.size()]);

        ArrayAdapter<String> newPolesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, newPolesArray) {
            @Override
            public int getCount() {
                return (newPoleCount);
            }
        };
        newPolesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        crossingNewPoleSpinner.setAdapter(newPolesAdapter);
        crossingNewPoleSpinner.setSelection(newPoleCount);
        crossingNewPoleSpinner.setOnItemSelectedListener(HindranceFormActivity.this);

        ArrayList<String> farmerNewPoleList = new ArrayList<>();
        farmerNewPoleList.add("Yes");
        farmerNewPoleList.add("No");
        farmerNewPoleList.add("Please select new pole");
        final int farmerNewPoleCount = farmerNewPoleList.size() - 1;
        String[] farmerNewPoleArray = farmerNewPoleList.toArray(new String[farmerNewPoleList.size()]);

        ArrayAdapter<String> farmerNewPolesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, farmerNewPoleArray) {
            @Override
            public int getCount() {
                return (farmerNewPoleCount);
            }
        };
        farmerNewPolesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        farmerNewPoleSpinner.setAdapter(farmerNewPolesAdapter);
        farmerNewPoleSpinner.setSelection(farmerNewPoleCount);
        farmerNewPoleSpinner.setOnItemSelectedListener(HindranceFormActivity.this);

        // The chosen label itself, not its position, is stored in crossingType and sent as
        // crossing_type.
        ArrayList<String> crossingTypeList = new ArrayList<>();
        crossingTypeList.add("Railway");
        crossingTypeList.add("Forest");
        crossingTypeList.add("River");
        crossingTypeList.add("State Highway");
        crossingTypeList.add("National Highway");
        crossingTypeList.add("Road");
        crossingTypeList.add("Please select crossing type");
        final int crossingTypeListCount = crossingTypeList.size() - 1;
        String[] crossingTypeArray = crossingTypeList.toArray(new String[crossingTypeList.size()]);

        ArrayAdapter<String> crossingTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, crossingTypeArray) {
            @Override
            public int getCount() {
                return (crossingTypeListCount);
            }
        };
        crossingTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        crossingTypeSpinner.setAdapter(crossingTypeAdapter);
        crossingTypeSpinner.setSelection(crossingTypeListCount);
        crossingTypeSpinner.setOnItemSelectedListener(HindranceFormActivity.this);

        // Matches the tapped text against linkNames, ignoring case, and takes the id at the same
        // index. When several names match, the last one wins.
        linkNameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int pos, long id) {
                String selection = (String) parent.getItemAtPosition(pos);

                selectedLinkName = selection;

                for (int i = 0; i < linkNames.size(); i++) {
                    if (linkNames.get(i).equalsIgnoreCase(selectedLinkName)) {

                        linkId = linkIds.get(i);
                    }
                }
            }
        });
        editLatLngIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the fields with the current fix, for example 0.0 and 0.0 when none has
                // arrived yet, so the user edits the values instead of typing them from scratch.
                useManualLocation = true;
                gpsLayout.setVisibility(View.GONE);
                latLngLayout.setVisibility(View.VISIBLE);
                galleryLatEdit.setText(latitude + "");
                galleryLngEdit.setText(longitude + "");
            }
        });

        districtSpinner.setOnItemSelectedListener(HindranceFormActivity.this);
        mandalSpinner.setOnItemSelectedListener(HindranceFormActivity.this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared checks come first: a picked link, a district, a mandal, a resolved
                // mandal id and a chosen type. Each type then has its own checks in order, and the
                // first failure shows a toast and stops the submit.
                if (linkId == null || selectedDistrict == null || selectedMandal == null || mandalId == null || hindranceType == null) {
                    Toast.makeText(getApplicationContext(), "Please fill all the required fields", Toast
                            .LENGTH_SHORT).show();
                } else {
                    // New Pole needs a checked radio button, a pole count, the photo and a reason.
                    // With no button checked, getCheckedRadioButtonId gives -1, findViewById
                    // returns null and the check below stops the submit.
                    if (hindranceTypeIndex == 0) {
                        int radioButtonId = newPoleRadioGroup.getCheckedRadioButtonId();
                        selectedNewPoleRadio = (RadioButton) findViewById(radioButtonId);

                        if (selectedNewPoleRadio == null) {
                            Toast.makeText(getApplicationContext(), "Please select new pole", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (newPoleCountEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter how many poles", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (locationPhoto == null) {
                            Toast.makeText(getApplicationContext(), "Please add location photo", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (newPoleReasonEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter reason", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }
                    } else if (hindranceTypeIndex == 1) {
                        if (farmerNewPole == null) {
                            Toast.makeText(getApplicationContext(), "Please select new pole", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        // The pole count is required only for Yes at position 0; with No the field
                        // may stay empty.
                        if (farmerNewPolePosition == 0
                                && farmerPolesEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter how many poles", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (locationPhoto == null) {
                            Toast.makeText(getApplicationContext(), "Please add location photo", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (farmersReasonEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter reason", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }
                    } else if (hindranceTypeIndex == 2) {
                        if (crossingNewPole == null) {
                            Toast.makeText(getApplicationContext(), "Please select new pole", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        // Same rule as for the farmer type: the count is needed only when the
                        // crossing new-pole answer is Yes at position 0.
                        if (crossingNewPolePosition == 0
                                && crossingPolesEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter how many poles", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (crossingType == null) {
                            Toast.makeText(getApplicationContext(), "Please select crossing type", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (locationPhoto == null) {
                            Toast.makeText(getApplicationContext(), "Please add location photo", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (crossingReasonEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter reason", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Other, and any index above 2, needs only the photo and a reason.
                        if (locationPhoto == null) {
                            Toast.makeText(getApplicationContext(), "Please add location photo", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        if (otherReasonEdit.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please enter reason", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Manual coordinates must be non-empty, then numeric, then in range. Empty
                    // fields get an inline error and the other failures get a toast.
                    if (useManualLocation) {
                        if (galleryLatEdit.getText().toString().isEmpty()) {
                            galleryLatEdit.setError("Please enter latitude");
                            return;
                        }

                        if (galleryLngEdit.getText().toString().isEmpty()) {
                            galleryLngEdit.setError("Please enter longitude");
                            return;
                        }

                        if (!AppUtils.isNumber(galleryLatEdit.getText().toString())
                                || !AppUtils.isNumber(galleryLngEdit.getText().toString())) {
                            Toast.makeText(getApplicationContext(), "Please enter valid latitude and longitude", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }

                        // Both are numbers here, so only the range is checked: latitude within
                        // ±90 and longitude within ±180, bounds included.
                        if (!isValidCoordinate(Double.parseDouble(galleryLatEdit.getText().toString()),
                                Double.parseDouble(galleryLngEdit.getText().toString()))) {
                            Toast.makeText(getApplicationContext(), "Please enter valid latitude and longitude", Toast
                                    .LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // With an active network the report is posted now; otherwise it is queued in
                    // preferences. Either path ends by finishing the activity.
                    if (AppUtils.hasActiveNetwork(getApplicationContext())) {
                        Map<String, MultipartRequest.FilePart> data = new HashMap<>();
                        // The dialog stays up until the result callback dismisses it.
                        final ProgressDialog progressDialog = new ProgressDialog(HindranceFormActivity.this,
                                R.style.AppTheme_Dark_Dialog);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.show();
                        Map<String, String> params = new HashMap<String, String>();
                        // The common keys are the user id from preferences, the district and
                        // mandal ids, the link id, the app version and the type as position plus
                        // one, so Crossing at position 2 is sent as 3.
                        params.put("user_id", prefs.getString("userId", null));
                        params.put("district_id", districtId);
                        params.put("block_id", mandalId);
                        params.put("link_id", linkId);
                        params.put("version", appVersion);
                        params.put("hindrance_type", String.valueOf(hindranceTypeIndex + 1));

                        // Each type adds only its own fields and attaches the photo under its own
                        // part name: new_pole_image, farmer_image, crossing_image or other_image.
                        if (hindranceTypeIndex == 0) {
                            params.put("new_pole_type", selectedNewPoleRadio.getText().toString());
                            params.put("no_of_poles", newPoleCountEdit.getText().toString());
                            params.put("newpole_reason", newPoleReasonEdit.getText().toString());

                            // The bytes are JPEG-encoded from the downsampled bitmap, not read
                            // from the captured file. Validation has already required
                            // locationPhoto, so the empty array is replaced here.
                            byte[] photoData = new byte[0];

                            if (locationPhoto != null) {
                                photoData = AppUtils.bitmapToJpegBytes(locationPhoto);
                            }
                            // Four random characters form the upload file name, giving names of
                            // the form xxxx.jpeg.
                            String unique = AppUtils.generateRandomString(4);

                            data.put("new_pole_image", new MultipartRequest.FilePart(unique +
                                    ".jpeg", photoData, "image/jpeg"));
                        } else if (hindranceTypeIndex == 1) {
                            params.put("farmer_newpole", farmerNewPole);

                            // The count is sent only with Yes, matching the validation above.
                            if (farmerNewPolePosition == 0) {
                                params.put("farmer_newpole_count", farmerPolesEdit.getText().toString());
                            }

                            params.put("farmer_reason", farmersReasonEdit.getText().toString());

                            byte[] photoData = new byte[0];

                            if (locationPhoto != null) {
                                photoData = AppUtils.bitmapToJpegBytes(locationPhoto);
                            }
                            String unique = AppUtils.generateRandomString(4);

                            data.put("farmer_image", new MultipartRequest.FilePart(unique +
                                    ".jpeg", photoData, "image/jpeg"));
                        } else if (hindranceTypeIndex == 2) {
                            params.put("crossing_new_pole", crossingNewPole);

                            if (crossingNewPolePosition == 0) {
                                params.put("crossing_poles", crossingPolesEdit.getText().toString());
                            }

                            params.put("crossing_type", crossingType);
                            params.put("crossing_reason", crossingReasonEdit.getText().toString());

                            byte[] photoData = new byte[0];

                            if (locationPhoto != null) {
                                photoData = AppUtils.bitmapToJpegBytes(locationPhoto);
                            }

                            String unique = AppUtils.generateRandomString(4);
                            data.put("crossing_image", new MultipartRequest.FilePart(unique +
                                    ".jpeg", photoData, "image/jpeg"));
                        } else {
                            byte[] photoData = new byte[0];

                            if (locationPhoto != null) {
                                photoData = AppUtils.bitmapToJpegBytes(locationPhoto);
                            }

                            String unique = AppUtils.generateRandomString(4);
                            data.put("other_image", new MultipartRequest.FilePart(unique +
                                    ".jpeg", photoData, "image/jpeg"));

                            params.put("other_reason", otherReasonEdit.getText().toString());
                        }

                        // Manual values are sent exactly as typed. GPS values are turned into text
                        // by concatenation, so a missing fix is sent as "0.0".
                        if (useManualLocation) {
                            params.put("latitude", galleryLatEdit.getText().toString());
                            params.put("longitude", galleryLngEdit.getText().toString());
                        } else {
                            params.put("latitude", latitude + "");
                            params.put("longitude", longitude + "");
                        }

                        // The timestamp is taken at submit time, not at capture time.
                        params.put("create_time", AppUtils.getCurrentDateTime());

                        // Posts to base_url plus createHindranceReport. On a result, the callback
                        // dismisses the dialog, shows a toast and finishes without inspecting the
                        // returned string.
                        ApiRequests.requestRaw(HindranceFormActivity.this,
                                getResources().getString(R.string.base_url) +
                                        "createHindranceReport", params, data, new
                                        StringCallback() {
                                            @Override
                                            public void onResult(String result) {
                                                try {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }

                                                    Toast.makeText(getApplicationContext(), "Record submitted successfully", Toast.LENGTH_SHORT).show();

                                                    finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                    } else {
                        // The queued entry holds the same keys as the request, plus three more:
                        // hindranceType, crossingNewPole and farmerNewPole, which are the raw
                        // spinner positions.
                        HindranceFormActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                //Offline Data Store.
                                ArrayList<HashMap<String, String>> offlineData = new ArrayList<>();
                                SharedPreferences offlineDataPrefs = PreferenceManager.getDefaultSharedPreferences(HindranceFormActivity.this);
                                Gson converter = new Gson();
                                String offlineDataString = offlineDataPrefs.getString("hindranceOfflineData", null);
                                Type offlineDataType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                }.getType();
                                // Reads the existing queue, or starts an empty one, appends one
                                // entry and writes the whole list back, so earlier entries are
                                // kept.
                                offlineData = offlineDataString != null ? converter.fromJson(offlineDataString, offlineDataType) : new ArrayList<HashMap<String, String>>();

                                SharedPreferences.Editor offlineEdt = offlineDataPrefs.edit();

                                HashMap<String, String> currentOfflineData = new HashMap<>();
                                currentOfflineData.put("user_id", prefs.getString("userId", null));
                                currentOfflineData.put("district_id", districtId);
                                currentOfflineData.put("block_id", mandalId);
                                currentOfflineData.put("link_id", linkId);
                                currentOfflineData.put("version", appVersion);
                                // hindranceType is the 0-based position and hindrance_type the
                                // 1-based server value; for Crossing these are 2 and 3.
                                currentOfflineData.put("hindranceType", String.valueOf(hindranceTypeIndex));
                                // An untouched spinner leaves its position field at the int
                                // default of 0.
                                currentOfflineData.put("crossingNewPole", String.valueOf(crossingNewPolePosition));
                                currentOfflineData.put("farmerNewPole", String.valueOf(farmerNewPolePosition));
                                currentOfflineData.put("hindrance_type", String.valueOf(hindranceTypeIndex + 1));

                                if (hindranceTypeIndex == 0) {
                                    currentOfflineData.put("new_pole_type", selectedNewPoleRadio.getText().toString());
                                    currentOfflineData.put("no_of_poles", newPoleCountEdit.getText().toString());
                                    currentOfflineData.put("newpole_reason", newPoleReasonEdit.getText().toString());
                                    // Offline, the photo is stored as the string form of imageUri,
                                    // which points to the file the camera wrote, instead of as
                                    // JPEG bytes.
                                    currentOfflineData.put("new_pole_image", imageUri.toString());
                                } else if (hindranceTypeIndex == 1) {
                                    currentOfflineData.put("farmer_newpole", farmerNewPole);

                                    if (farmerNewPolePosition == 0) {
                                        currentOfflineData.put("farmer_newpole_count", farmerPolesEdit.getText().toString());
                                    }

                                    currentOfflineData.put("farmer_reason", farmersReasonEdit.getText().toString());
                                    currentOfflineData.put("farmer_image", imageUri.toString());
                                } else if (hindranceTypeIndex == 2) {
                                    currentOfflineData.put("crossing_new_pole", crossingNewPole);

                                    if (crossingNewPolePosition == 0) {
                                        currentOfflineData.put("crossing_poles", crossingPolesEdit.getText().toString());
                                    }

                                    currentOfflineData.put("crossing_type", crossingType);
                                    currentOfflineData.put("crossing_reason", crossingReasonEdit.getText().toString());
                                    currentOfflineData.put("crossing_image", imageUri.toString());
                                } else {
                                    currentOfflineData.put("other_image", imageUri.toString());
                                    currentOfflineData.put("other_reason", otherReasonEdit.getText().toString());
                                }

                                if (useManualLocation) {
                                    currentOfflineData.put("latitude", galleryLatEdit.getText().toString());
                                    currentOfflineData.put("longitude", galleryLngEdit.getText().toString());
                                } else {
                                    currentOfflineData.put("latitude", latitude + "");
                                    currentOfflineData.put("longitude", longitude + "");
                                }

                                currentOfflineData.put("create_time", AppUtils.getCurrentDateTime());

                                offlineData.add(currentOfflineData);

                                offlineEdt.putString("hindranceOfflineData", converter.toJson(offlineData));

                                // commit writes synchronously, so the queue is saved before finish
                                // closes the screen.
                                offlineEdt.commit();

                                Toast.makeText(getApplicationContext(), "Record submitted locally successfully", Toast.LENGTH_SHORT).show();

                                finish();
                            }
                        });
                    }
                }
            }
        });

        // All four photo areas behave the same. If every permission in requiredPermissions is
        // granted, the camera opens; otherwise the missing ones are requested and the tap does
        // nothing more.
        newPoleLocationPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensurePermissions()) {
                    openCamera();
                }
            }
        });

        otherPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensurePermissions()) {
                    openCamera();
                }
            }
        });

        crossingPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensurePermissions()) {
                    openCamera();
                }
            }
        });

        farmersPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensurePermissions()) {
                    openCamera();
                }
            }
        });
    }

    /**
     * The bounds are inclusive: (90, -180) passes, (90.5, 0) fails on latitude and (0, 181) fails
     * on longitude.
     */
    public boolean isValidCoordinate(double lat, double lng) {
        if (lat < -90 || lat > 90)
            return false;
        if (lng < -180 || lng > 180)
            return false;
        return true;
    }

    /**
     * File URI of the latest capture target. createImageFile sets it, and onActivityResult and the
     * offline queue read it.
     */
    private Uri imageUri;
    /**
     * Positions of the farmer and crossing new-pole spinners. A value of 0 means Yes, which
     * requires a pole count and sends it.
     */
    private int farmerNewPolePosition;
    private int crossingNewPolePosition;

    /**
     * Creates a file, points the capture intent's output at it and starts the camera with code 101
     * for onActivityResult. From Nougat on, the file is shared through the FileProvider authority
     * named here, because a plain file URI cannot be handed to another app there; earlier versions
     * pass the file URI. Any failure is logged and no camera starts.
     */
    public void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File imageFile = createImageFile();

            // mkdirs returns false when the folder already exists, so the logged flag only reports
            // whether this call created it.
            boolean isDirectoryCreated = imageFile.getParentFile().mkdirs();

            Log.d("", "openCamera: isDirectoryCreated: " + isDirectoryCreated);

            Uri outputUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                outputUri = FileProvider.getUriForFile(getApplicationContext(), "com.renrolio.optclproject", imageFile);
            } else {
                outputUri = Uri.fromFile(imageFile);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

            startActivityForResult(intent, 101);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is JPEG_ plus a timestamp to the second plus a suffix that createTempFile
     * generates, in the app's external Pictures folder, so two captures in the same second still
     * get different files. It sets imageUri as a side effect and returns null if creation fails.
     */
    private File createImageFile() {
        File image = null;

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            imageUri = Uri.fromFile(image);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    /**
     * A cancelled capture leaves the previous photo and preview unchanged. With EXTRA_OUTPUT the
     * image is written to the target file, so it is decoded from imageUri rather than from the
     * returned intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 101 && resultCode == RESULT_OK) {
            locationPhoto = decodeBitmapFromUri(imageUri);

            if (locationPhoto != null) {
                // The photo is shown in the preview of the type active now, where index 3 is
                // Other.
                if (hindranceTypeIndex == 0) {
                    newPoleLocationPhotoDefault.setVisibility(View.GONE);
                    newPoleLocationPhoto.setVisibility(View.VISIBLE);
                    newPoleLocationPhoto.setImageBitmap(locationPhoto);
                } else if (hindranceTypeIndex == 1) {
                    farmersPhotoDefault.setVisibility(View.GONE);
                    farmersPhoto.setVisibility(View.VISIBLE);
                    farmersPhoto.setImageBitmap(locationPhoto);
                } else if (hindranceTypeIndex == 2) {
                    crossingPhotoDefault.setVisibility(View.GONE);
                    crossingPhoto.setVisibility(View.VISIBLE);
                    crossingPhoto.setImageBitmap(locationPhoto);
                } else if (hindranceTypeIndex == 3) {
                    otherPhotoDefault.setVisibility(View.GONE);
                    otherPhoto.setVisibility(View.VISIBLE);
                    otherPhoto.setImageBitmap(locationPhoto);
                }
            }
        }
    }

    /**
     * inSampleSize 8 keeps one pixel in eight along each side, so a 4000 by 3000 capture decodes
     * to 500 by 375, about 1/64 of the memory. It returns null if the file cannot be opened or
     * decoded.
     */
    private Bitmap decodeBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            assetFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns the given permissions that are not yet granted, in their original order; an empty
     * result means there is nothing to request.
     */
    private ArrayList<String> filterUngrantedPermissions(ArrayList<String> array) {
        ArrayList<String> requestable = new ArrayList<>();

        for (String permission : array) {
            if (!isPermissionGranted(permission)) {
                requestable.add(permission);
            }
        }

        return requestable;
    }

    /**
     * Before Marshmallow, permissions are granted at install, so every permission counts as
     * granted there.
     */
    private boolean isPermissionGranted(String permission) {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
                ((checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Checks the four permissions in requiredPermissions and requests the missing ones with code
     * 2. It returns true only when none are missing. onRequestPermissionsResult reacts only to
     * code 1011, so after granting, the user taps the photo area again to open the camera.
     */
    private boolean ensurePermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }

        if (!permissions.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 2);
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The location client connects here, on every resume, as onPause disconnects it. The
        // callback onConnected(Bundle) then starts the updates.
        if (this.googleApiClient != null) {
            this.googleApiClient.connect();
        }
    }

    /**
     * Updates are removed before the disconnect, and both steps run only while the client is
     * connected.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (this.googleApiClient != null && this.googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
            this.googleApiClient.disconnect();
        }
    }

    /**
     * One handler serves all six spinners and switches on the view id. Each case skips its first
     * callback through its Initialized flag.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_hindrance_district: {
                if (this.districtInitialized) {
                    // The district id is found by a name match that ignores case; when several
                    // districts share a name, the last one wins.
                    this.selectedDistrict = this.districtSpinner.getSelectedItem().toString();

                    for (int i = 0; i < districts.size(); i++) {
                        if (districts.get(i).get("name").equalsIgnoreCase(selectedDistrict)) {
                            districtId = districts.get(i).get("id");
                        }
                    }

                    // Choosing the hint does not rebuild the mandal list.
                    if (selectedDistrict != null && !selectedDistrict.equalsIgnoreCase("Please select " +
                            "district")) {
                        Gson parser = new Gson();
                        String mandalsString = prefs.getString("mandals", null);
                        Type mandalsType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType();
                        mandals = mandalsString != null ? parser.fromJson(mandalsString, mandalsType) : new
                                ArrayList<HashMap<String, String>>();
                        ArrayList<String> mandalsList = new ArrayList<>();

                        // Keeps only mandals whose districtId equals the chosen id, ignoring case;
                        // entries without a districtId are left out.
                        for (int i = 0; i < mandals.size(); i++) {
                            if(mandals.get(i).get("districtId") != null &&
                                    mandals.get(i).get("districtId").equalsIgnoreCase(districtId)) {
                                mandalsList.add(mandals.get(i).get("name"));
                            }
                        }

                        mandalsList.add("Please select mandal");
                        final int mandalcount = mandalsList.size() - 1;
                        String[] mandalsArray = mandalsList.toArray(new String[mandalsList.size()]);

                        ArrayAdapter<String> mandalsAdapter = new ArrayAdapter<String>(this,
                                android.R.layout.simple_spinner_item, mandalsArray) {
                            @Override
                            public int getCount() {
                                return (mandalcount);
                            }
                        };
                        mandalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Because of this new adapter and its hint selection, the user has to
                        // choose a mandal again after every district change before submit can
                        // pass.
                        mandalSpinner.setAdapter(mandalsAdapter);
                        mandalSpinner.setSelection(mandalcount);
                    }
                } else {
                    this.districtInitialized = true;
                }

                break;
            }

            case R.id.sp_hindrance_mandal: {
                if (this.mandalInitialized) {
                    try {
                        this.selectedMandal = mandalSpinner.getSelectedItem().toString();

                        // The mandal id comes from the "mandalId" key, while the district id
                        // comes from "id". Only the chosen district's mandals count, and the hint
                        // that a new district selects matches none, so the id is then null. The
                        // link picked before belongs to the earlier mandal and is cleared.
                        mandalId = null;
                        linkId = null;
                        for (int i = 0; i < mandals.size(); i++) {
                            if (mandals.get(i).get("name").equalsIgnoreCase(selectedMandal)
                                    && districtId != null && districtId.equalsIgnoreCase(mandals.get(i).get("districtId"))) {
                                mandalId = mandals.get(i).get("mandalId");
                            }
                        }

                        // These are new lists, not cleared ones, and the link click handler reads
                        // them, so it resolves only links of this mandal.
                        linkIds = new ArrayList<>();
                        linkNames = new ArrayList<>();

                        ArrayList<String> linkNamesTemp = new ArrayList<>();

                        for (int i = 0; i < links.size(); i++) {
                            // A link belongs to the mandal whose id equals its value. With
                            // mandalId null no link matches and the suggestions are empty.
                            if(links.get(i).getValue() != null &&
                                    links.get(i).getValue().equalsIgnoreCase(mandalId)) {
                                linkNamesTemp.add(links.get(i).getHint());
                                linkIds.add(links.get(i).getName());
                            }
                        }

                        linkNames.addAll(linkNamesTemp);

                        String[] linkArray = linkNamesTemp.toArray(new String[linkNamesTemp.size()]);
                        ArrayAdapter<String> linksAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, linkArray);
                        linkNameField.setThreshold(1);//will start working from first character
                        linkNameField.setAdapter(linksAdapter);//setting the adapter data into the AutoCompleteTextView
                        linkNameField.setTextColor(Color.BLACK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    this.mandalInitialized = true;
                }

                break;
            }

            case R.id.sp_hindrance_type: {
                if (this.hindranceTypeInitialized) {
                    this.hindranceType = hindranceTypeSpinner.getSelectedItem().toString();
                    hindranceTypeIndex = hindranceTypeSpinner.getSelectedItemPosition();

                    // The positions map to sections: 0 New Pole, 1 Farmer, 3 Other, and the
                    // remaining case, position 2, shows Crossing. Text entered in a hidden section
                    // is kept.
                    if (hindranceTypeIndex == 0) {
                        newPoleDataLayout.setVisibility(View.VISIBLE);
                        farmersDataLayout.setVisibility(View.GONE);
                        crossingDataLayout.setVisibility(View.GONE);
                        otherDataLayout.setVisibility(View.GONE);
                    } else if (hindranceTypeIndex == 1) {
                        newPoleDataLayout.setVisibility(View.GONE);
                        farmersDataLayout.setVisibility(View.VISIBLE);
                        crossingDataLayout.setVisibility(View.GONE);
                        otherDataLayout.setVisibility(View.GONE);
                    } else if (hindranceTypeIndex == 3) {
                        newPoleDataLayout.setVisibility(View.GONE);
                        farmersDataLayout.setVisibility(View.GONE);
                        crossingDataLayout.setVisibility(View.GONE);
                        otherDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        newPoleDataLayout.setVisibility(View.GONE);
                        farmersDataLayout.setVisibility(View.GONE);
                        crossingDataLayout.setVisibility(View.VISIBLE);
                        otherDataLayout.setVisibility(View.GONE);
                    }
                } else {
                    this.hindranceTypeInitialized = true;
                }

                break;
            }

            case R.id.sp_farmer_new_pole: {
                if (this.farmerNewPoleInitialized) {
                    farmerNewPole = farmerNewPoleSpinner.getSelectedItem().toString();
                    farmerNewPolePosition = farmerNewPoleSpinner.getSelectedItemPosition();

                    // Yes at position 0 reveals the pole count field. No hides it, and its text is
                    // then neither checked nor sent.
                    if (farmerNewPolePosition == 0) {
                        farmerHowManyPolesLayout.setVisibility(View.VISIBLE);
                    } else {
                        farmerHowManyPolesLayout.setVisibility(View.GONE);
                    }
                } else {
                    this.farmerNewPoleInitialized = true;
                }

                break;
            }

            case R.id.sp_crossing_new_pole: {
                if (this.crossingNewPoleInitialized) {
                    crossingNewPole = crossingNewPoleSpinner.getSelectedItem().toString();
                    crossingNewPolePosition = crossingNewPoleSpinner.getSelectedItemPosition();

                    if (crossingNewPolePosition == 0) {
                        crossingHowManyPolesLayout.setVisibility(View.VISIBLE);
                    } else {
                        crossingHowManyPolesLayout.setVisibility(View.GONE);
                    }
                } else {
                    this.crossingNewPoleInitialized = true;
                }

                break;
            }

            case R.id.sp_crossing_type: {
                if (this.crossingTypeInitialized) {
                    this.crossingType = crossingTypeSpinner.getSelectedItem().toString();

                    // Any crossing type reveals the reason field, and it stays visible afterwards.
                    crossingTypeReasonLayout.setVisibility(View.VISIBLE);
                } else {
                    this.crossingTypeInitialized = true;
                }

                break;
            }
        }
    }

    /**
     * Each fix overwrites latitude and longitude and refreshes the displayed line. A manual entry
     * is unaffected, because submit then reads the typed fields.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            latLngText.setText("Latitude:" + location.getLatitude() + " Logitude:" + location.getLongitude());
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The up arrow in the action bar acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for high-accuracy fixes every 5 seconds, and no faster, delivered to onLocationChanged.
     * The permission check here only shows a warning toast; onConnected has already returned early
     * when both location permissions are missing.
     */
    private void startLocationUpdates() {
        this.locationRequest = new LocationRequest();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setInterval(5000L);
        this.locationRequest.setFastestInterval(5000L);

        try {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.locationRequest, this);
    }

    /**
     * Runs after each connect, whether from onResume or from a granted 1011 result. It needs fine
     * or coarse location, and the last known location, if there is one, sets the coordinates
     * before updates begin.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
        if (this.lastLocation != null) {
            this.latitude = this.lastLocation.getLatitude();
            this.longitude = this.lastLocation.getLongitude();
        }

        startLocationUpdates();
    }

    /**
     * Suspension and failure are ignored here; the next onResume connects again.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Handles only code 1011, the location request from onCreate. Entries of missingPermissions
     * still denied go into pendingPermissions. If a rationale is due for the first one, a dialog
     * explains and requests them again with the same code, so this runs again. When all are
     * granted, the client connects, which leads to onConnected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1011) {
            pendingPermissions.clear();

            for (String permission : this.missingPermissions) {
                if (!isPermissionGranted(permission)) {
                    this.pendingPermissions.add(permission);
                }
            }

            if (pendingPermissions.size() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When no rationale is due, no dialog is shown and nothing further is
                    // requested.
                    if (shouldShowRequestPermissionRationale(pendingPermissions.get(0))) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("These " +
                                "permissions are mandatory to get your location. You need to allow them.").setPositiveButton("OK", new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(pendingPermissions.toArray(new
                                                    String[pendingPermissions.size()]), 1011);
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .create();

                        alertDialog.show();
                    }
                }
            } else {
                if (googleApiClient != null) {
                    googleApiClient.connect();
                }
            }
        }
    }
}
