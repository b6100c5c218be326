/*
 * Stand-in for Google Play services' fused location provider (stubs/, see README). It does the
 * work over Android's LocationManager: updates come from the device's GPS and network providers,
 * and the last location is the newest last known fix among them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

  /** The platform listener that forwards to each registered listener. */
  private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

  private static LocationManager manager(GoogleApiClient client) {
    return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
  }

  public Location getLastLocation(GoogleApiClient client) {
    Location best = null;
    LocationManager manager = manager(client);
    for (String provider : PROVIDERS) {
      if (manager.getAllProviders().contains(provider)) {
        Location location = manager.getLastKnownLocation(provider);
        if (location != null && (best == null || location.getTime() > best.getTime())) {
          best = location;
        }
      }
    }
    return best;
  }

  /**
   * Only the fastest interval is used, as the minimum time with no distance limit, and updates
   * always come on the main looper; Play services also weigh priority and interval and deliver on
   * the calling thread's looper.
   */
  public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
      LocationListener listener) {
    removeLocationUpdates(client, listener);
    Forwarder forwarder = new Forwarder(listener);
    LocationManager manager = manager(client);
    for (String provider : PROVIDERS) {
      if (manager.getAllProviders().contains(provider)) {
        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, forwarder,
            Looper.getMainLooper());
      }
    }
    forwarders.put(listener, forwarder);
  }

  public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
    Forwarder forwarder = forwarders.remove(listener);
    if (forwarder != null) {
      manager(client).removeUpdates(forwarder);
    }
  }

  private static final class Forwarder implements android.location.LocationListener {
    final LocationListener listener;

    Forwarder(LocationListener listener) {
      this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
      listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
  }
}
