/*
 * Exercises four screens under Robolectric against the shared test server: the district pole
 * report form, the installation video list, the video player and the live location screen. The
 * report tests start from one filled form built by filledReport. They then check one of three
 * things: the fields the server received under "dpr", the entry stored in the
 * "districtPoleReportOfflineData" list, or that validation keeps the screen open and shows the
 * required-fields label. The offline test also checks that the home screen uploads a queued report
 * once the network is back. The location tests feed fixes while one activity controller is paused
 * and resumed.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SmallScreensTest extends ServerTest {

  /**
   * Builds a signed-in report screen with every spinner chosen by its visible label and the text
   * fields and cable-laying answer filled. The clamping answer is not set here, yet the first test
   * expects it to reach the server as "Yes".
   */
  private DPRActivity filledReport() {
    signedInWithMasterData();
    DPRActivity a = Robolectric.buildActivity(DPRActivity.class).setup().get();
    // Spinners are chosen by label, so their lists must already be in place; settle is called
    // before any select.
    settle();
    select(a.findViewById(R.id.sp_dpr_district), "Khordha");
    // The district is chosen before the mandal, and the third test shows that changing the
    // district clears the later choices.
    select(a.findViewById(R.id.sp_dpr_mandal), "Jatni");
    select(a.findViewById(R.id.sp_dpr_district_incharge), "R. Mohanty");
    select(a.findViewById(R.id.sp_dpr_zonal_incharge), "B. Nayak");
    select(a.findViewById(R.id.sp_dpr_supervisor), "E. Jena");
    select(a.findViewById(R.id.sp_dpr_vendor), "Kalinga Cables");
    ((EditText) a.findViewById(R.id.et_dpr_team_code)).setText("T-3");
    ((EditText) a.findViewById(R.id.et_dpr_no_of_helpers)).setText("4");
    ((EditText) a.findViewById(R.id.et_clamp_installed)).setText("25");
    ((RadioButton) a.findViewById(R.id.rb_cable_laying_no)).setChecked(true);
    return a;
  }

  @Test
  public void districtPoleReportIsPostedWithTheChosenIds() {
    DPRActivity a = filledReport();
    a.findViewById(R.id.btn_dpr_send).performClick();
    // Sending is asynchronous, and the screen finishing is taken as the sign that the reply has
    // arrived.
    waitFor("the reply", a::isFinishing);

    // Each label must reach the server as its id rather than as text: Khordha gives district_id 1,
    // Jatni gives 11, R. Mohanty gives di_id 101, B. Nayak gives zi_id 202, E. Jena gives sid 302
    // and Kalinga Cables gives vid 401.
    Map<String, String> sent = server.received("dpr").get(0).fields;
    assertEquals("1", sent.get("district_id"));
    assertEquals("11", sent.get("mandal_id"));
    assertEquals("101", sent.get("di_id"));
    assertEquals("202", sent.get("zi_id"));
    assertEquals("T-3", sent.get("team_code"));
    assertEquals("Yes", sent.get("clamping_details"));
    assertEquals("No", sent.get("cable_laying_details"));
    assertEquals("25", sent.get("clamp_installed"));
    assertEquals("302", sent.get("sid"));
    assertEquals("401", sent.get("vid"));
  }

  @Test
  public void districtPoleReportOfflineIsQueuedAndUploadedByTheHomeScreen() {
    DPRActivity a = filledReport();
    // With the network off before the click, the screen finishes at once, with no reply, and keeps
    // the report locally.
    networkOff();
    a.findViewById(R.id.btn_dpr_send).performClick();

    assertTrue(a.isFinishing());
    // The queued entry uses its own keys (dpr_z_incharge, dpr_supervisor, dpr_vendor) but holds
    // the same ids that an online send would use.
    Map<String, String> queued = storedList("districtPoleReportOfflineData").get(0);
    assertEquals("202", queued.get("dpr_z_incharge"));
    assertEquals("302", queued.get("dpr_supervisor"));
    assertEquals("401", queued.get("dpr_vendor"));

    networkOn();
    // Both flags are set before the home screen is built; home() in StartAndHomeTest sets the same
    // pair for a user whose data is already loaded.
    prefs.edit().putBoolean("isLastUpdatedSynccNew", true).putBoolean("isOldData", true).commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    // The upload counts as done once the offline list is empty, and the fields checked next show
    // the queued keys mapped back to sid, vid and zi_id.
    waitFor("the upload", () -> storedList("districtPoleReportOfflineData").isEmpty());
    Map<String, String> sent = server.received("dpr").get(0).fields;
    assertEquals("302", sent.get("sid"));
    assertEquals("401", sent.get("vid"));
    assertEquals("202", sent.get("zi_id"));
    assertEquals("25", sent.get("clamp_installed"));
    assertEquals("No", sent.get("cable_laying_details"));
  }

  @Test
  public void districtPoleReportNeedsBothAnswersAndEveryChoiceAgainAfterTheDistrictChanges() {
    DPRActivity a = filledReport();
    networkOff();
    ((RadioGroup) a.findViewById(R.id.rg_clamping_details)).clearCheck();
    a.findViewById(R.id.btn_dpr_send).performClick();
    assertFalse(a.isFinishing());

    ((RadioButton) a.findViewById(R.id.rb_clamping_yes)).setChecked(true);
    // Picking another district and then the original one again must still leave the later choices
    // cleared, so the form stays incomplete.
    select(a.findViewById(R.id.sp_dpr_district), "Cuttack");
    select(a.findViewById(R.id.sp_dpr_district), "Khordha");
    a.findViewById(R.id.btn_dpr_send).performClick();
    assertFalse(a.isFinishing());
    assertEquals(View.VISIBLE, a.findViewById(R.id.tv_dpr_required_fields).getVisibility());
    assertTrue(storedList("districtPoleReportOfflineData").isEmpty());
  }

  @Test
  public void districtPoleReportWithoutDistrictSendsNothing() {
    // No signedInWithMasterData call is made here, so nothing gets selected, and neither the
    // server nor the offline list may receive a report.
    DPRActivity a = Robolectric.buildActivity(DPRActivity.class).setup().get();
    settle();
    a.findViewById(R.id.btn_dpr_send).performClick();
    // settle after the click gives any request time to reach the server before the test checks
    // that none arrived.
    settle();
    assertEquals(View.VISIBLE, a.findViewById(R.id.tv_dpr_required_fields).getVisibility());
    assertTrue(server.received("dpr").isEmpty());
    assertTrue(storedList("districtPoleReportOfflineData").isEmpty());
  }

  @Test
  public void eachVideoRowOpensThePlayerWithItsId() {
    InstallationVideosActivity a = Robolectric.buildActivity(InstallationVideosActivity.class).setup().get();
    // rows and ids are parallel arrays: the row at index i must open the player with ids[i] as its
    // "url" extra.
    int[] rows = {R.id.tv_clamp_fix, R.id.tv_cable_unwinding, R.id.tv_dead_end_clamp,
        R.id.tv_suspension_protective, R.id.tv_suspension_damper, R.id.tv_suspension_clamp,
        R.id.tv_tension_clamp, R.id.tv_storage_bracket, R.id.tv_storage_bracket_pole};
    String[] ids = {"pqaH2Ql8nXo", "GJrFeq_3Xcw", "cJDRToMtzvo", "z9K1ear1dFY", "Roc8ep2I23U",
        "kjpQlMxYs-U", "Suj6iET5d6A", "pGBJiSOTmX8", "iv_HCO2zey0"};
    for (int i = 0; i < rows.length; i++) {
      a.findViewById(rows[i]).performClick();
      // getNextStartedActivity consumes the intent, so each pass of the loop sees only the start
      // caused by its own click.
      Intent player = shadowOf(a).getNextStartedActivity();
      assertEquals(YoutubeActivity.class.getName(), player.getComponent().getClassName());
      assertEquals(ids[i], player.getStringExtra("url"));
    }

    // Offline, a row click must show the toast and start nothing.
    networkOff();
    a.findViewById(R.id.tv_tension_clamp).performClick();
    assertEquals("Please check your internet connection", latestToast());
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test
  public void playerLoadsTheVideoItWasOpenedWith() {
    Intent intent = new Intent(app, YoutubeActivity.class).putExtra("url", "Suj6iET5d6A");
    YoutubeActivity a = Robolectric.buildActivity(YoutubeActivity.class, intent).setup().get();
    settle();
    // The player view's text must begin with "Video" followed by the id passed in the "url" extra.
    String shown = shown(a, R.id.youtube_view);
    assertTrue(shown, shown.startsWith("Video Suj6iET5d6A"));
  }

  @Test
  public void myLocationFollowsTheFixesWhileShown() {
    grantPermissions();
    locationOn();
    ActivityController<LocationApiClientActivity> screen =
        Robolectric.buildActivity(LocationApiClientActivity.class).setup();
    settle();
    fix(20.1, 85.1);
    TextView location = screen.get().findViewById(R.id.location);
    assertEquals("Latitude : 20.1\nLongitude : 85.1", location.getText().toString());
    // Five seconds of main-looper time pass between the two fixes, and the text must still follow
    // the second fix.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    fix(20.2, 85.2);
    assertEquals("Latitude : 20.2\nLongitude : 85.2", location.getText().toString());

    // Once paused, the screen must have no GPS requests registered with the LocationManager
    // shadow.
    screen.pause();
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    // paused without being stopped, as behind a dialog, then back in front
    screen.resume();
    // Updates must start again on resume alone, with no stop and start around it.
    settle();
    fix(20.3, 85.3);
    assertEquals("Latitude : 20.3\nLongitude : 85.3", location.getText().toString());
  }

  @Test
  public void myLocationStartsOnceTheDeniedPermissionIsGranted() {
    // Unlike the previous test, permissions are never granted before setup, so the screen starts
    // with location denied until the shared helper grants it.
    locationOn();
    ActivityController<LocationApiClientActivity> screen =
        Robolectric.buildActivity(LocationApiClientActivity.class).setup();
    settle();
    locationDeniedOnceThenGranted(screen);
  }
}
