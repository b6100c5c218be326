/*
 * Collects a daily start report for one of three work types, chosen by the "pageNavigation" extra
 * ("pulling", "stringing", and anything else treated as clamping). It either posts the report to
 * the server's createDailyReport endpoint or, with no network, queues it in SharedPreferences.
 * onCreate fills the spinners and suggestion lists from JSON lists cached in SharedPreferences and
 * from LinkNameDbHelper, and onItemSelected turns each pick into the ids the request needs: the
 * district narrows the mandals and the mandal narrows the links. A fused-location client,
 * connected in onResume and disconnected in onPause, keeps latitude and longitude current, and a
 * camera or gallery result supplies an optional photo sent as a multipart part. After a confirmed
 * post or a local save, saveDailyReportLinks and saveStartReportLocally append per-type history
 * entries and counters, and then the screen finishes.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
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
import com.renrolio.optclproject.Activity.database.LinkNameDbHelper;
import com.renrolio.optclproject.Activity.model.FieldTriple;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.MultipartRequest;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the selection listener of all five spinners and as the connection, failure
 * and location listener of the fused-location client, so onItemSelected, onConnected and
 * onLocationChanged below run for those sources.
 */
public class DialyMISCPSStartReportActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener {

    /**
     * Random id from 0 to 999999, drawn in onCreate. The same value goes out as cp_id in the
     * request and in the queued form, and as start_data_id in the link history, tying the three
     * records together.
     */
    private int cpId = 0;
    private LinearLayout firstPolePhotoLayout;
    private ImageView firstPolePhotoPlaceholder,firstPolePhotoView;
    private Spinner districtSpinner,mandalSpinner,teamNumberSpinner,zonalInchargeSpinner,workProgressSpinner;
    /**
     * Display names taken from the spinners. They stay null until the user makes a real pick, and
     * the send check relies on that.
     */
    private String districtName = null, mandalName = null, zonalInchargeName= null, workProgress=null;
    /**
     * Index of the chosen work-progress item. 0 is "Yes", which needs person counts and a start
     * time and gives status pending; any other index (1, "No") needs a reason and gives status
     * completed. It starts at 0, but the send check on workProgress blocks a report until a pick
     * is made.
     */
    private int workProgressPosition = 0;
    /**
     * Chosen team code text, "1" to "15"; it stays null until picked, which blocks sending.
     */
    private String teamMember=null;
    private EditText startTimeEditText, personsEditText, totalPersonsEditText, reasonsEditText;
    private Button sendButton;
    private LinearLayout clampingReadyLayout, clampingNoLayout,gpsLayout,gpsDefaultLayout,latLngEditLayout;
    private EditText latLngEditText,latEditText,lngEditText;
    private AutoCompleteTextView linkNameAutoComplete;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    private AutoCompleteTextView vendorAutoComplete;
    /**
     * Lists of string maps parsed from JSON cached under "districts", "mandals", "vendors" and
     * "zonalIncharges". Lookups match on the "name" entry and read the id from a key that differs
     * per list.
     */
    ArrayList<HashMap<String, String>> districtList, mandalList, vendorList,zonalInchargeList;
    /**
     * Links loaded once from LinkNameDbHelper. getHint is shown to the user, getName is sent as
     * the link id, and getValue is compared with the chosen mandal id to filter links.
     */
    List<FieldTriple> linkList;
    /**
     * Ids resolved from the picks. linkName is set only by a click in the link dropdown, and it is
     * cleared whenever the mandal changes.
     */
    String districtId = null, mandalId = null, linkName = null;
    /**
     * Each ready flag swallows the first onItemSelected call for its spinner. That call comes from
     * the initial selection of the prompt item, so only later picks fill the fields.
     */
    private boolean teamSpinnerReady = false;
    private boolean districtSpinnerReady = false;
    private boolean mandalSpinnerReady = false;
    private boolean zonalSpinnerReady = false;
    private boolean progressSpinnerReady = false;
    /**
     * Parallel lists: index i of linkNames is the shown text and index i of linkIds is its id.
     * Both must be rebuilt together whenever the mandal filter changes.
     */
    ArrayList<String> linkNames = new ArrayList<>();
    ArrayList<String> linkIds = new ArrayList<>();
    private String selectedVendorName = null;
    /**
     * contractorId is set only by clicking a vendor suggestion; typed text alone does not change
     * it. The send handler refuses a null value. zonalInchargeId is resolved in onItemSelected.
     */
    String contractorId = null, zonalInchargeId = null;
    private String selectedLinkName = null;
    /**
     * Stops a second tap from starting another submission while one is in flight. Every server
     * reply path resets it, so the user can retry after a failure.
     */
    private boolean submitting = false;
    private boolean latLngEditing;
    private ImageView editLatLngIcon;
    String appVersion;
    /**
     * permissionList holds the two location permissions. missingPermissions is the subset not
     * granted at onCreate, and deniedPermissions is the subset still refused after the user
     * answers the request.
     */
    private ArrayList<String> permissionList;
    private ArrayList<String> missingPermissions=new ArrayList<>();
    private ArrayList<String> deniedPermissions=new ArrayList<>();
    private LocationRequest locationRequest;
    private Location lastLocation;
    private GoogleApiClient locationClient;
    /**
     * Interval and fastest interval in milliseconds, so a location update arrives about every 2
     * seconds while the client is connected.
     */
    private long locationInterval = 2000;
    private long fastestLocationInterval = 2000;
    /**
     * Current coordinates. They stay 0 until onConnected or onLocationChanged supplies a position,
     * and only stringing reports send them.
     */
    private double latitude=0;
    private double longitude=0;
    /**
     * Checked before the photo picker opens; any that are not granted are requested with code 2.
     */
    private String[] cameraPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Where the photo is read from: a file URI set by createImageFile for the camera, or the
     * picked content URI for the gallery. The queued stringing form stores it as text.
     */
    private Uri photoUri;
    /**
     * Decoded photo. A non-null value selects the multipart upload path in the send handler.
     */
    Bitmap photoBitmap=null;
    /**
     * Work type from the launch intent, compared case-insensitively. Null or any unrecognised
     * value falls into the clamping branch everywhere it is checked.
     */
    private String pageNavigation;

    /**
     * Decodes the image at the URI through the content resolver at reduced size. It returns null
     * if opening or decoding throws, and the caller then leaves the placeholder visible.
     */
    private Bitmap loadSampledBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 keeps one pixel in eight in each direction. A 4000 by 3000 photo
            // therefore decodes to 500 by 375, which is 1/64 of the memory.
            options.inSampleSize = 8;

            AssetFileDescriptor fileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            fileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the permissions from the list that are not granted yet, in the same order. An empty
     * result means everything is granted; below API 23 the result is always empty because
     * isPermissionGranted reports true there.
     */
    private ArrayList<String> getMissingPermissions(ArrayList<String> permissions) {
        ArrayList<String> missing=new ArrayList<>();
        Iterator<String> it=permissions.iterator();
        while (it.hasNext()) {
            String permission=it.next();
            if (!isPermissionGranted(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private boolean isPermissionGranted(String permission) {
        // Runtime permissions exist only from API 23, so below that every permission counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Appends a record holding only the current date to the start-report list for the work type,
     * and raises a per-type counter. The list is read as JSON, grown by one entry and written back
     * whole, so an absent key starts a new list of one.
     */
    private void saveStartReportLocally(String pageNavigation) {
        Gson jsonConverter = new Gson();

        String savedDdrData;
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            savedDdrData = preferences.getString(getString(R.string.dialy_mis_start_report_stringing), null);
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            savedDdrData = preferences.getString(getString(R.string.dialy_mis_start_report_pulling), null);
        }else {
            savedDdrData = preferences.getString(getString(R.string.dialy_mis_start_report_clamping), null);

        }
        // The TypeToken carries the full generic list-of-maps type that Gson needs to rebuild the
        // stored JSON as string maps.
        Type ddrListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        ArrayList<HashMap<String, String>> ddrList;
        if (savedDdrData != null) {
            ddrList = jsonConverter.fromJson(savedDdrData, ddrListType);
        } else {
            ddrList = new ArrayList<>();
        }

        SharedPreferences.Editor editor = preferences.edit();

        HashMap<String, String> map = new HashMap<>();
        int submittedCount;
        int pendingCount;
        // The network state at save time picks the counter. Online, the value under the
        // submitted-count key grows by one; offline, the value under the pending-count key does. A
        // stored 4 becomes 5, and with nothing stored the default 0 becomes 1.
        if (AppUtils.hasActiveNetwork(getApplicationContext())) {
            if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
                submittedCount = preferences.getInt(getString(R.string.dialy_mis_report_stringing_submitted_count), 0);
                pendingCount = submittedCount + 1;
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_stringing_submitted_count), pendingCount);
            }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
                submittedCount = preferences.getInt(getString(R.string.dialy_mis_report_pulling_submitted_count), 0);
                pendingCount = submittedCount + 1;
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_pulling_submitted_count), pendingCount);
            }else {
                submittedCount = preferences.getInt(getString(R.string.dialy_mis_report_clamping_submitted_count), 0);
                pendingCount = submittedCount + 1;
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_clamping_submitted_count), pendingCount);
            }
        } else {
            if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
                pendingCount = preferences.getInt(getString(R.string.dialy_mis_report_stringing_pending_count), 0);
                submittedCount = pendingCount + 1;
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_stringing_pending_count), submittedCount);
            }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
                pendingCount = preferences.getInt(getString(R.string.dialy_mis_report_pulling_pending_count), 0);
                submittedCount = pendingCount + 1;
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_pulling_pending_count), submittedCount);
            }else {
                pendingCount = preferences.getInt(getString(R.string.dialy_mis_report_clamping_pending_count), 0);
                submittedCount = pendingCount + 1;
                preferencesEditor.putInt(getString(R.string.dialy_mis_report_clamping_pending_count), submittedCount);
            }
        }
        // The counters go through the shared preferencesEditor, while the list uses its own
        // editor. Each is committed synchronously, so both writes are on disk before the activity
        // finishes.
        preferencesEditor.commit();
        String currentDateTime = AppUtils.getCurrentDate();
        map.put("start_date", currentDateTime);
        ddrList.add(map);

        String finalFormJson = jsonConverter.toJson(ddrList);
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            editor.putString(getString(R.string.dialy_mis_start_report_stringing), finalFormJson);
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            editor.putString(getString(R.string.dialy_mis_start_report_pulling), finalFormJson);
        }else {
            editor.putString(getString(R.string.dialy_mis_start_report_clamping), finalFormJson);
        }
        editor.commit();

    }

    /**
     * Returns true only when the camera permission and both storage permissions are already
     * granted. Otherwise it requests the missing ones with code 2 on API 23 and up and returns
     * false, so the picker opens only on a later tap. onRequestPermissionsResult acts only on code
     * 1011 and does not reopen the picker.
     */
    private boolean checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        for (String perm : cameraPermissions) {

            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(perm);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 2);
            }
            return false;
        }
        return true;
    }


    /**
     * Offers the camera or the gallery. The camera path returns with request code 101 and the
     * gallery path with 102; both are handled in onActivityResult.
     */
    private void showImageSourceDialog() {
        final CharSequence[] items = {"Take Photo", "Choose From Gallery", "Cancel"};
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Select Option");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    dialog.dismiss();
                    openCamera();
                } else if (items[item].equals("Choose From Gallery")) {
                    dialog.dismiss();
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, 102);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures folder and stores its file URI in
     * photoUri for onActivityResult to read. If creation throws, it returns null and photoUri
     * keeps its earlier value.
     */
    private File createImageFile(){
        File photoFile = null;
        try {
            // The timestamp prefix, together with the suffix createTempFile adds, keeps two photos
            // taken in the same second from sharing a name.
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
            photoFile =
                    File.createTempFile(imageFileName, ".jpg", this.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            photoUri = Uri.fromFile(photoFile);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return photoFile;
    }

    /**
     * Builds a high-accuracy request with the 2-second intervals and registers this activity as
     * listener. Positions then arrive in onLocationChanged until onPause removes the updates. It
     * is called from onConnected after the permission check there.
     */
    private void startLocationUpdates() {
        this.locationRequest = new LocationRequest();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setInterval( this.locationInterval);
        this.locationRequest.setFastestInterval( this.fastestLocationInterval);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
        LocationServices.FusedLocationApi.requestLocationUpdates(this.locationClient, this.locationRequest, this);
    }

    /**
     * Appends one entry describing this report to the per-type link history
     * (DialyDataPullingLinks, DialyDataStringingLinks or DialyDataClampingLinks), using the same
     * read, append and write-back pattern. Unlike the server request, it stores display names and
     * the typed vendor and link text rather than ids.
     */
    private void saveDailyReportLinks() {
        Gson jsonConverter = new Gson();

        String savedDdrData;
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            savedDdrData = preferences.getString("DialyDataPullingLinks", null);
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            savedDdrData = preferences.getString("DialyDataStringingLinks", null);
        }else {
            savedDdrData = preferences.getString("DialyDataClampingLinks", null);

        }
        Type ddrListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        ArrayList<HashMap<String, String>> ddrList;
        if (savedDdrData != null) {
            ddrList = jsonConverter.fromJson(savedDdrData, ddrListType);
        } else {
            ddrList = new ArrayList<>();
        }

        SharedPreferences.Editor editor = preferences.edit();

        HashMap<String, String> map = new HashMap<>();
        map.put("start_data_id", String.valueOf(cpId));
        map.put("district_name", districtName);
        map.put("block_name", mandalName);
        map.put("zonal_incharge_name", zonalInchargeName);
        map.put("vendor_name", vendorAutoComplete.getText().toString());
        map.put("link_name", linkNameAutoComplete.getText().toString());
        map.put("team_member", teamMember);
        // Stores the position as text, "0" for Yes and "1" for No. The branch below then fills the
        // fields that match it, following the same status rule as the request.
        map.put("work_in_progress", String.valueOf(workProgressPosition));
        if(workProgressPosition==0) {
            map.put("start_data_status", "pending");
            map.put("no_of_persons", personsEditText.getText().toString());
            map.put("total_persons", totalPersonsEditText.getText().toString());
            map.put("start_time", startTimeEditText.getText().toString());
        }else{
            map.put("detailed_reason", reasonsEditText.getText().toString());
            map.put("start_data_status", "completed");
        }
        // Uses the date-and-time value here, while the start report and the request use the
        // date-only value from AppUtils.
        String currentDateTime = AppUtils.getCurrentDateTime();
        map.put("start_data_date", currentDateTime);
        ddrList.add(map);

        String finalFormJson = jsonConverter.toJson(ddrList);
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            editor.putString("DialyDataPullingLinks", finalFormJson);
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            editor.putString("DialyDataStringingLinks", finalFormJson);
        }else {
            editor.putString("DialyDataClampingLinks", finalFormJson);
        }
        editor.commit();

    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Runs once connect() succeeds. Without either location permission it does nothing, and
     * latitude and longitude keep their last values. Otherwise it seeds them from the last known
     * location, which can be null, and then starts periodic updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }else {
            this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            if (lastLocation != null) {
                latitude = this.lastLocation.getLatitude();
                longitude = this.lastLocation.getLongitude();
            }
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Starts the camera with its output pointed at a new file. From API 24 a file URI cannot be
     * handed to another app, so the FileProvider URI for the same file is used there. photoUri
     * keeps the file URI, which is what this activity reads back.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = createImageFile();
        // mkdirs returns false when the folder already exists; its result is only logged.
        boolean isDirectoryCreated = file.getParentFile().mkdirs();
        Log.d("", "openCamera: isDirectoryCreated: " + isDirectoryCreated);
        Uri imageUri;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.renrolio.optclproject", file);
        else
            imageUri = Uri.fromFile(file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 101);
    }
    /**
     * Handles three request codes: 2 returns the time picked in SetTimeActivity, 101 a camera
     * photo written to photoUri, and 102 a gallery pick. The result code is checked only for 101
     * and 102; a cancelled time pick is passed over by the null checks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            if (data != null) {
                String time = data.getStringExtra("startTime");
                if (time != null) {
                    startTimeEditText.setText(time);
                }
            }
        }else if (requestCode == 101 && resultCode == RESULT_OK) {
            // The camera returns no image data here, so the picture is read back from the file
            // whose URI createImageFile stored.
            photoBitmap = loadSampledBitmap(photoUri);
            if (photoBitmap != null) {
                firstPolePhotoPlaceholder.setVisibility(View.GONE);
                firstPolePhotoView.setVisibility(View.VISIBLE);
                firstPolePhotoView.setImageBitmap(photoBitmap);
            }
        }else if (requestCode == 102 && resultCode == RESULT_OK) {
            try {
                // The gallery result carries the picked image's content URI, which replaces
                // photoUri. Unlike the camera path, this loads the image at full size.
                photoUri = data.getData();
                photoBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                if (photoBitmap != null) {
                    firstPolePhotoPlaceholder.setVisibility(View.GONE);
                    firstPolePhotoView.setVisibility(View.VISIBLE);
                    firstPolePhotoView.setImageBitmap(photoBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Requests location permissions and builds the location client, reads the work type, then
     * binds the views and fills every spinner and suggestion list from cached data before wiring
     * the listeners. Each spinner's listener is attached only after its adapter and prompt
     * selection are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_dialy_start_report);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        missingPermissions = getMissingPermissions(permissionList);
        // Asks for the location permissions on API 23 and up. The answer arrives in
        // onRequestPermissionsResult with code 1011, which connects the client once both are
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && missingPermissions.size() > 0) {
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 1011);
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        // The client is only built here. onResume connects it, and onConnected follows.
        this.locationClient = builder.build();
        pageNavigation = getIntent().getStringExtra("pageNavigation");
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            getSupportActionBar().setTitle("Start Cable Pulling");
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            getSupportActionBar().setTitle("Start Cable Stringing");
        }else {
            getSupportActionBar().setTitle("Start Pole Clamping");
        }
        try {
            // versionName is sent as "version". If the lookup throws, appVersion stays null and so
            // does that parameter.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Random random = new Random();
        cpId = random.nextInt(1000000);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        firstPolePhotoLayout = (LinearLayout) findViewById(R.id.ll_start_first_pole_photo_stringing);
        firstPolePhotoPlaceholder = (ImageView) findViewById(R.id.iv_start_first_pole_photo_stringing_default);
        firstPolePhotoView = (ImageView) findViewById(R.id.iv_start_first_pole_photo_stringing);

        gpsLayout = (LinearLayout) findViewById(R.id.ll_start_cable_stringing_gps);
        gpsDefaultLayout = (LinearLayout) findViewById(R.id.ll_start_cable_stringing_gps_default);
        latLngEditLayout = (LinearLayout) findViewById(R.id.ll_start_cable_stringing_lat_lng_edit);
        // The edit row and the GPS block start hidden. The edit icon later swaps the default GPS
        // row for the latitude and longitude inputs.
        latLngEditLayout.setVisibility(View.GONE);
        latLngEditText = (EditText) findViewById(R.id.et_start_cable_stringing_lat_lng);
        latEditText = (EditText) findViewById(R.id.et_start_cable_stringing_lat);
        lngEditText = (EditText) findViewById(R.id.et_start_cable_stringing_lng);
        editLatLngIcon = (ImageView) findViewById(R.id.iv_edit_cable_stringing_lat_lng);
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){

        }
        gpsLayout.setVisibility(View.GONE);
        vendorAutoComplete = (AutoCompleteTextView) findViewById(R.id.ac_clamping_vendor);
        teamNumberSpinner = findViewById(R.id.sp_ddr_team_number);
        startTimeEditText = (EditText) findViewById(R.id.et_clamp_start_time);
        reasonsEditText = (EditText) findViewById(R.id.et_clamping_reasons);
        linkNameAutoComplete = (AutoCompleteTextView) findViewById(R.id.ac_start_report_link_name);
        personsEditText = (EditText) findViewById(R.id.et_ddr_team_member);
        totalPersonsEditText = (EditText) findViewById(R.id.et_ddr_team_member_total);
        zonalInchargeSpinner = (Spinner) findViewById(R.id.sp_clamping_zonal_incharge);
        workProgressSpinner = (Spinner) findViewById(R.id.sp_clamping_todays_work_progress);
        districtSpinner = findViewById(R.id.sp_ddr_district);
        mandalSpinner = findViewById(R.id.sp_ddr_mandal);
        sendButton = (Button) findViewById(R.id.btn_ddr_send);
        clampingReadyLayout = (LinearLayout) findViewById(R.id.ll_clamping_work_progress_ready);
        clampingReadyLayout.setVisibility(View.GONE);
        clampingNoLayout = (LinearLayout) findViewById(R.id.ll_clamping_work_progress_no);
        clampingNoLayout.setVisibility(View.GONE);

        // Shows the editable fields seeded with the current coordinates as text, which is "0.0"
        // before any position arrives.
        editLatLngIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latLngEditing = true;
                gpsDefaultLayout.setVisibility(View.GONE);
                latLngEditLayout.setVisibility(View.VISIBLE);
                latEditText.setText(""+latitude);
                lngEditText.setText(""+longitude);
            }
        });

        // The photo is offered only while device location is on; otherwise the location settings
        // prompt opens instead. Camera permissions are checked before the picker appears.
        firstPolePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isLocationEnabled(DialyMISCPSStartReportActivity.this)) {
                    AppUtils.requestLocationSettings(DialyMISCPSStartReportActivity.this);
                } else {
                    if (checkPermissions()) {
                        showImageSourceDialog();
                    }
                }

            }
        });
        // This Gson instance and the list TypeToken are reused below for zonal incharges, vendors,
        // districts and mandals.
        Gson jsonConverter = new Gson();
        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        LinkNameDbHelper linkNameDbHelper = new LinkNameDbHelper(getApplicationContext());
        // All links are offered until a mandal is chosen. Picking a mandal replaces the adapter
        // with that mandal's links only.
        linkList = linkNameDbHelper.loadLinks();
        for(int i =0; i<linkList.size(); i++){
            linkNames.add(linkList.get(i).getHint());
            linkIds.add(linkList.get(i).getName());
        }
        String[] items = new String[linkNames.size()];
        items = linkNames.toArray(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.select_dialog_item, items);
        // A threshold of 1 shows suggestions after the first typed character.
        linkNameAutoComplete.setThreshold(1);
        linkNameAutoComplete.setAdapter(adapter);
        linkNameAutoComplete.setTextColor(Color.BLACK);


        String savedZoneInchargeData = preferences.getString("zonalIncharges", null);
        if (savedZoneInchargeData != null) {
            zonalInchargeList = jsonConverter.fromJson(savedZoneInchargeData, listType);
        } else {
            zonalInchargeList = new ArrayList<>();
        }
        ArrayList<String> zonalInchargeNames = new ArrayList<>();
        for (int i = 0; i < zonalInchargeList.size(); i++) {
            zonalInchargeNames.add(zonalInchargeList.get(i).get("name"));
        }
        // The prompt is appended last and hidden from the dropdown by getCount. With 3 zonal names
        // the array has 4 entries, getCount returns 3, and setSelection(3) shows the prompt until
        // a real pick is made.
        zonalInchargeNames.add("Please select zonal incharge");
        final int zonalInchargeLastItemPosition = zonalInchargeNames.size() - 1;
        String[] zonalInchargeArray = new String[zonalInchargeNames.size()];
        zonalInchargeArray = zonalInchargeNames.toArray(zonalInchargeArray);

        ArrayAdapter<String> zonalAdapter = new ArrayAdapter<String>(DialyMISCPSStartReportActivity.this, android.R.layout.simple_spinner_item, zonalInchargeArray) {
            @Override
            public int getCount() {
                return zonalInchargeLastItemPosition; // Truncate the list
            }
        };
        zonalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zonalInchargeSpinner.setAdapter(zonalAdapter);
        zonalInchargeSpinner.setSelection(zonalInchargeLastItemPosition);



        String savedVendorsData = preferences.getString("vendors", null);
        if (savedVendorsData != null) {
            vendorList = jsonConverter.fromJson(savedVendorsData, listType);
        } else {
            vendorList = new ArrayList<>();
        }

        ArrayList<String> vendorNames = new ArrayList<>();
        for (int i = 0; i < vendorList.size(); i++) {
            vendorNames.add(vendorList.get(i).get("name"));
        }
        String[] vendorItems = new String[vendorNames.size()];
        vendorItems = vendorNames.toArray(vendorItems);

        ArrayAdapter<String> vendorAdapter = new ArrayAdapter<>
                (this, android.R.layout.select_dialog_item, vendorItems);
        vendorAutoComplete.setThreshold(1);
        vendorAutoComplete.setAdapter(vendorAdapter);
        vendorAutoComplete.setTextColor(Color.BLACK);

        // Index 0 is "Yes" and 1 is "No", matching the workProgressPosition rule. Index 2 is the
        // prompt, hidden because getCount returns 2.
        ArrayList<String> workProgressList = new ArrayList<>();
        workProgressList.add("Yes");
        workProgressList.add("No");
        workProgressList.add("Please select todays work progress");
        final int workProgressLastItemPosition = workProgressList.size() - 1;
        String[] workProgressArray = new String[workProgressList.size()];
        workProgressArray = workProgressList.toArray(workProgressArray);

        ArrayAdapter<String> yesNoAdapter = new ArrayAdapter<String>(DialyMISCPSStartReportActivity.this, android.R.layout.simple_spinner_item, workProgressArray) {
            @Override
            public int getCount() {
                return workProgressLastItemPosition; // Truncate the list
            }
        };
        yesNoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workProgressSpinner.setAdapter(yesNoAdapter);

        workProgressSpinner.setSelection(workProgressLastItemPosition);

        // Fifteen codes plus the prompt make 16 entries. The prompt sits at index 15, and getCount
        // returns 15, so only "1" to "15" appear in the dropdown.
        ArrayList<String> teamCodeList = new ArrayList<>();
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
        teamCodeList.add("11");
        teamCodeList.add("12");
        teamCodeList.add("13");
        teamCodeList.add("14");
        teamCodeList.add("15");
        teamCodeList.add("Please select contractor team code");
        final int teamNumberLastItemPosition = teamCodeList.size() - 1;
        String[] teamCodeArray = new String[teamCodeList.size()];
        teamCodeArray = teamCodeList.toArray(teamCodeArray);

        ArrayAdapter<String> teamNumberAdapter = new ArrayAdapter<String>(DialyMISCPSStartReportActivity.this, android.R.layout.simple_spinner_item, teamCodeArray) {
            @Override
            public int getCount() {
                return teamNumberLastItemPosition; // Truncate the list
            }
        };
        teamNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        teamNumberSpinner.setAdapter(teamNumberAdapter);
        teamNumberSpinner.setSelection(teamNumberLastItemPosition);

        // Resolves the clicked suggestion to its vendorsId by case-insensitive name match. If two
        // vendors share a name, the later one wins.
        vendorAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                String selected = (String) parent.getItemAtPosition(pos);
                selectedVendorName = selected;
                for (int i = 0; i < vendorList.size(); i++) {
                    if (vendorList.get(i).get("name").equalsIgnoreCase(selectedVendorName)) {
                        contractorId = vendorList.get(i).get("vendorsId");
                    }

                }
            }
        });

        // Validates in a fixed order and stops at the first problem: district, mandal and zonal
        // incharge, then work progress, team code, the inputs the work-progress branch needs, and
        // finally the vendor and link ids. After that it posts online or queues offline, and each
        // path ends with finish() on success.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mandal prompt text is checked because choosing a district resets the mandal
                // spinner to its prompt, and that text can then sit in mandalName.
                if (districtName==null || mandalName==null || mandalName.equalsIgnoreCase("Please select mandal") || zonalInchargeName==null) {
                    Toast.makeText(getApplicationContext(), "Please fill all required fields", Toast.LENGTH_SHORT).show();
                } else if (workProgress == null) {
                    // A spinner has no setError of its own, so the error goes on the TextView of
                    // its selected item and replaces the prompt text in red.
                    TextView textview = (TextView) workProgressSpinner.getSelectedView();
                    textview.setError("");
                    textview.setTextColor(Color.RED);
                    textview.setText("Please select work progress");
                }else if (teamMember == null) {
                    TextView textview = (TextView)  teamNumberSpinner.getSelectedView();
                    textview.setError("");
                    textview.setTextColor(Color.RED);
                    textview.setText("Please select contractor team code");
                }else {
                    if (workProgressPosition==0){
                        if (personsEditText.getText().toString().isEmpty()) {
                            personsEditText.setError("Please enter number of persons");
                            return;
                        }else if (totalPersonsEditText.getText().toString().isEmpty()) {
                            totalPersonsEditText.setError("Please enter total number of persons in the team");
                            return;
                        }else if (startTimeEditText.getText().toString().isEmpty()) {
                            startTimeEditText.setError("Please select start time");
                            return;
                        }
                    } else{
                        if (reasonsEditText.getText().toString().isEmpty()) {
                            reasonsEditText.setError("Please enter detailed reason");
                            return;
                        }
                    }
                    if(contractorId == null){
                        vendorAutoComplete.setError("Please select drop down list item");
                        return;
                    }
                    if(linkName == null){
                        linkNameAutoComplete.setError("Please select drop down list item");
                        return;
                    }

                    // The typed link text is stored under "linkName" before either path runs, so
                    // it is kept even if the post later fails.
                    preferencesEditor.putString("linkName", linkNameAutoComplete.getText().toString());
                    preferencesEditor.commit();
                    // Posts now when a network is active. Otherwise the full form is queued
                    // through saveReportLocally.
                    if (AppUtils.hasActiveNetwork(getApplicationContext())) {
                        if (!submitting) {
                            submitting = true;
                            // The dialog is dismissed on every reply branch before the toast is
                            // shown.
                            final ProgressDialog progressDialog = new ProgressDialog(DialyMISCPSStartReportActivity.this,
                                    R.style.AppTheme_Dark_Dialog);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Please wait...");
                            progressDialog.show();
                            HashMap<String, String> requestParams = new HashMap<>();
                            requestParams.put("user_id", preferences.getString("userId", null));
                            requestParams.put("cp_id", String.valueOf(cpId));
                            requestParams.put("district_id", districtId);
                            requestParams.put("block_id", mandalId);
                            requestParams.put("zi_id", zonalInchargeId);
                            requestParams.put("contractor", contractorId);
                            requestParams.put("link_name", linkName);
                            requestParams.put("team_member", teamMember);
                            // today_work_progress carries the shown text, "Yes" or "No", while
                            // status is derived from the position.
                            requestParams.put("today_work_progress", workProgress);
                            if(workProgressPosition!=0) {
                                requestParams.put("status", "completed");
                                requestParams.put("reasons", reasonsEditText.getText().toString());
                            }else{
                                requestParams.put("status", "pending");
                                requestParams.put("no_of_persons", personsEditText.getText().toString());
                                requestParams.put("total_persons", totalPersonsEditText.getText().toString());
                                requestParams.put("start_time", startTimeEditText.getText().toString());
                            }
                            requestParams.put("start_date", AppUtils.getCurrentDate());
                            requestParams.put("version", appVersion);
                            // Work type codes sent to the server are 1 for pulling, 2 for
                            // stringing and 3 for anything else. Only stringing adds the
                            // coordinates, which are "0.0" if no position has arrived.
                            String type;
                            if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
                                type = "1";
                            }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
                                type = "2";
                                requestParams.put("cable_string_start_latitude", String.valueOf(latitude));
                                requestParams.put("cable_string_start_longitude", String.valueOf(longitude));
                            }else {
                                type = "3";
                            }
                            requestParams.put("type", type);
                            // Without a photo, a plain form request is sent. With one, a multipart
                            // request carries the same fields plus the image.
                            if (photoBitmap == null) {
                                String url =  getResources().getString(R.string.base_url) + "createDailyReport";
                                ApiRequests.requestString(DialyMISCPSStartReportActivity.this, 1,
                                        url, requestParams, new StringCallback() {
                                            @Override
                                            public void onResult(String result) {
                                                try {
                                                    JSONObject responseObject = new JSONObject(result);
                                                    // Status "1" means success. Any other status shows
                                                    // the server's message and keeps the screen open,
                                                    // with submitting reset for a retry. A reply that is
                                                    // not JSON or lacks status lands in the catch, which
                                                    // only closes the dialog and resets the flag.
                                                    String status = responseObject.getString("status");
                                                    if (status.equalsIgnoreCase("1")) {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        // History and counters are written only after the
                                                        // server confirms. A failed post leaves nothing
                                                        // local apart from the remembered link text.
                                                        saveDailyReportLinks();
                                                        saveStartReportLocally(pageNavigation);
                                                        Toast.makeText(getApplicationContext(), "Data submitted successfully", Toast.LENGTH_SHORT).show();
                                                        submitting = false;
                                                        finish();

                                                    } else {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        submitting = false;
                                                        String message = responseObject.getString("message");
                                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    submitting = false;
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            } else {
                                HashMap<String, MultipartRequest.FilePart> byteData = new HashMap<>();
                                // Starts as an empty array and is then filled with the JPEG bytes
                                // of the photo, which is non-null on this branch.
                                byte[] jsonByteArray = new byte[0];
                                if(photoBitmap!=null){
                                    jsonByteArray = AppUtils.bitmapToJpegBytes(photoBitmap);
                                }
                                String fileNo = AppUtils.generateRandomString(4);
                                // The part is sent under cable_string_start_pole_img for every
                                // work type. Its file name is a 4-character string from
                                // AppUtils.generateRandomString plus ".jpeg".
                                byteData.put("cable_string_start_pole_img", new MultipartRequest.FilePart(fileNo + ".jpeg", jsonByteArray, "image/jpeg"));
                                String url =  getResources().getString(R.string.base_url) + "createDailyReport";
                                ApiRequests.requestRaw(DialyMISCPSStartReportActivity.this, url, requestParams,
                                        byteData, new StringCallback() {
                                            @Override
                                            public void onResult(String result) {
                                                try {
                                                    JSONObject responseObject = new JSONObject(result);
                                                    String status = responseObject.getString("status");
                                                    // Same reply handling as the plain request above:
                                                    // success saves history and closes, and anything
                                                    // else resets submitting.
                                                    if (status.equalsIgnoreCase("1")) {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        saveDailyReportLinks();
                                                        saveStartReportLocally(pageNavigation);
                                                        Toast.makeText(getApplicationContext(), "Data submitted successfully", Toast.LENGTH_SHORT).show();
                                                        submitting = false;
                                                        finish();

                                                    } else {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        submitting = false;
                                                        String message = responseObject.getString("message");
                                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    submitting = false;
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                            }
                        }
                    } else {
                        // Offline, the three saves run in order and the screen closes. submitting
                        // stays true because the activity is finishing.
                        if (!submitting) {
                            submitting = true;
                            // The click handler already runs on the UI thread, so this runnable
                            // executes at once.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDailyReportLinks();
                                    saveReportLocally();
                                    saveStartReportLocally(pageNavigation);
                                    Toast.makeText(getApplicationContext(), "Data saved locally", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }

                }
            }
        });


        // With no cached districts, the array holds only the prompt and getCount returns 0. The
        // dropdown is then empty, districtName stays null, and send is refused.
        districtList = new ArrayList<>();
        ArrayList<String> districtNames = new ArrayList<>();
        String savedDistrictData = preferences.getString("districts", null);
        if (savedDistrictData != null) {
            districtList = jsonConverter.fromJson(savedDistrictData, listType);
        }

        for (int i = 0; i < districtList.size(); i++) {
            districtNames.add(districtList.get(i).get("name"));
        }
        districtNames.add("Please select district");
        final int districtLastItemPosition = districtNames.size() - 1;
        String[] districtNamesArray = new String[districtNames.size()];
        districtNamesArray = districtNames.toArray(districtNamesArray);

        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(DialyMISCPSStartReportActivity.this, android.R.layout.simple_spinner_item, districtNamesArray) {
            @Override
            public int getCount() {
                return districtLastItemPosition; // Truncate the list
            }
        };
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(districtAdapter);

        districtSpinner.setSelection(districtLastItemPosition);
        mandalList = new ArrayList<>();
        ArrayList<String> mandalNames = new ArrayList<>();
        // This first mandal adapter lists every cached mandal. Choosing a district replaces it
        // with only that district's mandals.
        String savedMandalData = preferences.getString("mandals", null);
        if (savedMandalData != null) {
            mandalList = jsonConverter.fromJson(savedMandalData, listType);
        }

        for (int i = 0; i < mandalList.size(); i++) {
            mandalNames.add(mandalList.get(i).get("name"));
        }
        mandalNames.add("Please select mandal");
        final int mandalLastItemPosition = mandalNames.size() - 1;
        String[] mandalNamesArray = new String[mandalNames.size()];
        mandalNamesArray = mandalNames.toArray(mandalNamesArray);

        ArrayAdapter<String> mandalAdapter = new ArrayAdapter<String>(DialyMISCPSStartReportActivity.this, android.R.layout.simple_spinner_item, mandalNamesArray) {
            @Override
            public int getCount() {
                return mandalLastItemPosition; // Truncate the list
            }
        };
        mandalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mandalSpinner.setAdapter(mandalAdapter);
        mandalSpinner.setSelection(mandalLastItemPosition);
        // Listeners are attached after the prompt selections above, and the ready flags then skip
        // the first callback each spinner reports.
        districtSpinner.setOnItemSelectedListener(this);
        mandalSpinner.setOnItemSelectedListener(this);
        teamNumberSpinner.setOnItemSelectedListener(this);
        zonalInchargeSpinner.setOnItemSelectedListener(this);
        workProgressSpinner.setOnItemSelectedListener(this);

        // Opens SetTimeActivity with request code 2. Its "startTime" extra comes back through
        // onActivityResult.
        startTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SetTimeActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        // Maps the clicked suggestion to its id through the parallel linkNames and linkIds lists;
        // with duplicate names the last index wins. Typed text without a click leaves linkName
        // null or at its earlier value.
        linkNameAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selected = (String) parent.getItemAtPosition(position);
                selectedLinkName = selected;
                for (int i = 0; i < linkNames.size(); i++) {
                    if (linkNames.get(i).equalsIgnoreCase(selectedLinkName)) {
                        linkName = linkIds.get(i);
                    }
                }
            }
        });
    }

    /**
     * Queues the same fields the online post sends in a per-type JSON list
     * (savedDialyStartData...Form), so they can be sent later. It also writes the list to
     * AppUtils.writeLog between start and end markers. The image bytes are not stored: stringing
     * keeps only the photo URI as text, and the other types keep no photo at all.
     */
    private void saveReportLocally(){
        Gson jsonConverter = new Gson();

        String savedDdrData;
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            savedDdrData = preferences.getString("savedDialyStartDataPullingForm", null);
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            savedDdrData = preferences.getString("savedDialyStartDataStringingForm", null);
        }else {
            savedDdrData = preferences.getString("savedDialyStartDataClampingForm", null);
        }
        Type ddrListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        ArrayList<HashMap<String, String>> ddrList;
        if (savedDdrData != null) {
            ddrList = jsonConverter.fromJson(savedDdrData, ddrListType);
        } else {
            ddrList = new ArrayList<>();
        }

        SharedPreferences.Editor editor = preferences.edit();

        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", preferences.getString("userId", null));
        map.put("cp_id", String.valueOf(cpId));
        map.put("district_id", districtId);
        map.put("block_id", mandalId);
        map.put("zi_id", zonalInchargeId);
        map.put("contractor", contractorId);
        map.put("link_name", linkName);
        map.put("team_member", teamMember);
        map.put("today_work_progress", workProgress);
        if(workProgressPosition!=0) {
            map.put("status", "completed");
            map.put("reasons", reasonsEditText.getText().toString());
        }else{
            map.put("status", "pending");
            map.put("no_of_persons", personsEditText.getText().toString());
            map.put("total_persons", totalPersonsEditText.getText().toString());
            map.put("start_time", startTimeEditText.getText().toString());
        }
        String currentDateTime = AppUtils.getCurrentDate();
        map.put("start_date", currentDateTime);
        map.put("version", appVersion);
        String type;
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            type = "1";
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            type = "2";
            map.put("cable_string_start_latitude", String.valueOf(latitude));
            map.put("cable_string_start_longitude", String.valueOf(longitude));
            // A non-null photoBitmap means photoUri was set by the camera or gallery path first.
            if (photoBitmap != null) {
                map.put("cable_string_start_pole_img", photoUri.toString());
            }
        }else {
            type = "3";
        }
        map.put("type", type);

        ddrList.add(map);

        String finalFormJson = jsonConverter.toJson(ddrList);
        if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("pulling")){
            editor.putString("savedDialyStartDataPullingForm", finalFormJson);
            AppUtils.writeLog("========== Start Dialy Data Pulling Report Request ========");
            AppUtils.writeLog(finalFormJson);
            AppUtils.writeLog("========== End Dialy Data Pulling Report Request ========");
        }else if(pageNavigation!=null && pageNavigation.equalsIgnoreCase("stringing")){
            editor.putString("savedDialyStartDataStringingForm", finalFormJson);
            AppUtils.writeLog("========== Start Dialy Data Stringing Report Request ========");
            AppUtils.writeLog(finalFormJson);
            AppUtils.writeLog("========== End Dialy Data Stringing Report Request ========");
        }else {
            editor.putString("savedDialyStartDataClampingForm", finalFormJson);
            AppUtils.writeLog("========== Start Dialy Data Clamping Report Request ========");
            AppUtils.writeLog(finalFormJson);
            AppUtils.writeLog("========== End Dialy Data Clamping Report Request ========");
        }
        editor.commit();

    }
    /**
     * Dispatches on the spinner's view id. Each case ignores its first call through its ready
     * flag, then copies the shown text and resolves ids from the cached lists by case-insensitive
     * name match.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_clamping_todays_work_progress:
                if (progressSpinnerReady) {
                    workProgress = workProgressSpinner.getSelectedItem().toString();
                    workProgressPosition = workProgressSpinner.getSelectedItemPosition();
                    // Shows the Yes inputs (persons, total and start time) for position 0, and the
                    // reason input for position 1.
                    if(workProgressPosition!=0){
                        clampingReadyLayout.setVisibility(View.GONE);
                        clampingNoLayout.setVisibility(View.VISIBLE);
                    }else{
                        clampingReadyLayout.setVisibility(View.VISIBLE);
                        clampingNoLayout.setVisibility(View.GONE);
                    }
                } else {
                    progressSpinnerReady = true;
                }
                break;

            case R.id.sp_clamping_zonal_incharge:
                if (zonalSpinnerReady) {
                    zonalInchargeName = zonalInchargeSpinner.getSelectedItem().toString();
                    // The last entry whose name matches wins. If none matches, zonalInchargeId
                    // keeps its earlier value.
                    for (int i = 0;i < zonalInchargeList.size();i++){
                        if(zonalInchargeList.get(i).get("name").equalsIgnoreCase(zonalInchargeName)){
                            zonalInchargeId = zonalInchargeList.get(i).get("zonalInchargeId");
                        }
                    }

                } else {
                    zonalSpinnerReady = true;
                }
                break;

            case R.id.sp_ddr_district:
                if (districtSpinnerReady) {
                    districtName = districtSpinner.getSelectedItem().toString();
                    for (int i=0;i<districtList.size();i++){
                        if(districtList.get(i).get("name").equalsIgnoreCase(districtName)){
                            districtId = districtList.get(i).get("id");
                        }
                    }
                    // Rebuilds the mandal adapter from the cached list, keeping only mandals whose
                    // districtId equals the chosen id. For example, with mandals A and B in
                    // district 5 and C in district 7, picking district 5 gives A, B and the hidden
                    // prompt, so getCount returns 2.
                    if(districtName!=null && !districtName.equalsIgnoreCase("Please select district")) {
                        Gson jsonConverter = new Gson();
                        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType();
                        String savedMandalData = preferences.getString("mandals", null);
                        if (savedMandalData != null) {
                            mandalList = jsonConverter.fromJson(savedMandalData, listType);
                        } else {
                            mandalList = new ArrayList<>();
                        }
                        ArrayList<String> mandalNames = new ArrayList<>();
                        for (int i = 0; i < mandalList.size(); i++) {
                            // A mandal without a districtId is never listed. A null districtId
                            // makes every comparison false, which leaves only the prompt.
                            if (mandalList.get(i).get("districtId") != null && mandalList.get(i).get("districtId").equalsIgnoreCase(districtId)) {
                                mandalNames.add(mandalList.get(i).get("name"));
                            }
                        }
                        mandalNames.add("Please select mandal");
                        final int mandalLastItemPosition = mandalNames.size() - 1;
                        String[] mandalNamesArray = new String[mandalNames.size()];
                        mandalNamesArray = mandalNames.toArray(mandalNamesArray);

                        ArrayAdapter<String> mandalAdapter = new ArrayAdapter<String>(DialyMISCPSStartReportActivity.this, android.R.layout.simple_spinner_item, mandalNamesArray) {
                            @Override
                            public int getCount() {
                                return mandalLastItemPosition; // Truncate the list
                            }
                        };
                        mandalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mandalSpinner.setAdapter(mandalAdapter);
                        // Resets the mandal spinner to its prompt, so a mandal from the previous
                        // district cannot stay selected.
                        mandalSpinner.setSelection(mandalLastItemPosition);
                    }
                } else {
                    districtSpinnerReady = true;
                }
                break;

            case R.id.sp_ddr_mandal:
                if (mandalSpinnerReady) {
                    if(mandalSpinner!=null) {
                        mandalName = mandalSpinner.getSelectedItem().toString();

                        // Only the chosen district's mandal of this name counts. The link picked
                        // before belongs to the earlier mandal.
                        linkName = null;
                        for (int i = 0; i < mandalList.size(); i++) {
                            if (mandalList.get(i).get("name").equalsIgnoreCase(mandalName)
                                    && districtId != null && districtId.equalsIgnoreCase(mandalList.get(i).get("districtId"))) {
                                mandalId = mandalList.get(i).get("mandalId");
                            }
                        }

                        ArrayList<String> mandalLinkNames = new ArrayList<>();
                        // New list objects replace the parallel id and name lists, so the link
                        // click handler reads the filtered pair.
                        linkIds = new ArrayList<>();
                        linkNames = new ArrayList<>();
                        for (int i = 0; i < linkList.size(); i++) {
                            // A link with a null value is skipped. If mandalId is still null, no
                            // link matches and the suggestion list is empty.
                            if(linkList.get(i).getValue()!=null && linkList.get(i).getValue().equalsIgnoreCase(mandalId)) {
                                mandalLinkNames.add(linkList.get(i).getHint());
                                linkIds.add(linkList.get(i).getName());
                            }
                        }
                        linkNames.addAll(mandalLinkNames);
                        String[] items = new String[mandalLinkNames.size()];
                        items = mandalLinkNames.toArray(items);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>
                                (this, android.R.layout.select_dialog_item, items);
                        linkNameAutoComplete.setThreshold(1);
                        linkNameAutoComplete.setAdapter(adapter);
                        linkNameAutoComplete.setTextColor(Color.BLACK);
                    }

                } else {
                    mandalSpinnerReady = true;
                }
                break;

            case R.id.sp_ddr_team_number:
                if (teamSpinnerReady) {
                    // Team code text is taken as shown, "1" to "15", and sent as team_member.
                    teamMember = teamNumberSpinner.getSelectedItem().toString();
                } else {
                    teamSpinnerReady = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each position replaces the stored coordinates and writes them into the summary field as
     * "Latitude:... Longitude:...". A null location leaves everything unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            latLngEditText.setText("Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The action-bar up arrow behaves like the back button, leaving the screen without saving
     * anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Updates are removed and the client disconnected only when it is connected; onResume
	 * reconnects, and the connect callback restarts updates.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        if (this.locationClient != null && this.locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.locationClient,this);
            this.locationClient.disconnect();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions still denied after this answer are collected in deniedPermissions. If
        // the system still allows a rationale, the first denied permission triggers a dialog that
        // asks again; with none denied the client is connected.
        if (requestCode == 1011) {
            this.deniedPermissions.clear();
            Iterator<String> it = this.missingPermissions.iterator();
            while (it.hasNext()) {
                String permission = it.next();
                if (!isPermissionGranted(permission)) {
                    this.deniedPermissions.add(permission);
                }
            }
            if (this.deniedPermissions.size() > 0) {
                // The dialog re-requests every still-denied permission with the same code, so this
                // method runs again with the new answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(this.deniedPermissions.get(0))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("These permissions are mandatory to get your location. You need to allow them.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 1011);
                            }
                        }
                    }).setNegativeButton("Cancel", null).create().show();
                    return;
                }
                // When no rationale may be shown, the method returns without connecting. onResume
                // still connects the client, and onConnected then skips location while permissions
                // are missing.
                return;
            }
            if (this.locationClient != null) {
                this.locationClient.connect();
            }
        }
    }
	
	/**
	 * Connecting triggers the connect callback, which reads the last known location and starts
	 * updates. It runs on every resume, as onPause disconnects.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if (this.locationClient != null) {
            this.locationClient.connect();
        }
    }
}
