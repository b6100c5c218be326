/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (stubs/, see README).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
  private BitmapDescriptorFactory() {
  }

  public static BitmapDescriptor defaultMarker(float hue) {
    return new BitmapDescriptor();
  }
}
