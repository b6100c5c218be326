/*
 * Stand-in for Google Play services' GoogleApiAvailability (stubs/, see README). The location
 * stand-in of this folder needs no Play services app, so it is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  public boolean isUserResolvableError(int errorCode) {
    return false;
  }

  public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
    return null;
  }
}
