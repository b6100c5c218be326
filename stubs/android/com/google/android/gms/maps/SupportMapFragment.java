/*
 * Stand-in for Google Maps' SupportMapFragment (stubs/, see README). No map can be drawn here, so
 * its view is a text that GoogleMap keeps up to date: the markers' titles and positions and the
 * camera's target and zoom. getMapAsync calls back on that view, which the layout's
 * <fragment> tag has made by then.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
  private GoogleMap map;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TextView view = new TextView(inflater.getContext());
    map = new GoogleMap(view);
    return view;
  }

  public void getMapAsync(final OnMapReadyCallback callback) {
    getView().post(new Runnable() {
      @Override
      public void run() {
        callback.onMapReady(map);
      }
    });
  }
}
