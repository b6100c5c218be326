/*
 * Shows a map and drops a marker at the device's position. When the map is ready, it checks that
 * fine location permission is granted (or that the SDK is below 23), then builds googleApiClient
 * with this activity as both callback listeners and connects it. Once connected, it builds a
 * LocationRequest and registers this activity for location updates. Each update replaces the
 * previous marker, moves the camera to the new position at zoom 11, and then removes the location
 * updates of googleApiClient for this listener.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrolio.optclproject.R;

/**
 * The activity is its own map, connection and location listener, so this is the object passed to
 * every registration call below.
 */
public class CurrentLocationActivity extends FragmentActivity implements OnMapReadyCallback
        , LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleMap map;
    Marker currentMarker;

    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_location);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Registering here makes the map call back into onMapReady below, which is where the
        // location setup begins.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        //Initialize google api  client
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();

                this.map.setMyLocationEnabled(true);
            }
        } else {
            buildGoogleApiClient();

            this.map.setMyLocationEnabled(true);
        }

    }

    /**
     * Builds the client with this activity as both callback listeners and starts connecting at
     * once. The connected callback below is where updates are requested.
     */
    protected synchronized void buildGoogleApiClient(){
        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }


    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        // balanced power accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        //When permission granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            //Request location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,locationRequest,this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Left empty, so a failed connection is ignored and no marker ever appears.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {
        // Null on the first update. Afterwards it holds the marker added by the previous update,
        // which is handled before a new one is placed.
        if (currentMarker != null) {
            currentMarker.remove();
        }

        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        MarkerOptions options = new MarkerOptions();
        options.position(currentLocation);
        options.title("Current Position");
        // green marker hue
        options.icon(BitmapDescriptorFactory
                .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        // The new marker is kept so the next update can handle it first.
        currentMarker = map.addMarker(options);

        // The camera is centred on the fix and then the zoom is set to 11, both through the map
        // object.
        map.moveCamera(CameraUpdateFactory.newLatLng(currentLocation));
        map.animateCamera(CameraUpdateFactory.zoomTo(11.0F));
        // Null only if buildGoogleApiClient never ran. In that case this listener is not called
        // anyway, so the check just guards the call.
        if (googleApiClient != null){
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,this);
        }
    }

    /** The client and any updates still waiting for a first fix end with the screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (googleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }
}
