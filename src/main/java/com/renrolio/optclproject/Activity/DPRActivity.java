/*
 * Collects a district pole report from six linked spinners, two radio groups and five text fields,
 * then either posts the report or queues it on the device. onCreate fills every spinner from a
 * JSON list kept in default shared preferences and adds a trailing hint. Each choice in
 * onItemSelected turns the chosen name into an id and refills the next spinner in the chain, which
 * runs district, mandal, district incharge, zonal incharge, supervisor. The vendor spinner is
 * refilled when a supervisor is chosen. The selected texts and ids are fields shared by the
 * listener and the send handler, which checks them before building the record. With a network the
 * record goes to the "dpr" endpoint; without one it is appended to a JSON list stored under
 * "districtPoleReportOfflineData".
 */
package com.renrolio.optclproject.Activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-selected listener for all six spinners, so onItemSelected tells them apart by
 * the adapter view's id.
 */
public class DPRActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Each adapter holds the names plus a trailing hint string, which the adapter's count hides
     * from the dropdown.
     */
    private Spinner districtSpinner,districtInchargeSpinner,zonalInchargeSpinner,supervisorSpinner,mandalSpinner,vendorSpinner;

    /**
     * Parsed lookup lists, each entry a map with a "name" key and id keys. The listener reloads
     * five of them (all but districts) from preferences when it refills a spinner, so they keep
     * the full stored list and not only the names shown.
     */
    ArrayList<HashMap<String,String>> districts,mandals,districtIncharges,zonalIncharges,supervisors,vendors;
    /**
     * Text of each spinner's current item as last reported to onItemSelected. It stays null until
     * that spinner's first callback and can hold the hint text.
     */
    private String selectedDistrict = null;
    private  String selectedMandal = null;
    private String selectedDistrictIncharge = null;
    private String selectedZonalIncharge = null;
    private String selectedSupervisor = null;
    private String selectedVendor = null;

    private Button sendButton;
    /**
     * The checked buttons are looked up at send time, and their labels are the values sent for
     * clamping and cable-laying details.
     */
    private RadioGroup clampingDetailsGroup,cableLayingDetailsGroup;
    private RadioButton clampingDetailsButton,cableLayingDetailsButton;
    /**
     * Default shared preferences, which supply the lookup lists and "userId" and also hold the
     * offline queue.
     */
    SharedPreferences preferences;
    private TextView tvRequiredFields;
    private ScrollView scrollView;
    private EditText teamCode, noOfHelpers, clampInstalled;
    private EditText cableLayingNoOfHelpers, cableLayed;

    /**
     * Ids resolved from the selected names in onItemSelected. districtId is never cleared, so it
     * keeps its last match. The others are reset to null on each selection and stay null when the
     * hint or a name with no match is chosen.
     */
    String districtId = null,mandalId = null,
            districtInchargeId = null,
            zonalInchargeId = null,supervisorId = null,vendorId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_dpr);
        getSupportActionBar().setTitle("District Pole Report");
        // The Up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(DPRActivity.this);

        //initialisation
        sendButton = findViewById(R.id.btn_dpr_send);
        clampingDetailsGroup = findViewById(R.id.rg_clamping_details);
        cableLayingDetailsGroup = findViewById(R.id.rg_cable_laying_details);
        districtSpinner = findViewById(R.id.sp_dpr_district);
        districtInchargeSpinner = findViewById(R.id.sp_dpr_district_incharge);
        zonalInchargeSpinner = findViewById(R.id.sp_dpr_zonal_incharge);
        supervisorSpinner = findViewById(R.id.sp_dpr_supervisor);
        mandalSpinner = findViewById(R.id.sp_dpr_mandal);
        vendorSpinner = findViewById(R.id.sp_dpr_vendor);
        tvRequiredFields = findViewById(R.id.tv_dpr_required_fields);
        scrollView = findViewById(R.id.sv_dpr);
        teamCode = findViewById(R.id.et_dpr_team_code);
        noOfHelpers = findViewById(R.id.et_dpr_no_of_helpers);
        clampInstalled = findViewById(R.id.et_clamp_installed);
        cableLayingNoOfHelpers = findViewById(R.id.et_dpr_cable_laying_no_of_helpers);
        cableLayed = findViewById(R.id.et_dpr_cable_laying_cable_layed);

       /* Getting values from shared preferences and adding them to arrays and populating in spinner */

        List<String> spinnerList = new ArrayList<>();
        // One Gson instance parses all six stored lists.
        Gson converter = new Gson();
        // A missing key gives null, and the line below then falls back to an empty list.
        String districtsString = preferences.getString("districts",null);
        //getting districts from shared preference
        Type districtsType = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
        districts = districtsString != null ? converter.fromJson(districtsString,districtsType) : new ArrayList<HashMap<String, String>>();
        for(int i=0;i<districts.size();i++) {
            // Only the "name" value is shown. Ids are later found by matching this name, not by
            // spinner position.
            spinnerList.add(districts.get(i).get("name"));
        }

        //populating districts
        spinnerList.add("Please select district");
        // The hint sits last, at index lastItem. Example: three districts give four strings and
        // lastItem is 3. getCount then reports 3, so the dropdown offers indexes 0 to 2, while the
        // selection at index 3 shows the hint.
        final int lastItem = spinnerList.size() - 1;
        String[] districtList = new String[spinnerList.size()];
        districtList = spinnerList.toArray(districtList);
        // The anonymous subclass overrides only getCount and leaves all other adapter behaviour as
        // in ArrayAdapter.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, districtList) {
            // With no stored districts the array holds only the hint and lastItem is 0, so the
            // adapter reports no items.
            @Override
            public int getCount() {
                return (lastItem); // Truncate the list that hint can't be selected
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(dataAdapter);
        // Starting on the hint index means no real district counts as chosen until the user picks
        // one.
        districtSpinner.setSelection(lastItem);

        //getting mandals from shared preference

        spinnerList = new ArrayList<>();
        // All mandals are listed at first, unfiltered. Choosing a district replaces this adapter
        // with that district's mandals only.
        String mandalsString = preferences.getString("mandals",null);
        mandals = mandalsString != null ? converter.fromJson(mandalsString,districtsType) : new ArrayList<HashMap<String, String>>();

        //populating mandals
        for(int i=0;i<mandals.size();i++) {
            spinnerList.add(mandals.get(i).get("name"));
        }
        spinnerList.add("Please select mandal");
        final int lastItemMandals = spinnerList.size() - 1;
        String[] mandalsList = new String[spinnerList.size()];
        mandalsList = spinnerList.toArray(mandalsList);
        ArrayAdapter<String> dataAdapterMandals = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mandalsList) {
            @Override
            public int getCount() {
                return (lastItemMandals); // Truncate the list that hint can't be selected
            }
        };
        dataAdapterMandals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mandalSpinner.setAdapter(dataAdapterMandals);
        mandalSpinner.setSelection(lastItemMandals);

        /*getting district incharges from shared preference*/

        spinnerList = new ArrayList<>();
        // District incharges also start unfiltered. They are narrowed to the district once a
        // mandal is picked while a district id is set.
        String districtInchargesString = preferences.getString("districtIncharges",null);
        districtIncharges = districtInchargesString != null ? converter.fromJson(districtInchargesString,districtsType) : new ArrayList<HashMap<String, String>>();

        //populating district incharges
        for(int i=0;i<districtIncharges.size();i++) {
            spinnerList.add(districtIncharges.get(i).get("name"));
        }
        spinnerList.add("Please select district incharge");
        final int lastItemDistrictIncharge = spinnerList.size() - 1;
        String[] districtIncharge = new String[spinnerList.size()];
        districtIncharge = spinnerList.toArray(districtIncharge);
        ArrayAdapter<String> dataAdapterDistrictIncharge = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, districtIncharge) {
            @Override
            public int getCount() {
                return (lastItemDistrictIncharge); // Truncate the list that hint can't be selected
            }
        };
        dataAdapterDistrictIncharge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtInchargeSpinner.setAdapter(dataAdapterDistrictIncharge);
        districtInchargeSpinner.setSelection(lastItemDistrictIncharge);

        /*getting zonal incharges from shared preference */

        spinnerList = new ArrayList<>();
        // Zonal incharges are narrowed later by both the district id and the district incharge id.
        String zonalInchargesString = preferences.getString("zonalIncharges", null);
        zonalIncharges = zonalInchargesString != null ? converter.fromJson(zonalInchargesString, districtsType) : new ArrayList<HashMap<String, String>>();

        //populating zonal incharges
        for (int i = 0; i < zonalIncharges.size(); i++) {
            spinnerList.add(zonalIncharges.get(i).get("name"));
        }
        spinnerList.add("Please select zonal incharge");
        final int lastItemZonalIncharge = spinnerList.size() - 1;
        String[] zonalIncharge = new String[spinnerList.size()];
        zonalIncharge = spinnerList.toArray(zonalIncharge);
        ArrayAdapter<String> dataAdapterZonalIncharge = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, zonalIncharge) {
            @Override
            public int getCount() {
                return (lastItemZonalIncharge); // Truncate the list that hint can't be selected
            }
        };
        dataAdapterZonalIncharge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zonalInchargeSpinner.setAdapter(dataAdapterZonalIncharge);
        zonalInchargeSpinner.setSelection(lastItemZonalIncharge);

        /* getting supervisors from shared preference */

        spinnerList = new ArrayList<>();
        // Supervisors are narrowed later by the district, district incharge and zonal incharge
        // ids.
        String supervisorsString = preferences.getString("supervisors", null);
        supervisors = supervisorsString != null ? converter.fromJson(supervisorsString, districtsType) : new ArrayList<HashMap<String, String>>();

        //populating supervisors
        for (int i = 0; i < supervisors.size(); i++) {
            spinnerList.add(supervisors.get(i).get("name"));
        }
        spinnerList.add("Please select supervisor");
        final int lastItemSupervisor = spinnerList.size() - 1;
        String[] supervisor = new String[spinnerList.size()];
        supervisor = spinnerList.toArray(supervisor);
        ArrayAdapter<String> dataAdapterSupervisor = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, supervisor) {
            @Override
            public int getCount() {
                return (lastItemSupervisor); // Truncate the list that hint can't be selected
            }
        };
        dataAdapterSupervisor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        supervisorSpinner.setAdapter(dataAdapterSupervisor);
        supervisorSpinner.setSelection(lastItemSupervisor);

        /* getting vendors from shared preferences */

        spinnerList = new ArrayList<>();
        // Vendors are narrowed later by district and mandal ids, in a refill that runs when a
        // supervisor is chosen.
        String vendorsString = preferences.getString("vendors", null);
        vendors = vendorsString != null ? converter.fromJson(vendorsString, districtsType) : new ArrayList<HashMap<String, String>>();

        //populating vendors
        for (int i = 0; i < vendors.size(); i++) {
            spinnerList.add(vendors.get(i).get("name"));
        }
        spinnerList.add("Please select vendor");
        final int lastItemVendor = spinnerList.size() - 1;
        String[] vendor = new String[spinnerList.size()];
        vendor = spinnerList.toArray(vendor);
        ArrayAdapter<String> dataAdapterVendor = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, vendor) {
            @Override
            public int getCount() {
                return (lastItemVendor); // Truncate the list that hint can't be selected
            }
        };
        dataAdapterVendor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vendorSpinner.setAdapter(dataAdapterVendor);
        vendorSpinner.setSelection(lastItemVendor);

        // Listeners are attached only after each spinner has been set to its hint.
        districtSpinner.setOnItemSelectedListener(this);
        mandalSpinner.setOnItemSelectedListener(this);
        districtInchargeSpinner.setOnItemSelectedListener(this);
        zonalInchargeSpinner.setOnItemSelectedListener(this);
        supervisorSpinner.setOnItemSelectedListener(this);
        vendorSpinner.setOnItemSelectedListener(this);

        // Send checks the form first, then takes one of two paths depending on connectivity. Both
        // paths read the same ids, text fields and radio labels.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Of all the spinner texts, only the district is compared against its hint string.
                // Each other spinner counts as filled once its id is resolved, which its hint never
                // is, and each radio group needs a checked button.
                if(selectedDistrict!=null &&  !selectedDistrict.equalsIgnoreCase("Please select district") &&
                        selectedMandal!=null &&  selectedDistrictIncharge!=null && selectedZonalIncharge!=null &&
                        selectedSupervisor!=null && selectedVendor!=null &&
                        mandalId!=null && districtInchargeId!=null && zonalInchargeId!=null && supervisorId!=null && vendorId!=null &&
                        clampingDetailsGroup.getCheckedRadioButtonId()!=-1 && cableLayingDetailsGroup.getCheckedRadioButtonId()!=-1) {

                    // Both groups have a checked button here, whose text both request branches
                    // below read.
                    try {
                        int clampingDetailsButtonId = clampingDetailsGroup.getCheckedRadioButtonId();
                        int cableLayingDetailsButtonId = cableLayingDetailsGroup.getCheckedRadioButtonId();
                        // findViewById turns the checked ids into the RadioButtons whose text is
                        // sent. The fields keep the last buttons looked up.
                        clampingDetailsButton = findViewById(clampingDetailsButtonId);
                        cableLayingDetailsButton = findViewById(cableLayingDetailsButtonId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The connectivity check decides at send time whether the record is posted now
                    // or queued in preferences.
                    if(AppUtils.hasActiveNetwork(getApplicationContext())){
                        // The dialog is dismissed in each branch of the result callback, including
                        // a JSON parse failure.
                        final ProgressDialog progressDialog = new ProgressDialog(DPRActivity.this, R.style.AppTheme_Dark_Dialog);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.show();
                        HashMap<String, String> params = new HashMap<>();
                        // user_id comes from the stored "userId" and is null if that key was never
                        // written.
                        params.put("user_id", preferences.getString("userId", null));
                        // districtId is set whenever a district name matched. The check above
                        // tests the district text rather than this id.
                        params.put("district_id", districtId);
                        params.put("mandal_id", mandalId);
                        params.put("di_id", districtInchargeId);
                        params.put("zi_id", zonalInchargeId);
                        params.put("sid", supervisorId);
                        params.put("vid", vendorId);
                        // Text fields are sent as typed, with no check, so an empty field is sent
                        // as an empty string.
                        params.put("team_code", teamCode.getText().toString());
                        // The radio buttons' labels, not their ids, are sent as the detail values.
                        params.put("clamping_details", clampingDetailsButton.getText().toString());
                        params.put("no_of_helpers", noOfHelpers.getText().toString());
                        params.put("clamp_installed", clampInstalled.getText().toString());
                        params.put("cable_laying_details", cableLayingDetailsButton.getText().toString());
                        params.put("c_no_of_helpers", cableLayingNoOfHelpers.getText().toString());
                        params.put("cable_layed", cableLayed.getText().toString());

                        // The URL is the base_url string resource with "dpr" appended. The
                        // callback receives the raw response text.
                        ApiRequests.requestString(DPRActivity.this, 1, getResources().getString(R.string.base_url) + "dpr", params, new StringCallback() {
                            @Override
                            public void onResult(String result) {

                                try {
                                    // The response must be a JSON object with "status" and
                                    // "message". A missing key or non-JSON text throws
                                    // JSONException and lands in the catch, where no toast is
                                    // shown.
                                    JSONObject object = new JSONObject(result);
                                    // Status "1" means success: the server message is shown and
                                    // the form closes. Any other status shows the message and
                                    // keeps the form open with its values for another attempt.
                                    if (object.getString("status").equalsIgnoreCase("1")) {
                                        if(progressDialog !=null) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(),object.getString("message"),Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        if(progressDialog !=null) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    if(progressDialog !=null) {
                                        progressDialog.dismiss();
                                    }
                                    e.printStackTrace();
                                }

                            }
                        });
                    }else{

                        //saving offline data to shared preference
                        Gson converter = new Gson();
                        // Queued records are kept as one JSON array string. Each offline save
                        // reads it, appends one map and writes the whole array back.
                        String dprListString = preferences.getString("districtPoleReportOfflineData",null);
                        Type dprTypeList = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
                        // A missing key starts an empty queue, with the same list-of-maps type
                        // used for the lookups.
                        ArrayList<HashMap<String,String>> dprList = dprListString != null ? converter.fromJson(dprListString,dprTypeList) : new ArrayList<HashMap<String, String>>();

                        // Offline keys carry a "dpr_" prefix and differ from the online request
                        // keys, for example "dpr_d_incharge" versus "di_id".
                        HashMap<String,String> params = new HashMap<>();
                        SharedPreferences.Editor editor = preferences.edit();
                        params.put("user_id", preferences.getString("userId", null));
                        params.put("dpr_district_id", districtId);
                        params.put("dpr_mandal_id", mandalId);
                        params.put("dpr_d_incharge", districtInchargeId);
                        params.put("dpr_z_incharge", zonalInchargeId);
                        params.put("dpr_supervisor", supervisorId);
                        params.put("dpr_vendor", vendorId);
                        params.put("dpr_team_code", teamCode.getText().toString());
                        params.put("dpr_clamp_details", clampingDetailsButton.getText().toString());
                        params.put("dpr_clamp_details_no_of_helpers", noOfHelpers.getText().toString());
                        params.put("dpr_clamp_details_clamp_installed", clampInstalled.getText().toString());
                        params.put("dpr_cable_laying_details", cableLayingDetailsButton.getText().toString());
                        params.put("dpr_cable_laying_details_no_of_helpers", cableLayingNoOfHelpers.getText().toString());
                        params.put("dpr_cable_laying_details_cable_layed", cableLayed.getText().toString());

                        dprList.add(params);
                        editor.putString("districtPoleReportOfflineData",converter.toJson(dprList));
                        // commit writes synchronously, so the appended record is stored before
                        // finish closes the form.
                        editor.commit();
                        Toast.makeText(getApplicationContext(),"Record saved locally",Toast.LENGTH_SHORT).show();
                        finish();

                    }

                }else{
                    // The notice is shown here and is not hidden again by this code, even after a
                    // later valid send.
                    tvRequiredFields.setVisibility(View.VISIBLE);
                    // Scrolling is posted to the view's queue, so it runs after the layout pass
                    // that follows the visibility change.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Move the ScrollView to the top
                            scrollView.scrollTo(0, 0);
                            scrollView.pageScroll(View.FOCUS_UP);
                            // Make sure the ScrollView ends up at the top
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                }


            }
        });
    }

    /**
     * Called with the adapter view whose selection changed. Position and id are unused; the text
     * is read back through getSelectedItem.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Each case records the text and finds an id by name in the stored list. Every case except
        // the vendor then refills the next spinner with entries filtered by the ids already
        // chosen.
        switch (adapterView.getId()) {

            case R.id.sp_dpr_district:

                // getSelectedItem returns the String from the adapter's array, which can be the
                // hint.
                selectedDistrict = districtSpinner.getSelectedItem().toString();

                // Names match case-insensitively and the last match wins. districtId is not reset
                // first, so choosing the hint leaves the previous id in place.
                for(int j = 0;j<districts.size();j++) {

                    if (districts.get(j).get("name").equalsIgnoreCase(selectedDistrict)) {
                        districtId = districts.get(j).get("id");
                    }
                }

                // For the hint, the mandal spinner is left as it was.
                if(selectedDistrict!=null && !selectedDistrict.equalsIgnoreCase("Please select district")) {
                    //getting mandals from shared preference
                    Gson converter = new Gson();
                    String mandalsString = preferences.getString("mandals", null);
                    Type mandalsType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    // The stored mandals are reloaded, replacing the earlier list. The mandal id
                    // lookup then scans this full list and also checks the district id.
                    mandals = mandalsString != null ? converter.fromJson(mandalsString, mandalsType) : new ArrayList<HashMap<String, String>>();

                    //populating mandals of the selected district
                    final List<String> spinnerList = new ArrayList<>();

                    for (int j = 0; j < mandals.size(); j++) {
                        // Entries without "districtId" are skipped. Example: districtId "4" keeps
                        // only the mandals whose "districtId" is "4".
                        if (mandals.get(j).get("districtId") != null && mandals.get(j).get("districtId").equalsIgnoreCase(districtId)) {
                            spinnerList.add(mandals.get(j).get("name"));
                        }

                    }

                    spinnerList.add("Please select mandal");

                    final int lastItemMandals = spinnerList.size() - 1;
                    String[] mandalsList = new String[spinnerList.size()];
                    mandalsList = spinnerList.toArray(mandalsList);

                    // Same hidden-hint adapter as in onCreate, built over the filtered names.
                    ArrayAdapter<String> dataAdapterMandals = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, mandalsList) {
                        @Override
                        public int getCount() {
                            return (lastItemMandals); // Truncate the list that hint can't be selected
                        }
                    };
                    dataAdapterMandals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mandalSpinner.setAdapter(dataAdapterMandals);
                    // The refilled spinner is reset to its hint, so a mandal picked for an earlier
                    // district is no longer shown.
                    mandalSpinner.setSelection(lastItemMandals);
                }
                break;

            case R.id.sp_dpr_mandal:

                selectedMandal = mandalSpinner.getSelectedItem().toString();

                // The mandal id is read from the key "mandalId", while districts use "id". The
                // later vendor filter compares against this value. Only the chosen district's
                // mandal of this name counts, and the hint matches none, which leaves the id null.
                mandalId = null;
                for(int j = 0;j<mandals.size();j++) {
                    if (mandals.get(j).get("name").equalsIgnoreCase(selectedMandal)
                            && districtId != null && districtId.equalsIgnoreCase(mandals.get(j).get("districtId"))) {
                        mandalId = mandals.get(j).get("mandalId");
                    }
                }

                // Refilling needs a district id. Before any district has matched, the district
                // incharge spinner keeps its unfiltered list.
                if(districtId!=null) {
                    //getting district incharges from shared preference
                    Gson converter = new Gson();

                    Type districtsType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();

                    String districtInchargesString = preferences.getString("districtIncharges", null);
                    // The full list is reloaded, so the name lookup in the next case searches
                    // every district and not only the names shown.
                    districtIncharges = districtInchargesString != null ? converter.fromJson(districtInchargesString, districtsType) : new ArrayList<HashMap<String, String>>();

                    //populating district incharges
                    final List<String> spinnerList = new ArrayList<>();

                    //filtering district incharges according to district

                    for (int j = 0; j < districtIncharges.size(); j++) {
                        // Only district incharges whose "districtId" equals the chosen district id
                        // are listed.
                        if(districtIncharges.get(j).get("districtId")!=null && districtIncharges.get(j).get("districtId").equalsIgnoreCase(districtId)){
                            spinnerList.add(districtIncharges.get(j).get("name"));
                        }
                    }

                    spinnerList.add("Please select district incharge");
                    final int lastItemDistrictIncharge = spinnerList.size() - 1;
                    String[] districtIncharge = new String[spinnerList.size()];
                    districtIncharge = spinnerList.toArray(districtIncharge);
                    ArrayAdapter<String> dataAdapterDistrictIncharges = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, districtIncharge) {
                        @Override
                        public int getCount() {
                            return (lastItemDistrictIncharge); // Truncate the list that hint can't be selected
                        }
                    };
                    dataAdapterDistrictIncharges.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    districtInchargeSpinner.setAdapter(dataAdapterDistrictIncharges);
                    districtInchargeSpinner.setSelection(lastItemDistrictIncharge);
                }

                break;

            case R.id.sp_dpr_district_incharge:
                selectedDistrictIncharge = districtInchargeSpinner.getSelectedItem().toString();
                districtInchargeId = null;
                for(int j = 0; j<districtIncharges.size();j++){
                    if(districtIncharges.get(j).get("name").equalsIgnoreCase(selectedDistrictIncharge)){
                        // The id comes from "districtInchargeId". The loop scans the full list, so
                        // the same name in two districts resolves to the entry stored later.
                        districtInchargeId = districtIncharges.get(j).get("districtInchargeId");
                    }
                }
                if(districtId!=null) {
                    //getting zonal incharges from shared preference
                    Gson converter = new Gson();
                    Type zonalInchargesType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    String zonalInchargesString = preferences.getString("zonalIncharges", null);
                    zonalIncharges = zonalInchargesString != null ? converter.fromJson(zonalInchargesString, zonalInchargesType) : new ArrayList<HashMap<String, String>>();

                    //populating zonal incharges
                    List<String> spinnerList = new ArrayList<>();

                    //filtering zonal incharges according to the district and district incharge
                    for (int j = 0; j < zonalIncharges.size(); j++) {
                        // equalsIgnoreCase(null) is false, so if no district incharge id was
                        // resolved, only the hint remains in the list.
                        if (zonalIncharges.get(j).get("districtId") != null && zonalIncharges.get(j).get("districtId").equalsIgnoreCase(districtId) &&
                                zonalIncharges.get(j).get("districtInchargeId") != null && zonalIncharges.get(j).get("districtInchargeId").equalsIgnoreCase(districtInchargeId)) {
                            spinnerList.add(zonalIncharges.get(j).get("name"));
                        }
                    }
                    spinnerList.add("Please select zonal incharge");
                    final int lastItemZonalIncharge = spinnerList.size() - 1;
                    String[] zonalIncharge = new String[spinnerList.size()];
                    zonalIncharge = spinnerList.toArray(zonalIncharge);
                    ArrayAdapter<String> dataAdapterZonalIncharges = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, zonalIncharge) {
                        @Override
                        public int getCount() {
                            return (lastItemZonalIncharge); // Truncate the list that hint can't be selected
                        }
                    };
                    dataAdapterZonalIncharges.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    zonalInchargeSpinner.setAdapter(dataAdapterZonalIncharges);
                    zonalInchargeSpinner.setSelection(lastItemZonalIncharge);
                }
                break;

                    case R.id.sp_dpr_zonal_incharge:
                        selectedZonalIncharge = zonalInchargeSpinner.getSelectedItem().toString();
                        zonalInchargeId = null;
                        for(int j = 0; j<zonalIncharges.size();j++){
                            if(zonalIncharges.get(j).get("name").equalsIgnoreCase(selectedZonalIncharge)){
                                // The id comes from "zonalInchargeId". The hint matches no name,
                                // which leaves the id null.
                                zonalInchargeId = zonalIncharges.get(j).get("zonalInchargeId");
                            }
                        }
                        if(districtId!=null) {
                            //getting supervisors from shared preference
                            Gson converter = new Gson();

                            Type supervisorsType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();

                            String supervisorsString = preferences.getString("supervisors", null);
                            supervisors = supervisorsString != null ? converter.fromJson(supervisorsString, supervisorsType) : new ArrayList<HashMap<String, String>>();

                            //populating supervisors
                            List<String> spinnerList = new ArrayList<>();

                            //filtering supervisors according to district,district incharge,zonal incharge
                            for (int j = 0; j < supervisors.size(); j++) {

                                // All three ids must match, and a null zonalInchargeId matches
                                // nothing, which leaves only the hint.
                                if (supervisors.get(j).get("districtId")  != null &&
                                                supervisors.get(j).get("districtId").equalsIgnoreCase(districtId) &&
                                                supervisors.get(j).get("districtInchargeId")  != null &&
                                                supervisors.get(j).get("districtInchargeId").equalsIgnoreCase(districtInchargeId) &&
                                                supervisors.get(j).get("zonalInchargeId")  != null &&
                                                supervisors.get(j).get("zonalInchargeId").equalsIgnoreCase(zonalInchargeId)
                                        ) {

                                    spinnerList.add(supervisors.get(j).get("name"));

                                }
                            }
                            spinnerList.add("Please select supervisor");
                            final int lastItemSupervisor = spinnerList.size() - 1;
                            String[] supervisor = new String[spinnerList.size()];
                            supervisor = spinnerList.toArray(supervisor);
                            ArrayAdapter<String> dataAdapterSupervisor = new ArrayAdapter<String>(this,
                                    android.R.layout.simple_spinner_item, supervisor) {
                                @Override
                                public int getCount() {
                                    return (lastItemSupervisor); // Truncate the list that hint can't be selected
                                }
                            };
                            dataAdapterSupervisor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            supervisorSpinner.setAdapter(dataAdapterSupervisor);
                            supervisorSpinner.setSelection(lastItemSupervisor);
                        }
                        break;

                    case R.id.sp_dpr_supervisor:
                        selectedSupervisor = supervisorSpinner.getSelectedItem().toString();
                        supervisorId = null;
                        for(int j = 0; j<supervisors.size();j++){
                            if(supervisors.get(j).get("name").equalsIgnoreCase(selectedSupervisor)){
                                // The id comes from "supervisorId", looked up by name across the
                                // full stored list.
                                supervisorId = supervisors.get(j).get("supervisorId");
                            }
                        }

                        if(districtId!=null) {
                            //getting vendors from shared preference
                            Gson converter = new Gson();

                            Type vendorsType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();

                            String vendorsString = preferences.getString("vendors", null);
                            vendors = vendorsString != null ? converter.fromJson(vendorsString, vendorsType) : new ArrayList<HashMap<String, String>>();

                            //populating vendors
                            List<String> spinnerList = new ArrayList<>();
                            //filtering vendors according to district and mandal
                            for (int j = 0; j < vendors.size(); j++) {
                                // Vendors are filtered by district and mandal only; choosing a
                                // supervisor just triggers the refill. A null mandalId matches
                                // nothing, so only the hint remains.
                                if (vendors.get(j).get("districtId") != null &&
                                        vendors.get(j).get("districtId").equalsIgnoreCase(districtId) &&
                                        vendors.get(j).get("mandalId") != null
                                        && vendors.get(j).get("mandalId").equalsIgnoreCase(mandalId)) {

                                    spinnerList.add(vendors.get(j).get("name"));
                                }

                            }

                            spinnerList.add("Please select vendor");
                            final int lastItemVendor = spinnerList.size() - 1;
                            String[] vendor = new String[spinnerList.size()];
                            vendor = spinnerList.toArray(vendor);
                            ArrayAdapter<String> dataAdapterVendor = new ArrayAdapter<String>(this,
                                    android.R.layout.simple_spinner_item, vendor) {
                                @Override
                                public int getCount() {
                                    return (lastItemVendor); // Truncate the list that hint can't be selected
                                }
                            };
                            dataAdapterVendor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            vendorSpinner.setAdapter(dataAdapterVendor);
                            vendorSpinner.setSelection(lastItemVendor);
                        }
                        break;

                    case R.id.sp_dpr_vendor:
                        selectedVendor = vendorSpinner.getSelectedItem().toString();
                        vendorId = null;
                        for(int j = 0; j<vendors.size();j++){
                            if(vendors.get(j).get("name").equalsIgnoreCase(selectedVendor)){
                                // The id comes from "vendorsId". Nothing further is refilled after
                                // a vendor is chosen.
                                vendorId = vendors.get(j).get("vendorsId");
                            }
                        }
                        break;
        }
    }

    /**
     * Does nothing, so the selected fields keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar Up arrow (android.R.id.home) acts as Back and reports the event handled.
        // Other items go to the default handling.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

}
