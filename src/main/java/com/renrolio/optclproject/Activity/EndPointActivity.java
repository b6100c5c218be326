/*
 * Edits one stored node record by collecting an end node and its assignment details, then
 * rewriting that record in a JSON list kept in the default shared preferences. onCreate reads the
 * record id from the launching intent, fills eight spinners from fixed lists that each end in a
 * hint entry, and registers the activity as their shared selection listener. onItemSelected copies
 * each spinner's current text into a field. The send button's handler checks those fields,
 * replaces the matching entry and finishes. When the node type at position 2 is chosen, a text
 * field replaces the node-name spinner as the source of the name.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.renrolio.optclproject.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One listener, this activity, serves all eight spinners, and onItemSelected tells them apart by
 * the parent view's id, so each spinner must keep the id the switch expects.
 */
public class EndPointActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private ScrollView scrollView;
    private TextView requiredFieldsText;
    private Button sendButton;
    private EditText teamCodeEditText;
    private EditText endNodeNameEditText;
    private Spinner nodeTypeSpinner;
    private Spinner supervisorSpinner;
    private Spinner mandalSpinner;
    private Spinner nodeNameSpinner;
    private Spinner districtSpinner;
    private Spinner districtInchargeSpinner;
    private Spinner zonalInchargeSpinner;
    private Spinner vendorSpinner;

    /**
     * Each String field below holds the text of its spinner's latest reported selection and stays
     * null until that spinner reports one; the send handler treats null as not filled in.
     */
    private String endNodeType = null;
    /**
     * Index of the chosen node type: 0 to 2 are real types and 3 is the hint, and only 2 switches
     * the name input to the text field.
     */
    private int nodeTypePosition = 0;
    private String nodeName = null;
    private String district = null;
    private String mandal = null;
    private String vendor = null;
    private String supervisor = null;
    private String zonalIncharge = null;
    private String districtIncharge = null;
    /**
     * Record id from the intent, 0 when the extra is absent; its decimal string is the key matched
     * against each stored entry's "id".
     */
    private int dataId = 0;

    @Override
    public void onBackPressed() {
        startActivity(new Intent(EndPointActivity.this,PoleOptclActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, although the form contains two
        // text fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_end_point);

        getSupportActionBar().setTitle("End Point");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        dataId = intent.getIntExtra("id",0);

        scrollView = (ScrollView) findViewById(R.id.sv_end_point);
        requiredFieldsText = (TextView) findViewById(R.id.tv_end_point_required_fields);
        teamCodeEditText = (EditText) findViewById(R.id.et_end_team_code);
        endNodeNameEditText = (EditText) findViewById(R.id.et_end_node_name);
        sendButton = (Button) findViewById(R.id.btn_end_point_send);
        nodeTypeSpinner = (Spinner) findViewById(R.id.sp_end_point_node_type);
        nodeNameSpinner = (Spinner) findViewById(R.id.sp_end_point_node_name);
        districtSpinner = (Spinner) findViewById(R.id.sp_end_point_district);
        districtInchargeSpinner = (Spinner) findViewById(R.id.sp_end_point_district_incharge);
        zonalInchargeSpinner = (Spinner) findViewById(R.id.sp_end_point_zonal_incharge);
        supervisorSpinner = (Spinner) findViewById(R.id.sp_end_point_supervisor);
        mandalSpinner = (Spinner) findViewById(R.id.sp_end_point_mandal);
        vendorSpinner = (Spinner) findViewById(R.id.sp_end_point_vendor);

        // The last entry of each list is a hint: hidden from the dropdown but shown as the initial selection.
        ArrayList<String> nodeTypeStringList = new ArrayList<>();
        nodeTypeStringList.add("BSNL");
        nodeTypeStringList.add("GP");
        nodeTypeStringList.add("Tagging Point");
        nodeTypeStringList.add("Please select node type");
        // With four entries the count is 3, so the dropdown offers indices 0 to 2 while index 3,
        // the hint, still sits in the array.
        final int nodeTypeSpinnerCount = nodeTypeStringList.size()-1;
        String[] nodeTypeStringArray = nodeTypeStringList.toArray(new String[nodeTypeStringList.size()]);
        // Overriding getCount shortens what the dropdown lists but leaves the hint in the backing
        // array, which is why setSelection can still pick it.
        ArrayAdapter<String> nodeTypeSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,nodeTypeStringArray){
            @Override
            public int getCount() {
                return(nodeTypeSpinnerCount);
            }
        };
        nodeTypeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nodeTypeSpinner.setAdapter(nodeTypeSpinnerArrayAdapter);
        // Selecting index 3, equal to the shortened count, makes the hint the displayed value
        // before the user chooses anything.
        nodeTypeSpinner.setSelection(nodeTypeSpinnerCount);

        ArrayList<String> nodeNameStringList = new ArrayList<>();
        nodeNameStringList.add("hiramandalam");
        nodeNameStringList.add("Rangabhayalu");
        nodeNameStringList.add("BUNGAPUT");
        nodeNameStringList.add("Please select node name");
        final int nodeNameSpinnerCount = nodeNameStringList.size()-1;
        String[] nodeNameStringArray = nodeNameStringList.toArray(new String[nodeNameStringList.size()]);
        ArrayAdapter<String> nodeNameSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,nodeNameStringArray){
            @Override
            public int getCount() {
                return(nodeNameSpinnerCount);
            }
        };
        nodeNameSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nodeNameSpinner.setAdapter(nodeNameSpinnerArrayAdapter);
        nodeNameSpinner.setSelection(nodeNameSpinnerCount);

        ArrayList<String> districtStringList = new ArrayList<>();
        districtStringList.add("Srikakulam");
        districtStringList.add("vizianagaram");
        districtStringList.add("visakhapatnam");
        districtStringList.add("East Godavari");
        districtStringList.add("Please select district");
        // Five entries here, so the count is 4 and index 4 is the hint; every later list follows
        // the same size-minus-one rule.
        final int districtSpinnerCount = districtStringList.size()-1;
        String[] districtStringArray = districtStringList.toArray(new String[districtStringList.size()]);
        ArrayAdapter<String> districtSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,districtStringArray){
            @Override
            public int getCount() {
                return(districtSpinnerCount);
            }
        };
        districtSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(districtSpinnerArrayAdapter);
        districtSpinner.setSelection(districtSpinnerCount);

        ArrayList<String> districtInchargeStringList = new ArrayList<>();
        districtInchargeStringList.add("Alex");
        districtInchargeStringList.add("Blake");
        districtInchargeStringList.add("Casey");
        districtInchargeStringList.add("Drew");
        districtInchargeStringList.add("Please select district incharge");
        final int districtInchargeSpinnerCount = districtInchargeStringList.size()-1;
        String[] districtInchargeStringArray = districtInchargeStringList.toArray(new String[districtInchargeStringList.size()]);
        ArrayAdapter<String> districtInchargeSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,districtInchargeStringArray){
            @Override
            public int getCount() {
                return(districtInchargeSpinnerCount);
            }
        };
        districtInchargeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtInchargeSpinner.setAdapter(districtInchargeSpinnerArrayAdapter);
        districtInchargeSpinner.setSelection(districtInchargeSpinnerCount);

        ArrayList<String> zonalInchargeStringList = new ArrayList<>();
        zonalInchargeStringList.add("Ellis");
        zonalInchargeStringList.add("Finley");
        zonalInchargeStringList.add("Gray");
        zonalInchargeStringList.add("Harper");
        zonalInchargeStringList.add("Please select zonal incharge");
        final int zonalInchargeSpinnerCount = zonalInchargeStringList.size()-1;
        String[] zonalInchargeStringArray = zonalInchargeStringList.toArray(new String[zonalInchargeStringList.size()]);
        ArrayAdapter<String> zonalInchargeSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,zonalInchargeStringArray){
            @Override
            public int getCount() {
                return(zonalInchargeSpinnerCount);
            }
        };
        zonalInchargeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zonalInchargeSpinner.setAdapter(zonalInchargeSpinnerArrayAdapter);
        zonalInchargeSpinner.setSelection(zonalInchargeSpinnerCount);

        ArrayList<String> supervisorStringList = new ArrayList<>();
        supervisorStringList.add("Jordan");
        supervisorStringList.add("Kendall");
        supervisorStringList.add("Logan Reed");
        supervisorStringList.add("Morgan");
        supervisorStringList.add("Please select supervisor");
        final int supervisorSpinnerCount = supervisorStringList.size()-1;
        String[] supervisorStringArray = supervisorStringList.toArray(new String[supervisorStringList.size()]);
        ArrayAdapter<String> supervisorSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,supervisorStringArray){
            @Override
            public int getCount() {
                return(supervisorSpinnerCount);
            }
        };
        supervisorSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        supervisorSpinner.setAdapter(supervisorSpinnerArrayAdapter);
        supervisorSpinner.setSelection(supervisorSpinnerCount);

        ArrayList<String> mandalStringList = new ArrayList<>();
        mandalStringList.add("Amalapuram");
        mandalStringList.add("Alamuru");
        mandalStringList.add("Kirlampudi");
        mandalStringList.add("Nandigama");
        mandalStringList.add("Please select mandal");
        final int mandalSpinnerCount = mandalStringList.size()-1;
        String[] mandalStringArray = mandalStringList.toArray(new String[mandalStringList.size()]);
        ArrayAdapter<String> mandalSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,mandalStringArray){
            @Override
            public int getCount() {
                return(mandalSpinnerCount);
            }
        };
        mandalSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mandalSpinner.setAdapter(mandalSpinnerArrayAdapter);
        mandalSpinner.setSelection(mandalSpinnerCount);

        ArrayList<String> vendorStringList = new ArrayList<>();
        vendorStringList.add("OSS Technologies");
        vendorStringList.add("Vega infra");
        vendorStringList.add("R.K.Solution");
        vendorStringList.add("S.R.Agency");
        vendorStringList.add("Please select vendor");
        final int vendorSpinnerCount = vendorStringList.size()-1;
        String[] vendorStringArray = vendorStringList.toArray(new String[vendorStringList.size()]);
        ArrayAdapter<String> vendorSpinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,vendorStringArray){
            @Override
            public int getCount() {
                return(vendorSpinnerCount);
            }
        };
        vendorSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vendorSpinner.setAdapter(vendorSpinnerArrayAdapter);
        vendorSpinner.setSelection(vendorSpinnerCount);

        // Listeners are attached only after every adapter and initial selection is set, and each
        // callback writes into the fields the send handler reads.
        nodeTypeSpinner.setOnItemSelectedListener(this);
        nodeNameSpinner.setOnItemSelectedListener(this);
        districtSpinner.setOnItemSelectedListener(this);
        mandalSpinner.setOnItemSelectedListener(this);
        districtInchargeSpinner.setOnItemSelectedListener(this);
        zonalInchargeSpinner.setOnItemSelectedListener(this);
        supervisorSpinner.setOnItemSelectedListener(this);
        vendorSpinner.setOnItemSelectedListener(this);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newEndPointDialogNodeName;
                // Position 2 is the third list entry; for it the name is typed, and for any other
                // type it comes from the node-name spinner's reported value.
                if(nodeTypePosition == 2){
                    newEndPointDialogNodeName = endNodeNameEditText.getText().toString();
                }else{
                    newEndPointDialogNodeName = nodeName;
                }
                // Only the node name, node type, district and team code are checked against empty
                // or hint values, as the node name and type are stored. The other fields just need
                // to be non-null, which is true once their spinner has reported. The team code
                // gates saving but is never stored.
                if(newEndPointDialogNodeName != null && !newEndPointDialogNodeName.isEmpty() && !newEndPointDialogNodeName.equalsIgnoreCase("Please select node name") && district != null && !district.equalsIgnoreCase("Please select district") && mandal != null && endNodeType != null && !endNodeType.equalsIgnoreCase("Please select node type") && districtIncharge != null && zonalIncharge != null && supervisor != null && vendor != null && teamCodeEditText != null && !teamCodeEditText.getText().toString().isEmpty()){
                    // Starts empty so that, if no stored entry matches dataId, the start fields
                    // and pole size copied below come out null.
                    HashMap<String, String> newNodeData = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(EndPointActivity.this);
                    Gson converter = new Gson();
                    // Null when nothing has been saved under this key yet, in which case a new
                    // empty list is used.
                    String hashMapListString = sharedPreferences.getString("newNodeData",null);
                    // Gson needs the full generic type, captured by the anonymous TypeToken
                    // subclass, to rebuild a list of string maps rather than plain objects.
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
                    ArrayList<HashMap<String, String>> newNodeDataList= hashMapListString != null ? converter.fromJson(hashMapListString, type)
                            :
                            new ArrayList<HashMap<String, String>>();

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Take out the stored entry for this id so it is replaced by the updated one
                    for(int i =0;i<newNodeDataList.size();i++){
                        // Matches on the id as a decimal string, so dataId 7 matches a stored "7";
                        // each stored entry must have an "id" key for this call to work.
                        if(newNodeDataList.get(i).get("id").equalsIgnoreCase(String.valueOf(dataId))){
                            // The removed entry is kept so its start node and pole size carry into
                            // the replacement built below.
                            newNodeData = newNodeDataList.get(i);
                            newNodeDataList.remove(i);
                        }
                    }
                    // The replacement carries exactly seven keys; any other key the old entry held
                    // is not copied over.
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("id",String.valueOf(dataId));
                    hashMap.put("startNodeName",newNodeData.get("startNodeName"));
                    hashMap.put("startNodeType",newNodeData.get("startNodeType"));
                    // Repeats the name choice made before validation, so the stored end name is
                    // the same value that passed the check.
                    String endNodeNameValue = nodeTypePosition == 2 ? endNodeNameEditText.getText().toString() : nodeName;
                    hashMap.put("endNodeName",endNodeNameValue);
                    // endNodeType is the spinner's display text, not its position.
                    hashMap.put("endNodeType",endNodeType);
                    hashMap.put("polesSize",newNodeData.get("polesSize"));
                    // Status is set to "Completed" on every successful send, whatever the old
                    // entry held.
                    hashMap.put("status","Completed");

                    // Appending puts the updated entry at the end, so after a save the list order
                    // follows save order rather than the original order.
                    newNodeDataList.add(hashMap);

                    String hashMapString = converter.toJson(newNodeDataList);
                    editor.putString("newNodeData",hashMapString);
                    // commit writes synchronously before finish, so the screen shown next reads
                    // the updated list.
                    editor.commit();
                    // finish returns to the activity underneath instead of going through
                    // onBackPressed, so PoleOptclActivity is not started on a successful send.
                    finish();
                }else{
                    // On a failed check the notice is shown and the form scrolls to the top so
                    // that notice is in view.
                    requiredFieldsText.setVisibility(View.VISIBLE);
                    // Posting defers the scroll until work already queued on the view, such as the
                    // layout for the newly visible notice, has run.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0,0);
                            scrollView.pageScroll(View.FOCUS_UP);
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the spinner's view id; an id not listed falls through the switch and
        // changes nothing.
        switch (parent.getId()) {
            case R.id.sp_end_point_node_type:
                // While the hint is shown this stores the hint text itself, which the send handler
                // rejects by comparing against that exact text, ignoring case.
                endNodeType = nodeTypeSpinner.getSelectedItem().toString();
                nodeTypePosition = nodeTypeSpinner.getSelectedItemPosition();
                // Only one name input is visible at a time; nodeName keeps its last spinner value
                // while hidden, but the send handler ignores it at position 2.
                if (nodeTypePosition == 2) {
                    nodeNameSpinner.setVisibility(View.GONE);
                    endNodeNameEditText.setVisibility(View.VISIBLE);
                } else {
                    nodeNameSpinner.setVisibility(View.VISIBLE);
                    endNodeNameEditText.setVisibility(View.GONE);
                }
                break;
            case R.id.sp_end_point_node_name:
                nodeName = nodeNameSpinner.getSelectedItem().toString();
                break;
            case R.id.sp_end_point_district:
                district = districtSpinner.getSelectedItem().toString();
                break;
            case R.id.sp_end_point_district_incharge:
                districtIncharge = districtInchargeSpinner.getSelectedItem().toString();
                break;
            case R.id.sp_end_point_zonal_incharge:
                zonalIncharge = zonalInchargeSpinner.getSelectedItem().toString();
                break;
            case R.id.sp_end_point_supervisor:
                supervisor = supervisorSpinner.getSelectedItem().toString();
                break;
            case R.id.sp_end_point_mandal:
                mandal = mandalSpinner.getSelectedItem().toString();
                break;
            case R.id.sp_end_point_vendor:
                vendor = vendorSpinner.getSelectedItem().toString();
                break;
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reuses the overridden back behaviour, so both paths open PoleOptclActivity.
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
