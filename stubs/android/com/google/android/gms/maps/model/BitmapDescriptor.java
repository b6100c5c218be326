/*
 * Stand-in for Google Maps' BitmapDescriptor (stubs/, see README): a marker's icon, which the
 * text map does not show.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
