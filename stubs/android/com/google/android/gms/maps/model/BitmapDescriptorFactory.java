/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (stubs/, see README).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
  public static final float HUE_GREEN = 120.0F;

  private BitmapDescriptorFactory() {
  }

  public static BitmapDescriptor defaultMarker(float hue) {
    return new BitmapDescriptor();
  }
}
