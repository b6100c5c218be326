/*
 * Shows a map and drops a marker at the device's position. When the map is ready, it checks that
 * fine location permission is granted (or that the SDK is below 23), then builds googleApiClient
 * with this activity as both callback listeners and connects it. Once connected, it builds a
 * LocationRequest and registers this activity for location updates. Each update replaces the
 * previous marker, moves the camera to the new position at zoom 11, and then passes
 * googleApiClient and this listener to com.google.android.gms.location.e.d.a.
 */
package com.renrolio.optclproject.Activity;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.a_2;

import b.j.a.e;

import com.google.android.gms.common.api.f;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.d;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renrolio.optclproject.R;

/**
 * The activity is its own map, connection and location listener, so this is the object passed to
 * every registration call below.
 */
public class CurrentLocationActivity extends e implements com.google.android.gms.maps.e
        , d, f.b_2, f.c_2 {

    private com.google.android.gms.maps.c_2 map;
    com.google.android.gms.maps.model.c_2 currentMarker;

    f googleApiClient;
    LocationRequest locationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_location);

        SupportMapFragment mapFragment = (SupportMapFragment) d()
                .a(R.id.map);
        // Registering here makes the map call back into a(c_2) below, which is where the location
        // setup begins.
        mapFragment.a((com.google.android.gms.maps.e) this);
    }

    @Override
    public void a(com.google.android.gms.maps.c_2 googleMap) {
        this.map = googleMap;

        //Initialize google api  client
        if (Build.VERSION.SDK_INT >= 23) {
            if (a_2.a(this, "android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();

                this.map.a(true);
            }
        } else {
            buildGoogleApiClient();

            this.map.a(true);
        }

    }

    /**
     * Builds the client with this activity as both callback listeners and starts connecting at
     * once. The connected callback below is where updates are requested.
     */
    protected synchronized void buildGoogleApiClient(){
        googleApiClient = new f.a_2(this).a((f.b_2) this)
                .a((f.c_2) this)
                .a((com.google.android.gms.common.api.a_2) com.google.android.gms.location.e.c).a();
        googleApiClient.a();
    }


    @Override
    public void a(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.b(1000L);
        locationRequest.a(1000L);
        // balanced power accuracy
        locationRequest.a(102);
        //When permission granted
        if (a_2.a(this, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED){
            //Request location updates
            com.google.android.gms.location.e.d.a(googleApiClient,locationRequest,this);
        }
    }

    @Override
    public void a(int i) {

    }

    /**
     * Left empty, so a failed connection is ignored and no marker ever appears.
     */
    @Override
    public void a(c.b.a.a.d.a_2 connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {
        // Null on the first update. Afterwards it holds the marker added by the previous update,
        // which is handled before a new one is placed.
        if (currentMarker != null) {
            currentMarker.a();
        }

        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        com.google.android.gms.maps.model.d options = new com.google.android.gms.maps.model.d();
        options.a(currentLocation);
        options.a("Current Position");
        // green marker hue
        options.a(com.google.android.gms.maps.model.b_2
                .a(120.0F));
        // The new marker is kept so the next update can handle it first.
        currentMarker = map.a(options);

        // The camera is centred on the fix and then the zoom is set to 11, both through the map
        // object.
        map.b(com.google.android.gms.maps.b_2.a(currentLocation));
        map.a(com.google.android.gms.maps.b_2.a(11.0F));
        // Null only if buildGoogleApiClient never ran. In that case this listener is not called
        // anyway, so the check just guards the call.
        if (googleApiClient != null){
            com.google.android.gms.location.e.d.a(googleApiClient,(d)this);
        }
    }
}
