/*
 * Collects one report kind's end-of-day fields and sends them on in a single intent to the summary
 * screen, together with the start extras this screen received. pageNavigation is read once in
 * onCreate. Every later choice goes through isPulling and isStringing: the title, the visible
 * section, the validation and the extras. Three asynchronous inputs fill the state that
 * openSummary reads: the time picker's answer under request code 2, the camera result under 101
 * (which sets lastImage), and fused location updates, which overwrite latitude and longitude while
 * the screen is resumed. isPlusClick is set only by the plus row and decides whether the second
 * drum is checked and sent.
 */
package com.renrolio.optclproject.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * End-of-day data for a started daily report, opened from a pending row of the links list. The
 * pageNavigation extra picks the report kind as everywhere else: clamping takes the poles
 * clamped, pulling the meters and remarks, stringing one or two drums, the link status, remarks,
 * the end position and an end-pole photo. Every kind takes an end time from SetTimeActivity.
 * Next opens DialyMISCPSSummaryActivity with the start extras and this end data, which submits
 * or queues the report.
 */
public class DialyMISCPSEndReportActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null, or any value other than pulling or stringing, means clamping, because every check
     * falls through to the else branch.
     */
    private String pageNavigation;
    private EditText endTimeEditText, polesClampedEditText, metersEditText, remarksEditText, latLngEditText;
    private EditText drumNumberOneEditText, cableMeterOneEditText, noOfPolesOneEditText;
    private EditText drumNumberTwoEditText, cableMeterTwoEditText, noOfPolesTwoEditText;
    private Spinner cableTypeOneSpinner, cableTypeTwoSpinner, linkStatusSpinner;
    private LinearLayout drumTwoLayout;
    private ImageView photoPlaceholder, photoView;
    /**
     * Becomes true on the first tap of the plus row and is never reset, so once the second drum
     * row is shown its fields stay required.
     */
    private boolean isPlusClick = false;
    private GoogleApiClient locationClient;
    /**
     * Latitude and longitude stay 0 until a fix arrives; a stringing report sent before any fix
     * carries "0.0" for both.
     */
    private double latitude = 0;
    private double longitude = 0;
    private Uri photoUri;
    /**
     * Stays null until a photo decodes, and stringing passes it on as it is, so a report without a
     * photo sends a null lastImage.
     */
    private String lastImage = null;

    /**
     * equalsIgnoreCase makes "Stringing" match too, and the null check makes a missing extra count
     * as neither kind.
     */
    private boolean isStringing() {
        return pageNavigation != null && pageNavigation.equalsIgnoreCase("stringing");
    }

    private boolean isPulling() {
        return pageNavigation != null && pageNavigation.equalsIgnoreCase("pulling");
    }

    /**
     * A spinner whose last entry is a hint: shown at first, left out of the drop-down.
     */
    private void setHintAdapter(Spinner spinner, String[] items) {
        // The hint is the last entry. For the four cable types its index is 3, so getCount reports
        // 3 and the drop-down lists only indexes 0 to 2.
        final int hintPosition = items.length - 1;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            @Override
            public int getCount() {
                // Reporting one less than the array length hides the hint from the drop-down,
                // while setSelection below still points at it.
                return hintPosition;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(hintPosition);
    }

    /**
     * The picked item, or null while the hint is still selected.
     */
    private String chosen(Spinner spinner) {
        // A selection at or past the shortened count can only be the hint. For cable types,
        // position 3 is not below a count of 3, so this returns null.
        if (spinner.getSelectedItemPosition() >= spinner.getAdapter().getCount()) {
            return null;
        }
        return spinner.getSelectedItem().toString();
    }

    /**
     * Marks the first empty field; true when all are filled.
     */
    private boolean filled(EditText... fields) {
        // The loop stops at the first empty field, so only one error shows at a time.
        // Whitespace-only text counts as empty because of trim.
        for (EditText field : fields) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError("Cannot be empty");
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden when the screen opens; fields raise it only when tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_dialy_end_report);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pageNavigation = getIntent().getStringExtra("pageNavigation");
        if (isPulling()) {
            getSupportActionBar().setTitle("End Cable Pulling");
        } else if (isStringing()) {
            getSupportActionBar().setTitle("End Cable Stringing");
        } else {
            getSupportActionBar().setTitle("End Pole Clamping");
        }

        endTimeEditText = (EditText) findViewById(R.id.et_end_report_end_time);
        polesClampedEditText = (EditText) findViewById(R.id.et_end_report_poles_clamped);
        metersEditText = (EditText) findViewById(R.id.et_end_report_meters);
        remarksEditText = (EditText) findViewById(R.id.et_end_report_remarks);
        latLngEditText = (EditText) findViewById(R.id.et_end_report_lat_lng);
        drumNumberOneEditText = (EditText) findViewById(R.id.et_end_report_drum_number_one);
        cableMeterOneEditText = (EditText) findViewById(R.id.et_end_report_cable_meter_one);
        noOfPolesOneEditText = (EditText) findViewById(R.id.et_end_report_no_of_poles_one);
        drumNumberTwoEditText = (EditText) findViewById(R.id.et_end_report_drum_number_two);
        cableMeterTwoEditText = (EditText) findViewById(R.id.et_end_report_cable_meter_two);
        noOfPolesTwoEditText = (EditText) findViewById(R.id.et_end_report_no_of_poles_two);
        cableTypeOneSpinner = (Spinner) findViewById(R.id.sp_end_report_cable_type_one);
        cableTypeTwoSpinner = (Spinner) findViewById(R.id.sp_end_report_cable_type_two);
        linkStatusSpinner = (Spinner) findViewById(R.id.sp_end_report_link_status);
        drumTwoLayout = (LinearLayout) findViewById(R.id.ll_end_report_drum_two);
        photoPlaceholder = (ImageView) findViewById(R.id.iv_end_report_photo_default);
        photoView = (ImageView) findViewById(R.id.iv_end_report_photo);
        Button nextButton = (Button) findViewById(R.id.btn_end_report_next);

        // Each kind shows only its own section; remarks belong to pulling and stringing.
        findViewById(R.id.ll_end_report_clamping).setVisibility(!isPulling() && !isStringing() ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_end_report_pulling).setVisibility(isPulling() ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_end_report_stringing).setVisibility(isStringing() ? View.VISIBLE : View.GONE);
        remarksEditText.setVisibility(isPulling() || isStringing() ? View.VISIBLE : View.GONE);
        // The second drum row starts hidden whatever the kind; only the plus row shows it.
        drumTwoLayout.setVisibility(View.GONE);

        // The hint goes last because setHintAdapter treats the final entry as the hint.
        String[] cableTypes = {"24 F", "48 F", "96 F", "Please select cable type"};
        setHintAdapter(cableTypeOneSpinner, cableTypes);
        setHintAdapter(cableTypeTwoSpinner, cableTypes);
        setHintAdapter(linkStatusSpinner, new String[]{"Completed", "In Progress", "Please select link status"});

        // The end time comes from the same picker as the start time, under request code 2.
        endTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 is what onActivityResult matches to fill the end time.
                startActivityForResult(new Intent(getApplicationContext(), SetTimeActivity.class), 2);
            }
        });

        // Nothing hides the row again, so after one tap the second drum must be completed before
        // Next goes through.
        findViewById(R.id.ll_end_report_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPlusClick = true;
                drumTwoLayout.setVisibility(View.VISIBLE);
            }
        });

        // As on the start report, the photo needs location on and the camera and storage
        // permissions.
        findViewById(R.id.ll_end_report_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Location is checked first. When it is off, this only opens the settings, and the
                // user must tap the photo row again afterwards.
                if (!AppUtils.isLocationEnabled(DialyMISCPSEndReportActivity.this)) {
                    AppUtils.requestLocationSettings(DialyMISCPSEndReportActivity.this);
                } else if (hasPermissions()) {
                    openCamera();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSummary();
            }
        });

        // Built once here; onResume connects it and onPause disconnects it, so location updates
        // flow only while the screen is in front.
        locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private boolean hasPermissions() {
        // All three must be granted; the first missing one triggers a request for the whole set.
        String[] permissions = {android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Below Android M, permissions are granted at install, so no prompt is shown and
                // the method just returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After the user answers, the photo row must be tapped again to open the
                    // camera.
                    requestPermissions(permissions, 3);
                }
                return false;
            }
        }
        return true;
    }

    private void openCamera() {
        try {
            // The timestamp prefix is followed by digits that createTempFile adds, so two photos
            // in the same second still get distinct files.
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
            // The app-specific pictures folder on external storage.
            File file = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // The file URI is kept for decoding the photo in this app; the camera app gets a
            // content URI instead, because passing file URIs to other apps fails on Android N and
            // later.
            photoUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // getUriForFile only works when this authority matches a FileProvider declared for the
            // app and the folder lies within its paths.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), "com.renrolio.optclproject", file));
            // Request code 101 is what onActivityResult checks, together with RESULT_OK.
            startActivityForResult(intent, 101);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SetTimeActivity answers with result code 2, so only the extra is looked at.
        if (requestCode == 2) {
            // The extra is named startTime because the same picker serves the start screen.
            // Clearing the error removes an earlier "Cannot be empty" from Next.
            if (data != null && data.getStringExtra("startTime") != null) {
                endTimeEditText.setText(data.getStringExtra("startTime"));
                endTimeEditText.setError(null);
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The photo stays in its file; the summary reads it back through this URI.
            try {
                // A cancelled shot never reaches here, and a file that fails to decode leaves
                // lastImage and the preview as they were, so an earlier photo is kept.
                Bitmap photo = AppUtils.decodeSampledBitmap(photoUri, this);
                if (photo != null) {
                    lastImage = photoUri.toString();
                    photoPlaceholder.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(photo);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks this kind's fields and opens the summary with everything it shows, sends or queues.
     */
    private void openSummary() {
        // The start screen's extras came with this intent and are relayed so that the summary can
        // show and send the whole report.
        Intent start = getIntent();
        Intent intent = new Intent(this, DialyMISCPSSummaryActivity.class);
        intent.putExtra("pageNavigation", pageNavigation);
        // A missing id arrives as 0.
        intent.putExtra("id", start.getIntExtra("id", 0));
        // Each key is copied under the same name; a key absent from the start intent becomes a
        // null extra.
        for (String key : new String[]{"district", "block", "link", "zonalIncharge", "vendor",
                "todaysWorkProgress", "reason", "noOfPersons", "noOfPersonsTeams", "startTime"}) {
            intent.putExtra(key, start.getStringExtra(key));
        }
        // This one is renamed, from team_member to teamMember.
        intent.putExtra("teamMember", start.getStringExtra("team_member"));

        if (isStringing()) {
            // The spinners are read before any field check, so the checks that follow use values
            // fixed at this moment.
            String cableTypeOne = chosen(cableTypeOneSpinner);
            String cableTypeTwo = chosen(cableTypeTwoSpinner);
            String linkStatus = chosen(linkStatusSpinner);
            // The order matters: drum one's text fields, then drum two's, then the spinners. A
            // text error shows on its field before any toast appears.
            if (!filled(drumNumberOneEditText, cableMeterOneEditText, noOfPolesOneEditText)) {
                return;
            }
            if (isPlusClick && !filled(drumNumberTwoEditText, cableMeterTwoEditText, noOfPolesTwoEditText)) {
                return;
            }
            // The second cable type is required only when the second drum was added; the link
            // status is always required.
            if (cableTypeOne == null || (isPlusClick && cableTypeTwo == null) || linkStatus == null) {
                Toast.makeText(getApplicationContext(), "Please fill all required fields", Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra("drumNumberOne", drumNumberOneEditText.getText().toString().trim());
            intent.putExtra("cableTypeOne", cableTypeOne);
            intent.putExtra("cableMeterOne", cableMeterOneEditText.getText().toString().trim());
            intent.putExtra("noOfPolesOne", noOfPolesOneEditText.getText().toString().trim());
            // The second drum's extras exist only when plus was tapped; the isPlusClick extra
            // below tells the summary whether to look for them.
            if (isPlusClick) {
                intent.putExtra("drumNumberTwo", drumNumberTwoEditText.getText().toString().trim());
                intent.putExtra("cableTypeTwo", cableTypeTwo);
                intent.putExtra("cableMeterTwo", cableMeterTwoEditText.getText().toString().trim());
                intent.putExtra("noOfPolesTwo", noOfPolesTwoEditText.getText().toString().trim());
            }
            intent.putExtra("isPlusClick", isPlusClick);
            intent.putExtra("linkStatus", linkStatus);
            // Only stringing sends a position and a photo; the values are whatever the last
            // location update left.
            intent.putExtra("secondLat", String.valueOf(latitude));
            intent.putExtra("secondLng", String.valueOf(longitude));
            intent.putExtra("lastImage", lastImage);
        } else {
            // Pulling's meters travel as noOfPolesClamped, which the summary relabels.
            EditText count = isPulling() ? metersEditText : polesClampedEditText;
            // Pulling checks the meters field and clamping checks the poles field; both values go
            // out under the same key.
            if (!filled(count)) {
                return;
            }
            intent.putExtra("noOfPolesClamped", count.getText().toString().trim());
        }
        // The end time is checked after the kind's own fields, so a clamping Next with no poles
        // stops there and leaves the end time unmarked.
        if (!filled(endTimeEditText)) {
            return;
        }
        // The end time is not trimmed because only the picker sets it.
        intent.putExtra("endTime", endTimeEditText.getText().toString());
        if (isPulling() || isStringing()) {
            // Remarks are sent but never checked, so an empty string is allowed.
            intent.putExtra("remarks", remarksEditText.getText().toString().trim());
        }
        startActivity(intent);
        // Finishing means Back from the summary does not return to this form.
        finish();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission this returns silently, and the position stays at its
        // last value until a later resume reconnects.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The last known fix fills the field at once instead of waiting for the first update.
        Location last = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        if (last != null) {
            onLocationChanged(last);
        }
        // Updates arrive every 2 s at high accuracy for as long as the client stays connected.
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(2000);
        request.setFastestInterval(2000);
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, request, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update overwrites the previous one, so the position sent is the one current when
        // Next is pressed.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        latLngEditText.setText("Latitude:" + latitude + " Longitude:" + longitude);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting on every resume reruns onConnected, which restarts updates after onPause
        // removed them.
        locationClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed before disconnecting, and only when connected, since onPause may run
        // before the connection completes.
        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back key, with no extras passed back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
