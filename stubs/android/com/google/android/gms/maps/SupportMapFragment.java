/*
 * Stand-in for Google Maps' SupportMapFragment (stubs/, see README). No map can be drawn here, so
 * its view is a text that GoogleMap keeps up to date: the markers' titles and positions and the
 * camera's target and zoom. getMapAsync calls back once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
  private GoogleMap map;
  private final List<OnMapReadyCallback> waiting = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TextView view = new TextView(inflater.getContext());
    map = new GoogleMap(view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    for (OnMapReadyCallback callback : waiting) {
      post(callback);
    }
    waiting.clear();
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    if (getView() == null) {
      waiting.add(callback);
    } else {
      post(callback);
    }
  }

  private void post(final OnMapReadyCallback callback) {
    getView().post(new Runnable() {
      @Override
      public void run() {
        callback.onMapReady(map);
      }
    });
  }
}
