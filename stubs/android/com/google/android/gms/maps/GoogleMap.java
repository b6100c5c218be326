/*
 * Stand-in for Google Maps' GoogleMap (stubs/, see README). It draws no map: it keeps the markers
 * and the camera and shows them as text in the fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {
  private final TextView view;
  private final List<Marker> markers = new ArrayList<>();
  private boolean myLocationEnabled;
  private LatLng target;
  private float zoom = 2;

  GoogleMap(TextView view) {
    this.view = view;
    show();
  }

  /**
   * No location permission is checked here, while Google Maps throws a SecurityException without
   * one.
   */
  public void setMyLocationEnabled(boolean enabled) {
    myLocationEnabled = enabled;
    show();
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options.getTitle(), options.getPosition());
    markers.add(marker);
    show();
    return marker;
  }

  @Override
  public void removeMarker(Marker marker) {
    markers.remove(marker);
    show();
  }

  public void moveCamera(CameraUpdate update) {
    apply(update);
  }

  /**
   * Takes effect at once like moveCamera, whereas Google Maps moves the camera over an animation.
   */
  public void animateCamera(CameraUpdate update) {
    apply(update);
  }

  private void apply(CameraUpdate update) {
    if (update.target != null) {
      target = update.target;
    }
    if (update.zoom != null) {
      zoom = update.zoom;
    }
    show();
  }

  private void show() {
    StringBuilder text = new StringBuilder("Map (no renderer here)\n");
    text.append("My location: ").append(myLocationEnabled ? "on" : "off").append('\n');
    text.append("Camera: ").append(target == null ? "-" : target).append(" zoom ").append(zoom);
    for (Marker marker : markers) {
      text.append("\nMarker: ").append(marker.getTitle()).append(" at ").append(marker.getPosition());
    }
    view.setText(text);
  }
}
