/*
 * Shows the device's latitude and longitude in a TextView, first from the fused location
 * provider's last known fix and then from repeated updates. onCreate asks for any location
 * permissions that are not yet granted and builds the GoogleApiClient, with this activity as both
 * its connection listener and its failure listener. onResume and the permission result handler
 * call apiClient.connect(). When onConnected fires, it reads the last location and calls
 * startLocationUpdates. onLocationChanged rewrites the same text on every fix. onPause removes the
 * updates and calls apiClient.disconnect() when apiClient.isConnected() is true, and onResume swaps in an install
 * message whenever checkPlayServices returns false.
 */
package com.renrolio.optclproject.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renrolio.optclproject.R;

import java.util.ArrayList;

public class LocationApiClientActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Holds the location permissions found ungranted in onCreate. The permission result handler
     * re-checks only these, so this stays null until onCreate has run.
     */
    private ArrayList<String> requiredPermissions;
    /**
     * Filled by onRequestPermissionsResult with the permissions still denied. Its first entry
     * decides whether the rationale dialog appears, and the dialog's OK button re-requests the
     * whole list.
     */
    private ArrayList<String> ungrantedPermissions = new ArrayList<>();
    /**
     * The fixed candidate list, fine then coarse location, that onCreate filters into
     * requiredPermissions.
     */
    private ArrayList<String> allPermissions = new ArrayList<>();
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation ;
    private TextView locationText ;

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Runs once the client reports a connection. It returns early only when both fine and coarse
     * location are denied, so either permission alone is enough to read the last location and
     * start updates.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (ContextCompat.checkSelfPermission(this ,android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this ,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return  ;
        }
          // getLastLocation can return null when no fix is cached, hence the null check before
          // writing the text. Updates are started either way.
          lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation !=null){

            locationText.setText("Latitude : " + lastLocation.getLatitude() + "\n"  +
                    "Longitude : " + lastLocation.getLongitude() );

        }

        startLocationUpdates();

    }

    private void startLocationUpdates() {

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(5000L);
        if (ContextCompat.checkSelfPermission(this ,android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this ,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){

            Toast.makeText(LocationApiClientActivity.this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
        }
        // Registers this activity as the LocationListener, so each new fix arrives in
        // onLocationChanged. onPause removes this same listener.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,locationRequest,this);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        locationText = (TextView)findViewById(R.id.location) ;

        allPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        allPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // When both permissions are granted, or below API 23 where isPermissionGranted always
        // reports true, the list is empty and no request is made.
        requiredPermissions = filterUngranted(allPermissions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredPermissions.size() > 0){

            // onRequestPermissionsResult matches on request code 1011, and the rationale dialog's
            // re-request reuses the same code.
            requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]),1011);
        }

        GoogleApiClient.Builder builder  = new GoogleApiClient.Builder(this);

        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        // The client is only built here. apiClient.connect() is called on it later, from onResume
        // and the permission result handler.
        apiClient = builder.build();

    }

    /**
     * Returns a new list holding, in input order, the entries that isPermissionGranted rejects.
     * For example, fine denied and coarse granted gives a list with just fine. An empty input
     * gives an empty list.
     */
    private ArrayList<String> filterUngranted(ArrayList<String> permissions){

        ArrayList<String> results = new ArrayList<>();

        for (String permission : permissions){

            if (!isPermissionGranted(permission))
                results.add(permission);
        }
        return results ;
    }

    /**
     * Below API 23 the check short-circuits to true without calling checkSelfPermission, which
     * exists on Activity only from API 23.
     */
    private boolean isPermissionGranted(String permission){

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Returns true only when api.isGooglePlayServicesAvailable(this) yields
     * ConnectionResult.SUCCESS. For any other result it calls api.getErrorDialog with the result
     * and 9000 if isUserResolvableError allows it, or finishes the activity otherwise, and returns
     * false in both cases.
     */
    private boolean checkPlayServices(){

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int result = api.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS){

            if (api.isUserResolvableError(result)){

                api.getErrorDialog(this,result,9000);

            }else {
                finish();
            }
            return false;
        }

        return  true ;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1011){
            // Re-checks each entry of requiredPermissions rather than reading grantResults, so the
            // outcome reflects each permission's current state.
            ungrantedPermissions.clear();
            for (String permission: requiredPermissions){

                if (!isPermissionGranted(permission))
                    ungrantedPermissions.add(permission);
            }

            if (ungrantedPermissions.size() > 0){

                // The dialog appears only when the system says a rationale should be shown for the
                // first still-denied permission. Otherwise nothing further happens after a denial.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        shouldShowRequestPermissionRationale(ungrantedPermissions.get(0))){

                    final AlertDialog message = new AlertDialog.Builder(this)
                            .setMessage("These permissions are mandatory to get your location. You need to allow them.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ){
                                        requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),1011);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel",null)
                            .create();

                    message.show();

                }

            }else {

                // Every required permission is now granted, so apiClient.connect() is called here as
                // well as in onResume.
                if (apiClient !=null){
                    apiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final boolean ready = checkPlayServices();
        if (!ready){

            locationText.setText("You need to install Google Play Services to use the App properly");
        }
        // The client connects on every resume, as onPause disconnects it, also when the screen
        // stays visible.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location != null){

            locationText.setText("Latitude : " + location.getLatitude() + "\n"  +
                    "Longitude : " + location.getLongitude() );
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs only when apiClient.isConnected() is true. The updates are removed with the same client
        // before apiClient.disconnect() is called on it.
        if (apiClient !=null && apiClient.isConnected()){

            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,this);
            apiClient.disconnect();
        }
    }
}
