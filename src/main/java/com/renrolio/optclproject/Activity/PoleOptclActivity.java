/*
 * Collects one pole's record (spinner choices, line-type checkboxes, a pole-type radio button,
 * text fields, a camera photo and a location fix), checks it when Send is tapped, and then either
 * posts it to the insertPoleData endpoint or, with no active network, appends it to an offline
 * JSON list kept in default shared preferences. onCreate builds every input, fills the spinners
 * and wires the listeners. Those listeners copy each choice into fields that the Send handler
 * reads later. A GoogleApiClient is connected in onResume and disconnected in onPause, and it
 * feeds latitude and longitude through onConnected and onLocationChanged. After either save path
 * succeeds, savePoleForm and updateNodeData update the stored counters before the activity
 * finishes.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.renrolio.optclproject.Activity.adapter.ImageSpinnerAdapter;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns off deprecation warnings for the whole class, which uses ProgressDialog,
 * android.preference.PreferenceManager, FusedLocationApi and MediaStore.Images.Media.getBitmap.
 */
@SuppressWarnings("deprecation")

public class PoleOptclActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * onCreate gives each spinner a list whose last entry is a "Please select ..." hint, and
     * selects that hint at start, so an untouched spinner shows the hint.
     */
    private Spinner clampSpinner, rowSpinner, splicingPoleSpinner, cableTypeSpinner, loopStandSpinner, shapeSpinner, materialSpinner, ofcCablesSpinner, positionSpinner, roadCrossingSpinner, terrainSpinner;
    /**
     * These are read directly when Send is tapped. framesInput and loopLengthInput are only
     * required for clamp positions 3 and 4, and the two gallery inputs are only checked once
     * manual location is on.
     */
    private EditText cableMeterInput, framesInput, loopLengthInput, drumInput, poleNodeIdInput, remarksInput, latLngInput, poleFeetInput, cableFeetInput, galleryLatitudeInput, galleryLongitudeInput;
    private Button sendButton;
    private CheckBox ltCheckBox, levenKvCheckBox, threeKvCheckBox, transformerCheckBox;
    private ScrollView formScrollView;
    /**
     * clampSplicingLayout and clampLoopStandLayout follow the clamp choice; splicePoleLayout,
     * loopStandLayout and meterViewLayout follow onItemSelected; the two lat/lng layouts swap when
     * the edit button is tapped.
     */
    private LinearLayout photoLayout, latLngLayout, galleryLatLngLayout, clampSplicingLayout, clampLoopStandLayout, splicePoleLayout, loopStandLayout, meterViewLayout;
    private ImageView photoView, defaultPhotoView, editLatLngButton;
    private RadioGroup waysRadioGroup;
    /**
     * Set again on every Send tap from the radio group's checked id. It is null when no radio
     * button is checked, and that stops the submission.
     */
    private RadioButton selectedRadio;
    /**
     * Camera target written by createImageFile, or the picked image's Uri for request code 102.
     * onActivityResult decodes the photo from it.
     */
    private Uri photoUri;
    /**
     * Both are set at the start of onCreate. savePoleForm and the Send handler use them, so
     * neither may run before onCreate.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Decoded preview image. Send requires it to be non-null, and it is base64-encoded into
     * pole_base64 in both the online and offline records.
     */
    Bitmap photo = null;
    /**
     * Chosen spinner values and looked-up ids. null means nothing has been chosen yet, and the
     * Send check requires most of them to be non-null.
     */
    private String poleShape = null, poleMaterial = null, polePosition = null, roadCrossing = null, terrain = null, cableType = null, ofcCables = null, poleTypeId = null, clampTypeId = null, rowId = null, clampType = null, rowName = null, startNodeName = null;
    /**
     * Positions picked in the spinners. clampIndex also decides which extra clamp fields show and
     * which are required, and clampIndex and loopStandIndex are stored in offline records.
     */
    private int shapeIndex, materialIndex, positionIndex, roadCrossingIndex, terrainIndex = 0, clampIndex = 0, rowIndex = 0, loopStandIndex = 0, startPoleId = 0;
    /**
     * poleTypes is loaded from the "poleType" preference in onCreate and is searched by name to
     * turn the checked radio label into pole_type.
     */
    ArrayList<HashMap<String, String>> clampTypes, poleTypes, rowList;
    /**
     * One flag per spinner for the activity's own onItemSelected. Each flag is set by that
     * spinner's first callback, which is otherwise ignored.
     */
    private boolean clampSelectionSeen = false, rowSelectionSeen = false, cableSelectionSeen = false, splicingSelectionSeen = false, loopSelectionSeen = false,
            shapeSelectionSeen = false, materialSelectionSeen = false, ofcSelectionSeen = false, positionSelectionSeen = false, roadSelectionSeen = false,
            terrainSelectionSeen = false;


    /**
     * Built in startLocationUpdates on every connection; it asks for high-accuracy fixes every
     * updateInterval milliseconds.
     */
    private LocationRequest locationRequest;
    /**
     * Current coordinates. They start at 0.0, are seeded from BaseActivity.lastLocation or the
     * last known fix, and are replaced by each non-zero fix; they are sent unless manual location
     * is on.
     */
    private double latitude, longitude;
    private GoogleApiClient apiClient;
    /**
     * Both are 2000 ms, so fused updates are requested about every two seconds and are not
     * delivered faster than that.
     */
    private long updateInterval = 2000, fastestInterval = 2000;
    private Location lastLocation;
    /**
     * Holds fine and coarse location, added in onCreate and filtered into ungrantedPermissions
     * there.
     */
    private ArrayList<String> permissionsToCheck = new ArrayList<>();
    /**
     * The location permissions still missing when onCreate ran. onRequestPermissionsResult checks
     * this list again after each answer.
     */
    private ArrayList<String> ungrantedPermissions;
    /**
     * Refilled on each answer to request 1011. The rationale dialog re-requests exactly this list.
     */
    private ArrayList<String> deniedPermissions = new ArrayList<>();
    /**
     * Becomes true when the edit button is tapped and is never reset. It switches the coordinate
     * source to the typed inputs and adds their checks to Send.
     */
    private boolean isManualLocation = false;
    /**
     * Guards both save paths against a second Send tap. The online path clears it when the server
     * refuses the pole or the reply cannot be parsed; the offline path finishes the activity
     * instead.
     */
    private boolean isSubmitting = false;
    /**
     * Records whether the current photo came from request code 102 (true) or from the camera
     * (false); it is sent as is_gallery.
     */
    private boolean isFromGallery = false;

    /**
     * Removes updates before disconnecting, because removeLocationUpdates needs a connected
     * client. onResume reconnects, so updates only run while the activity is resumed.
     */
    protected void onPause() {
        super.onPause();

        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
        }
    }

    /**
     * Checked only when the photo area is tapped. Every one must be granted before the camera
     * opens.
     */
    private String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Decodes the image behind the Uri at reduced size through a read-only AssetFileDescriptor
     * from the content resolver. Both file and content Uris can be opened this way. Any failure is
     * caught and printed, and null is returned, so the IOException in the signature is never
     * actually thrown.
     */
    private Bitmap loadBitmap(Uri selectedImage) throws IOException {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 keeps every eighth pixel in each direction, so a 4000x3000 photo
            // decodes to 500x375 and uses about 1/64 of the memory.
            options.inSampleSize = 8;
            AssetFileDescriptor fileDescriptor = null;
            fileDescriptor =
                    getContentResolver().openAssetFileDescriptor(selectedImage, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor.getFileDescriptor(), null, options);
            fileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the permissions from the given list that isPermissionGranted reports as missing, in
     * their original order. An empty list means everything is granted.
     */
    private ArrayList<String> filterUngranted(ArrayList<String> permissionsToCheck) {
        ArrayList<String> result = new ArrayList<String>();
        for (String permission : permissionsToCheck) {
            if (!isPermissionGranted(permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    private boolean isPermissionGranted(String permission) {
        // Before API 23, permissions are granted at install time, so they count as granted without
        // a runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles only request code 1011, the location request made in onCreate and by the rationale
     * dialog. Answers for code 2 from checkAndRequestPermissions fall through, so after granting
     * those the user must tap the photo area again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1011) {
            // The list holds the permissions still denied after this answer.
            deniedPermissions.clear();
            // Rechecks the live grant state instead of reading grantResults, so permissions
            // granted by an earlier answer also drop out of the list.
            for (String perm : ungrantedPermissions) {
                if (!isPermissionGranted(perm)) {
                    deniedPermissions.add(perm);
                }
            }

            if (deniedPermissions.size() > 0) {
                // Only the first denied permission is tested for a rationale. If one is due, the
                // dialog re-requests the whole denied list under code 1011, so its answer returns
                // to this method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(deniedPermissions.get(0))) {
                    new AlertDialog.Builder(PoleOptclActivity.this).setMessage("These permissions are mandatory to get your location. You need to allow them.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 1011);
                            }
                        }
                    }).setNegativeButton("Cancel", null).create().show();

                    // When permissions stay denied and no rationale is due (for example after the
                    // user chose not to be asked again), nothing else happens here and the client
                    // is not connected.
                    return;
                }
            } else {
                // Once every location permission is granted, connecting starts onConnected, which
                // reads the last fix and begins periodic updates.
                if (apiClient != null) {
                    apiClient.connect();
                }
            }
        }
    }

    /**
     * Writes the given text through AppUtils.writeLog between fixed start and end marker lines.
     * The offline path passes it the whole stored offline list as JSON.
     */
    private void logPoleData(String data) {
        AppUtils.writeLog("========== Start Pole Data Request ========");
        AppUtils.writeLog((data));
        AppUtils.writeLog("========== End Pole Data Request ========");
    }

    /**
     * Returns true only when camera, both storage permissions and fine location are all granted.
     * Otherwise it requests the missing ones under code 2 on API 23 and up, and returns false so
     * the caller does not open the camera.
     */
    private boolean checkAndRequestPermissions() {
        ArrayList<String> permissionsNeeded = new ArrayList<String>();

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 2);
            return false;
        }
        return true;
    }

    /**
     * Creates an empty .jpg in the app's external Pictures directory and records its file Uri in
     * photoUri. createTempFile inserts random digits between prefix and suffix, so two files from
     * the same second still differ, e.g. "JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg". It returns null if
     * creation fails.
     */
    private File createImageFile() {
        File photoFile = null;
        try {
            @SuppressLint("SimpleDateFormat")
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = "JPEG_" + timeStamp + "_";
            photoFile = File.createTempFile(fileName /* prefix */, ".jpg" /* suffix */, getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */);
            // photoUri keeps the file Uri even when the camera is given a FileProvider Uri,
            // because loadBitmap reads it back through the content resolver, which accepts the
            // file scheme.
            photoUri = Uri.fromFile(photoFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoFile;
    }

    /**
     * Adds one counter and one history entry after a pole is saved. It loads the "savedPoleForm"
     * JSON list, appends a map holding only the current date, writes the list back, and increments
     * either submittedCount or pendingCount. It uses the preferences fields from onCreate for the
     * counter and a separate editor for the list, and both commit synchronously.
     */
    private void savePoleForm() {
        SharedPreferences formPreferences = PreferenceManager.getDefaultSharedPreferences(PoleOptclActivity.this);
        Gson jsonConverter = new Gson();
        String savedFormsJson = formPreferences.getString("savedPoleForm", null);
        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        ArrayList<HashMap<String, String>> savedForms;
        if (savedFormsJson != null) {
            savedForms = jsonConverter.fromJson(savedFormsJson, listType);
        } else {
            savedForms = new ArrayList<>();
        }
        final SharedPreferences.Editor edit = formPreferences.edit();
        HashMap<String, String> poleForm = new HashMap<>();
        String countKey;
        // The network is checked again here instead of being passed in. After a server success
        // this normally lands in submittedCount, and from the offline path in pendingCount.
        if (AppUtils.hasActiveNetwork(getApplicationContext())) {
            countKey = "submittedCount";
        } else {
            countKey = "pendingCount";
        }
        // A missing counter starts at 0, so the first call stores 1.
        int count = preferences.getInt(countKey, 0);
        preferencesEditor.putInt(countKey, ++count);
        preferencesEditor.commit();
        poleForm.put("pole_date", AppUtils.getCurrentDate());
        savedForms.add(poleForm);
        String formsJson = jsonConverter.toJson(savedForms);
        edit.putString("savedPoleForm", formsJson);
        edit.commit();
    }

    /**
     * Shows a dialog that cannot be cancelled, so OK is the only way out. OK opens the system
     * location settings and finishes this activity, so the form must be reopened after the setting
     * is changed.
     */
    private void showLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PoleOptclActivity.this);
        builder.setCancelable(false);
        builder.setMessage("Set your high accuracy in your settings.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a high-accuracy request with the 2000 ms intervals and registers this activity as the
     * listener. The permission test only shows a toast, and the update request is made after it
     * either way. onConnected normally returns before calling this when neither location
     * permission is held.
     */
    private void startLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(fastestInterval);
        if (ContextCompat.checkSelfPermission(PoleOptclActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(PoleOptclActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * Updates the stored per-link summary in "newNodeData" for startPoleId. It finds the entry
     * whose "id" matches, removes it, rebuilds a map with the same named fields, increments the
     * submitted or pending counter and polesSize, and appends the rebuilt map to the end of the
     * list before committing.
     */
    private void updateNodeData() {
        HashMap<String, String> hashMap = new HashMap<>();
        SharedPreferences nodePreferences = PreferenceManager.getDefaultSharedPreferences(PoleOptclActivity.this);
        Gson jsonConverter = new Gson();
        String json_array_string = nodePreferences.getString("newNodeData", null);
        Type type_array_task = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        ArrayList<HashMap<String, String>> saved_array_task;
        if (json_array_string != null) {
            saved_array_task = jsonConverter.fromJson(json_array_string, type_array_task);
        } else {
            saved_array_task = new ArrayList<>();
        }
        final SharedPreferences.Editor edit = nodePreferences.edit();

        // The ids are compared as strings, ignoring case, with startPoleId from the intent. If
        // nothing matches, hashMap stays empty and every copied field below becomes null.
        for (int i1 = 0; i1 < saved_array_task.size(); i1++) {
            if (saved_array_task.get(i1).get("id").equalsIgnoreCase(String.valueOf(startPoleId))) {
                hashMap = saved_array_task.get(i1);
                saved_array_task.remove(i1);
            }
        }
        // Only the keys listed below are carried into the rebuilt entry; any other key the old
        // entry had is dropped.
        HashMap<String, String> hs = new HashMap<>();

        hs.put("id", String.valueOf(startPoleId));
        hs.put("startNodeName", hashMap.get("startNodeName"));
        hs.put("startNodeType", hashMap.get("startNodeType"));
        hs.put("endNodeName", hashMap.get("endNodeName"));
        hs.put("endNodeType", hashMap.get("endNodeType"));

        try {
            hs.put("s_district_name", hashMap.get("s_district_name"));
            hs.put("s_district_id", hashMap.get("s_district_id"));
            hs.put("s_mandal_name", hashMap.get("s_mandal_name"));
            hs.put("s_mandal_id", hashMap.get("s_mandal_id"));
            hs.put("s_splicer_name", hashMap.get("s_splicer_name"));
            hs.put("s_splicer_id", hashMap.get("s_splicer_id"));
            hs.put("s_d_incharge_name", hashMap.get("s_d_incharge_name"));
            hs.put("s_d_incharge_id", hashMap.get("s_d_incharge_id"));
            hs.put("s_z_incharge_name", hashMap.get("s_z_incharge_name"));
            hs.put("s_z_incharge_id", hashMap.get("s_z_incharge_id"));
            hs.put("s_link_name", hashMap.get("s_link_name"));
            hs.put("s_link_id", hashMap.get("s_link_id"));
            hs.put("s_supervisor_name", hashMap.get("s_supervisor_name"));
            hs.put("s_supervisor_id", hashMap.get("s_supervisor_id"));
            hs.put("s_vendor_name", hashMap.get("s_vendor_name"));
            hs.put("s_vendor_id", hashMap.get("s_vendor_id"));
            hs.put("s_t_code", hashMap.get("s_t_code"));
            hs.put("s_team_member", hashMap.get("s_team_member"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // s and p are the old counters plus one. If a counter is missing or not a number, parseInt
        // throws, the exception is printed, and the value stays 0.
        int s = 0, p = 0;
        try {
            s = Integer.parseInt(hashMap.get("submitted")) + 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            p = Integer.parseInt(hashMap.get("pending")) + 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only the counter matching the current network state is incremented. For example, an
        // entry with submitted "3" and pending "1" becomes submitted "4", pending "1" online, or
        // submitted "3", pending "2" offline.
        if (AppUtils.hasActiveNetwork(getApplicationContext())) {
            hs.put("submitted", String.valueOf(s));
            hs.put("pending", String.valueOf(hashMap.get("pending")));
        } else {
            hs.put("pending", String.valueOf(p));
            hs.put("submitted", String.valueOf(hashMap.get("submitted")));
        }
        // A missing polesSize counts as 0, as the link list shows it.
        String polesSize = hashMap.get("polesSize") != null ? hashMap.get("polesSize") : "0";
        // polesSize grows by one on every saved pole, e.g. "4" becomes "5". Unlike the counters
        // above, its parse is not inside a try.
        hs.put("polesSize", String.valueOf(Integer.parseInt(polesSize) + 1));
        hs.put("status", hashMap.get("status"));

        // The updated entry goes to the end of the list, so the list order changes on every save.
        saved_array_task.add(hs);

        String strJson = jsonConverter.toJson(saved_array_task);
        edit.putString("newNodeData", strJson);
        edit.commit();
    }

    /**
     * The client is connected here and disconnected in onPause, so location updates run only while
     * the activity is in front.
     */
    protected void onResume() {
        super.onResume();
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Requires fine or coarse location and returns quietly without either. The last known fix may
     * be null, in which case latitude and longitude keep their current values; latLngInput is not
     * updated here but only in onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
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
     * Left empty: after a suspension or a failed connection nothing reconnects until the next
     * onResume, and the coordinates keep their last values.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Both bounds are inclusive. For example, (90, 180) and (-90, -180) pass, while (90.5, 0) and
     * (0, 180.1) fail.
     */
    public boolean isValidLatLng(double latitude, double longitude) {
        if (latitude < -90 || latitude > 90) {
            return false;
        } else if (longitude < -180 || longitude > 180) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The app's versionName, read in onCreate and sent as "version" in both records. It stays null
     * if the package lookup fails.
     */
    String appVersion = null;

    /**
     * Order matters here. Preferences are set first because later code uses them, the permission
     * request and the client are set up before views, all views are looked up before listeners
     * touch them, and the spinner adapters are set after the listeners, so each initial hint
     * selection reaches a listener that ignores it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the form opens, even though the first focused view
        // may be a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_pole_optcl);

        getSupportActionBar().setTitle("Pole Capturing Data");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final androidx.appcompat.app.AlertDialog.Builder serverDownBuilder = new androidx.appcompat.app.AlertDialog.Builder(PoleOptclActivity.this);

        preferences = PreferenceManager.getDefaultSharedPreferences(PoleOptclActivity.this);
        preferencesEditor = preferences.edit();

        final int m = new Random().nextInt(100000);

        permissionsToCheck.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsToCheck.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location permissions are requested under code 1011 only on API 23 and up and only when
        // some are missing. The answer arrives later in onRequestPermissionsResult.
        ungrantedPermissions = filterUngranted(permissionsToCheck);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ungrantedPermissions.size() > 0) {
            requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), 1011);
        }

        // The client is only built here. Connecting happens in onResume, which always runs after
        // onCreate, and again after location permission is granted.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(PoleOptclActivity.this);
        builder.addConnectionCallbacks(PoleOptclActivity.this);
        builder.addOnConnectionFailedListener(PoleOptclActivity.this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();

        Intent intent = getIntent();
        // A missing "id" extra gives 0. startPoleId is sent as startpole_id and selects the entry
        // that updateNodeData changes.
        startPoleId = intent.getIntExtra("id", 0);
        startNodeName = intent.getStringExtra("startNodeName");
        poleCount = intent.getStringExtra("poleCount");

        latLngLayout = (LinearLayout) findViewById(R.id.ll_pole_lat_lng);
        galleryLatLngLayout = (LinearLayout) findViewById(R.id.ll_pole_gallery_lat_lng);
        // The manual coordinate inputs stay hidden until the edit button swaps them in place of
        // the read-only location text.
        galleryLatLngLayout.setVisibility(View.GONE);

        ltCheckBox = (CheckBox) findViewById(R.id.cb_pole_lt);
        levenKvCheckBox = (CheckBox) findViewById(R.id.cb_pole_leven_kv);
        threeKvCheckBox = (CheckBox) findViewById(R.id.cb_pole_three_kv);
        transformerCheckBox = (CheckBox) findViewById(R.id.cb_pole_transformer);

        waysRadioGroup = (RadioGroup) findViewById(R.id.rg_pole_ways);
        splicePoleLayout = (LinearLayout) findViewById(R.id.ll_splice_pole);
        loopStandLayout = (LinearLayout) findViewById(R.id.ll_loop_stand);
        meterViewLayout = (LinearLayout) findViewById(R.id.ll_meter_view);

        editLatLngButton = (ImageView) findViewById(R.id.iv_edit_lat_lng);

        // These three start hidden. onItemSelected shows or hides them from the clamp and loop
        // stand choices.
        splicePoleLayout.setVisibility(View.GONE);
        loopStandLayout.setVisibility(View.GONE);
        meterViewLayout.setVisibility(View.GONE);

        galleryLatitudeInput = (EditText) findViewById(R.id.et_pole_gallery_lat);
        galleryLongitudeInput = (EditText) findViewById(R.id.et_pole_gallery_lng);

        poleFeetInput = (EditText) findViewById(R.id.et_pole_optcl_approx_pole_feets);
        cableFeetInput = (EditText) findViewById(R.id.et_pole_optcl_approx_cable_feets);

        EditText startMeterInput = (EditText) findViewById(R.id.et_pole_optcl_start_meter);
        EditText endMeterInput = (EditText) findViewById(R.id.et_pole_optcl_end_meter);

        cableMeterInput = (EditText) findViewById(R.id.et_pole_optcl_cable_meter_number);
        drumInput = (EditText) findViewById(R.id.et_pole_optcl_drum_number);
        poleNodeIdInput = (EditText) findViewById(R.id.et_pole_node_id);

        framesInput = (EditText) findViewById(R.id.et_clamp_type_splicing_no_of_frames);
        loopLengthInput = (EditText) findViewById(R.id.et_clamp_type_loop_stand_cable_loop_number);

        Date date = new Date();

        // The default pole number joins the start node name, the pole count and Date.toString(),
        // e.g. "<node>_<count>_<date text>". The user may overwrite it before sending.
        poleNodeIdInput.setText(startNodeName + "_" + poleCount + "_" + date);

        latLngInput = (EditText) findViewById(R.id.et_pole_lat_lng);
        remarksInput = (EditText) findViewById(R.id.et_pole_remarks);

        formScrollView = (ScrollView) findViewById(R.id.sv_pole);

        TextView requiredFieldTextView = (TextView) findViewById(R.id.tv_pole_required_fields);
        sendButton = (Button) findViewById(R.id.btn_pole_send);
        photoLayout = (LinearLayout) findViewById(R.id.ll_pole_photo);
        defaultPhotoView = (ImageView) findViewById(R.id.iv_pole_photo_default);
        photoView = (ImageView) findViewById(R.id.iv_pole_photo);
        clampSpinner = (Spinner) findViewById(R.id.sp_clamp_type);
        rowSpinner = (Spinner) findViewById(R.id.sp_pole_row);
        splicingPoleSpinner = (Spinner) findViewById(R.id.sp_splicing_pole);
        cableTypeSpinner = (Spinner) findViewById(R.id.sp_cable_type);
        loopStandSpinner = (Spinner) findViewById(R.id.sp_loop_stand);
        shapeSpinner = (Spinner) findViewById(R.id.sp_pole_shape);
        materialSpinner = (Spinner) findViewById(R.id.sp_pole_material);
        ofcCablesSpinner = (Spinner) findViewById(R.id.sp_pole_other_ofc_cables);
        positionSpinner = (Spinner) findViewById(R.id.sp_pole_position);
        roadCrossingSpinner = (Spinner) findViewById(R.id.sp_pole_road_crossing);
        terrainSpinner = (Spinner) findViewById(R.id.sp_pole_terrain);
        clampSplicingLayout = (LinearLayout) findViewById(R.id.ll_clamp_type_splicing);
        clampLoopStandLayout = (LinearLayout) findViewById(R.id.ll_clamp_type_loop_stand);

        // Both stay hidden until the clamp spinner picks position 3 or 4.
        clampSplicingLayout.setVisibility(View.GONE);
        clampLoopStandLayout.setVisibility(View.GONE);

        // These register the activity as listener, but a Spinner keeps only one listener. The
        // seven setOnItemSelectedListener calls below replace it for road crossing, position,
        // terrain, row, material, clamp and shape, so the activity's onItemSelected still receives
        // only OFC cables, loop stand, cable type and splicing pole.
        terrainSpinner.setOnItemSelectedListener(this);
        roadCrossingSpinner.setOnItemSelectedListener(this);
        positionSpinner.setOnItemSelectedListener(this);
        ofcCablesSpinner.setOnItemSelectedListener(this);
        materialSpinner.setOnItemSelectedListener(this);
        shapeSpinner.setOnItemSelectedListener(this);
        loopStandSpinner.setOnItemSelectedListener(this);
        cableTypeSpinner.setOnItemSelectedListener(this);
        splicingPoleSpinner.setOnItemSelectedListener(this);
        rowSpinner.setOnItemSelectedListener(this);
        clampSpinner.setOnItemSelectedListener(this);

        // Any location mode other than 3 shows the settings dialog, which finishes the activity
        // once OK is tapped.
        int mode = AppUtils.getLocationMode(this);
        if (mode != 3) {
            showLocationSettingsDialog();
        }

        // Stores the road crossing label and its position. The hint entry, including the initial
        // selection made below, is ignored because its text contains "Please".
        roadCrossingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Hides the image child of the selected row view, if the row has one, so the
                // closed spinner shows only its text. Errors here are printed and do not stop the
                // label from being read.
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    // Choosing the hint keeps the previous value, so once a real choice is made it
                    // cannot be cleared back to null.
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        roadCrossing = name.getText().toString();
                        roadCrossingIndex = pos;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern as the road crossing listener: it stores the pole position label and index
        // and ignores the hint.
        positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        polePosition = name.getText().toString();
                        positionIndex = pos;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern: it stores the terrain label and index and ignores the hint.
        terrainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        terrain = name.getText().toString();
                        terrainIndex = pos;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stores the row label and derives rowId from the position instead of looking it up.
        rowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        rowName = name.getText().toString();
                        rowIndex = pos;
                        // rowId is the position plus one, e.g. "Forest" at index 3 gives "4",
                        // which is sent as "row".
                        rowId = String.valueOf(rowIndex + 1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern: it stores the pole material label and index and ignores the hint.
        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        poleMaterial = name.getText().toString();
                        materialIndex = pos;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stores the clamp label and position, derives clampTypeId, and shows the extra clamp
        // inputs.
        clampSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        clampType = name.getText().toString();
                        clampIndex = pos;
                        // clampTypeId is the position plus one, e.g. "Dead End Set Pole" at index
                        // 2 gives "3", which is sent as clamp_type.
                        clampTypeId = String.valueOf(clampIndex + 1);

                        // Index 3 ("Splicing Pole with Tension Clamp") shows the frames input and
                        // index 4 ("Loop Stand with Tension Clamp") shows the loop length input.
                        // Send makes the same two indexes require those fields.
                        if (clampIndex == 3) {
                            clampSplicingLayout.setVisibility(View.VISIBLE);
                            clampLoopStandLayout.setVisibility(View.GONE);
                        } else if (clampIndex == 4) {
                            clampSplicingLayout.setVisibility(View.GONE);
                            clampLoopStandLayout.setVisibility(View.VISIBLE);
                        } else {
                            clampSplicingLayout.setVisibility(View.GONE);
                            clampLoopStandLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern: it stores the pole shape label and index and ignores the hint.
        shapeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    if (view.findViewById(R.id.img) != null)
                        view.findViewById(R.id.img).setVisibility(View.GONE);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    TextView name = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
                    if (name.getText().toString() != null && !name.getText().toString().contains("Please")) {
                        poleShape = name.getText().toString();
                        shapeIndex = pos;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Switches the form to typed coordinates for the rest of this activity's life. The inputs
        // are prefilled with the current values, which are 0.0 if no fix has arrived yet.
        editLatLngButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isManualLocation = true;
                latLngLayout.setVisibility(View.GONE);
                galleryLatLngLayout.setVisibility(View.VISIBLE);
                galleryLatitudeInput.setText(latitude + "");
                galleryLongitudeInput.setText(longitude + "");
            }
        });

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(PoleOptclActivity.this);
        Gson jsonConverter = new Gson();

        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();

        String[] cableArray;

        // The chosen label itself, e.g. "48 F", becomes cable_type; no id is looked up for it.
        ArrayList<String> cableList = new ArrayList<>();
        cableList.add("24 F");
        cableList.add("48 F");
        cableList.add("96 F");
        cableList.add("Please select cable type");

        // The last entry is a hint and is left out of the drop-down.
        final int cableCount = cableList.size() - 1;
        cableArray = cableList.toArray(new String[cableList.size()]);

        // getCount returns one less than the array length, so the drop-down lists only the three
        // real choices, while setSelection on the hint index still shows the hint text in the
        // closed spinner.
        ArrayAdapter<String> cableSpinnerArrayAdapter = new ArrayAdapter<String>(PoleOptclActivity.this,
                android.R.layout.simple_spinner_item, cableArray) {
            @Override
            public int getCount() {
                return cableCount;
            }
        };
        cableSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cableTypeSpinner.setAdapter(cableSpinnerArrayAdapter);
        // Selecting the hint fires one selection callback, which onItemSelected consumes through
        // cableSelectionSeen. cableType therefore stays null until the user picks an entry.
        cableTypeSpinner.setSelection(cableCount);

        // Images pair with labels by index. There are five images for six labels, because the last
        // label is the hint.
        int clamptypeimage[] = {R.drawable.tension_set, R.drawable.suspention_set, R.drawable.dead_end, R.drawable.splicing_pole, R.drawable.loop_stand};
        String[] clampArray = new String[]{"Tension Set Pole", "Suspension Set Pole", "Dead End Set Pole", "Splicing Pole with Tension Clamp", "Loop Stand with Tension Clamp", "Please select clamp type"};

        // clampCount is 5, the hint's index, which is selected at start.
        final int clampCount = clampArray.length - 1;

        ImageSpinnerAdapter clampSpinnerAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                clamptypeimage, clampArray);
        clampSpinner.setAdapter(clampSpinnerAdapter);
        clampSpinner.setSelection(clampCount);

        String[] spliceArray;

        // Splice pole choices use the same hint-last adapter. Its handler in onItemSelected reads
        // the choice, but it is not stored in any field that Send reads.
        ArrayList<String> spliceList = new ArrayList<>();
        spliceList.add("Yes");
        spliceList.add("No");
        spliceList.add("Please select splice pole");

        final int spliceCount = spliceList.size() - 1;
        spliceArray = spliceList.toArray(new String[spliceList.size()]);

        ArrayAdapter<String> spliceSpinnerArrayAdapter = new ArrayAdapter<String>(PoleOptclActivity.this,
                android.R.layout.simple_spinner_item, spliceArray) {
            @Override
            public int getCount() {
                return spliceCount;
            }
        };
        spliceSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splicingPoleSpinner.setAdapter(spliceSpinnerArrayAdapter);
        splicingPoleSpinner.setSelection(spliceCount);

        String[] loopStandArray;

        // Loop stand index 0 "Yes" and 1 "No" drive meterViewLayout in onItemSelected; index 2 is
        // the hint.
        ArrayList<String> loopStandList = new ArrayList<>();
        loopStandList.add("Yes");
        loopStandList.add("No");
        loopStandList.add("Please select loop stand");

        final int loopStandCount = loopStandList.size() - 1;
        loopStandArray = loopStandList.toArray(new String[loopStandList.size()]);

        ArrayAdapter<String> loopStandSpinnerArrayAdapter = new ArrayAdapter<String>(PoleOptclActivity.this,
                android.R.layout.simple_spinner_item, loopStandArray) {
            @Override
            public int getCount() {
                return loopStandCount;
            }
        };
        loopStandSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loopStandSpinner.setAdapter(loopStandSpinnerArrayAdapter);
        loopStandSpinner.setSelection(loopStandCount);

        // Shape, material, position, road, row and terrain spinners all use ImageSpinnerAdapter
        // with the hint as the last label and select that hint at start.
        int shapetypeimage[] = {R.drawable.square, R.drawable.round};
        String[] shapeArray = new String[]{"Square", "Round", "Please select pole shape"};
        final int shapeCount = shapeArray.length - 1;
        ImageSpinnerAdapter shapeAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                shapetypeimage, shapeArray);
        shapeSpinner.setAdapter(shapeAdapter);
        shapeSpinner.setSelection(shapeCount);

        int materialtypeimage[] = {R.drawable.psc, R.drawable.iron, R.drawable.gi_wire, R.drawable.lattice_structure};
        String[] materialArray = new String[]{"PSC - Cement", "Iron", "GI", "Lattice Structure", "Please select pole material"};
        final int materialCount = materialArray.length - 1;
        ImageSpinnerAdapter materialAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                materialtypeimage, materialArray);
        materialSpinner.setAdapter(materialAdapter);
        materialSpinner.setSelection(materialCount);

        // The stored line types are matched by "name" against the checked checkbox labels on Send
        // to build line_type. If the preference was never written, the list is empty and line_type
        // is sent as "".
        String lineTypesJson = mPrefs.getString("lineType", null);
        final ArrayList<HashMap<String, String>> lineTypes;
        if (lineTypesJson != null) {
            lineTypes = jsonConverter.fromJson(lineTypesJson, listType);
        } else {
            lineTypes = new ArrayList<>();
        }

        // Stored pole types map a radio button label to its "poleTypeId" on Send. Without this
        // preference no id is found and pole_type stays null.
        String poleTypesJson = mPrefs.getString("poleType", null);

        if (poleTypesJson != null) {
            poleTypes = jsonConverter.fromJson(poleTypesJson, listType);
        } else {
            poleTypes = new ArrayList<>();
        }

        String[] ofcArray;

        // The chosen label, e.g. "2 Cables", is sent as ofc_cables.
        ArrayList<String> ofcList = new ArrayList<>();
        ofcList.add("0 Cable");
        ofcList.add("1 Cable");
        ofcList.add("2 Cables");
        ofcList.add("More than 2 Cables");
        ofcList.add("Please select ofc cables");

        final int ofcCount = ofcList.size() - 1;
        ofcArray = ofcList.toArray(new String[ofcList.size()]);

        ArrayAdapter<String> ofcSpinnerArrayAdapter = new ArrayAdapter<String>(PoleOptclActivity.this,
                android.R.layout.simple_spinner_item, ofcArray) {
            @Override
            public int getCount() {
                return ofcCount;
            }
        };
        ofcSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ofcCablesSpinner.setAdapter(ofcSpinnerArrayAdapter);
        ofcCablesSpinner.setSelection(ofcCount);

        int positiontypeimage[] = {R.drawable.road_side, R.drawable.field};
        String[] positionArray = new String[]{"Road Side", "Field", "Please select pole position"};
        final int positionCount = positionArray.length - 1;
        ImageSpinnerAdapter positionAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                positiontypeimage, positionArray);
        positionSpinner.setAdapter(positionAdapter);
        positionSpinner.setSelection(positionCount);

        int roadtypeimage[] = {R.drawable.village_new, R.drawable.state_highway, R.drawable.national_highway};
        String[] roadArray = new String[]{"Village", "State Highway", "National Highway", "Please select road crossing"};
        final int roadCount = roadArray.length - 1;
        ImageSpinnerAdapter roadCrossingAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                roadtypeimage, roadArray);
        roadCrossingSpinner.setAdapter(roadCrossingAdapter);
        roadCrossingSpinner.setSelection(roadCount);

        // Row labels are not looked up anywhere; their position plus one becomes rowId.
        int rowtypeimage[] = {R.drawable.railway_crossing, R.drawable.river_crossing, R.drawable.canal_crossing, R.drawable.forest, R.drawable.not_required};
        String[] rowArray = new String[]{"Railway Crossing", "River Crossing", "Canal Crossing", "Forest", "Not Required", "Please select row"};
        final int rowCount = rowArray.length - 1;
        ImageSpinnerAdapter rowAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                rowtypeimage, rowArray);
        rowSpinner.setAdapter(rowAdapter);
        rowSpinner.setSelection(rowCount);

        int terraintypeimage[] = {R.drawable.plain, R.drawable.hill, R.drawable.forest, R.drawable.village_new};
        String[] terrainArray = new String[]{"Plain", "Hilly", "Forest", "Village", "Please select pole terrain"};
        final int terrainCount = terrainArray.length - 1;
        ImageSpinnerAdapter terrainAdapter = new ImageSpinnerAdapter(PoleOptclActivity.this.getApplicationContext(),
                terraintypeimage, terrainArray);
        terrainSpinner.setAdapter(terrainAdapter);
        terrainSpinner.setSelection(terrainCount);

        // The camera opens only when every required permission is already granted. Otherwise this
        // tap only triggers the permission request.
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAndRequestPermissions()) {
                    openCamera();
                }
            }
        });

        // Seeds coordinates from the static last location held by BaseActivity, so the form has a
        // value before this activity's own client connects. Without one, the text shows zeros and
        // latitude and longitude stay 0.0.
        if (BaseActivity.lastLocation != null) {
            latitude = BaseActivity.lastLocation.getLatitude();
            longitude = BaseActivity.lastLocation.getLongitude();
            latLngInput.setText("Latitude:" + BaseActivity.lastLocation.getLatitude() + " Logitude:" + BaseActivity.lastLocation.getLongitude());
        } else {
            latLngInput.setText("Latitude:0.0 Logitude:0.0");
        }

        if (!AppUtils.isLocationEnabled(this)) {
            AppUtils.requestLocationSettings(PoleOptclActivity.this);
        }

        // Checks in a fixed order: a pole-type radio button, the clamp-specific field, at least
        // one line-type checkbox, the manual coordinates, the required values, drum length and the
        // cable meter range. It then saves online or offline depending on the network. Each failed
        // check shows a message and stops the submission.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int selectedId = waysRadioGroup.getCheckedRadioButtonId();
                selectedRadio = (RadioButton) findViewById(selectedId);
                // findViewById with the -1 id returned when no radio button is checked gives null,
                // which is how an unchecked group is detected.
                if (selectedRadio == null) {
                    Toast.makeText(getApplicationContext(), "Please select all required fields", Toast.LENGTH_SHORT).show();
                } else if ((clampIndex == 3) && framesInput.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter no of frames", Toast.LENGTH_SHORT).show();
                } else if ((clampIndex == 4) && loopLengthInput.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter approx cable loop length", Toast.LENGTH_SHORT).show();
                } else if (!(ltCheckBox.isChecked() || levenKvCheckBox.isChecked() || threeKvCheckBox.isChecked() || transformerCheckBox.isChecked())) {
                    Toast.makeText(getApplicationContext(), "Please select all required fields", Toast.LENGTH_SHORT).show();
                } else {

                    // Collects the labels of the checked line-type boxes. Their text must match
                    // the "name" values in the stored line types for an id to be found.
                    ArrayList<String> strings = new ArrayList<>();
                    if (ltCheckBox.isChecked())
                        strings.add(ltCheckBox.getText().toString());

                    if (levenKvCheckBox.isChecked())
                        strings.add(levenKvCheckBox.getText().toString());

                    if (threeKvCheckBox.isChecked())
                        strings.add(threeKvCheckBox.getText().toString());

                    if (transformerCheckBox.isChecked())
                        strings.add(transformerCheckBox.getText().toString());

                    // Manual coordinates must be non-empty, numeric and inside the valid ranges.
                    // Each failure sets an error or shows a toast and returns before any save.
                    if (isManualLocation) {
                        if (galleryLatitudeInput.getText().toString().isEmpty()) {
                            galleryLatitudeInput.setError("Please enter latitude");
                            return;
                        } else if (galleryLongitudeInput.getText().toString().isEmpty()) {
                            galleryLongitudeInput.setError("Please enter longitude");
                            return;
                        } else if (!AppUtils.isNumber(galleryLatitudeInput.getText().toString())
                                || !AppUtils.isNumber(galleryLongitudeInput.getText().toString())) {
                            Toast.makeText(getApplicationContext(), "Please enter valid latitude and longitude", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!isValidLatLng(Double.parseDouble(galleryLatitudeInput.getText().toString()), Double.parseDouble(galleryLongitudeInput.getText().toString()))) {
                            Toast.makeText(getApplicationContext(), "Please enter valid latitude and longitude", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // framesInput and loopLengthInput are not part of this check; they were
                    // handled above for clamp positions 3 and 4.
                    if (cableMeterInput.getText().toString() != null && !cableMeterInput.getText().toString().isEmpty() &&
                            drumInput.getText().toString() != null && !drumInput.getText().toString().isEmpty()
                            && cableType != null && clampType != null && poleShape != null
                            && poleMaterial != null && ofcCables != null && poleFeetInput.getText().toString() != null
                            && !poleFeetInput.getText().toString().isEmpty() && cableFeetInput.getText().toString() != null
                            && !cableFeetInput.getText().toString().isEmpty()
                            && photo != null && polePosition != null && roadCrossing != null && rowName != null &&
                            terrain != null) {

                        // Drum numbers shorter than 8 characters are rejected, and longer ones are
                        // accepted, e.g. "1234567" fails and "12345678" passes. The scroll is
                        // posted so it runs after the current event, bringing the top of the form
                        // into view.
                        if (drumInput.getText().toString() != null && !drumInput.getText().toString().isEmpty() && drumInput.getText().toString().length() < 8) {
                            drumInput.setError("Make sure enter 8 digits number");
                            formScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    formScrollView.scrollTo(0, 0);
                                    formScrollView.pageScroll(View.FOCUS_UP);
                                    formScrollView.smoothScrollTo(0, 0);
                                }
                            });
                            return;
                        }

                        // Finds the pole type id whose name matches the checked radio label,
                        // ignoring case. The last match wins, and with no match poleTypeId keeps
                        // its earlier value, which starts as null.
                        for (int i1 = 0; i1 < poleTypes.size(); i1++) {
                            if (poleTypes.get(i1).get("name").equalsIgnoreCase(selectedRadio.getText().toString())) {
                                poleTypeId = poleTypes.get(i1).get("poleTypeId");
                            }
                        }

                        // Only 1 to 2500 inclusive is accepted, e.g. 2500 passes while 0 and 2501
                        // go to the range error at the end.
                        int number = Integer.parseInt(cableMeterInput.getText().toString());
                        if (number > 0 && number <= 2500) {
                            // Active network sends the record to the server now; otherwise it is
                            // queued in preferences under "poleDataOfflineData".
                            if (AppUtils.hasActiveNetwork(getApplicationContext())) {
                                HashMap<String, String> hs = new HashMap<>();

                                if (photo != null) {
                                    AppUtils.bitmapToJpegBytes(photo);
                                }

                                final ProgressDialog progressDialog = new ProgressDialog(PoleOptclActivity.this, R.style.AppTheme_Dark_Dialog);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setMessage("Please wait...");
                                progressDialog.show();

                                // Builds line_type as comma-joined ids in the stored list's order.
                                // For example, if the stored list has ids "1" and "4" for the two
                                // checked labels, strcodes becomes "1,4". Labels with no stored
                                // match add nothing.
                                String strcodes = "";
                                try {
                                    ArrayList<String> strArr = new ArrayList<>();
                                    // Both branches collect the same ids. The single-label branch
                                    // compares only strings.get(0), which exists because at least
                                    // one box is checked.
                                    if (strings.size() > 1) {
                                        for (int i1 = 0; i1 < lineTypes.size(); i1++) {
                                            for (int i2 = 0; i2 < strings.size(); i2++) {
                                                if (lineTypes.get(i1).get("name").equalsIgnoreCase(strings.get(i2))) {
                                                    try {
                                                        strArr.add(lineTypes.get(i1).get("id"));
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        for (int i1 = 0; i1 < lineTypes.size(); i1++) {
                                            if (lineTypes.get(i1).get("name").equalsIgnoreCase(strings.get(0))) {
                                                strArr.add(lineTypes.get(i1).get("id"));
                                            }
                                        }
                                    }

                                    for (int i1 = 0; i1 < strArr.size(); i1++) {
                                        if (i1 == 0) {
                                            strcodes = strArr.get(i1);
                                        } else {
                                            strcodes = strcodes + "," + strArr.get(i1);
                                        }
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                HashMap<String, String> postData = new HashMap<>();
                                postData.put("startpole_id", String.valueOf(startPoleId));
                                postData.put("user_id", preferences.getString("userId", null));
                                postData.put("pole_number", poleNodeIdInput.getText().toString());
                                postData.put("cable_meter_no", cableMeterInput.getText().toString());
                                postData.put("drum_no", drumInput.getText().toString());
                                postData.put("cable_type", cableType);
                                postData.put("clamp_type", clampTypeId);
                                // Frames and loop length are sent even when their layouts are
                                // hidden, so they may be empty strings.
                                postData.put("no_of_frames", framesInput.getText().toString());
                                postData.put("approx_cable_loop_length", loopLengthInput.getText().toString());
                                postData.put("pole_shape", poleShape);
                                postData.put("pole_material", poleMaterial);
                                postData.put("pole_type", poleTypeId);
                                postData.put("line_type", strcodes);
                                postData.put("version", appVersion);
                                postData.put("ofc_cables", ofcCables);
                                postData.put("pole_feet", poleFeetInput.getText().toString());
                                postData.put("cable_feet", cableFeetInput.getText().toString());
                                postData.put("pole_position", polePosition);
                                postData.put("road_cross", roadCrossing);
                                postData.put("row", rowId);
                                postData.put("terrain", terrain);
                                postData.put("remarks", remarksInput.getText().toString());
                                postData.put("pole_create_time", AppUtils.getCurrentDateTime());
                                // Sent as the text "true" or "false" from the source of the
                                // current photo.
                                postData.put("is_gallery", String.valueOf(isFromGallery));
                                postData.put("location_mode", String.valueOf(AppUtils.getLocationMode(getApplicationContext())));

                                // Manual coordinates are sent as typed, joined with a comma;
                                // otherwise the current latitude and longitude are joined, e.g.
                                // "20.1,85.3".
                                if (isManualLocation) {
                                    postData.put("is_manual_latlog", "true");
                                    postData.put("gps_coordinates", galleryLatitudeInput.getText().toString() + "," + galleryLongitudeInput.getText().toString());
                                } else {
                                    postData.put("is_manual_latlog", "false");
                                    postData.put("gps_coordinates", latitude + "," + longitude);
                                }

                                postData.put("pole_base64", AppUtils.encodeBitmapToBase64(photo));

                                // isSubmitting is set here and the button disabled, so a second tap
                                // sends nothing. Both are undone when the server refuses the pole
                                // or its reply cannot be read, so the user can send again.
                                if (!isSubmitting) {
                                    isSubmitting = true;
                                    sendButton.setEnabled(false);
                                    // Posts postData to the base_url string resource plus
                                    // "insertPoleData". The callback receives the raw response
                                    // text, which is parsed as JSON below.
                                    ApiRequests.requestString(PoleOptclActivity.this, 1,
                                            getResources().getString(R.string.base_url) + "insertPoleData", postData, new StringCallback() {
                                                @Override
                                                public void onResult(String result) {
                                                    try {
                                                        // Expects a JSON object with a "status" string,
                                                        // where "1" means accepted. Any other status shows
                                                        // the server's "message" and allows the user to send
                                                        // again.
                                                        JSONObject json = new JSONObject(result);
                                                        String status = json.getString("status");
                                                        if (status.equalsIgnoreCase("1")) {
                                                            // Counters are updated before finish so the next
                                                            // screen reads the new totals.
                                                            savePoleForm();
                                                            updateNodeData();
                                                            Toast.makeText(getApplicationContext(), "Record saved locally", Toast.LENGTH_SHORT).show();
                                                            if (progressDialog != null) {
                                                                progressDialog.dismiss();
                                                            }
                                                            finish();
                                                        } else {
                                                            if (progressDialog != null) {
                                                                progressDialog.dismiss();
                                                            }
                                                            isSubmitting = false;
                                                            sendButton.setEnabled(true);
                                                            // A missing "message" key throws JSONException,
                                                            // which the catch below handles like an unreadable
                                                            // reply.
                                                            Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        isSubmitting = false;
                                                        sendButton.setEnabled(true);
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                }
                            } else {
                                // The offline dialog cannot be cancelled, and isSubmitting is not
                                // cleared on this path because the delayed task always ends with
                                // finish.
                                if (!isSubmitting) {
                                    isSubmitting = true;
                                    final ProgressDialog progressDialog = new ProgressDialog(PoleOptclActivity.this, R.style.AppTheme_Dark_Dialog);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage("Please wait...");
                                    progressDialog.show();

                                    // Handler() binds to the main looper of this click handler, so
                                    // after the 1000 ms delay the saving work runs on the UI
                                    // thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(PoleOptclActivity.this);
                                            Gson jsonConverter = new Gson();
                                            // Loads the queued offline records and appends this
                                            // one. A missing preference starts an empty list.
                                            String json_array_string = customSharedPreference.getString("poleDataOfflineData", null);
                                            Type type_array_task = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                            }.getType();
                                            ArrayList<HashMap<String, String>> saved_array_task;
                                            if (json_array_string != null) {
                                                saved_array_task = jsonConverter.fromJson(json_array_string, type_array_task);
                                            } else {
                                                saved_array_task = new ArrayList<>();
                                            }
                                            // Same line-type code building as the online path,
                                            // with the same order and join.
                                            String strcodes = "";
                                            try {
                                                ArrayList<String> strArr = new ArrayList<>();
                                                if (strings.size() > 1) {
                                                    for (int i1 = 0; i1 < lineTypes.size(); i1++) {
                                                        for (int i2 = 0; i2 < strings.size(); i2++) {
                                                            if (lineTypes.get(i1).get("name").equalsIgnoreCase(strings.get(i2))) {
                                                                try {
                                                                    strArr.add(lineTypes.get(i1).get("id"));
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    for (int i1 = 0; i1 < lineTypes.size(); i1++) {
                                                        if (lineTypes.get(i1).get("name").equalsIgnoreCase(strings.get(0))) {
                                                            strArr.add(lineTypes.get(i1).get("id"));
                                                        }
                                                    }
                                                }

                                                for (int i1 = 0; i1 < strArr.size(); i1++) {
                                                    if (i1 == 0) {
                                                        strcodes = strArr.get(i1);
                                                    } else {
                                                        strcodes = strcodes + "," + strArr.get(i1);
                                                    }
                                                }

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            final SharedPreferences.Editor offlineEditor = customSharedPreference.edit();
                                            HashMap<String, String> hs = new HashMap<>();
                                            hs.put("startpole_id", String.valueOf(startPoleId));
                                            hs.put("user_id", preferences.getString("userId", null));
                                            hs.put("pole_number", poleNodeIdInput.getText().toString());
                                            hs.put("cable_meter_no", cableMeterInput.getText().toString());
                                            hs.put("drum_no", drumInput.getText().toString());

                                            hs.put("cable_type", cableType);
                                            hs.put("clamp_type", clampTypeId);
                                            hs.put("version", appVersion);
                                            hs.put("location_mode", String.valueOf(AppUtils.getLocationMode(getApplicationContext())));

                                            // Unlike the online payload, the offline record also
                                            // keeps the clamp and loop stand spinner positions.
                                            hs.put("clamp_type_item_position", String.valueOf(clampIndex));
                                            hs.put("loop_stand_item_position", String.valueOf(loopStandIndex));
                                            hs.put("no_of_frames", framesInput.getText().toString());
                                            hs.put("approx_cable_loop_length", loopLengthInput.getText().toString());
                                            hs.put("pole_shape", poleShape);
                                            hs.put("pole_material", poleMaterial);
                                            hs.put("pole_type", poleTypeId);
                                            hs.put("line_type", strcodes);
                                            hs.put("ofc_cables", ofcCables);

                                            hs.put("pole_feet", poleFeetInput.getText().toString());
                                            hs.put("cable_feet", cableFeetInput.getText().toString());
                                            hs.put("pole_position", polePosition);
                                            hs.put("road_cross", roadCrossing);
                                            hs.put("row", rowId);
                                            hs.put("terrain", terrain);
                                            hs.put("remarks", remarksInput.getText().toString());
                                            hs.put("pole_create_time", AppUtils.getCurrentDateTime());
                                            hs.put("is_gallery", String.valueOf(isFromGallery));

                                            if (isManualLocation) {
                                                hs.put("is_manual_latlog", "true");
                                                hs.put("gps_coordinates", galleryLatitudeInput.getText().toString() + "," + galleryLongitudeInput.getText().toString());
                                            } else {
                                                hs.put("is_manual_latlog", "false");
                                                hs.put("gps_coordinates", latitude + "," + longitude);
                                            }

                                            // Each queued record carries its base64 photo, so the
                                            // stored JSON string grows with every offline pole.
                                            hs.put("pole_base64", AppUtils.encodeBitmapToBase64(photo));

                                            saved_array_task.add(hs);

                                            String strJson = jsonConverter.toJson(saved_array_task);
                                            offlineEditor.putString("poleDataOfflineData", strJson);
                                            // The queue is committed before the counters are
                                            // updated and before the JSON is logged.
                                            offlineEditor.commit();

                                            savePoleForm();
                                            updateNodeData();
                                            // Logs the whole queue, not just the new record.
                                            logPoleData(strJson);

                                            Toast.makeText(getApplicationContext(), "Record saved locally", Toast.LENGTH_SHORT).show();
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            finish();
                                        }
                                    }, 1000);
                                }
                            }
                        } else {
                            // The message text and the accepted range 1 to 2500 come from the
                            // check above; the form scrolls to the top, where the cable meter
                            // field is.
                            cableMeterInput.setError("Make sure cable number between 0 and 2500");
                            formScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    formScrollView.scrollTo(0, 0);
                                    formScrollView.pageScroll(View.FOCUS_UP);
                                    formScrollView.smoothScrollTo(0, 0);
                                }
                            });
                        }
                    } else {


                        // Only cable meter and drum number get field errors. Every other missing
                        // value, including the photo, results only in a generic toast.
                        if (cableMeterInput.getText().toString().isEmpty()) {
                            cableMeterInput.setError("Please enter cable number");
                            formScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    formScrollView.scrollTo(0, 0);
                                    formScrollView.pageScroll(View.FOCUS_UP);
                                    formScrollView.smoothScrollTo(0, 0);
                                }
                            });
                        } else if (drumInput.getText().toString().isEmpty()) {
                            drumInput.setError("Please enter drum number");
                            formScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    formScrollView.scrollTo(0, 0);
                                    formScrollView.pageScroll(View.FOCUS_UP);
                                    formScrollView.smoothScrollTo(0, 0);
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "Please select all required fields", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates the target file, passes its Uri to the camera as EXTRA_OUTPUT, and starts the
     * capture under request code 101. onActivityResult then decodes the image from photoUri.
     */
    public void openCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createImageFile();
        // mkdirs returns false when the directory already exists, and createTempFile has already
        // created the file inside it, so the result is only logged.
        boolean isDirectoryCreated = photoFile.getParentFile().mkdirs();
        Log.d("", "openCamera: isDirectoryCreated: " + isDirectoryCreated);
        Uri photoURI = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(getApplicationContext(),
                    "com.renrolio.optclproject",
                    photoFile);
        } else {
            photoURI = Uri.fromFile(photoFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With EXTRA_OUTPUT set, the camera writes to the given file and may return no data, so
        // the image is read from the saved photoUri instead.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                photo = loadBitmap(photoUri);
                if (photo != null) {
                    isFromGallery = false;
                    defaultPhotoView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(photo);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            try {
                photoUri = data.getData();
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                if (photo != null) {
                    isFromGallery = true;
                    defaultPhotoView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(photo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.end_point_page, menu);
        return true;
    }

    // Each spinner's first callback is skipped; only later selections are handled.
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (parent.getId() == R.id.sp_clamp_type) {
            if (clampSelectionSeen) {
                clampType = clampSpinner.getSelectedItem().toString();
                clampIndex = clampSpinner.getSelectedItemPosition();
                for (int i = 0; i < clampTypes.size(); i++) {
                    if (clampTypes.get(i).get("name").equalsIgnoreCase(clampType)) {
                        clampTypeId = clampTypes.get(i).get("clampTypeId");
                    }
                }

                if (clampIndex != 1) {
                    splicePoleLayout.setVisibility(View.VISIBLE);
                    loopStandLayout.setVisibility(View.VISIBLE);
                } else {
                    splicePoleLayout.setVisibility(View.GONE);
                    meterViewLayout.setVisibility(View.GONE);
                    loopStandLayout.setVisibility(View.GONE);
                }
            } else
                clampSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_row) {
            if (rowSelectionSeen) {
                rowName = rowSpinner.getSelectedItem().toString();
                rowIndex = rowSpinner.getSelectedItemPosition();

                for (int i = 0; i < rowList.size(); i++) {
                    if (rowList.get(i).get("name").equalsIgnoreCase(rowName)) {
                        rowId = rowList.get(i).get("rowId");
                    }
                }
            } else
                rowSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_cable_type) {
            // Stores the cable label, e.g. "96 F". The first callback is the initial hint
            // selection, so this runs only for choices the user makes.
            if (cableSelectionSeen) {
                cableType = cableTypeSpinner.getSelectedItem().toString();
            } else
                cableSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_splicing_pole) {
            if (splicingSelectionSeen) {
                String splicingPole = splicingPoleSpinner.getSelectedItem().toString();
            } else
                splicingSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_loop_stand) {
            if (loopSelectionSeen) {
                String loopStand = loopStandSpinner.getSelectedItem().toString();
                // The position is stored in offline records as loop_stand_item_position.
                loopStandIndex = loopStandSpinner.getSelectedItemPosition();

                // Index 1 ("No") hides the meter view, and index 0 ("Yes") shows it. The hint at
                // index 2 is not in the drop-down.
                if (loopStandIndex == 1) {
                    meterViewLayout.setVisibility(View.GONE);
                } else {
                    meterViewLayout.setVisibility(View.VISIBLE);

                }

            } else
                loopSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_material) {
            if (materialSelectionSeen) {
                poleMaterial = materialSpinner.getSelectedItem().toString();
            } else
                materialSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_shape) {
            if (shapeSelectionSeen) {
                poleShape = shapeSpinner.getSelectedItem().toString();
            } else
                shapeSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_other_ofc_cables) {
            // The label is stored as is and sent as ofc_cables; Send requires it to be non-null.
            if (ofcSelectionSeen) {
                ofcCables = ofcCablesSpinner.getSelectedItem().toString();
            } else
                ofcSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_position) {
            if (positionSelectionSeen) {
                int positionIndex = positionSpinner.getSelectedItemPosition();
            } else
                positionSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_road_crossing) {
            if (roadSelectionSeen) {
                roadCrossing = roadCrossingSpinner.getSelectedItem().toString();
            } else
                roadSelectionSeen = true;
        } else if (parent.getId() == R.id.sp_pole_terrain) {
            if (terrainSelectionSeen) {
                terrain = terrainSpinner.getSelectedItem().toString();
            } else
                terrainSelectionSeen = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The home arrow goes back. The submit action opens StartPointActivity with an "endPoint"
     * extra and the same id, then finishes this activity and falls through to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_form_submit:

                Intent intent = new Intent(PoleOptclActivity.this, StartPointActivity.class);
                intent.putExtra("endPoint", "endPoint");
                intent.putExtra("id", startPoleId);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Raw "poleCount" extra from the intent, used only in the default pole number.
     */
    String poleCount;

    /**
     * Fixes with a latitude or longitude of exactly 0 are ignored, so the 0.0 defaults are never
     * shown as a live fix. The typed manual inputs are never changed here.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            latLngInput.setText("Latitude:" + location.getLatitude() + " Logitude:" + location.getLongitude());
        }
    }
}
