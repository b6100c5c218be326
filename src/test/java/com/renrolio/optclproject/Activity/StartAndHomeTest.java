/*
 * Covers the app's first screens and its home screen under Robolectric with the shared test
 * server: splash routing, sign-up, sign-in, the home counters and tiles, password change, and the
 * update prompt driven by Firebase Remote Config defaults. The helpers register, registered, login
 * and home each build a screen in the state a user would reach it. Tests chain these helpers, for
 * example registering a user and then signing in as that user. Results are read back from shared
 * preferences, from the requests the server received by name, from toasts and field errors, and
 * from the intents the screens start.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndHomeTest extends ServerTest {

  @Test
  public void splashOpensLoginOrHomeAfterItsDelay() {
    SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertNull(shadowOf(first).getNextStartedActivity());
    // Nothing may start before the 2000 ms have passed, as the assertion above checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(LoginUpdatedActivity.class.getName(),
        shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    assertTrue(first.isFinishing());

    prefs.edit().putBoolean("isLogin", true).commit();
    SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(MainActivity.class.getName(),
        shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }

  /** Fills the sign-up form as a new user would and sends it. */
  private RegisterActivity register(String email, String password, String confirm) {
    // Only coarse location is granted, and it is granted before the screen is built.
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    Spinner districts = a.findViewById(R.id.sp_user_signup_district);
    // The district spinner gets its adapter only after the district list arrives, so the selection
    // below has to wait for it.
    waitFor("the districts", () -> districts.getAdapter() != null);
    settle();
    // Cuttack must be sent as district_id 2, as registerSendsTheFormAndKeepsTheUserId checks.
    select(districts, "Cuttack");
    text(a, R.id.et_signup_first_name, "Mina");
    text(a, R.id.et_signup_last_name, "Sahu");
    text(a, R.id.et_signup_email, email);
    text(a, R.id.et_signup_mobile, "9437000001");
    text(a, R.id.et_signup_password, password);
    text(a, R.id.et_signup_confirm_password, confirm);
    a.findViewById(R.id.btn_signup).performClick();
    return a;
  }

  /**
   * Registers with matching passwords and returns the user id that the screen stores in
   * preferences once the server accepts. The wait is needed because the request is asynchronous.
   */
  private String registered(String password) {
    register("mina@example.org", password, password);
    waitFor("the user id", () -> prefs.getString("userId", null) != null);
    return prefs.getString("userId", null);
  }

  @Test
  public void registerSendsTheFormAndKeepsTheUserId() {
    registered("s3cret!");
    Map<String, String> sent = server.received("signup").get(0).fields;
    assertEquals("2", sent.get("district_id"));
    assertEquals("9437000001", sent.get("mobile"));
  }

  @Test
  public void registerRefusesMismatchAndBadEmail() {
    // A password mismatch is refused with a toast and a malformed email with a field error; after
    // settle, the empty "signup" list shows that neither reached the server.
    register("mina@example.org", "one", "two");
    assertEquals("Password should be same", latestToast());
    RegisterActivity a = register("mina.example.org", "one", "one");
    assertEquals("Please enter valid email", ((EditText) a.findViewById(R.id.et_signup_email)).getError());
    settle();
    assertTrue(server.received("signup").isEmpty());

    // without the district list, the form only asks for the district
    server.stop();
    RegisterActivity offline = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    waitFor("the failed district list", () -> latestToast().contains("districts"));
    text(offline, R.id.et_signup_first_name, "Mina");
    text(offline, R.id.et_signup_last_name, "Sahu");
    text(offline, R.id.et_signup_email, "mina@example.org");
    text(offline, R.id.et_signup_mobile, "9437000001");
    text(offline, R.id.et_signup_password, "one");
    text(offline, R.id.et_signup_confirm_password, "one");
    offline.findViewById(R.id.btn_signup).performClick();
    assertEquals(View.VISIBLE, offline.findViewById(R.id.tv_signup_required).getVisibility());
  }

  private LoginUpdatedActivity login(String username, String password) {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION);
    LoginUpdatedActivity a = Robolectric.buildActivity(LoginUpdatedActivity.class).setup().get();
    text(a, R.id.et_login_username, username);
    text(a, R.id.et_login_password, password);
    a.findViewById(R.id.btn_login_submit).performClick();
    return a;
  }

  @Test
  public void loginStoresTheSessionAndOpensHome() {
    String id = registered("s3cret!");
    // Removing userId means the id checked after sign-in has to come from the login reply, not be
    // left over from registration.
    prefs.edit().remove("userId").commit();

    LoginUpdatedActivity wrong = login("mina@example.org", "guess");
    // A wrong password is refused by the server reply, and that screen must stay open.
    waitFor("the refusal", () -> "Invalid username or password".equals(latestToast()));
    assertFalse(wrong.isFinishing());

    // The mobile number is accepted as the username, and the "username" preference keeps exactly
    // what was typed.
    LoginUpdatedActivity a = login("9437000001", "s3cret!");
    waitFor("home", a::isFinishing);
    assertEquals(id, prefs.getString("userId", null));
    assertTrue(prefs.getBoolean("isLogin", false));
    assertEquals("9437000001", prefs.getString("username", null));
    assertEquals(MainActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void loginWithEmptyFieldsSendsNothing() {
    LoginUpdatedActivity a = login("", "");
    // Each empty field gets its own error, and after settle no "signin" request may have been
    // made.
    assertEquals("username not empty", ((EditText) a.findViewById(R.id.et_login_username)).getError());
    assertEquals("password not empty", ((EditText) a.findViewById(R.id.et_login_password)).getError());
    settle();
    assertTrue(server.received("signin").isEmpty());
  }

  /** Signed in, with master data and history already loaded. */
  private MainActivity home() {
    // The preferences are written before the activity is created, so MainActivity sees them during
    // setup.
    prefs.edit().putString("userId", "1001").putBoolean("isLogin", true)
        .putBoolean("isLastUpdatedSynccNew", true).putBoolean("isOldData", true).commit();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return a;
  }

  @Test
  public void homeShowsItsCountersAndOpensEachTile() {
    locationOn();
    HashMap<String, String> today = new HashMap<>();
    // Two saved pole forms dated today give the "Total : 2" line.
    today.put("pole_date", AppUtils.getCurrentDate());
    storeList("savedPoleForm", Arrays.asList(today, today));
    // The expected counters add up from these values: a submission count of 6 is submittedCount 1
    // plus isOldDataSize "5", and a total of 7 is 6 plus pendingCount 1.
    prefs.edit().putInt("submittedCount", 1).putInt("pendingCount", 1).putString("isOldDataSize", "5")
        .putString("lastSyncDate", "Dec 18, 2026 10:00:00 AM").commit();
    MainActivity a = home();

    assertEquals("Site Reports", a.getSupportActionBar().getTitle().toString());
    assertEquals("Version Code: 1.0", shown(a, R.id.tv_home_version_number));
    assertEquals("Last Sync Date:  Dec 18, 2026 10:00:00 AM", shown(a, R.id.tv_home_last_sync_time));
    assertEquals("6", shown(a, R.id.tv_submission_count));
    assertEquals("1", shown(a, R.id.tv_pending_count));
    assertEquals("7", shown(a, R.id.tv_total_count));
    assertEquals("  Total : 2", shown(a, R.id.tv_node_item_total));

    // tiles and screens are parallel arrays: clicking tiles[i] must start screens[i].
    int[] tiles = {R.id.ll_pole_installation_data, R.id.ll_dialy_data_report, R.id.ll_attendance_form,
        R.id.ll_hindrance_form, R.id.ll_installation_videos, R.id.ll_dpr, R.id.ll_node_optcl, R.id.ll_pole_optcl};
    Class<?>[] screens = {PoleInstallationActivity.class, DialyMisReportActivity.class, AttendanceActivity.class,
        HindranceFormActivity.class, InstallationVideosActivity.class, DPRActivity.class,
        NodeOptclActivity.class, PolesLinkActivity.class};
    // The empty loop drains the intents started during setup, so each click below is matched only
    // with its own intent.
    while (shadowOf(a).getNextStartedActivity() != null) {
      // the service start and earlier screens
    }
    for (int i = 0; i < tiles.length; i++) {
      a.findViewById(tiles[i]).performClick();
      assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // With location switched off on the device and on both providers, the attendance tile must
    // send the user to location settings with a toast instead of opening the form.
    shadowOf(manager).setLocationEnabled(false);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    a.findViewById(R.id.ll_attendance_form).performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    assertEquals("Please enable GPS", latestToast());
  }

  @Test
  public void changedPasswordIsTheOneSigninTakes() {
    String id = registered("old-pass");
    MainActivity a = home();
    // home() wrote "1001" as userId, so the registered user's id is put back to make the change
    // apply to that account.
    prefs.edit().putString("userId", id).commit();
    // Choosing menu item item3 may start other activities as well; the loop below skips intents
    // until it reaches ChangePasswordActivity.
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item3));
    Intent intent = shadowOf(a).getNextStartedActivity();
    while (!ChangePasswordActivity.class.getName().equals(intent.getComponent().getClassName())) {
      intent = shadowOf(a).getNextStartedActivity();
    }
    // The screen is built from the intent that home started, so it receives whatever extras came
    // with it.
    ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    text(change, R.id.et_change_old_password, "old-pass");
    text(change, R.id.et_change_new_password, "new-pass");
    // The confirmation differs by one character, so the screen refuses locally with a toast.
    text(change, R.id.et_change_confirm_new_password, "new-pas");
    change.findViewById(R.id.btn_change_password).performClick();
    assertEquals("Password should be same", latestToast());

    // Now the new and confirmation fields match but the old password is wrong, so the refusal
    // comes from the server reply, which is why the test waits for it.
    text(change, R.id.et_change_old_password, "wrong");
    text(change, R.id.et_change_confirm_new_password, "new-pass");
    change.findViewById(R.id.btn_change_password).performClick();
    waitFor("the refusal", () -> "Old password is wrong".equals(latestToast()));

    text(change, R.id.et_change_old_password, "old-pass");
    change.findViewById(R.id.btn_change_password).performClick();
    waitFor("the change", change::isFinishing);

    // After the change, the old password must be refused and the new one accepted.
    assertFalse(login("mina@example.org", "old-pass").isFinishing());
    waitFor("the refusal", () -> "Invalid username or password".equals(latestToast()));
    LoginUpdatedActivity again = login("mina@example.org", "new-pass");
    waitFor("home", again::isFinishing);
  }

  /**
   * Puts the force-update values into the Remote Config defaults and waits for the completion
   * listener. The one-element array lets the lambda set a flag that the wait condition reads.
   */
  private void remoteConfig(String currentVersion) {
    HashMap<String, Object> values = new HashMap<>();
    values.put("force_update_required", true);
    values.put("force_update_current_version", currentVersion);
    values.put("force_update_store_url", "https://example.org/optcl.apk");
    boolean[] set = {false};
    FirebaseRemoteConfig.getInstance().setDefaultsAsync(values).addOnCompleteListener(t -> set[0] = true);
    waitFor("the remote config", () -> set[0]);
  }

  @Test
  public void anotherCurrentVersionPromptsForTheUpdate() {
    // A home screen is built once before the defaults are set, and the prompt is looked for only
    // on the second one.
    home();
    remoteConfig("1.1");
    MainActivity a = home();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("New version available", shadowOf(prompt).getTitle().toString());
    // The positive button must open the store url with ACTION_VIEW; the loop skips other intents
    // until it reaches that one.
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    Intent open = shadowOf(a).getNextStartedActivity();
    while (!Intent.ACTION_VIEW.equals(open.getAction())) {
      open = shadowOf(a).getNextStartedActivity();
    }
    assertEquals("https://example.org/optcl.apk", open.getDataString());
  }

  @Test
  public void theAppsOwnVersionPromptsNothing() {
    home();
    // "1.0" matches the version the home screen shows ("Version Code: 1.0" in
    // homeShowsItsCountersAndOpensEachTile), so no dialog may appear.
    remoteConfig("1.0");
    home();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
