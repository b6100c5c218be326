/*
 * Collects one field survey record for a network node and appends it as JSON to the app's default
 * shared preferences. The form is built from spinners, text fields, eleven photo slots and a
 * location reading. Tapping a photo slot checks permissions and launches the camera with that
 * slot's request code, 101 to 111; the camera writes to one file whose URI is held in captureUri,
 * and onActivityResult decodes it into the slot's bitmap field and swaps the placeholder for a
 * preview. Spinner choices arrive through onItemSelected and are copied into string fields, and
 * choosing a node type rebuilds and enables the four dependent spinners. Fixes from the GPS and
 * network providers, or BaseActivity's last location, fill latitude and longitude. Send checks the
 * first contact's fields, saveNodeForm gathers all state into one map with Base64 photos, and the
 * activity finishes.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.Activity.utils.StoragePaths;
import com.renrolio.optclproject.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the listener for every spinner and for location updates, so onItemSelected
 * and onLocationChanged both run on this activity instance; the location registration is removed
 * in onDestroy.
 */
public class NodeOptclActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, LocationListener {


    /**
     * Contact one's name, phone and designation are the only required inputs; every text value is
     * trimmed when saved.
     */
    private EditText et_node_id, et_node_street_name, et_node_contact_name_one, et_node_contact_phone_number_one, et_node_designation_one, et_node_contact_remarks_one;
    private EditText et_node_contact_name_two, et_node_contact_phone_number_two, et_node_designation_two, et_node_contact_remarks_two;
    private EditText et_node_contact_name_three, et_node_contact_phone_number_three, et_node_designation_three, et_node_contact_remarks_three;
    private EditText et_node_lat_lng, et_node_remarks;
    private Button btn_node_send;
    private ImageView iv_node_default_image;
    /**
     * Placeholder image for each photo slot; it is hidden once a capture decodes, and the slot's
     * preview view below is shown in its place.
     */
    private ImageView iv_node_building_sideways_default, iv_node_building_backside_default,iv_node_name_board_with_name_default,iv_node_power_meter_default, iv_node_space_installed_option_one_default, iv_node_space_installed_option_two_default, iv_node_roof_photo_default, iv_node_wall_photo_one_default, iv_node_wall_photo_two_default, iv_node_floor_photo_default;
    private ImageView iv_node_photo;
    private ImageView iv_node_building_sideways, iv_node_building_backside, iv_node_name_board_with_name;
    private ImageView iv_power_meter, iv_space_installed_option_one, iv_space_installed_option_two, iv_node_roof_photo, iv_node_wall_photo_one, iv_node_wall_photo_two, iv_node_floor_photo;
    private LinearLayout ll_node;
    /**
     * Tappable containers, one per photo slot, each wired in onCreate to openCamera with that
     * slot's request code.
     */
    private LinearLayout ll_node_building_sideways, ll_node_building_backside,ll_node_name_board_with_name,ll_node_power_meter, ll_node_space_installed_option_one,ll_node_space_installed_option_two, ll_node_roof_photo, ll_node_wall_photo_one, ll_node_wall_photo_two, ll_node_floor_photo;
    /**
     * sp_build_type, sp_district, sp_block and sp_node_name stay disabled until sp_node_type
     * leaves its hint entry at position 0.
     */
    private Spinner sp_node_type, sp_build_type, sp_district, sp_block, sp_node_name, sp_node_room_condition, sp_power_availability, sp_space_availability, sp_node_outside_structure,sp_node_working_status;
    /**
     * Index of the chosen node type: 0 is the hint, 1 is GP, 2 is BSNL EXCHANGE; it picks which
     * build type list is shown.
     */
    private int nodeTypePosition = 0;

    /**
     * Last accepted coordinates; they stay 0.0 until a fix or BaseActivity.lastLocation supplies
     * one, and saveNodeForm stores them as text.
     */
    private double latitude, longitude;
    private TextView tv_required_fields;
    LocationManager locationManager;
    /**
     * Latest text shown by each spinner, written only by onItemSelected; a spinner that was never
     * reported leaves its field null, and that null goes into the saved map.
     */
    private String nodeTypeStr = null,buildTypeStr = null,districtStr = null,blockStr = null,nodeNameStr = null,outsideConditionStr = null,workingStatusStr = null,powerAvailabilityStr = null,spaceAvailabilityStr = null,roomConditionStr = null;
    /**
     * Checked before every camera launch; location permission is not part of this list.
     */
    private String[] permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Decoded photo for each slot, null until that slot's capture decodes; saveNodeForm stores an
     * empty string for a null one.
     */
    Bitmap nodeFormPhotoBitmap =  null, nodeFormBPhotoSidesBitmap = null, nodeFormBPhotoBackSidesBitmap = null, nodeFormBNameBoardBitmap = null;
    Bitmap nodeFormPowerMeterBitmap = null, nodeFormSpaceInstallOneBitmap = null, nodeFormSpaceInstallTwoBitmap = null, nodeFormRoofPhotoBitmap = null,
            nodeFormWallPhotoOneBitmap = null, nodeFormWallPhotoTwoBitmap = null, nodeFormFloorPhotoBitmap = null;
    private ScrollView sv_node;
    private Uri captureUri;


    /**
     * Decodes the image at the URI at one eighth scale. Any failure, such as a file the camera
     * never wrote after a cancelled capture, is printed and returns null, which callers treat as
     * keeping the placeholder.
     */
    private Bitmap loadBitmap(Uri selectedImage) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 keeps one pixel in eight along each side: a 4000x3000 photo
            // decodes to 500x375, which is 1/64 of the pixels. This bounds the memory for eleven
            // bitmaps held at once and the size of the Base64 strings built from them.
            options.inSampleSize = 8;

            AssetFileDescriptor assetFileDescriptor =
                    getContentResolver().openAssetFileDescriptor(selectedImage, "r");
            FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            assetFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns true only when every permission in the list is already granted. Otherwise it asks
     * for the missing ones with request code 2 and returns false, so the tap that called it does
     * not open the camera and the user must tap the slot again after granting.
     */
    private boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // requestPermissions exists on Activity only from API 23; below that, runtime
            // permissions are granted at install and nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
            }
            return false;
        }
        return true;
    }


    /**
     * Deletes every file directly inside OPTCL_DIR. If the directory does not exist yet, listFiles
     * returns null and the loop throws, which the catch absorbs, so the first capture on a fresh
     * install still goes ahead.
     */
    private void clearCachedImages() {
        try {
            File optclDir = new File(StoragePaths.OPTCL_DIR);
            File[] files = optclDir.listFiles();
            for (File f : files)
                f.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private File createImageFile() {
        clearCachedImages();
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File image = new File(StoragePaths.OPTCL_DIR, imageFileName);
        captureUri = Uri.fromFile(image);
        return image;
    }

    /**
     * Launches the system camera to write into a fresh file and tags the request with the slot's
     * code, so onActivityResult knows which bitmap and preview to update. Callers pass 101 to 111
     * after checkPermissions succeeds.
     */
    public void openCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createImageFile();
        // mkdirs returns false when the directory already exists, so false in the log is expected
        // after the first capture; the result is only logged.
        boolean isDirectoryCreated = photoFile.getParentFile().mkdirs();
        Log.d("", "openCamera: isDirectoryCreated: " + isDirectoryCreated);
        Uri photoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.renrolio.optclproject", photoFile);
        } else {
            photoURI = Uri.fromFile(photoFile);
        }
        // EXTRA_OUTPUT makes the camera write the full image to photoFile instead of returning a
        // thumbnail in the result Intent, which is why the result handler ignores data and reads
        // captureUri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(intent, requestCode);
    }


    /**
     * Registers this activity with both the GPS and the network provider using thresholds of 0 ms
     * and 0 m, so every fix from either source reaches onLocationChanged. Without location
     * permission, requestLocationUpdates throws SecurityException, which is printed and leaves the
     * coordinates set in onCreate. locationManager is assigned before the calls, so onDestroy
     * still calls removeUpdates after such a failure.
     */
    void startLocationUpdates() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores and displays each reading whose coordinates are both non-zero, and falls back to
     * BaseActivity.lastLocation otherwise.
     */
    @Override
    public void onLocationChanged(Location location) {
        // A latitude or longitude of exactly 0 counts as no fix. For example, 20.3, 85.8 is taken
        // as it is; 0.0, 85.8 switches to BaseActivity.lastLocation if one exists, or else the
        // display shows zeros.
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            // The display gets the full double text, while the latitude and longitude fields hold
            // the values that saveNodeForm stores.
            et_node_lat_lng.setText("Latitude:" + location.getLatitude() + " Logitude:" + location.getLongitude());
        } else {
            if (BaseActivity.lastLocation != null) {
                latitude = BaseActivity.lastLocation.getLatitude();
                longitude = BaseActivity.lastLocation.getLongitude();
                et_node_lat_lng.setText("Latitude:" + BaseActivity.lastLocation.getLatitude() + " Logitude:" + BaseActivity.lastLocation.getLongitude());
            } else {
                et_node_lat_lng.setText("Latitude:0.0 Logitude:0.0");
            }
        }
    }

    /**
     * Required by LocationListener; provider status changes and enable or disable events need no
     * handling, since only onLocationChanged feeds the form.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Maps each request code from 101 to 111 to one photo slot and decodes the file the camera
     * wrote at captureUri; if decoding succeeds, it hides the slot's placeholder and shows the
     * preview. A cancelled or failed capture arrives without RESULT_OK, matches no branch and
     * leaves any earlier photo for that slot untouched, while a repeated capture replaces the
     * bitmap. Code 2 and any other code fall through every branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // nothing in this block throws IOException; keeps the handler below legal
            if (false) {
                throw (IOException) null;
            }
            if (requestCode == 101 && resultCode == RESULT_OK) {

                // Code 101 is the outside-building slot, which onCreate binds to ll_node,
                // iv_node_default_image and iv_node_photo.
                nodeFormPhotoBitmap = loadBitmap(captureUri);
                // If decoding fails the field stays null and the placeholder stays visible, and
                // saveNodeForm later stores an empty string for this slot.
                if (nodeFormPhotoBitmap != null) {
                    iv_node_default_image.setVisibility(View.GONE);
                    iv_node_photo.setVisibility(View.VISIBLE);
                    iv_node_photo.setImageBitmap(nodeFormPhotoBitmap);

                }
            } else if (requestCode == 102 && resultCode == RESULT_OK) {

                nodeFormBPhotoSidesBitmap = loadBitmap(captureUri);
                if (nodeFormBPhotoSidesBitmap != null) {
                    iv_node_building_sideways_default.setVisibility(View.GONE);
                    iv_node_building_sideways.setVisibility(View.VISIBLE);
                    iv_node_building_sideways.setImageBitmap(nodeFormBPhotoSidesBitmap);

                }
            }

            else if (requestCode == 103 && resultCode == RESULT_OK) {

                nodeFormBPhotoBackSidesBitmap = loadBitmap(captureUri);
                if (nodeFormBPhotoBackSidesBitmap != null) {
                    iv_node_building_backside_default.setVisibility(View.GONE);
                    iv_node_building_backside.setVisibility(View.VISIBLE);
                    iv_node_building_backside.setImageBitmap(nodeFormBPhotoBackSidesBitmap);

                }
            }

            else if (requestCode == 104 && resultCode == RESULT_OK) {

                nodeFormBNameBoardBitmap = loadBitmap(captureUri);
                if (nodeFormBNameBoardBitmap != null) {
                    iv_node_name_board_with_name_default.setVisibility(View.GONE);
                    iv_node_name_board_with_name.setVisibility(View.VISIBLE);
                    iv_node_name_board_with_name.setImageBitmap(nodeFormBNameBoardBitmap);

                }
            }

            else if (requestCode == 105 && resultCode == RESULT_OK) {

                nodeFormPowerMeterBitmap = loadBitmap(captureUri);
                if (nodeFormPowerMeterBitmap != null) {
                    iv_node_power_meter_default.setVisibility(View.GONE);
                    // The power meter and space-installed previews use field names without the
                    // node prefix, although their view ids in onCreate have it.
                    iv_power_meter.setVisibility(View.VISIBLE);
                    iv_power_meter.setImageBitmap(nodeFormPowerMeterBitmap);

                }
            }

            else if (requestCode == 106 && resultCode == RESULT_OK) {

                nodeFormSpaceInstallOneBitmap = loadBitmap(captureUri);
                if (nodeFormSpaceInstallOneBitmap != null) {
                    iv_node_space_installed_option_one_default.setVisibility(View.GONE);
                    iv_space_installed_option_one.setVisibility(View.VISIBLE);
                    iv_space_installed_option_one.setImageBitmap(nodeFormSpaceInstallOneBitmap);

                }
            }

            else if (requestCode == 107 && resultCode == RESULT_OK) {

                nodeFormSpaceInstallTwoBitmap = loadBitmap(captureUri);
                if (nodeFormSpaceInstallTwoBitmap != null) {
                    iv_node_space_installed_option_two_default.setVisibility(View.GONE);
                    iv_space_installed_option_two.setVisibility(View.VISIBLE);
                    iv_space_installed_option_two.setImageBitmap(nodeFormSpaceInstallTwoBitmap);

                }
            }

            else if (requestCode == 108 && resultCode == RESULT_OK) {

                nodeFormRoofPhotoBitmap = loadBitmap(captureUri);
                if (nodeFormRoofPhotoBitmap != null) {
                    iv_node_roof_photo_default.setVisibility(View.GONE);
                    iv_node_roof_photo.setVisibility(View.VISIBLE);
                    iv_node_roof_photo.setImageBitmap(nodeFormRoofPhotoBitmap);

                }
            }

            else if (requestCode == 109 && resultCode == RESULT_OK) {

                nodeFormWallPhotoOneBitmap = loadBitmap(captureUri);
                if (nodeFormWallPhotoOneBitmap != null) {
                    iv_node_wall_photo_one_default.setVisibility(View.GONE);
                    iv_node_wall_photo_one.setVisibility(View.VISIBLE);
                    iv_node_wall_photo_one.setImageBitmap(nodeFormWallPhotoOneBitmap);

                }
            }

            else if (requestCode == 110 && resultCode == RESULT_OK) {

                nodeFormWallPhotoTwoBitmap = loadBitmap(captureUri);
                if (nodeFormWallPhotoTwoBitmap != null) {
                    iv_node_wall_photo_two_default.setVisibility(View.GONE);
                    iv_node_wall_photo_two.setVisibility(View.VISIBLE);
                    iv_node_wall_photo_two.setImageBitmap(nodeFormWallPhotoTwoBitmap);

                }
            }

            else if (requestCode == 111 && resultCode == RESULT_OK) {

                // Code 111, the floor photo, is the last slot; any code above it is not handled.
                nodeFormFloorPhotoBitmap = loadBitmap(captureUri);
                if (nodeFormFloorPhotoBitmap != null) {
                    iv_node_floor_photo_default.setVisibility(View.GONE);
                    iv_node_floor_photo.setVisibility(View.VISIBLE);
                    iv_node_floor_photo.setImageBitmap(nodeFormFloorPhotoBitmap);

                }
            }



        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view, fills the fixed spinner lists, wires the listeners, seeds the location
     * display and starts location updates. setContentView must run before any findViewById call,
     * and each spinner needs its adapter before it can report a selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, so no text field brings it up on
        // entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_node_optcl);

        // Relies on the theme providing an action bar; the up arrow enabled here arrives as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setTitle("Node-OPTCL");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        et_node_remarks = (EditText) findViewById(R.id.et_node_remarks);

        et_node_contact_name_three = (EditText) findViewById(R.id.et_node_contact_name_three);
        et_node_contact_phone_number_three = (EditText) findViewById(R.id.et_node_contact_phone_number_three);
        et_node_designation_three = (EditText) findViewById(R.id.et_node_designation_three);
        et_node_contact_remarks_three = (EditText) findViewById(R.id.et_node_contact_remarks_three);

        et_node_contact_name_two = (EditText) findViewById(R.id.et_node_contact_name_two);
        et_node_contact_phone_number_two = (EditText) findViewById(R.id.et_node_contact_phone_number_two);
        et_node_designation_two = (EditText) findViewById(R.id.et_node_designation_two);
        et_node_contact_remarks_two = (EditText) findViewById(R.id.et_node_contact_remarks_two);

        et_node_contact_remarks_one = (EditText) findViewById(R.id.et_node_contact_remarks_one);
        et_node_designation_one = (EditText) findViewById(R.id.et_node_designation_one);
        et_node_contact_phone_number_one = (EditText) findViewById(R.id.et_node_contact_phone_number_one);
        et_node_contact_name_one = (EditText) findViewById(R.id.et_node_contact_name_one);
        et_node_street_name = (EditText) findViewById(R.id.et_node_street_name);
        et_node_id = (EditText) findViewById(R.id.et_node_id);
        sv_node = (ScrollView) findViewById(R.id.sv_node);
        tv_required_fields = (TextView) findViewById(R.id.tv_node_required_fields);
        et_node_lat_lng = (EditText) findViewById(R.id.et_node_lat_lng);
        btn_node_send = (Button) findViewById(R.id.btn_node_send);

        ll_node_building_sideways = (LinearLayout) findViewById(R.id.ll_node_building_sideways);
        iv_node_building_sideways = (ImageView) findViewById(R.id.iv_node_building_sideways);
        iv_node_building_sideways_default = (ImageView) findViewById(R.id.iv_node_building_sideways_default);

        ll_node_building_backside = (LinearLayout) findViewById(R.id.ll_node_building_backside);
        iv_node_building_backside = (ImageView) findViewById(R.id.iv_node_building_backside);
        iv_node_building_backside_default = (ImageView) findViewById(R.id.iv_node_building_backside_default);

        ll_node_name_board_with_name = (LinearLayout) findViewById(R.id.ll_node_name_board_with_name);
        iv_node_name_board_with_name = (ImageView) findViewById(R.id.iv_node_name_board_with_name);
        iv_node_name_board_with_name_default = (ImageView) findViewById(R.id.iv_node_name_board_with_name_default);

        ll_node_power_meter = (LinearLayout) findViewById(R.id.ll_node_power_meter);
        iv_power_meter = (ImageView) findViewById(R.id.iv_node_power_meter);
        iv_node_power_meter_default = (ImageView) findViewById(R.id.iv_node_power_meter_default);

        ll_node_space_installed_option_one = (LinearLayout) findViewById(R.id.ll_node_space_installed_option_one);
        iv_space_installed_option_one = (ImageView) findViewById(R.id.iv_node_space_installed_option_one);
        iv_node_space_installed_option_one_default = (ImageView) findViewById(R.id.iv_node_space_installed_option_one_default);

        ll_node_space_installed_option_two = (LinearLayout) findViewById(R.id.ll_node_space_installed_option_two);
        iv_space_installed_option_two = (ImageView) findViewById(R.id.iv_node_space_installed_option_two);
        iv_node_space_installed_option_two_default = (ImageView) findViewById(R.id.iv_node_space_installed_option_two_default);

        ll_node_roof_photo = (LinearLayout) findViewById(R.id.ll_node_roof_photo);
        iv_node_roof_photo = (ImageView) findViewById(R.id.iv_node_roof_photo);
        iv_node_roof_photo_default = (ImageView) findViewById(R.id.iv_node_roof_photo_default);

        ll_node_wall_photo_one = (LinearLayout) findViewById(R.id.ll_node_wall_photo_one);
        iv_node_wall_photo_one = (ImageView) findViewById(R.id.iv_node_wall_photo_one);
        iv_node_wall_photo_one_default = (ImageView) findViewById(R.id.iv_node_wall_photo_one_default);

        ll_node_wall_photo_two = (LinearLayout) findViewById(R.id.ll_node_wall_photo_two);
        iv_node_wall_photo_two = (ImageView) findViewById(R.id.iv_node_wall_photo_two);
        iv_node_wall_photo_two_default = (ImageView) findViewById(R.id.iv_node_wall_photo_two_default);

        ll_node_floor_photo = (LinearLayout) findViewById(R.id.ll_node_floor_photo);
        iv_node_floor_photo = (ImageView) findViewById(R.id.iv_node_floor_photo);
        iv_node_floor_photo_default = (ImageView) findViewById(R.id.iv_node_floor_photo_default);

        // The outside-building slot uses the shorter field names ll_node, iv_node_photo and
        // iv_node_default_image and is paired with request code 101.
        ll_node = (LinearLayout) findViewById(R.id.ll_node_outside_building);
        iv_node_photo = (ImageView) findViewById(R.id.iv_node_outside_building_photo);
        iv_node_default_image = (ImageView) findViewById(R.id.iv_node_outside_building_default);

        sp_node_type = (Spinner) findViewById(R.id.sp_node_type);
        sp_build_type = (Spinner) findViewById(R.id.sp_build_type);
        sp_district = (Spinner) findViewById(R.id.sp_district);
        sp_block = (Spinner) findViewById(R.id.sp_block);
        sp_node_name = (Spinner) findViewById(R.id.sp_node_name);
        sp_node_room_condition = (Spinner) findViewById(R.id.sp_room_condition);
        sp_power_availability = (Spinner) findViewById(R.id.sp_power_availability);
        sp_space_availability = (Spinner) findViewById(R.id.sp_space_availability);
        sp_node_outside_structure = (Spinner) findViewById(R.id.sp_outside_structure);
        sp_node_working_status = (Spinner) findViewById(R.id.sp_working_status);


        // The four location-specific spinners start disabled; onItemSelected enables them once a
        // node type other than the hint is chosen.
        sp_build_type.setEnabled(false);
        sp_district.setEnabled(false);
        sp_block.setEnabled(false);
        sp_node_name.setEnabled(false);



        // Entry 0 of each list is a hint label. onItemSelected copies whatever text is selected,
        // so a spinner left at 0 saves its hint, such as Node Type.
        ArrayList<String> spinnerNodeType = new ArrayList<String>();
        spinnerNodeType.add("Node Type");
        spinnerNodeType.add("GP");
        spinnerNodeType.add("BSNL EXCHANGE");
        String[] nodeType = spinnerNodeType.toArray(new String[spinnerNodeType.size()]);
        ArrayAdapter<String> spinnerArrayType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nodeType);
        spinnerArrayType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_node_type.setAdapter(spinnerArrayType);

        // The outside structure and working status lists hold only their hint, so the value saved
        // for each is that hint text or null.
        ArrayList<String> spinnerOutSideStructure = new ArrayList<String>();
        spinnerOutSideStructure.add("Outside Structure Condition");
        String[] outSideStructure = spinnerOutSideStructure.toArray(new String[spinnerOutSideStructure.size()]);
        ArrayAdapter<String> spinnerArrayOutSideStructure = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, outSideStructure);
        spinnerArrayOutSideStructure.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_node_outside_structure.setAdapter(spinnerArrayOutSideStructure);

        ArrayList<String> spinnerWorkingStatus = new ArrayList<String>();
        spinnerWorkingStatus.add("Working Status");
        String[] workingStatus = spinnerWorkingStatus.toArray(new String[spinnerWorkingStatus.size()]);
        ArrayAdapter<String> spinnerArrayWorkingStatus = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, workingStatus);
        spinnerArrayWorkingStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_node_working_status.setAdapter(spinnerArrayWorkingStatus);

        ArrayList<String> spinnerPowerAvailability = new ArrayList<String>();
        spinnerPowerAvailability.add("Power Availability");
        spinnerPowerAvailability.add("Yes");
        spinnerPowerAvailability.add("No");
        String[] powerAvailability = spinnerPowerAvailability.toArray(new String[spinnerPowerAvailability.size()]);
        ArrayAdapter<String> spinnerArrayPowerAvailability = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, powerAvailability);
        spinnerArrayPowerAvailability.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_power_availability.setAdapter(spinnerArrayPowerAvailability);


        ArrayList<String> spinnerSpaceAvailability = new ArrayList<String>();
        spinnerSpaceAvailability.add("Space Availability");
        spinnerSpaceAvailability.add("Yes");
        spinnerSpaceAvailability.add("No");
        String[] spaceAvailability = spinnerSpaceAvailability.toArray(new String[spinnerSpaceAvailability.size()]);
        ArrayAdapter<String> spinnerArraySpaceAvailability = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spaceAvailability);
        spinnerArraySpaceAvailability.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_space_availability.setAdapter(spinnerArraySpaceAvailability);


        ArrayList<String> spinnerEquipmentRoomCondition = new ArrayList<String>();
        spinnerEquipmentRoomCondition.add("Equipment Room Condition");
        spinnerEquipmentRoomCondition.add("Good");
        spinnerEquipmentRoomCondition.add("Bad");
        String[] equipmentRoomCondition = spinnerEquipmentRoomCondition.toArray(new String[spinnerEquipmentRoomCondition.size()]);
        ArrayAdapter<String> spinnerArrayEquipmentRoomCondition = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, equipmentRoomCondition);
        spinnerArrayEquipmentRoomCondition.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_node_room_condition.setAdapter(spinnerArrayEquipmentRoomCondition);
        // Every spinner, including the four dependent ones, reports to this activity, and
        // onItemSelected tells them apart by view id. A Spinner also reports its initial selection
        // after layout, so each string field normally starts as entry 0's text.
        sp_node_room_condition.setOnItemSelectedListener(this);
        sp_space_availability.setOnItemSelectedListener(this);
        sp_power_availability.setOnItemSelectedListener(this);
        sp_node_working_status.setOnItemSelectedListener(this);
        sp_node_outside_structure.setOnItemSelectedListener(this);
        sp_node_type.setOnItemSelectedListener(this);
        sp_build_type.setOnItemSelectedListener(this);
        sp_district.setOnItemSelectedListener(this);
        sp_block.setOnItemSelectedListener(this);
        sp_node_name.setOnItemSelectedListener(this);



        // Each slot opens the camera only when checkPermissions finds all three permissions
        // already granted; the request code chosen here selects the branch in onActivityResult.
        // Codes run from 101 to 111 in the slot order below.
        ll_node.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(101);
            }
        });

        ll_node_building_sideways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(102);
            }
        });

        ll_node_building_backside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(103);
            }
        });

        ll_node_name_board_with_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(104);
            }
        });

        ll_node_power_meter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(105);
            }
        });

        ll_node_space_installed_option_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(106);
            }
        });

        ll_node_space_installed_option_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(107);
            }
        });

        ll_node_roof_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(108);
            }
        });
        ll_node_wall_photo_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(109);
            }
        });

        ll_node_wall_photo_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(110);
            }
        });

        ll_node_floor_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermissions())
                    openCamera(111);
            }
        });


        // Shows BaseActivity's last known location at once, before any fresh fix arrives; with
        // none, the coordinates stay 0.0 and the display shows zeros.
        if (BaseActivity.lastLocation != null) {
            latitude = BaseActivity.lastLocation.getLatitude();
            longitude = BaseActivity.lastLocation.getLongitude();
            et_node_lat_lng.setText("Latitude:" + BaseActivity.lastLocation.getLatitude() + " Logitude:" + BaseActivity.lastLocation.getLongitude());
        } else {
            et_node_lat_lng.setText("Latitude:0.0 Logitude:0.0");
        }

        // Started after the display is seeded, so a later fix overwrites the fallback text.
        startLocationUpdates();


        // If location services are off, AppUtils is asked to prompt the user to turn them on.
        if (!AppUtils.isLocationEnabled(this)) {
            AppUtils.requestLocationSettings(this);
        }


        // Send saves the record locally, confirms with a toast and closes the screen; nothing is
        // uploaded here.
        btn_node_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first contact's name, phone and designation are required. The emptiness
                // test runs on the trimmed text, as it is saved, so input made only of spaces
                // counts as empty.
                if (et_node_contact_name_one.getText().toString().trim() != null && !et_node_contact_name_one.getText().toString().trim().isEmpty()&&
                        et_node_contact_phone_number_one.getText().toString().trim() != null && !et_node_contact_phone_number_one.getText().toString().trim().isEmpty()&&
                        et_node_designation_one.getText().toString().trim() != null && !et_node_designation_one.getText().toString().trim().isEmpty()) {
                    saveNodeForm();
                    Toast.makeText(getApplicationContext(), "Record saved locally", Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    // All three required fields get the error, including any that were already
                    // filled.
                    et_node_contact_name_one.setError("Cannot be empty");
                    et_node_contact_phone_number_one.setError("Cannot be empty");
                    et_node_designation_one.setError("Cannot be empty");
                    // Shows the required-fields notice, then scrolls the form back to its top.
                    tv_required_fields.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the pending layout pass that
                    // shows the notice and the errors; the three calls jump to the top, page up,
                    // and smooth-scroll to 0,0.
                    sv_node.post(new Runnable() {
                        @Override
                        public void run() {
                            sv_node.scrollTo(0, 0);
                            sv_node.pageScroll(View.FOCUS_UP);
                            sv_node.smoothScrollTo(0, 0);

                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the JSON list stored under savedNodeForm, appends one map holding every form value,
     * and writes the whole list back. Each save adds a new entry with no check on nodeId, so
     * saving the same node twice leaves two records; this method only ever grows the list. Photos
     * go in as Base64 strings from AppUtils, so the stored text grows with each record that has
     * photos.
     */
    private void saveNodeForm() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Gson converter = new Gson();
        String savedRecord = pref.getString("savedNodeForm", null);
        // The anonymous TypeToken subclass keeps the generic element type at runtime, which Gson
        // needs to rebuild ArrayList<HashMap<String, String>> rather than a list of generic maps.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        ArrayList<HashMap<String, String>> recordList;
        // A missing key starts a fresh, empty list.
        if (savedRecord != null)
            recordList = converter.fromJson(savedRecord, type);
        else
            recordList = new ArrayList<>();

        SharedPreferences.Editor edit = pref.edit();
        HashMap<String, String> dataStr = new HashMap<>();
        dataStr.put("nodeId", et_node_id.getText().toString().trim());
        // Spinner values are copied as they are, so a spinner that was never reported stores null.
        dataStr.put("nodeType", nodeTypeStr);
        dataStr.put("buildType", buildTypeStr);
        dataStr.put("district", districtStr);
        dataStr.put("block", blockStr);
        dataStr.put("nodeName", nodeNameStr);
        dataStr.put("streetName", et_node_street_name.getText().toString().trim());
        // A slot without a decoded photo is stored as an empty string, so every record carries all
        // eleven photo keys.
        if (nodeFormPhotoBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormPhotoBitmap);
            dataStr.put("outsideBuild", encBaseString);
        } else
            dataStr.put("outsideBuild", "");

        if (nodeFormBPhotoSidesBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormBPhotoSidesBitmap);
            dataStr.put("buildSideways", encBaseString);
        } else
            dataStr.put("buildSideways", "");

        if (nodeFormBPhotoBackSidesBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormBPhotoBackSidesBitmap);
            dataStr.put("buildBackSides", encBaseString);
        } else
            dataStr.put("buildBackSides", "");

        if (nodeFormBNameBoardBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormBNameBoardBitmap);
            dataStr.put("nameBoard", encBaseString);
        } else
            dataStr.put("nameBoard", "");

        // Coordinates are saved as Java double text, for example 20.2961 becomes "20.2961"; with
        // no fix yet, both are "0.0".
        dataStr.put("latitude", String.valueOf(latitude));
        dataStr.put("longitude", String.valueOf(longitude));
        dataStr.put("outsideCondition", outsideConditionStr);
        dataStr.put("workingStatus", workingStatusStr);
        dataStr.put("contactNameOne", et_node_contact_name_one.getText().toString().trim());
        dataStr.put("contactPhoneNumberOne", et_node_contact_phone_number_one.getText().toString().trim());
        dataStr.put("contactDesignationOne", et_node_designation_one.getText().toString().trim());
        dataStr.put("contactRemarksOne", et_node_contact_remarks_one.getText().toString().trim());
        dataStr.put("contactNameTwo", et_node_contact_name_two.getText().toString().trim());
        dataStr.put("contactPhoneNumberTwo", et_node_contact_phone_number_two.getText().toString().trim());
        dataStr.put("contactDesignationTwo", et_node_designation_two.getText().toString().trim());
        dataStr.put("contactRemarksTwo", et_node_contact_remarks_two.getText().toString().trim());
        dataStr.put("contactNameThree", et_node_contact_name_three.getText().toString().trim());
        dataStr.put("contactPhoneNumberThree", et_node_contact_phone_number_three.getText().toString().trim());
        dataStr.put("contactDesignationThree", et_node_designation_three.getText().toString().trim());
        dataStr.put("contactRemarksThree", et_node_contact_remarks_three.getText().toString().trim());

        dataStr.put("powerAvail", powerAvailabilityStr);
        if (nodeFormPowerMeterBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormPowerMeterBitmap);
            dataStr.put("powerMeter", encBaseString);
        } else
            dataStr.put("powerMeter", "");

        dataStr.put("spaceAvail", spaceAvailabilityStr);

        if (nodeFormSpaceInstallOneBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormSpaceInstallOneBitmap);
            dataStr.put("spaceInstallOne", encBaseString);
        } else
            dataStr.put("spaceInstallOne", "");

        if (nodeFormSpaceInstallTwoBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormSpaceInstallTwoBitmap);
            dataStr.put("spaceInstallTwo", encBaseString);
        } else
            dataStr.put("spaceInstallTwo", "");

        dataStr.put("roomCondition", roomConditionStr);

        if (nodeFormRoofPhotoBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormRoofPhotoBitmap);
            dataStr.put("roofPhoto", encBaseString);
        } else
            dataStr.put("roofPhoto", "");
        if (nodeFormWallPhotoOneBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormWallPhotoOneBitmap);
            dataStr.put("wallPhotoOne", encBaseString);
        } else
            dataStr.put("wallPhotoOne", "");
        if (nodeFormWallPhotoTwoBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormWallPhotoTwoBitmap);
            dataStr.put("wallPhotoTwo", encBaseString);
        } else
            dataStr.put("wallPhotoTwo", "");

        if (nodeFormFloorPhotoBitmap != null) {
            String encBaseString = AppUtils.encodeBitmapToBase64(nodeFormFloorPhotoBitmap);
            dataStr.put("floorPhoto", encBaseString);
        } else
            dataStr.put("floorPhoto", "");


        dataStr.put("nodeRemarks", et_node_remarks.getText().toString().trim());
        // The new map goes last, so records stay in the order they were saved.
        recordList.add(dataStr);
        edit.putString("savedNodeForm", converter.toJson(recordList));
        // commit writes synchronously before saveNodeForm returns, so the record is in storage
        // before the caller calls finish.
        edit.commit();
    }

    /**
     * Inflates submit_field_form into the action bar; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submit_field_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like Back and consumes the event. The submit item opens
        // CurrentLocationActivity without saving or closing this form, then falls through to the
        // superclass result.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_form_submit:
                startActivity(new Intent(this, CurrentLocationActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the selected text of whichever spinner fired into its string field. Choosing a node
     * type also rebuilds the build type, district, block and node name lists, which replaces any
     * earlier choice in them.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        switch (adapterView.getId()){

    case R.id.sp_node_type:

        nodeTypeStr = sp_node_type.getSelectedItem().toString();
        nodeTypePosition = sp_node_type.getSelectedItemPosition();

        // Position 0 is the Node Type hint. Any real type enables the four dependent spinners, and
        // going back to the hint disables them again.
        if(nodeTypePosition != 0)
        {
            sp_build_type.setEnabled(true);
            sp_district.setEnabled(true);
            sp_block.setEnabled(true);
            sp_node_name.setEnabled(true);
        }
        else
        {
            sp_build_type.setEnabled(false);
            sp_district.setEnabled(false);
            sp_block.setEnabled(false);
            sp_node_name.setEnabled(false);
        }


        // For example, GP at position 1 gives three build types with GP Office preselected, BSNL
        // EXCHANGE at position 2 gives one, and the hint gives only a Build Type hint. The GP and
        // BSNL lists have no hint row, so a real build type is selected at once.
        String[] buildType;
        if (nodeTypePosition == 1) {
            buildType = new String[]{"GP Office" , "Anganwadi Center", "School"};
        }
        else if(nodeTypePosition == 2)
        {
            buildType = new String[]{"BSNL EXCHANGE"};
        }
        else {
            buildType = new String[]{"Build Type"};
        }
        ArrayAdapter<String> spinnerArrayBuildType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, buildType);
        spinnerArrayBuildType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_build_type.setAdapter(spinnerArrayBuildType);

        // The district, block and node name lists only ever hold their hint row, so their saved
        // values are those hint texts or null.
        ArrayList<String> spinnerDistrict = new ArrayList<String>();
        spinnerDistrict.add("District");
        String[] district = spinnerDistrict.toArray(new String[spinnerDistrict.size()]);
        ArrayAdapter<String> spinnerArrayDistrict = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, district);
        spinnerArrayDistrict.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_district.setAdapter(spinnerArrayDistrict);

        ArrayList<String> spinnerBlock = new ArrayList<String>();
        spinnerBlock.add("Block");
        String[] block = spinnerBlock.toArray(new String[spinnerBlock.size()]);
        ArrayAdapter<String> spinnerArrayBlock = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, block);
        spinnerArrayBlock.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_block.setAdapter(spinnerArrayBlock);

        ArrayList<String> spinnerNodeName = new ArrayList<String>();
        spinnerNodeName.add("Node Name");
        String[] nodeName = spinnerNodeName.toArray(new String[spinnerNodeName.size()]);
        ArrayAdapter<String> spinnerArrayNodeName = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nodeName);
        spinnerArrayNodeName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_node_name.setAdapter(spinnerArrayNodeName);

        break;
    // The remaining spinners just copy their selected text; getSelectedItem has a value here
    // because every adapter has at least one row.
    case R.id.sp_node_name:
        nodeNameStr = sp_node_name.getSelectedItem().toString();
        break;
    case R.id.sp_block:
        blockStr = sp_block.getSelectedItem().toString();
        break;
    case R.id.sp_build_type:
        buildTypeStr = sp_build_type.getSelectedItem().toString();
        break;
    case R.id.sp_outside_structure:
        outsideConditionStr = sp_node_outside_structure.getSelectedItem().toString();
        break;
    case R.id.sp_working_status:
        workingStatusStr = sp_node_working_status.getSelectedItem().toString();
        break;
    case R.id.sp_district:
        districtStr = sp_district.getSelectedItem().toString();
        break;
    case R.id.sp_power_availability:
        powerAvailabilityStr = sp_power_availability.getSelectedItem().toString();
        break;
    case R.id.sp_room_condition:
        roomConditionStr = sp_node_room_condition.getSelectedItem().toString();
        break;
    case R.id.sp_space_availability:
        spaceAvailabilityStr = sp_space_availability.getSelectedItem().toString();
        break;

        }

    }

    /**
     * Selections are never cleared here, so an empty selection leaves the last copied value in
     * place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /** The updates requested in onCreate stop with the screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationManager is set in startLocationUpdates; this check covers a destroy that happens
        // before that call.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }
}
