package com.renrolio.optclproject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import backend.Backend;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test with the server replacement listening on the port that base_url names, and plays
 * the host's part for the screens: permissions, location, network, camera.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
  protected Backend server;
  protected Application app;
  protected SharedPreferences prefs;
  /** The device's external storage: one folder for the whole run, as on a device. */
  private static Path sdcard;

  @Before
  public void startServer() throws Exception {
    if (sdcard == null) {
      sdcard = Files.createTempDirectory("sdcard");
    }
    ShadowEnvironment.setExternalStorageDirectory(sdcard);
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    server = Backend.start(URI.create(app.getString(R.string.base_url)).getPort());
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
    FirebaseApp.clearInstancesForTest();
    // FileProvider keeps each authority's roots in a static cache; every test has new folders
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /** Runs the main looper (where Volley delivers) until the condition holds, for 10 s at most. */
  protected static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("timed out waiting for " + what, condition.getAsBoolean());
  }

  /** Lets the main looper run frames and delayed work (layout, spinner callbacks). */
  protected static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  /** The user's answer to every permission the app asks for. */
  protected void grantPermissions() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Location on, in high accuracy mode. */
  protected void locationOn() {
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setLocationEnabled(true);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
        Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
  }

  /**
   * The location prompt of a screen that asks for it with request code 1011, as a device runs it:
   * the screen pauses behind the prompt, the user denies, takes the explanation's OK and grants.
   * The screen asks for location updates as soon as the last answer arrives, still paused.
   */
  protected void locationDeniedOnceThenGranted(ActivityController<? extends Activity> screen) {
    String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    screen.pause();
    for (String permission : asked) {
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }
    screen.get().onRequestPermissionsResult(1011, asked,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    grantPermissions();
    screen.get().onRequestPermissionsResult(1011, asked,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    settle();
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  /** A GPS fix, as the device would report it. */
  protected void fix(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(5);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(location);
    settle();
  }

  private NetworkInfo network;

  protected void networkOff() {
    ConnectivityManager manager =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    network = manager.getActiveNetworkInfo();
    shadowOf(manager).setActiveNetworkInfo(null);
  }

  /** The network that networkOff took away is back. */
  protected void networkOn() {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(network);
  }

  /** Signs the test user in as the login screen would, and loads the master data. */
  protected void signedInWithMasterData() {
    prefs.edit().putString("userId", "7").putBoolean("isLogin", true).commit();
    HashMap<String, String> params = new HashMap<>();
    params.put("user_id", "7");
    AtomicReference<String> done = new AtomicReference<>();
    ApiRequests.syncMasterData(app, null, 1, app.getString(R.string.base_url) + "multiApiPostData",
        params, null, prefs.edit(), done::set);
    waitFor("master data", () -> done.get() != null);
  }

  /** The user picks the item with this text. */
  protected static void select(Spinner spinner, String text) {
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
      Object item = spinner.getAdapter().getItem(i);
      if (item != null && text.equals(item.toString())) {
        spinner.setSelection(i);
        settle();
        return;
      }
    }
    throw new AssertionError("no item " + text + " in spinner");
  }

  /** The user types and picks this suggestion from the drop-down. */
  protected static void pick(AutoCompleteTextView view, String text) {
    ListAdapter adapter = view.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (text.equals(adapter.getItem(i))) {
        view.setText(text, false);
        ListView list = new ListView(view.getContext());
        list.setAdapter(adapter);
        AdapterView.OnItemClickListener listener = view.getOnItemClickListener();
        listener.onItemClick(list, null, i, i);
        return;
      }
    }
    throw new AssertionError("no suggestion " + text);
  }

  /** Answers the camera intent the activity started last with a photo written to its output. */
  protected void takePhoto(Activity activity) throws Exception {
    Intent camera = null;
    Intent started;
    while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
      if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) {
        camera = started;
      }
    }
    assertNotNull("the camera was not opened", camera);
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.GREEN);
    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    settle();
  }

  /** The user types this text into the field. */
  protected static void text(Activity activity, int id, String value) {
    ((EditText) activity.findViewById(id)).setText(value);
  }

  protected static String shown(Activity activity, int id) {
    return shown(activity.getWindow().getDecorView(), id);
  }

  protected static String shown(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** The user taps a photo area, picks "Take Photo" where the screen offers a choice, and shoots. */
  protected void photo(Activity activity, int layout) throws Exception {
    activity.findViewById(layout).performClick();
    settle();
    Dialog shown = ShadowDialog.getLatestDialog();
    if (shown instanceof AlertDialog && shown.isShowing()) {
      ListView options = ((AlertDialog) shown).getListView();
      options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
    }
    takePhoto(activity);
  }

  protected static String latestToast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** A stored JSON list of string maps, as the screens keep them. */
  protected List<Map<String, String>> storedList(String key) {
    String json = prefs.getString(key, null);
    if (json == null) {
      return new ArrayList<>();
    }
    return new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {}.getType());
  }

  protected void storeList(String key, List<? extends Map<String, String>> list) {
    prefs.edit().putString(key, new Gson().toJson(list)).commit();
  }
}
