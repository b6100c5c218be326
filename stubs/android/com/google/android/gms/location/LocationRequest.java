/*
 * Stand-in for Google Play services' LocationRequest (stubs/, see README): how often updates are
 * wanted. The priority chooses nothing here: the device's GPS and network providers are both asked.
 */
package com.google.android.gms.location;

public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  private long fastestInterval = 600000;

  public LocationRequest setPriority(int priority) {
    return this;
  }

  public LocationRequest setInterval(long millis) {
    fastestInterval = Math.min(fastestInterval, millis);
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    this.fastestInterval = millis;
    return this;
  }

  public long getFastestInterval() {
    return fastestInterval;
  }
}
