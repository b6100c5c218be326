/*
 * Stand-in for Google Maps' BitmapDescriptor (stubs/, see README): a marker's colour as a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
  final float hue;

  BitmapDescriptor(float hue) {
    this.hue = hue;
  }
}
