/*
 * Stand-in for Google Play services (stubs/, see README): an API a GoogleApiClient is built with.
 * Only LocationServices.API exists here.
 */
package com.google.android.gms.common.api;

public final class Api {
}
