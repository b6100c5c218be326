/*
 * Stand-in for Google Maps (stubs/, see README): told when the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap map);
}
