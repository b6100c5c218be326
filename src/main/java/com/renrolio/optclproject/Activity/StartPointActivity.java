package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.Activity.model.FieldRecord;
import com.renrolio.optclproject.Activity.model.FieldTriple;
import com.renrolio.optclproject.Activity.database.GpNodeNameDbHelper;
import com.renrolio.optclproject.Activity.database.LinkNameDbHelper;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.MultipartRequest;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for every spinner on the screen, for the Google API client's
 * connection callbacks and for fused-location updates, so all the callbacks below share the fields
 * declared here.
 */
public class StartPointActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

    /**
     * Rows from GpNodeNameDbHelper: getFormat gives the text offered in the node-name suggestions,
     * and getCategory gives the id stored in nodeNameId when that text is tapped.
     */
    List<FieldRecord> nodeNameItems;
    /**
     * Rows from LinkNameDbHelper: getHint is the link name shown, getName is the link id, and
     * getValue is compared with mandalId to keep only the links of the chosen mandal.
     */
    List<FieldTriple> linkItems;
    /**
     * Set true by the dropped first callback and never reset, so a later adapter swap on the same
     * spinner is handled as a real pick.
     */
    private boolean nodeTypeSelectedOnce;
    private boolean nodeNameSelectedOnce;
    /**
     * Text of the chosen node type, "Other" included; it stays null until a real pick, which the
     * general submit check treats as missing.
     */
    private String selectedNodeType=null;
    private String selectedLinkName=null;
    private String selectedNodeName=null;
    private String selectedDistrict=null;
    private String selectedDistrictIncharge=null;
    private String selectedZonalIncharge=null;
    private String selectedSplicer=null;
    private String selectedSupervisor=null;
    private String selectedVendor=null;
    private String selectedMandal=null;
    private LinearLayout photoLayout;
    private LinearLayout gpsLayout;
    private LinearLayout galleryLatLngLayout;
    private ImageView photoView;
    /**
     * Uri of the chosen photo: the file Uri set by createImageFile for the camera, or the Uri
     * returned by the gallery. The offline queues store its string in place of the image bytes.
     */
    private Uri photoUri;
    /**
     * Photo shown on the screen and uploaded as JPEG bytes; the submit check refuses to go on
     * while it is null.
     */
    private Bitmap poleBitmap=null;
    private AutoCompleteTextView linkNameInput;
    private AutoCompleteTextView vendorInput;
    private AutoCompleteTextView splicerInput;
    private AutoCompleteTextView supervisorInput;
    private AutoCompleteTextView nodeNameInput;
    private TextView nodeNameText;
    private EditText startMeterEdit;
    private EditText nodeNameEdit;
    private EditText teamCodeEdit;
    private EditText latLngInput;
    private EditText galleryLatEdit;
    private EditText galleryLngEdit;
    private ImageView editLatLngIcon;
    private ImageView defaultPhotoView;
    private Spinner nodeTypeSpinner;
    private Spinner nodeNameSpinner;
    private Spinner districtSpinner;
    private Spinner districtInchargeSpinner;
    private Spinner supervisorSpinner;
    private Spinner zonalInchargeSpinner;
    private Spinner splicerSpinner;
    private Spinner mandalSpinner;
    private TextView requiredFieldsText;
    private TextView startMeterDefaultText;
    private Button submitButton;
    private ScrollView scrollView;
    /**
     * Location permissions found missing in onCreate; onRequestPermissionsResult checks this list
     * again rather than the grant results it receives.
     */
    private ArrayList<String> ungrantedPermissions;
    /**
     * Rebuilt on each result for request code 1011 and reused by the rationale dialog to ask for
     * the same permissions again.
     */
    private ArrayList<String> deniedPermissions = new ArrayList<>();
    private GoogleApiClient googleApiClient;
    private Location lastLocation;
    private LocationRequest locationRequest;
    /**
     * Last fix from onConnected or onLocationChanged; both stay 0.0 until a fix arrives, and that
     * value is what gets sent when no fix came and the location was not typed by hand.
     */
    private double latitude;
    private double longitude;
    /**
     * Holds 0 to n-1 for the n node types read from preferences, but only its size is read, as the
     * spinner position of "Other". With 4 node types, "Other" sits at position 4 and the hint at
     * 5.
     */
    ArrayList nodeTypeIndexes;
    ArrayList<HashMap<String, String>> districts;
    ArrayList<HashMap<String, String>> mandals;
    ArrayList<HashMap<String, String>> districtIncharges;
    ArrayList<HashMap<String, String>> zonalIncharges;
    ArrayList<HashMap<String, String>> supervisors;
    ArrayList<HashMap<String, String>> vendors;
    ArrayList<HashMap<String, String>> nodeTypes;
    private boolean districtSelectedOnce;
    private boolean mandalSelectedOnce;
    private boolean zonalSelectedOnce;
    private boolean supervisorSelectedOnce;
    private boolean splicerSelectedOnce;
    private boolean districtInchargeSelectedOnce;
    /**
     * Random id from 0 to 99999 set in onCreate, sent as pole_id and used as the id of the new
     * start record in "newNodeData".
     */
    int poleId;
    SharedPreferences preferences;
    ArrayList<HashMap<String, String>> bsnlNodes;
    /**
     * Spinner position of the chosen node type, 0 until a pick; it is compared with
     * nodeTypeIndexes.size() to detect "Other" and with 2 to take the name from nodeNameSpinner.
     */
    private int selectedNodeTypePosition=0;
    /**
     * Parallel lists: the name at index j belongs to the id at the same index, which the link
     * item-click listener relies on. The mandal callback replaces both with the links of the
     * chosen mandal.
     */
    ArrayList<String> linkNames = new ArrayList<>();
    ArrayList<String> linkIds = new ArrayList<>();
    private AbstractList<String> tappingPointNodes = new ArrayList<>();
    /**
     * Text of the chosen team number; null until a real pick, or until onResume fills it from the
     * stored start record in end mode.
     */
    private String teamMember=null;
    private boolean teamNumberSelectedOnce;
    private Spinner teamNumberSpinner;
    /**
     * Set once the edit icon is tapped and never cleared; after that the typed latitude and
     * longitude replace the GPS fix in every request and queued record.
     */
    private boolean locationEdited;
    /**
     * Ids found for the picked names; each stays null until a matching pick. Submit refuses a null
     * linkId, supervisorId, splicerId or vendorId, and the general check refuses a null mandalId.
     */
    String districtId=null;
    String mandalId=null;
    String linkId=null;
    String nodeTypeId=null;
    String nodeNameId=null;
    String districtInchargeId=null;
    String zonalInchargeId=null;
    String supervisorId=null;
    String splicerId=null;
    String vendorId=null;
    /**
     * Package version name sent as "version"; left null when the package lookup fails.
     */
    String appVersion=null;
    ArrayList<String> bsnlNodeNameList = new ArrayList<>();
    ArrayList<String> nodeNames = new ArrayList<>();
    /**
     * Non-empty when the screen is opened to close an existing start point; it switches the title,
     * the button and meter labels, the endpoint and keys used, and the restore in onResume.
     */
    String endPoint=null;
    /**
     * Guards against a second submit while one is running; the online callbacks reset it, while
     * the offline paths leave it set because the screen finishes.
     */
    private boolean submitInProgress;
    /**
     * The "id" extra, the id of the start record being closed in end mode; 0 when the extra is
     * absent.
     */
    private int startPoleId=0;

    /**
     * Permissions needed before the photo dialog opens; requestMissingPermissions checks these
     * three.
     */
    private String[] requiredPermissions;

    public StartPointActivity() {
        requiredPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * Reads the image behind uri at one eighth of its width and height (inSampleSize 8), so a 4000
     * x 3000 photo is decoded as 500 x 375 to keep memory low. Returns null when the Uri cannot be
     * opened or decoded, since any exception is caught and printed.
     */
    private Bitmap decodeBitmap(Uri uri) {
        Bitmap image = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;

            AssetFileDescriptor fileDescriptor = null;
            fileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
            image = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor.getFileDescriptor(), null, options);
            fileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }




    /**
     * Returns the permissions of the list that hasPermission reports as not granted, in list
     * order; an empty result means nothing needs to be asked.
     */
    private ArrayList<String> filterUngranted(ArrayList<String> requiredPermissionList) {
        ArrayList<String> ungranted = new ArrayList<>();

        for (String eachPermission : requiredPermissionList) {
            if (!hasPermission(eachPermission)) {
                ungranted.add(eachPermission);
            }
        }

        return ungranted;
    }


    /**
     * Writes the serialized queue between marker lines through AppUtils.writeLog;
     * logStartPointData does the same for the start queue.
     */
    private void logEndPointData(String endPointData) {
        AppUtils.writeLog("========== End Point Data Request ========");
        AppUtils.writeLog(endPointData);
        AppUtils.writeLog("========== End End Point Data Request ========");

    }
    /**
     * Before Android 6 permissions are granted at install time, so every permission counts as held
     * there.
     */
    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void logStartPointData(String startPoleData) {
        AppUtils.writeLog("========== Start Point Data Request ========");
        AppUtils.writeLog(startPoleData);
        AppUtils.writeLog("========== End Start Point Data Request ========");
    }






    /**
     * Returns true only when the camera and both storage permissions are held. Otherwise it asks
     * for the missing ones with request code 2 and returns false; onRequestPermissionsResult has
     * no case for code 2, so the user taps the photo area again after granting.
     */
    private boolean requestMissingPermissions() {
        ArrayList<String> missingPermissions = new ArrayList<>();

        for (String eachPermission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, eachPermission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(eachPermission);
            }
        }

        if(!missingPermissions.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 2);
            }

            return false;
        }

        return true;
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder, named "JPEG_" plus a
     * yyyyMMdd_HHmmss timestamp and a random suffix added by createTempFile. It also stores the
     * file Uri in photoUri, which onActivityResult reads after the camera returns, and returns
     * null when creation fails.
     */
    private File createImageFile() {
        File image = null;

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            photoUri = Uri.fromFile(image);
        } catch(Exception exception) {
            exception.printStackTrace();
        }

        return image;
    }


    /**
     * Closes the start record whose id equals startPoleId in the "newNodeData" list. The old
     * record is taken out, and a new one is appended with status "Completed", holding its start
     * name, start type and counters plus the end node name and type. Keys of the old record not
     * copied here, such as the s_ ones, are not kept; the list is committed and the screen
     * finishes.
     */
    private void saveEndPointAndFinish() {
        ArrayList<HashMap<String, String>> dataList;
        String jsonString;
        HashMap<String,String> map=new HashMap<>();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();

        jsonString = preferences.getString("newNodeData", null);
        java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        // A missing preference gives an empty list, so no record matches and the copied start
        // fields and counters become null.
        if (jsonString != null) {
            dataList = gson.fromJson(jsonString, type);
        } else {
            dataList = new ArrayList<>();
        }


        final SharedPreferences.Editor editor;
        editor = preferences.edit();


        // Ids are compared as strings, ignoring case; if several records match, map keeps the last
        // one.
        for(int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).get("id").equalsIgnoreCase(String.valueOf(startPoleId))) {
                map=dataList.get(i);
                dataList.remove(i);
            }
        }


        HashMap<String, String> details = new HashMap<>();

        details.put("id", String.valueOf(startPoleId));
        details.put("startNodeName", map.get("startNodeName"));
        details.put("startNodeType", map.get("startNodeType"));
        int size =nodeTypeIndexes.size();

        // A position equal to the node-type count means "Other", whose name is typed into
        // nodeNameEdit rather than picked.
        if(selectedNodeTypePosition == size) {
            details.put("endNodeName", nodeNameEdit.getText().toString());
        } else{
            details.put("endNodeName", selectedNodeName);
        }
        details.put("endNodeType", selectedNodeType);
        details.put("submitted", map.get("submitted"));
        details.put("pending", map.get("pending"));
        details.put("polesSize", map.get("polesSize"));
        details.put("status", "Completed");
        dataList.add(details);
        jsonString = gson.toJson(dataList);
        editor.putString("newNodeData", jsonString);
        // commit writes synchronously, so the list is stored before the screen finishes.
        editor.commit();
        this.finish();

    }


    /**
     * Offers camera capture (request code 101) or a gallery pick (102); onActivityResult tells the
     * two apart by these codes, and the choice is matched by its label text.
     */
    private void showPhotoOptions() {
        final CharSequence[] options = {"Take Photo", "Choose From Gallery", "Cancel"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Select Option");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals("Take Photo")) {
                    dialog.dismiss();
                    openCamera();
                } else if (options[which].equals("Choose From Gallery")) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 102);
                } else if (options[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Asks for high-accuracy fixes every 5 seconds, delivered to onLocationChanged. It is called
     * from onConnected, which returns before this call when neither location permission is held,
     * so the toast branch is not what stops the request.
     */
    private void startLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(5000L);

        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Needs a connected client; onPause removes these updates again.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }



    /**
     * Records a new start point in "newNodeData" with status "pending", zero counters, empty end
     * fields and the start choices under s_ keys with both names and ids, which onResume in end
     * mode reads back. It then opens PoleOptclActivity with the new poleId, the start node name
     * and a pole count of "1", and finishes this screen.
     */
    private void saveStartPointAndOpenPoles() {
        ArrayList<HashMap<String, String>> startPoleDataList;
        String startPoleDataString;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();

        startPoleDataString = preferences.getString("newNodeData", null);
        java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();

        if (startPoleDataString != null) {
            startPoleDataList = gson.fromJson(startPoleDataString, type);
        } else {
            startPoleDataList = new ArrayList<>();
        }

        final SharedPreferences.Editor editor;
        editor = preferences.edit();

        HashMap<String, String> details = new HashMap<>();
        details.put("id", String.valueOf(poleId));
        int size =nodeTypeIndexes.size();

        // For "Other" the typed name is stored; otherwise selectedNodeName, which is null unless a
        // name was picked.
        if(selectedNodeTypePosition == size) {
            details.put("startNodeName", nodeNameEdit.getText().toString());
        } else{
            details.put("startNodeName", selectedNodeName);
        }
        details.put("startNodeType", selectedNodeType);
        details.put("s_team_member", teamMember);
        details.put("s_district_name", selectedDistrict);
        details.put("s_district_id", districtId);
        details.put("s_mandal_name", selectedMandal);
        details.put("s_mandal_id", mandalId);
        details.put("s_splicer_name", splicerInput.getText().toString().trim());
        details.put("s_splicer_id", splicerId);
        details.put("s_d_incharge_name", selectedDistrictIncharge);
        details.put("s_d_incharge_id", districtInchargeId);
        details.put("s_z_incharge_name", selectedZonalIncharge);
        details.put("s_z_incharge_id", zonalInchargeId);
        details.put("s_link_name", linkNameInput.getText().toString().trim());
        details.put("s_link_id", linkId);
        details.put("s_supervisor_name", supervisorInput.getText().toString().trim());
        details.put("s_supervisor_id", supervisorId);
        details.put("s_vendor_name", vendorInput.getText().toString().trim());
        details.put("s_vendor_id", vendorId);
        details.put("s_t_code", teamCodeEdit.getText().toString());
        details.put("endNodeName", "");
        details.put("endNodeType", "");
        details.put("submitted", "0");
        details.put("pending", "0");
        details.put("polesSize", "0");
        details.put("status", "pending");
        startPoleDataList.add(details);
        startPoleDataString = gson.toJson(startPoleDataList);
        editor.putString("newNodeData", startPoleDataString);
        editor.commit();

        // Passes poleId under "id", the same key this screen reads into startPoleId when opened in
        // end mode.
        Intent intent = new Intent(this, PoleOptclActivity.class);
        intent.putExtra("id", poleId);
        int otherTypePosition =nodeTypeIndexes.size();

        if(selectedNodeTypePosition == otherTypePosition) {
            intent.putExtra("startNodeName", nodeNameEdit.getText().toString());
        } else{
            intent.putExtra("startNodeName", selectedNodeName);
        }
        intent.putExtra("poleCount", "1");
        startActivity(intent);
        this.finish();
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Runs after googleApiClient.connect() succeeds; without either location permission it returns
     * and leaves latitude and longitude as they were. A cached last location, when there is one,
     * fills them before the periodic updates start.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }
    /**
     * Accepts latitude from -90 to 90 and longitude from -180 to 180, bounds included: 90 and 180
     * pass, while a latitude of 90.5 fails.
     */
    public boolean isValidCoordinate(double latitude, double longitude) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return false;
        }
        return true;
    }
    /**
     * Starts the camera app with request code 101 and asks it to write the photo into the file
     * from createImageFile. From Android 7 a file Uri handed to another app throws, so the Uri
     * comes from FileProvider under the "com.renrolio.optclproject" authority; older versions take
     * the file Uri.
     */
    public void openCamera(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = createImageFile();
        // mkdirs returns false when the folder already exists, so false here does not mean
        // failure.
        boolean isDirectoryCreated = imageFile.getParentFile().mkdirs();

        Log.d("", "openCamera: isDirectoryCreated: " + isDirectoryCreated);
        // This local photoUri hides the field; the field keeps the file Uri from createImageFile,
        // which decodeBitmap opens after the camera returns.
        Uri photoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getApplicationContext(), "com.renrolio.optclproject", imageFile) : Uri.fromFile(imageFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(cameraIntent, 101);
    }
    /**
     * Camera results (101) are decoded at reduced size from photoUri; gallery results (102) take
     * the returned Uri and load the full-size bitmap. Either success swaps the placeholder for the
     * photo, and a cancelled result leaves the earlier photo in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            poleBitmap = decodeBitmap(photoUri);

            if (poleBitmap != null) {
                defaultPhotoView.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(poleBitmap);
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            try {
                // Replaces photoUri, so after a gallery pick the queued records point at the
                // gallery image rather than an earlier camera file.
                photoUri = data.getData();
                poleBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                poleBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

                if (poleBitmap != null) {
                    defaultPhotoView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(poleBitmap);
                }
            } catch (Exception e) {
                // A failed load is printed; poleBitmap keeps its earlier value, although photoUri
                // may already hold the new Uri.
                e.printStackTrace();
            }
        }
    }
    /**
     * Filled in onCreate with fine and coarse location, then filtered into ungrantedPermissions.
     */
    private ArrayList<String> requiredPermissionsList = new ArrayList<>();

    /**
     * Builds the whole form: it asks for location permissions, builds the location client, reads
     * the mode extras, binds the views, fills every list from preferences or the database helpers,
     * and installs the listeners. The client is only built here; onResume connects it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_start_point);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        poleId = new Random().nextInt(100000);

        requiredPermissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requiredPermissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        ungrantedPermissions = filterUngranted(requiredPermissionsList);

        // On Android 6 and later the missing location permissions are asked with code 1011, and
        // the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ungrantedPermissions.size() > 0) {
                requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), 1011);
            }
        }
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        GoogleApiClient.Builder builder;

        builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        // endPoint selects end mode and startPoleId names the start record to close; both are read
        // once, here.
        Intent intent = getIntent();
        endPoint = intent.getStringExtra("endPoint");
        startPoleId = intent.getIntExtra("id", 0);

        if(endPoint!=null && !endPoint.isEmpty()) {
            getSupportActionBar().setTitle("End Point");
        }else{
            getSupportActionBar().setTitle("Start Point");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout linkNameLayout=(LinearLayout)findViewById(R.id.ll_start_point_link_name);
        linkNameInput = (AutoCompleteTextView) findViewById(R.id.ac_start_point_link_name);
        vendorInput = (AutoCompleteTextView) findViewById(R.id.ac_start_point_vendor);
        splicerInput = (AutoCompleteTextView) findViewById(R.id.ac_start_point_splicer);
        supervisorInput = (AutoCompleteTextView) findViewById(R.id.ac_start_end_point_supervisor);
        nodeNameInput=(AutoCompleteTextView)findViewById(R.id.ac_start_point_node_name);
        latLngInput =(EditText)findViewById(R.id.et_start_end_pole_lat_lng);
        gpsLayout =(LinearLayout)findViewById(R.id.ll_start_end_point_gps);
        galleryLatLngLayout=(LinearLayout)findViewById(R.id.ll_start_end_gallery_lat_lng);
        // The typed latitude and longitude fields stay hidden until the edit icon is tapped.
        galleryLatLngLayout.setVisibility(View.GONE);
        photoLayout =(LinearLayout)findViewById(R.id.ll_start_end_point_pole_photo);
        defaultPhotoView =(ImageView)findViewById(R.id.iv_start_end_point_pole_photo_default);
        photoView =(ImageView)findViewById(R.id.iv_start_end_point_pole_photo);
        scrollView=(ScrollView)findViewById(R.id.sv_start_point);
        requiredFieldsText=(TextView)findViewById(R.id.tv_start_point_required_fields);
        startMeterDefaultText=(TextView)findViewById(R.id.tv_start_point_optcl_start_meter_default);
        teamCodeEdit=(EditText) findViewById(R.id.et_start_team_code);
        startMeterEdit=(EditText)findViewById(R.id.et_start_point_optcl_start_meter);
        nodeNameEdit=(EditText)findViewById(R.id.et_start_node_name);
        // The free-text node name and the node-name label stay hidden until a node type is picked;
        // onItemSelected then shows the control that fits the type.
        nodeNameEdit.setVisibility(View.GONE);
        nodeNameText=(TextView)findViewById(R.id.tv_start_point_node_name);
        nodeNameText.setVisibility(View.GONE);


        submitButton=(Button)findViewById(R.id.btn_start_point_send);
        nodeTypeSpinner=(Spinner)findViewById(R.id.sp_start_point_node_type);
        districtSpinner=(Spinner)findViewById(R.id.sp_start_point_district);
        districtInchargeSpinner=(Spinner)findViewById(R.id.sp_start_point_district_incharge);
        zonalInchargeSpinner=(Spinner)findViewById(R.id.sp_start_point_zonal_incharge);
        supervisorSpinner=(Spinner)findViewById(R.id.sp_start_point_supervisor);
        splicerSpinner=(Spinner)findViewById(R.id.sp_start_point_splicer);
        editLatLngIcon=(ImageView)findViewById(R.id.iv_edit_lat_lng);
        galleryLatEdit=(EditText)findViewById(R.id.et_start_end_gallery_lat);
        galleryLngEdit=(EditText)findViewById(R.id.et_start_end_gallery_lng);
        mandalSpinner=(Spinner)findViewById(R.id.sp_start_point_mandal);
        nodeNameSpinner=(Spinner)findViewById(R.id.sp_start_point_node_name);

        teamNumberSpinner=(Spinner)findViewById(R.id.sp_start_point_team_number);


        // End mode relabels the button and the meter field, but the meter value is sent as
        // d_start_meter in both modes.
        if(endPoint!=null && !endPoint.isEmpty()) {
            submitButton.setText("End");
            startMeterDefaultText.setText("End Meter *");
        }else{
            submitButton.setText("Start");
            startMeterDefaultText.setText("Start Meter *");
        }

        // Switches from the GPS display to editable fields seeded with the current fix, for
        // example "0.0" and "0.0" when no fix has come yet. From then on submit validates and
        // sends the typed values.
        editLatLngIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationEdited=true;
                gpsLayout.setVisibility(View.GONE);
                galleryLatLngLayout.setVisibility(View.VISIBLE);
                galleryLatEdit.setText(""+latitude);
                galleryLngEdit.setText(""+longitude);
            }
        });

        // Team numbers 1 to 5 plus a hint; with six entries the adapter count is 5, so the hint at
        // index 5 shows as the selection but cannot be picked from the list.
        ArrayList<String> teamNumber = new ArrayList<>();
        teamNumber.add("1");
        teamNumber.add("2");
        teamNumber.add("3");
        teamNumber.add("4");
        teamNumber.add("5");
        teamNumber.add("Please select contractor team code");

        final int teamNumberLastItemPosition = teamNumber.size() - 1;

        String[] teamNumberArray = teamNumber.toArray(new String[teamNumber.size()]);

        // the last entry is a hint: it is shown as the selection but left out of the drop-down
        ArrayAdapter teamNumberArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, teamNumberArray) {
            @Override
            public int getCount() {
                return teamNumberLastItemPosition;
            }
        };

        teamNumberArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        teamNumberSpinner.setAdapter(teamNumberArrayAdapter);
        teamNumberSpinner.setSelection(teamNumberLastItemPosition);
        teamNumberSpinner.setOnItemSelectedListener(this);


        // Each district is a map with "name" and "id"; the names fill the spinner in stored order.
        ArrayList<String> cities = new ArrayList<>();
        String districtsJson = preferences.getString("districts", null);
        Gson gson = new Gson();
        java.lang.reflect.Type type= new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();

        if (districtsJson != null) {
            districts = gson.fromJson(districtsJson, type);
        } else {
            districts = new ArrayList<>();
        }

        for(int j=0;j < districts.size();j++) {
            cities.add(districts.get(j).get("name"));
        }

        cities.add("Please select district");

        // With three districts the hint sits at index 3 and getCount returns 3, so the drop-down
        // lists the three districts and the hint shows only until one is picked.
        final int lastItemPosition = cities.size() - 1;

        String[] citiesArray = cities.toArray(new String[cities.size()]);

        ArrayAdapter aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, citiesArray) {
            @Override
            public int getCount() {
                return lastItemPosition;
            }
        };


        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(aa);
        districtSpinner.setSelection(lastItemPosition);



        // All mandals are listed at first; a district pick replaces this adapter with the mandals
        // whose "districtId" matches.
        String mandalsJson = preferences.getString("mandals", null);

        if (mandalsJson != null) {
            mandals = gson.fromJson(mandalsJson, type);
        } else {
            mandals = new ArrayList<>();
        }

        ArrayList<String> mandalSpinnerItems = new ArrayList<>();

        for(int j=0;j < mandals.size();j++) {
            mandalSpinnerItems.add(mandals.get(j).get("name"));
        }

        mandalSpinnerItems.add("Please select mandal");

        final int mandalLastItemPosition = mandalSpinnerItems.size() - 1;

        String[] mandalsArray = mandalSpinnerItems.toArray(new String[mandalSpinnerItems.size()]);

        ArrayAdapter mandalArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mandalsArray) {
            @Override
            public int getCount() {
                return mandalLastItemPosition;
            }
        };


        mandalArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mandalSpinner.setAdapter(mandalArrayAdapter);
        mandalSpinner.setSelection(mandalLastItemPosition);



        // Links come from the local database rather than preferences; until a mandal is picked
        // every link is suggested.
        LinkNameDbHelper linkNameDbHelper = new LinkNameDbHelper(getApplicationContext());

        linkItems = linkNameDbHelper.loadLinks();

        for(int j=0;j<linkItems.size();j++) {
            linkNames.add(linkItems.get(j).getHint());
            linkIds.add(linkItems.get(j).getName());
        }

        String[] linkNameArray = new String[linkNames.size()];

        linkNameArray = linkNames.toArray(linkNameArray);

        ArrayAdapter<String> linkNameAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item,linkNameArray);

        // Threshold 1 shows suggestions after one typed character. Only a tap on a suggestion sets
        // linkId; typed text alone leaves it null.
        linkNameInput.setThreshold(1);
        linkNameInput.setAdapter(linkNameAdapter);
        linkNameInput.setTextColor(Color.BLACK);



        // Node types are maps with "name" and "nodeTypeId"; the id decides which node-name control
        // onItemSelected shows.
        String nodeTypesJson = preferences.getString("nodeType", null);

        if (nodeTypesJson != null) {
            nodeTypes = gson.fromJson(nodeTypesJson, type);
        } else {
            nodeTypes = new ArrayList<>();
        }

         nodeTypeIndexes=new ArrayList();

        ArrayList<String> nodeTypesSpinnerItems = new ArrayList<>();

        for(int j=0;j < nodeTypes.size();j++) {
            nodeTypesSpinnerItems.add(nodeTypes.get(j).get("name"));
            nodeTypeIndexes.add(j);
        }

       // "Other" follows the stored types at position nodeTypes.size(), and the hint comes after
       // it. With 4 types, positions 0 to 3 are types, 4 is "Other", 5 is the hint, and getCount
       // returns 5.
       nodeTypesSpinnerItems.add("Other");
       nodeTypesSpinnerItems.add("Please select node type");

        final int nodeTypesLastItemPosition = nodeTypesSpinnerItems.size() - 1;

        String[] nodeTypesArray = nodeTypesSpinnerItems.toArray(new String[nodeTypesSpinnerItems.size()]);

        ArrayAdapter nodeTypesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nodeTypesArray) {
            @Override
            public int getCount() {
                return nodeTypesLastItemPosition;
            }
        };


        nodeTypesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nodeTypeSpinner.setAdapter(nodeTypesArrayAdapter);
        nodeTypeSpinner.setSelection(nodeTypesLastItemPosition);


        // Names suggested in the node-name auto-complete for types whose id is neither "1" nor "3"
        // and that are not "Other".
        GpNodeNameDbHelper gpNodeNameDbHelper = new GpNodeNameDbHelper(getApplicationContext());

        nodeNameItems= gpNodeNameDbHelper.loadGpNodes();

        for(int j=0;j<nodeNameItems.size();j++) {
            nodeNames.add(nodeNameItems.get(j).getFormat());
        }


        // Node names offered when the node type id is "1"; each map holds "name" and "nodeNameId".
        String bsnlNodeNamesJson = preferences.getString("bsnlNodeName", null);

        if (bsnlNodeNamesJson != null) {
            bsnlNodes = gson.fromJson(bsnlNodeNamesJson, type);
        } else {
            bsnlNodes = new ArrayList<>();
        }

        for(int j=0;j < bsnlNodes.size();j++) {
            bsnlNodeNameList.add(bsnlNodes.get(j).get("name"));

        }


        // Hidden until a node type is picked; onItemSelected decides which node-name control is
        // visible.
        nodeNameInput.setVisibility(View.GONE);



        // Each district incharge map gives "name" and "districtInchargeId"; the id is looked up by
        // name in onItemSelected.
        String districtInchargesJson = preferences.getString("districtIncharges", null);

        if (districtInchargesJson != null) {
            districtIncharges = gson.fromJson(districtInchargesJson, type);
        } else {
            districtIncharges = new ArrayList<>();
        }

        ArrayList<String> districtInchargeSpinnerItems = new ArrayList<>();

        for(int j=0;j < districtIncharges.size();j++) {
            districtInchargeSpinnerItems.add(districtIncharges.get(j).get("name"));
        }

        districtInchargeSpinnerItems.add("Please select district incharge");

        final int districtInchargeLastItemPosition = districtInchargeSpinnerItems.size() - 1;

        String[] districtInchargeArray = districtInchargeSpinnerItems.toArray(new String[districtInchargeSpinnerItems.size()]);

        ArrayAdapter districtInchargeArrayAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, districtInchargeArray) {
            @Override
            public int getCount() {
                return districtInchargeLastItemPosition;
            }
        };


        districtInchargeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtInchargeSpinner.setAdapter(districtInchargeArrayAdapter);
        districtInchargeSpinner.setSelection(districtInchargeLastItemPosition);



        // Zonal incharges follow the same pattern, keyed by "zonalInchargeId".
        String zonalInchargesJson = preferences.getString("zonalIncharges", null);

        if (zonalInchargesJson != null) {
            zonalIncharges = gson.fromJson(zonalInchargesJson, type);
        } else {
            zonalIncharges = new ArrayList<>();
        }

        ArrayList<String> zonalInchargeSpinnerItems = new ArrayList<>();

        for(int j=0;j < zonalIncharges.size();j++) {
            zonalInchargeSpinnerItems.add(zonalIncharges.get(j).get("name"));
        }

        zonalInchargeSpinnerItems.add("Please select zonal incharge");

        final int zonalInchargeLastItemPosition = zonalInchargeSpinnerItems.size() - 1;

        String[] zonalInchargeArray = zonalInchargeSpinnerItems.toArray(new String[zonalInchargeSpinnerItems.size()]);

        ArrayAdapter zonalInchargeArrayAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zonalInchargeArray) {
            @Override
            public int getCount() {
                return zonalInchargeLastItemPosition;
            }
        };


        zonalInchargeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zonalInchargeSpinner.setAdapter(zonalInchargeArrayAdapter);
        zonalInchargeSpinner.setSelection(zonalInchargeLastItemPosition);


        // Supervisor names feed the supervisor auto-complete; a tapped name is matched back to its
        // "supervisorId".
        String supervisorsJson= preferences.getString("supervisors", null);

        if (supervisorsJson != null) {
            supervisors = gson.fromJson(supervisorsJson, type);
        } else {
            supervisors = new ArrayList<>();
        }

        ArrayList<String>supervisorNames=new ArrayList<>();

        for(int j=0;j<supervisors.size();j++){
            supervisorNames.add(supervisors.get(j).get("name"));
        }

        String[] supervisorNameArray = new String[supervisorNames.size()];

        supervisorNameArray = supervisorNames.toArray(supervisorNameArray);

        ArrayAdapter<String> supervisorNameAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item,supervisorNameArray);

        supervisorInput.setThreshold(1);
        supervisorInput.setAdapter(supervisorNameAdapter);
        supervisorInput.setTextColor(Color.BLACK);


        // Splicer suggestions are built from the same "supervisors" preference, and supervisors is
        // reloaded with that content, so splicerId is also a "supervisorId" value.
        String splicersJson= preferences.getString("supervisors", null);

        if (splicersJson != null) {
            supervisors = gson.fromJson(splicersJson, type);
        } else {
            supervisors = new ArrayList<>();
        }


        ArrayList<String>splicerNames=new ArrayList<>();

        for(int j=0;j<supervisors.size();j++){
            splicerNames.add(supervisors.get(j).get("name"));
        }

        String[] splicerNameArray = new String[splicerNames.size()];

        splicerNameArray = splicerNames.toArray(splicerNameArray);

        ArrayAdapter<String> splicerNameAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item,splicerNameArray);

        splicerInput.setThreshold(1);
        splicerInput.setAdapter(splicerNameAdapter);
        splicerInput.setTextColor(Color.BLACK);

        // Vendor maps carry "name" and "vendorsId".
        String vendorsJson = preferences.getString("vendors", null);

        if (vendorsJson != null) {
            vendors = gson.fromJson(vendorsJson, type);
        } else {
            vendors = new ArrayList<>();
        }


        ArrayList<String>vendorNames=new ArrayList<>();

        for(int j=0;j<vendors.size();j++){
            vendorNames.add(vendors.get(j).get("name"));
        }

        String[] vendorNameArray = new String[vendorNames.size()];

        vendorNameArray = vendorNames.toArray(vendorNameArray);

        ArrayAdapter<String> vendorNameAdapter = new ArrayAdapter<>(this,android.R.layout.select_dialog_item,vendorNameArray);

        vendorInput.setThreshold(1);
        vendorInput.setAdapter(vendorNameAdapter);
        vendorInput.setTextColor(Color.BLACK);


        // Listeners are set after the lists they read are loaded, so the name-to-id lookups in
        // onItemSelected have data to search.
        nodeTypeSpinner.setOnItemSelectedListener(this);
        nodeNameSpinner.setOnItemSelectedListener(this);
        districtSpinner.setOnItemSelectedListener(this);
        mandalSpinner.setOnItemSelectedListener(this);
        districtInchargeSpinner.setOnItemSelectedListener(this);
        zonalInchargeSpinner.setOnItemSelectedListener(this);
        supervisorSpinner.setOnItemSelectedListener(this);
        splicerSpinner.setOnItemSelectedListener(this);


        // The photo dialog opens only when device location is on and the camera and storage
        // permissions are held; otherwise the settings request or the permission prompt is shown
        // and the tap ends there.
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.isLocationEnabled(StartPointActivity.this)) {
                    AppUtils.requestLocationSettings(StartPointActivity.this);
                    return;
                }
                if (requestMissingPermissions()) {
                    showPhotoOptions();
                }
            }
        });
        // Checks run in order and stop at the first failure: node name, team number, link,
        // supervisor, splicer, vendor, typed location if edited, then the remaining required
        // fields and the photo. Only then is the point sent or queued, chosen by mode and by
        // network state.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nodeName=null;
                int otherTypePosition =nodeTypeIndexes.size();

                // For "Other" the typed name is used even when empty; the general check below
                // rejects an empty one.
                if(selectedNodeTypePosition == otherTypePosition)
                {
                    nodeName=nodeNameEdit.getText().toString();
                }else{
                    if(selectedNodeName!=null){
                        nodeName=selectedNodeName;
                    }else {
                        // Position 2 takes its name from nodeNameSpinner, so the error is drawn on
                        // the spinner's selected view.
                        if(selectedNodeTypePosition == 2) {
                            if(selectedNodeName==null){
                                TextView errorText = (TextView) nodeNameSpinner.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);
                                errorText.setText("Please select node name");
                                return;
                            }
                        }else {
                            // Any other type needs a tapped suggestion; text typed without a tap
                            // leaves selectedNodeName null and lands here.
                            nodeNameInput.setError("Please select drop down list item");
                            // The scroll is posted so it runs after the error is laid out,
                            // bringing the top of the form into view.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, 0);
                                    scrollView.pageScroll(ScrollView.FOCUS_UP);
                                    scrollView.smoothScrollTo(0, 0);
                                }
                            });
                            return;
                        }
                    }
                }
                // teamMember stays null until a real spinner pick, or until the end-mode restore
                // in onResume.
                if(teamMember==null){
                    TextView errorText = (TextView)teamNumberSpinner.getSelectedView();
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                    errorText.setText("Please select contractor team code");
                    return;
                }

                // linkId is set only by tapping a link suggestion or by the end-mode restore, and
                // a mandal pick clears it.
                if(linkId==null){
                    if(linkId==null){
                        linkNameInput.setError("Please select drop down list item");
                    }

                    return;
                }
                if(supervisorId==null){
                    supervisorInput.setError("Please select drop down list item");
                    return;
                }
                if(splicerId==null){
                    splicerInput.setError("Please select drop down list item");
                    return;
                }
                if(vendorId==null){
                    vendorInput.setError("Please select drop down list item");
                    return;
                }

                // Typed coordinates must be non-empty, numeric by AppUtils.isNumber and in range;
                // a latitude of 95, for example, is stopped by isValidCoordinate.
                if(locationEdited){
                    if(galleryLatEdit.getText().toString().isEmpty()){
                        galleryLatEdit.setError("Please enter latitude");
                        return;
                    }

                    if(galleryLngEdit.getText().toString().isEmpty()){
                        galleryLngEdit.setError("Please enter longitude");
                        return;
                    }
                    if(!AppUtils.isNumber(galleryLatEdit.getText().toString()) || !AppUtils.isNumber(galleryLngEdit.getText().toString())){
                        Toast.makeText(getApplicationContext(), "Please enter valid latitude and longitude", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Text such as "." or "-" is refused above, so both parse here.
                    if(!isValidCoordinate(Double.parseDouble(galleryLatEdit.getText().toString()), Double.parseDouble(galleryLngEdit.getText().toString()))){
                        Toast.makeText(getApplicationContext(), "Please enter valid latitude and longitude", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Catches the remaining gaps at once: an empty node name, the district hint, no
                // mandal or mandalId, no picked type, incharges, supervisor or vendor name, an
                // empty team code or meter, and no photo. It shows one notice and scrolls up
                // rather than marking each field.
                if(nodeName==null || nodeName.isEmpty()
                        || selectedDistrict==null || selectedDistrict.equalsIgnoreCase("Please select district")
                        || selectedMandal==null || mandalId==null
                        || selectedNodeType==null
                        || selectedDistrictIncharge==null
                        || selectedZonalIncharge==null
                        || selectedSupervisor==null
                        || selectedVendor==null
                        || teamCodeEdit==null
                        || teamCodeEdit.getText().toString().isEmpty()
                        || startMeterEdit==null
                        || startMeterEdit.getText().toString().isEmpty()
                ||(poleBitmap==null)) {
                    requiredFieldsText.setVisibility(View.VISIBLE);
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, 0);
                            scrollView.pageScroll(ScrollView.FOCUS_UP);
                            scrollView.smoothScrollTo(0, 0);
                        }
                    });
                }else {

                    // End mode sends to "endPoleData" with d_ keys; start mode sends to
                    // "insertStartPole" with s_ keys.
                    if((endPoint!=null && !endPoint.isEmpty())) {

                        // Online: one multipart request with the photo; the flag blocks repeat
                        // taps until the callback resets it.
                        if (AppUtils.hasActiveNetwork(getApplicationContext()) == true) {
                            if(!submitInProgress) {
                                submitInProgress = true;

                                final HashMap<String, MultipartRequest.FilePart> fileMap = new HashMap<>();

                                // Empty bytes would remain only if poleBitmap were null, which the
                                // check above excludes.
                                byte[] photoBytes = new byte[0];

                                if (poleBitmap != null) {
                                    photoBytes = AppUtils.bitmapToJpegBytes(poleBitmap);
                                }

                                final ProgressDialog progress = new ProgressDialog(StartPointActivity.this, R.style.AppTheme_Dark_Dialog);
                                progress.setIndeterminate(true);
                                progress.setMessage("Please wait...");
                                progress.show();


                                // startpole_id ties this end point to the start record being
                                // closed.
                                HashMap<String, String> parameterMap = new HashMap<>();

                                parameterMap.put("startpole_id", String.valueOf(startPoleId));
                                parameterMap.put("d_district_id", districtId);
                                parameterMap.put("d_mandal_id", mandalId);
                                parameterMap.put("d_team_member", teamMember);
                                parameterMap.put("d_node_type", nodeTypeId);
                               // "Other" sends its typed name as d_node_tag, position 2 sends the
                               // spinner name as d_node_tag, and every other type sends nodeNameId
                               // as d_node_name, so only one of the two keys is present.
                               int size =nodeTypeIndexes.size();

                                if(selectedNodeTypePosition == size){
                                    parameterMap.put("d_node_tag", nodeNameEdit.getText().toString());
                                }else{
                                    if(selectedNodeTypePosition == 2) {
                                        parameterMap.put("d_node_tag", selectedNodeName);
                                    }else {
                                        parameterMap.put("d_node_name", nodeNameId);
                                    }
                                }
                                parameterMap.put("d_start_meter", startMeterEdit.getText().toString());
                                parameterMap.put("d_d_incharge", districtInchargeId);
                                parameterMap.put("d_z_incharge", zonalInchargeId);
                                // Typed values are sent as typed; GPS values go through
                                // String.valueOf, so 20.5 becomes "20.5".
                                if(locationEdited){
                                    parameterMap.put("d_pole_lat", galleryLatEdit.getText().toString());
                                    parameterMap.put("d_pole_log", galleryLngEdit.getText().toString());
                                }else{
                                    parameterMap.put("d_pole_lat", String.valueOf(latitude));
                                    parameterMap.put("d_pole_log", String.valueOf(longitude));
                                }

                                parameterMap.put("d_splicer", splicerId);
                                parameterMap.put("d_link_id", linkId);
                                parameterMap.put("d_supervisor", supervisorId);
                                parameterMap.put("d_vendor", vendorId);
                                parameterMap.put("version", appVersion);
                                parameterMap.put("d_t_code", teamCodeEdit.getText().toString());
                                // The file part is named from a 4-character random string plus
                                // ".jpeg" and sent as JPEG under d_pole_img.
                                String random = AppUtils.generateRandomString(4);
                                fileMap.put("d_pole_img", new MultipartRequest.FilePart(random + ".jpeg", photoBytes, "image/jpeg"));
                                // The callback parses the body as JSON; a "status" of "1", in any
                                // letter case, counts as success.
                                ApiRequests.requestRaw(StartPointActivity.this, getResources().getString(R.string.base_url) + "endPoleData", parameterMap, fileMap, new StringCallback() {
                                    @Override
                                    public void onResult(String body) {

                                        try {
                                            JSONObject jsonObject = new JSONObject(body);
                                            // Success dismisses the dialog, clears the flag and
                                            // closes the start record locally, which also finishes
                                            // the screen.
                                            if (jsonObject.getString("status").equalsIgnoreCase("1")) {

                                                if (progress != null) {
                                                    progress.dismiss();
                                                }
                                                submitInProgress = false;
                                                saveEndPointAndFinish();
                                            }else{

                                                if (progress != null) {
                                                    progress.dismiss();
                                                }
                                                submitInProgress = false;
                                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();


                                            }
                                        } catch (JSONException e) {
                                            if (progress != null) {
                                                progress.dismiss();
                                            }
                                            submitInProgress = false;
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        } else {
                            // Offline end: the point is appended to "endPointOfflineData" in
                            // preferences and the start record is closed as if sent. The flag is
                            // set and not cleared because the screen finishes.
                            if(!submitInProgress) {
                                submitInProgress = true;

                                // The click handler already runs on the UI thread, so this
                                // runnable runs at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StartPointActivity.this);
                                        Gson gson = new Gson();
                                        String jsonData;
                                        jsonData = preferences.getString("endPointOfflineData", null);
                                       java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                                        ArrayList<HashMap<String, String>> endPointDataList;

                                        if (jsonData != null) {
                                            endPointDataList = gson.fromJson(jsonData, type);
                                        } else {
                                            endPointDataList = new ArrayList<>();
                                        }

                                        HashMap<String, String> details = new HashMap<>();
                                        final SharedPreferences.Editor editor;
                                        editor = preferences.edit();
                                        details.put("startpole_id", String.valueOf(startPoleId));
                                        // user_id comes from the "userId" preference and is null
                                        // if that was never stored.
                                        details.put("user_id", preferences.getString("userId", null));
                                        details.put("d_district_id", districtId);
                                        details.put("d_mandal_id", mandalId);
                                        details.put("d_team_member", teamMember);
                                        details.put("d_node_type", nodeTypeId);
                                        // The spinner position is kept so the record shows which
                                        // node-type branch produced d_node_tag or d_node_name.
                                        details.put("end_node_type_item_position", String.valueOf(selectedNodeTypePosition));
                                       int size =nodeTypeIndexes.size();

                                        if(selectedNodeTypePosition == size){
                                            details.put("d_node_tag", nodeNameEdit.getText().toString());
                                        }else{
                                            if(selectedNodeTypePosition == 2) {
                                                details.put("d_node_tag", selectedNodeName);
                                            }else {
                                                details.put("d_node_name", nodeNameId);
                                            }
                                        }
                                        details.put("d_start_meter", startMeterEdit.getText().toString());
                                        // The queue stores the photo's Uri string rather than its
                                        // bytes, so the record holds no image data itself.
                                        details.put("d_pole_img", photoUri.toString());
                                        if(locationEdited){
                                            details.put("d_pole_lat", galleryLatEdit.getText().toString());
                                            details.put("d_pole_log", galleryLngEdit.getText().toString());
                                        }else{
                                            details.put("d_pole_lat", String.valueOf(latitude));
                                            details.put("d_pole_log", String.valueOf(longitude));
                                        }

                                        details.put("d_splicer", splicerId);
                                        details.put("d_d_incharge", districtInchargeId);
                                        details.put("d_z_incharge", zonalInchargeId);
                                        details.put("d_link_id", linkId);
                                        details.put("d_supervisor", supervisorId);
                                        details.put("d_vendor", vendorId);
                                        details.put("version", appVersion);
                                        details.put("d_t_code", teamCodeEdit.getText().toString());

                                        endPointDataList.add(details);

                                        jsonData = gson.toJson(endPointDataList);
                                        editor.putString("endPointOfflineData", jsonData);
                                        editor.commit();
                                        // The whole queue, not only this record, is written to the
                                        // log.
                                        logEndPointData(jsonData);
                                        saveEndPointAndFinish();
                                    }
                                });
                            }
                        }
                    }else{
                        // Online start: sends the form and photo to "insertStartPole"; on success
                        // the start record is saved and the pole screen opens.
                        if (AppUtils.hasActiveNetwork(getApplicationContext()) == true) {
                            if(!submitInProgress) {
                                submitInProgress = true;

                                final HashMap<String, MultipartRequest.FilePart> fileMap = new HashMap<>();

                                byte[] photoBytes = new byte[0];

                                if (poleBitmap != null) {
                                    photoBytes = AppUtils.bitmapToJpegBytes(poleBitmap);
                                }

                                final ProgressDialog progress = new ProgressDialog(StartPointActivity.this, R.style.AppTheme_Dark_Dialog);
                                progress.setIndeterminate(true);
                                progress.setMessage("Please wait...");
                                progress.show();


                                HashMap<String, String> parameterMap = new HashMap<>();
                                parameterMap.put("user_id", preferences.getString("userId", null));
                                parameterMap.put("s_district_id", districtId);
                                parameterMap.put("s_mandal_id", mandalId);
                                parameterMap.put("s_team_member", teamMember);
                                parameterMap.put("s_node_type", nodeTypeId);
                                // pole_id is the random poleId from onCreate, the same id the
                                // local start record gets.
                                parameterMap.put("pole_id", String.valueOf(poleId));
                               int size =nodeTypeIndexes.size();

                                if(selectedNodeTypePosition == size){
                                    parameterMap.put("s_node_tag", nodeNameEdit.getText().toString());
                                }else{
                                    if(selectedNodeTypePosition == 2) {
                                        parameterMap.put("s_node_tag", selectedNodeName);
                                    }else {
                                        parameterMap.put("s_node_name", nodeNameId);
                                    }
                                }

                                parameterMap.put("s_start_meter", startMeterEdit.getText().toString());
                                if(locationEdited){
                                    parameterMap.put("s_pole_lat", galleryLatEdit.getText().toString());
                                    parameterMap.put("s_pole_log", galleryLngEdit.getText().toString());
                                }else{
                                    parameterMap.put("s_pole_lat", String.valueOf(latitude));
                                    parameterMap.put("s_pole_log", String.valueOf(longitude));
                                }

                                parameterMap.put("s_splicer", splicerId);
                                parameterMap.put("s_d_incharge", districtInchargeId);
                                parameterMap.put("s_z_incharge", zonalInchargeId);
                                parameterMap.put("s_link_id", linkId);
                                parameterMap.put("s_supervisor", supervisorId);
                                parameterMap.put("s_vendor", vendorId);
                                parameterMap.put("version", appVersion);
                                parameterMap.put("s_t_code", teamCodeEdit.getText().toString());
                                String random = AppUtils.generateRandomString(4);
                                fileMap.put("s_pole_img", new MultipartRequest.FilePart(random + ".jpeg", photoBytes, "image/jpeg"));
                                ApiRequests.requestRaw(StartPointActivity.this, getResources().getString(R.string.base_url) + "insertStartPole", parameterMap, fileMap, new StringCallback() {
                                    @Override
                                    public void onResult(String body) {

                                        try {
                                            JSONObject jsonObject = new JSONObject(body);
                                            if (jsonObject.getString("status").equalsIgnoreCase("1")) {

                                                if (progress != null) {
                                                    progress.dismiss();
                                                }
                                                submitInProgress = false;
                                                // Throws JSONException when the response has no
                                                // "data" object, which sends control to the catch
                                                // block and skips saving and navigation.
                                                jsonObject.getJSONObject("data");
                                                saveStartPointAndOpenPoles();
                                            }else{

                                                if (progress != null) {
                                                    progress.dismiss();
                                                }
                                                submitInProgress = false;
                                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();


                                            }
                                        } catch (JSONException e) {
                                            if (progress != null) {
                                                progress.dismiss();
                                            }
                                            submitInProgress = false;
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        } else {
                            // Offline start: appends to "startPointOfflineData", then saves the
                            // start record and opens the pole screen as the online path does; here
                            // the flag check sits inside the runnable.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!submitInProgress) {
                                        submitInProgress = true;
                                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StartPointActivity.this);
                                        Gson gson = new Gson();
                                        String jsonData;
                                        jsonData = preferences.getString("startPointOfflineData", null);
                                       java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                                        ArrayList<HashMap<String, String>> endPointDataList;

                                        if (jsonData != null) {
                                            endPointDataList = gson.fromJson(jsonData, type);
                                        } else {
                                            endPointDataList = new ArrayList<>();
                                        }

                                        HashMap<String, String> details = new HashMap<>();
                                        final SharedPreferences.Editor editor;
                                        editor = preferences.edit();
                                        details.put("user_id", preferences.getString("userId", null));
                                        details.put("s_district_id", districtId);
                                        details.put("s_mandal_id", mandalId);
                                        details.put("s_team_member", teamMember);
                                        details.put("s_node_type", nodeTypeId);
                                        details.put("pole_id", String.valueOf(poleId));
                                        // Kept with the ids so the queued record shows which
                                        // node-name branch was used.
                                        details.put("start_node_type_item_position", String.valueOf(selectedNodeTypePosition));
                                       int size =nodeTypeIndexes.size();

                                        if(selectedNodeTypePosition == size){
                                            details.put("s_node_tag", nodeNameEdit.getText().toString());
                                        }else{
                                            if(selectedNodeTypePosition == 2) {
                                                details.put("s_node_tag", selectedNodeName);
                                            }else {
                                                details.put("s_node_name", nodeNameId);
                                            }
                                        }
                                        details.put("s_start_meter", startMeterEdit.getText().toString());
                                        details.put("s_pole_img", photoUri.toString());
                                        if(locationEdited){
                                            details.put("s_pole_lat", galleryLatEdit.getText().toString());
                                            details.put("s_pole_log", galleryLngEdit.getText().toString());
                                        }else{
                                            details.put("s_pole_lat", String.valueOf(latitude));
                                            details.put("s_pole_log", String.valueOf(longitude));
                                        }

                                        details.put("s_splicer", splicerId);
                                        details.put("s_d_incharge", districtInchargeId);
                                        details.put("s_z_incharge", zonalInchargeId);
                                        details.put("s_link_id", linkId);
                                        details.put("s_supervisor", supervisorId);
                                        details.put("s_vendor", vendorId);
                                        details.put("version", appVersion);
                                        details.put("s_t_code", teamCodeEdit.getText().toString());

                                        endPointDataList.add(details);

                                        jsonData = gson.toJson(endPointDataList);
                                        editor.putString("startPointOfflineData", jsonData);
                                        editor.commit();
                                        // Logs the full queue before the local record is written
                                        // and the screen changes.
                                        logStartPointData(jsonData);
                                        saveStartPointAndOpenPoles();
                                    }

                                }
                            });
                        }
                    }
                }
            }
        });


        // Maps the tapped link name back to its id through the parallel lists; names compare
        // ignoring case, and the last match wins if names repeat.
        linkNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String)parent.getItemAtPosition(position);
                selectedLinkName=selectedItem;
                for (int j=0;j<linkNames.size();j++){
                    if(linkNames.get(j).equalsIgnoreCase(selectedLinkName)){
                        linkId=linkIds.get(j);
                    }
                }
            }
        });

        // Type id "1" looks the name up in bsnlNodes for its "nodeNameId"; other types look it up
        // in the database rows and take getCategory as the id. nodeNameId keeps its earlier value
        // when nothing matches.
        nodeNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String)parent.getItemAtPosition(position);
                selectedNodeName=selectedItem;
                if((nodeTypeId!=null) && nodeTypeId.equalsIgnoreCase("1")) {
                    for (int j = 0; j < bsnlNodes.size(); j++) {
                        if (bsnlNodes.get(j).get("name").equalsIgnoreCase(selectedNodeName)) {
                            nodeNameId=bsnlNodes.get(j).get("nodeNameId");
                        }
                    }
                }else{
                    for(int j=0;j<nodeNameItems.size();j++) {
                        if(nodeNameItems.get(j).getFormat().equalsIgnoreCase(selectedNodeName)) {
                            nodeNameId=nodeNameItems.get(j).getCategory();
                        }
                    }
                }
            }
        });

        // Sets the supervisor name and id from a tapped suggestion; the last case-insensitive name
        // match wins.
        supervisorInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String)parent.getItemAtPosition(position);
                selectedSupervisor=selectedItem;
                for (int j=0;j<supervisors.size();j++){
                    if(supervisors.get(j).get("name").equalsIgnoreCase(selectedSupervisor)){
                        supervisorId=supervisors.get(j).get("supervisorId");
                    }
                }
            }
        });

        // Splicer ids come from the supervisors list, matching the suggestions built from it in
        // onCreate.
        splicerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String)parent.getItemAtPosition(position);
                selectedSplicer=selectedItem;
                for (int j=0;j<supervisors.size();j++){
                    if(supervisors.get(j).get("name").equalsIgnoreCase(selectedSplicer)){
                        splicerId=supervisors.get(j).get("supervisorId");
                    }
                }
            }
        });

        // The vendor id comes from the "vendorsId" key of the matching vendor map.
        vendorInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String)parent.getItemAtPosition(position);
                selectedVendor=selectedItem;
                for (int j=0;j<vendors.size();j++){
                    if(vendors.get(j).get("name").equalsIgnoreCase(selectedVendor)){
                        vendorId=vendors.get(j).get("vendorsId");
                    }
                }
            }
        });

    }



    // each spinner ignores its first callback, which comes from the initial hint selection
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // The case is chosen by the id of the spinner that fired.
        switch (adapterView.getId()) {
            case R.id.sp_start_point_node_type:
                if(nodeTypeSelectedOnce) {
                    // The name and position are read from the spinner itself rather than from pos.
                    selectedNodeType = nodeTypeSpinner.getSelectedItem().toString();
                    selectedNodeTypePosition= nodeTypeSpinner.getSelectedItemPosition();
                    // Keeps the id of the last stored type whose name matches; for "Other" the id
                    // set below replaces whatever this loop found.
                    for(int j=0;j < nodeTypes.size();j++) {
                        if(nodeTypes.get(j).get("name").equalsIgnoreCase(selectedNodeType)) {
                            nodeTypeId=nodeTypes.get(j).get("nodeTypeId");
                        }
                    }
                    if (selectedNodeType.equalsIgnoreCase("Other")) {
                        // "Other" gets the id one past the type count, "5" with 4 stored types,
                        // and a free-text name field.
                        nodeTypeId = String.valueOf(nodeTypeIndexes.size()+1);
                        nodeNameText.setVisibility(View.VISIBLE);
                        nodeNameInput.setVisibility(View.GONE);
                        nodeNameSpinner.setVisibility(View.GONE);
                        nodeNameEdit.setVisibility(View.VISIBLE);

                    } else if(nodeTypeId!=null && nodeTypeId.equalsIgnoreCase("3")) {
                        nodeNameSpinner.setVisibility(View.VISIBLE);
                        nodeNameText.setVisibility(View.VISIBLE);
                        nodeNameInput.setVisibility(View.GONE);
                        nodeNameEdit.setVisibility(View.GONE);

                        String[] tappingNodeTypeArray=getResources().getStringArray(R.array.node_type_tapping_point_array);
                        tappingPointNodes= new ArrayList<>(Arrays.asList(tappingNodeTypeArray));
                        tappingPointNodes.add("Please select node name");

                        final int tappingPointLastItemPosition= tappingPointNodes.size()-1;

                        String[] tappingPointNodesArray=new String[tappingPointNodes.size()];

                        tappingPointNodesArray=tappingPointNodes.toArray(tappingPointNodesArray);

                        ArrayAdapter tappingPointAdapter= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,tappingPointNodesArray){
                            @Override
                            public int getCount() {
                                return tappingPointLastItemPosition;
                            }
                        };

                        tappingPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        nodeNameSpinner.setAdapter(tappingPointAdapter);
                        // Swapping the adapter and selecting the hint fires another node-name
                        // callback, which clears selectedNodeName until a name is picked.
                        nodeNameSpinner.setSelection(tappingPointLastItemPosition);


                    }else{
                        // Every remaining type uses the auto-complete field, and its suggestion
                        // list depends on whether the id is "1".
                        nodeNameText.setVisibility(View.VISIBLE);
                        nodeNameInput.setVisibility(View.VISIBLE);
                        nodeNameSpinner.setVisibility(View.GONE);
                        nodeNameEdit.setVisibility(View.GONE);
                        ArrayAdapter nodeNameAdapter;

                        if((nodeTypeId!=null) && nodeTypeId.equalsIgnoreCase("1")) {
                            String[] nodeBsnlNameArray = new String[bsnlNodeNameList.size()];
                            nodeBsnlNameArray = bsnlNodeNameList.toArray(nodeBsnlNameArray);
                            nodeNameAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nodeBsnlNameArray);
                        } else{
                            String[] nodeNameArray = new String[nodeNames.size()];
                            nodeNameArray = nodeNames.toArray(nodeNameArray);
                            nodeNameAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nodeNameArray);

                        }
                        nodeNameInput.setThreshold(1);
                        nodeNameInput.setAdapter(nodeNameAdapter);
                        nodeNameInput.setTextColor(Color.BLACK);
                    }


                }else{
                    nodeTypeSelectedOnce=true;
                }

                break;

            case R.id.sp_start_point_node_name:


                // Reads the picked name from the tapping-point spinner.
                if(nodeNameSelectedOnce) {
                    selectedNodeName = nodeNameSpinner.getSelectedItem().toString();
                    int selected=nodeNameSpinner.getSelectedItemPosition();
                    // The hidden hint, past the adapter's count, is no pick.
                    if (selected == nodeNameSpinner.getCount()) selectedNodeName = null;

                }else{
                    nodeNameSelectedOnce=true;
                }


                break;

            // Looks up districtId by name and, unless the hint is showing, rebuilds the mandal
            // list for that district.
            case R.id.sp_start_point_district:
                if(districtSelectedOnce) {
                    selectedDistrict = districtSpinner.getSelectedItem().toString();
                    for(int j=0; j <districts.size(); j++) {
                        if(districts.get(j).get("name").equalsIgnoreCase(selectedDistrict)) {
                            districtId=districts.get(j).get("id");
                        }
                    }
                    if(selectedDistrict!=null&&!selectedDistrict.equalsIgnoreCase("Please select district")) {

                        SharedPreferences mandalPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        Gson gson = new Gson();
                        String jsonString = mandalPreferences.getString("mandals", null);
                        java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();

                        if (jsonString != null) {
                            mandals = gson.fromJson(jsonString, type);
                        } else {
                            mandals = new ArrayList<>();
                        }

                        ArrayList<String> mandalSpinnerItems = new ArrayList<>();

                        // Mandals without a "districtId" are left out; the rest must match
                        // districtId, ignoring case.
                        for(int j=0;j < mandals.size();j++) {
                            if((mandals.get(j).get("districtId")!=null)) {
                                if(mandals.get(j).get("districtId").equalsIgnoreCase(districtId)) {
                                    mandalSpinnerItems.add(mandals.get(j).get("name"));
                                }
                            }
                        }

                        mandalSpinnerItems.add("Please select mandal");

                        final int mandalLastItemPosition = mandalSpinnerItems.size() - 1;

                        String[] mandalsArray = mandalSpinnerItems.toArray(new String[mandalSpinnerItems.size()]);

                        ArrayAdapter mandalArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mandalsArray) {
                            @Override
                            public int getCount() {
                                return mandalLastItemPosition;
                            }
                        };


                        mandalArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mandalSpinner.setAdapter(mandalArrayAdapter);
                        // A new mandal hint is selected, which clears mandalId until a mandal is
                        // picked again.
                        mandalSpinner.setSelection(mandalLastItemPosition);
                    }
                }else{
                    districtSelectedOnce=true;
                }
                break;

            // Rebuilds the link suggestions for the chosen mandal, matching each link's getValue
            // against mandalId; when no mandal id is found the link list becomes empty.
            case R.id.sp_start_point_mandal:
                if(mandalSelectedOnce) {
                    try {
                        selectedMandal = mandalSpinner.getSelectedItem().toString();
                        // Only the chosen district's mandal of this name counts; the hint matches
                        // none. The link picked before belongs to the earlier mandal.
                        mandalId = null;
                        linkId = null;
                        for (int j = 0; j < mandals.size(); j++) {
                            if (mandals.get(j).get("name").equalsIgnoreCase(selectedMandal)
                                    && districtId != null && districtId.equalsIgnoreCase(mandals.get(j).get("districtId"))) {
                                mandalId = mandals.get(j).get("mandalId");
                            }
                        }
                        // New lists replace the old ones, so the link click listener maps names to
                        // ids within this mandal, index for index.
                        linkIds = new ArrayList<>();
                        linkNames = new ArrayList<>();
                        ArrayList arrayList;
                        arrayList = new ArrayList<>();
                        for (int k = 0; k < linkItems.size(); k++) {
                            if (linkItems.get(k).getValue() != null) {
                                if (linkItems.get(k).getValue().equalsIgnoreCase(mandalId)) {
                                    arrayList.add(linkItems.get(k).getHint());
                                    linkIds.add(linkItems.get(k).getName());
                                }
                            }
                        }
                        linkNames.addAll(arrayList);
                        String[] linkNameArray = new String[arrayList.size()];

                        linkNameArray = (String[]) arrayList.toArray(linkNameArray);

                        ArrayAdapter linkNameArrayAdapter = new ArrayAdapter(this,
                                android.R.layout.select_dialog_item, linkNameArray);
                        linkNameInput.setThreshold(1);
                        linkNameInput.setAdapter(linkNameArrayAdapter);
                        linkNameInput.setTextColor(Color.BLACK);

                    } catch (Exception e) {
                        // Any exception, such as a mandal map without "name", is printed; fields
                        // set before the failure keep their new values.
                        e.printStackTrace();
                    }
                }else{
                    mandalSelectedOnce=true;
                }
                break;
            // Sets the district incharge name and its "districtInchargeId" from the spinner text.
            case R.id.sp_start_point_district_incharge:
                if(districtInchargeSelectedOnce) {
                    selectedDistrictIncharge = districtInchargeSpinner.getSelectedItem().toString();
                    for(int j=0; j <districtIncharges.size();j++) {
                        if(districtIncharges.get(j).get("name").equalsIgnoreCase(selectedDistrictIncharge)) {
                            districtInchargeId=districtIncharges.get(j).get("districtInchargeId");
                        }
                    }
                }else{
                    districtInchargeSelectedOnce=true;
                }
                break;
            // Sets the zonal incharge name and its "zonalInchargeId" the same way.
            case R.id.sp_start_point_zonal_incharge:
                if(zonalSelectedOnce) {
                    selectedZonalIncharge = zonalInchargeSpinner.getSelectedItem().toString();
                    for(int j=0;j <zonalIncharges.size();j++) {
                        if(zonalIncharges.get(j).get("name").equalsIgnoreCase(selectedZonalIncharge)) {
                            zonalInchargeId=zonalIncharges.get(j).get("zonalInchargeId");
                        }
                    }
                }else{
                    zonalSelectedOnce=true;
                }
                break;
            // The supervisor and splicer spinners look their ids up in supervisors, as the
            // auto-complete fields do.
            case R.id.sp_start_point_supervisor:
                if(supervisorSelectedOnce) {
                    selectedSupervisor = supervisorSpinner.getSelectedItem().toString();
                    for(int j=0;j <supervisors.size();j++) {
                        if(supervisors.get(j).get("name").equalsIgnoreCase(selectedSupervisor)) {
                            supervisorId=supervisors.get(j).get("supervisorId");
                        }
                    }
                }else{
                    supervisorSelectedOnce=true;
                }
                break;
            case R.id.sp_start_point_splicer:
                if(splicerSelectedOnce) {
                    selectedSplicer = splicerSpinner.getSelectedItem().toString();
                    for(int j=0;j <supervisors.size();j++) {
                        if(supervisors.get(j).get("name").equalsIgnoreCase(selectedSplicer)) {
                            splicerId=supervisors.get(j).get("supervisorId");
                        }
                    }
                }else{
                    splicerSelectedOnce=true;
                }
                break;

            // Stores the picked text itself, "1" to "5", as the team member value.
            case R.id.sp_start_point_team_number:
                if(teamNumberSelectedOnce) {

                    teamMember = teamNumberSpinner.getSelectedItem().toString();

                }else{
                    teamNumberSelectedOnce=true;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces latitude and longitude and is shown in the location text; a null
        // location is ignored.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            latLngInput.setText("Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow acts like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the updates and disconnects while the screen is not in front. onResume connects again
     * and startLocationUpdates restarts them once the connection comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 1011 it checks each ungranted permission again itself. If any is still denied
        // and Android says a rationale should be shown, a dialog offers to ask again; if none is
        // denied, the location client connects.
        switch (requestCode) {
            case 1011: {
                deniedPermissions.clear();
                for (String eachPermissions : ungrantedPermissions) {
                    if (!hasPermission(eachPermissions)) {
                        deniedPermissions.add(eachPermissions);
                    }
                }

                if (deniedPermissions.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // When no rationale is to be shown, no dialog appears and location stays
                        // unavailable.
                        if (shouldShowRequestPermissionRationale(deniedPermissions.get(0))) {
                            new AlertDialog.Builder(this)
                                    .setMessage("These permissions are mandatory to get your location. You need to allow them.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 1011);
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .create()
                                    .show();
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

    @Override
    protected void onResume() {
        super.onResume();
        // The client connects on every resume, as onPause disconnects it, also when the screen
        // stays visible. Location is read only after the connection callback fires.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        // End mode refills the form from the start record, so the end point reuses its district,
        // mandal, people, link and team code.
        if((endPoint!=null && !endPoint.isEmpty())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StartPointActivity.this);
                    Gson gson = new Gson();
                    ArrayList<HashMap<String, String>> dataList;
                    String jsonString;
                    jsonString = preferences.getString("newNodeData", null);
                    java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();

                    if (jsonString != null) {
                        dataList = gson.fromJson(jsonString, type);
                    } else {
                        dataList = new ArrayList<>();
                    }
                    // An empty list leaves the form as onCreate built it.
                    if (dataList.size() > 0) {
                        HashMap<String,String> map=new HashMap<>();
                        for (int i = 0; i < dataList.size(); i++) {
                            // Records without an id are skipped; the rest are compared with
                            // startPoleId as integers.
                            if((dataList.get(i).get("id")==null)){
                            }else {
                                if (startPoleId==Integer.parseInt(dataList.get(i).get("id"))) {
                                    try {
                                        map.put("id", dataList.get(i).get("id"));
                                        map.put("s_district_name", dataList.get(i).get("s_district_name"));
                                        map.put("s_district_id", dataList.get(i).get("s_district_id"));
                                        map.put("s_mandal_name", dataList.get(i).get("s_mandal_name"));
                                        map.put("s_mandal_id", dataList.get(i).get("s_mandal_id"));
                                        map.put("s_team_member", dataList.get(i).get("s_team_member"));
                                        map.put("s_splicer_name", dataList.get(i).get("s_splicer_name"));
                                        map.put("s_splicer_id", dataList.get(i).get( "s_splicer_id"));
                                        map.put("s_d_incharge_name", dataList.get(i).get("s_d_incharge_name"));
                                        map.put("s_d_incharge_id", dataList.get(i).get("s_d_incharge_id"));
                                        map.put("s_z_incharge_name", dataList.get(i).get("s_z_incharge_name"));
                                        map.put("s_z_incharge_id", dataList.get(i).get("s_z_incharge_id"));
                                        map.put("s_link_name", dataList.get(i).get("s_link_name"));
                                        map.put("s_link_id", dataList.get(i).get( "s_link_id"));
                                        map.put("s_supervisor_name", dataList.get(i).get("s_supervisor_name"));
                                        map.put("s_supervisor_id", dataList.get(i).get("s_supervisor_id"));
                                        map.put("s_vendor_name", dataList.get(i).get("s_vendor_name"));
                                        map.put("s_vendor_id", dataList.get(i).get( "s_vendor_id"));
                                        map.put("s_t_code", dataList.get(i).get( "s_t_code"));


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        map=null;

                                    }
                                }
                            }
                        }

                    // With no matching record map stays empty, every get below returns null, and
                    // nothing is restored.
                    if(map!=null) {

                        // teamMember is set directly, so submit passes the team check without a
                        // new pick.
                        if(map.get("s_team_member")!=null){
                            teamMember=map.get("s_team_member");

                            // The restored list offers 1 to 5 in the drop-down, as the new-point
                            // list does, with the stored value as the hidden selected item.
                            ArrayList<String> teamNumber = new ArrayList<>();
                            teamNumber.add("1");
                            teamNumber.add("2");
                            teamNumber.add("3");
                            teamNumber.add("4");
                            teamNumber.add("5");
                            teamNumber.add(map.get("s_team_member"));

                            final int teamNumberLastItemPosition = teamNumber.size() - 1;

                            String[] teamNumberArray = teamNumber.toArray(new String[teamNumber.size()]);

                            ArrayAdapter teamNumberArrayAdapter = new ArrayAdapter<String>(StartPointActivity.this, android.R.layout.simple_spinner_item, teamNumberArray) {
                                @Override
                                public int getCount() {
                                    return teamNumberLastItemPosition;
                                }
                            };

                            teamNumberArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            teamNumberSpinner.setAdapter(teamNumberArrayAdapter);
                            teamNumberSpinner.setSelection(teamNumberLastItemPosition);
                        }

                            // The stored district name is appended as the hidden last item and
                            // selected, and districtId is set directly so submit needs no new
                            // pick.
                            if(map.get("s_district_name")!=null) {
                                districtId=map.get("s_district_id");
                                selectedDistrict = map.get("s_district_name");

                                ArrayList<String> cities = new ArrayList<>();


                                for (int j = 0; j < districts.size(); j++) {
                                    cities.add(districts.get(j).get("name"));
                                }

                                cities.add(map.get("s_district_name"));

                                final int lastItemPosition = cities.size() - 1;

                                String[] citiesArray = cities.toArray(new String[cities.size()]);

                                ArrayAdapter aa = new ArrayAdapter<String>(StartPointActivity.this, android.R.layout.simple_spinner_item, citiesArray) {
                                    @Override
                                    public int getCount() {
                                        return lastItemPosition;
                                    }
                                };


                                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                districtSpinner.setAdapter(aa);
                                districtSpinner.setSelection(lastItemPosition);
                            }
                        // Here the mandal list holds every mandal, not only those of the stored
                        // district, with the stored name as the hidden selected item.
                        if(map.get("s_mandal_name")!=null) {
                            mandalId=map.get("s_mandal_id");
                            selectedMandal = map.get("s_mandal_name");

                            ArrayList<String> mandalSpinnerItems = new ArrayList<>();


                            for (int j = 0; j < mandals.size(); j++) {
                                mandalSpinnerItems.add(mandals.get(j).get("name"));
                            }

                            mandalSpinnerItems.add(map.get("s_mandal_name"));

                            final int lastItemPosition = mandalSpinnerItems.size() - 1;

                            String[] mandalsArray = mandalSpinnerItems.toArray(new String[mandalSpinnerItems.size()]);

                            ArrayAdapter mandalArrayAdapter = new ArrayAdapter<String>(StartPointActivity.this, android.R.layout.simple_spinner_item, mandalsArray) {
                                @Override
                                public int getCount() {
                                    return lastItemPosition;
                                }
                            };


                            mandalArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mandalSpinner.setAdapter(mandalArrayAdapter);
                            mandalSpinner.setSelection(lastItemPosition);
                        }
                        // District incharge, then zonal incharge, are restored the same way:
                        // stored name as the hidden selection, id copied straight into the field.
                        if(map.get("s_d_incharge_name")!=null) {
                            districtInchargeId=map.get("s_d_incharge_id");
                            selectedDistrictIncharge = map.get("s_d_incharge_name");

                            ArrayList<String> cities = new ArrayList<>();


                            for (int j = 0; j < districtIncharges.size(); j++) {
                                cities.add(districtIncharges.get(j).get("name"));
                            }

                            cities.add(map.get("s_d_incharge_name"));

                            final int lastItemPosition = cities.size() - 1;

                            String[] citiesArray = cities.toArray(new String[cities.size()]);

                            ArrayAdapter aa = new ArrayAdapter<String>(StartPointActivity.this, android.R.layout.simple_spinner_item, citiesArray) {
                                @Override
                                public int getCount() {
                                    return lastItemPosition;
                                }
                            };


                            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            districtInchargeSpinner.setAdapter(aa);
                            districtInchargeSpinner.setSelection(lastItemPosition);
                        }
                        if(map.get("s_z_incharge_name")!=null) {
                            zonalInchargeId=map.get("s_z_incharge_id");
                            selectedZonalIncharge = map.get("s_z_incharge_name");

                            ArrayList<String> cities = new ArrayList<>();


                            for (int j = 0; j < zonalIncharges.size(); j++) {
                                cities.add(zonalIncharges.get(j).get("name"));
                            }

                            cities.add(map.get("s_z_incharge_name"));

                            final int lastItemPosition = cities.size() - 1;

                            String[] citiesArray = cities.toArray(new String[cities.size()]);

                            ArrayAdapter aa = new ArrayAdapter<String>(StartPointActivity.this, android.R.layout.simple_spinner_item, citiesArray) {
                                @Override
                                public int getCount() {
                                    return lastItemPosition;
                                }
                            };


                            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            zonalInchargeSpinner.setAdapter(aa);
                            zonalInchargeSpinner.setSelection(lastItemPosition);
                        }

                        // setText does not set the id, since only a suggestion tap does, so linkId
                        // is copied from the record as well.
                        if(map.get("s_link_name")!=null) {
                            linkId=map.get("s_link_id");
                            selectedLinkName = map.get("s_link_name");
                            linkNameInput.setText(map.get("s_link_name"));
                        }

                        // The supervisor, splicer and vendor fields are restored like the link:
                        // visible text plus the stored id.
                        if(map.get("s_supervisor_name")!=null) {
                            supervisorId=map.get("s_supervisor_id");
                            selectedSupervisor = map.get("s_supervisor_name");
                            supervisorInput.setText(map.get("s_supervisor_name"));
                        }
                        if(map.get("s_splicer_name")!=null) {
                            splicerId=map.get("s_splicer_id");
                            selectedSplicer = map.get("s_splicer_name");
                            splicerInput.setText(map.get("s_splicer_name"));
                        }

                        if(map.get("s_vendor_name")!=null) {
                            vendorId=map.get("s_vendor_id");
                            selectedVendor = map.get("s_vendor_name");
                            vendorInput.setText(map.get("s_vendor_name"));
                        }
                        // Only the team code text is restored here; the meter, node type, node
                        // name and photo are left for the user to fill.
                        if(map.get("s_t_code")!=null) {
                            teamCodeEdit.setText(map.get("s_t_code"));
                        }

                    }

                    }
                }
            });
        }
    }
}
