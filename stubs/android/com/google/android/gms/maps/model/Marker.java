/*
 * Stand-in for Google Maps' Marker (stubs/, see README).
 */
package com.google.android.gms.maps.model;

public final class Marker {
  /** Takes the marker off its map. */
  public interface Owner {
    void removeMarker(Marker marker);
  }

  private final Owner owner;
  private final String title;
  private final LatLng position;

  public Marker(Owner owner, String title, LatLng position) {
    this.owner = owner;
    this.title = title;
    this.position = position;
  }

  public String getTitle() {
    return title;
  }

  public LatLng getPosition() {
    return position;
  }

  public void remove() {
    owner.removeMarker(this);
  }
}
