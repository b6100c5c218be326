/*
 * Stand-in for Google Play services' GoogleApiClient (stubs/, see README). There is no Play
 * services app to connect to: connect() reports the client connected on the main looper, as the
 * real client does once Play services answer, and the location calls of LocationServices go to
 * Android's LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean connected;
  private boolean connecting;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.callbacks = callbacks;
  }

  public Context getContext() {
    return context;
  }

  public void connect() {
    if (connected || connecting) {
      return;
    }
    connecting = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!connecting) {
          return;
        }
        connecting = false;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
          callback.onConnected(null);
        }
      }
    });
  }

  public void disconnect() {
    connecting = false;
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }

  public static final class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    public Builder addApi(Api api) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
      callbacks.add(callback);
      return this;
    }

    /** Kept for the callers; this stand-in's connection does not fail. */
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, callbacks);
    }
  }
}
