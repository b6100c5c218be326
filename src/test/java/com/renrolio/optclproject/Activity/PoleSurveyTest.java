/*
 * Robolectric tests for the start point, pole and end point forms against a test server, covering
 * online posting, offline queuing, validation and typed coordinates. The before-method signs in
 * with master data, grants permissions and turns location on ahead of each test. The names picked
 * in the forms match the ids expected in the posted fields, for example link 701, mandal 11 and
 * splicer 302, and the stored link built below pairs the same names with the same ids. A start
 * point stores a pending link in newNodeData, pole records update that link's counts, and an end
 * point marks it Completed. Online paths are checked through what the server received under each
 * call name and offline paths through the queued lists. waitFor is used where a form finishes only
 * after the server replies.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import backend.Backend;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class PoleSurveyTest extends ServerTest {

  @Before
  public void host() {
    signedInWithMasterData();
    grantPermissions();
    locationOn();
  }

  /**
   * Chooses a spinner item by zero-based position rather than by label, then settles so the
   * selection listeners run. Some spinners post position + 1, so position 4 on the row spinner is
   * sent as "5".
   */
  private static void selectAt(Spinner spinner, int position) {
    spinner.setSelection(position);
    settle();
  }

  /** Fills the start point form as a user would, up to the photo. */
  private StartPointActivity fillStartPoint(Intent intent) throws Exception {
    StartPointActivity a = Robolectric.buildActivity(StartPointActivity.class, intent).setup().get();
    settle();
    fix(20.2961, 85.8245);
    // In end mode the intent carries an endPoint extra, and the team, district, mandal, link,
    // incharge, staff, vendor and team code fields are skipped. openEndPoint checks that the link
    // name and team code are already filled in from the stored link.
    if (intent.getStringExtra("endPoint") == null) {
      select(a.findViewById(R.id.sp_start_point_team_number), "2");
      select(a.findViewById(R.id.sp_start_point_district), "Khordha");
      select(a.findViewById(R.id.sp_start_point_mandal), "Jatni");
      pick(a.findViewById(R.id.ac_start_point_link_name), "Jatni - Benapanjari");
      select(a.findViewById(R.id.sp_start_point_district_incharge), "R. Mohanty");
      select(a.findViewById(R.id.sp_start_point_zonal_incharge), "A. Das");
      pick(a.findViewById(R.id.ac_start_end_point_supervisor), "D. Behera");
      pick(a.findViewById(R.id.ac_start_point_splicer), "E. Jena");
      pick(a.findViewById(R.id.ac_start_point_vendor), "Kalinga Cables");
      text(a, R.id.et_start_team_code, "TC9");
    }
    select(a.findViewById(R.id.sp_start_point_node_type), "GP");
    pick(a.findViewById(R.id.ac_start_point_node_name), "Benapanjari GP");
    // The photo is left out on purpose, so each caller decides whether to take it.
    text(a, R.id.et_start_point_optcl_start_meter, "120");
    return a;
  }

  @Test
  public void startPointPostsTheStartPoleAndOpensThePoleScreen() throws Exception {
    StartPointActivity a = fillStartPoint(new Intent(app, StartPointActivity.class));
    photo(a, R.id.ll_start_end_point_pole_photo);
    a.findViewById(R.id.btn_start_point_send).performClick();
    // The form finishes only after the server replies, so the test waits rather than checking
    // right away.
    waitFor("the pole screen", a::isFinishing);

    // The first insertStartPole request received is inspected field by field.
    Backend.Received sent = server.received("insertStartPole").get(0);
    assertEquals("7", sent.fields.get("user_id"));
    assertEquals("1", sent.fields.get("s_district_id"));
    assertEquals("11", sent.fields.get("s_mandal_id"));
    assertEquals("701", sent.fields.get("s_link_id"));
    // The node type chosen by its label "GP" is posted as the id "2", and the node name
    // "Benapanjari GP" is posted as "601".
    assertEquals("2", sent.fields.get("s_node_type"));
    assertEquals("601", sent.fields.get("s_node_name"));
    assertEquals("302", sent.fields.get("s_splicer"));
    assertEquals("20.2961", sent.fields.get("s_pole_lat"));
    assertEquals("1.0", sent.fields.get("version"));
    // The photo travels as a file part, not as a text field.
    assertTrue(sent.files.get("s_pole_img").length > 0);

    Map<String, String> link = storedList("newNodeData").get(0);
    assertEquals("pending", link.get("status"));
    assertEquals("Benapanjari GP", link.get("startNodeName"));
    // The stored link's id equals the pole_id sent in the request, so the app chooses that id
    // before posting and both sides share it.
    assertEquals(sent.fields.get("pole_id"), link.get("id"));
    Intent pole = shadowOf(a).getNextStartedActivity();
    assertEquals(PoleOptclActivity.class.getName(), pole.getComponent().getClassName());
    // Opening the first pole screen for a new link passes poleCount "1".
    assertEquals("1", pole.getStringExtra("poleCount"));
  }

  @Test
  public void startPointOfflineQueuesTheFormWithItsPhoto() throws Exception {
    StartPointActivity a = fillStartPoint(new Intent(app, StartPointActivity.class));
    photo(a, R.id.ll_start_end_point_pole_photo);
    // The network is turned off only after the form is filled and the photo taken, so only sending
    // is affected.
    networkOff();
    a.findViewById(R.id.btn_start_point_send).performClick();
    // No reply is expected offline, so settle is enough before checking.
    settle();

    assertTrue(a.isFinishing());
    Map<String, String> queued = storedList("startPointOfflineData").get(0);
    assertEquals("701", queued.get("s_link_id"));
    // The queued form keeps the photo as a "file:" reference string instead of the image bytes.
    assertTrue(queued.get("s_pole_img").startsWith("file:"));
    // The link is still stored as pending, so pole records can follow while the start point waits
    // in the queue.
    assertEquals("pending", storedList("newNodeData").get(0).get("status"));
    assertTrue(server.received("insertStartPole").isEmpty());
  }

  @Test
  public void startPointWithoutPhotoShowsTheRequiredFieldsMessage() throws Exception {
    StartPointActivity a = fillStartPoint(new Intent(app, StartPointActivity.class));
    // Every field except the photo is filled, so the photo alone causes this rejection.
    a.findViewById(R.id.btn_start_point_send).performClick();
    settle();

    assertEquals(View.VISIBLE, a.findViewById(R.id.tv_start_point_required_fields).getVisibility());
    assertFalse(a.isFinishing());
    assertTrue(storedList("newNodeData").isEmpty());
    assertTrue(server.received("insertStartPole").isEmpty());
  }

  @Test
  public void startPointAsksAgainForWhatAChangedChoiceClearsAndForNumericCoordinates() throws Exception {
    StartPointActivity a = fillStartPoint(new Intent(app, StartPointActivity.class));
    photo(a, R.id.ll_start_end_point_pole_photo);
    // Moving the district away and back clears the mandal and link choices, so the next submit
    // must fail even though "Khordha" is selected again.
    select(a.findViewById(R.id.sp_start_point_district), "Cuttack");
    select(a.findViewById(R.id.sp_start_point_district), "Khordha");
    a.findViewById(R.id.btn_start_point_send).performClick();
    settle();
    assertFalse(a.isFinishing());

    select(a.findViewById(R.id.sp_start_point_mandal), "Jatni");
    pick(a.findViewById(R.id.ac_start_point_link_name), "Jatni - Benapanjari");
    // Toggling the node type from Tapping Point to GP and back resets the node name spinner to its
    // prompt. The submit that follows is expected to fail on that empty choice.
    select(a.findViewById(R.id.sp_start_point_node_type), "Tapping Point");
    select(a.findViewById(R.id.sp_start_point_node_type), "GP");
    select(a.findViewById(R.id.sp_start_point_node_type), "Tapping Point");
    a.findViewById(R.id.btn_start_point_send).performClick();
    settle();
    assertFalse(a.isFinishing());
    assertEquals("Please select node name",
        ((TextView) ((Spinner) a.findViewById(R.id.sp_start_point_node_name)).getSelectedView()).getText().toString());

    // For a tapping point the node name comes from a spinner rather than the autocomplete field
    // used for GP. The chosen label is posted as s_node_tag.
    select(a.findViewById(R.id.sp_start_point_node_name), "Tapping Point 2");
    a.findViewById(R.id.iv_edit_lat_lng).performClick();
    // A lone "-" is not a number, so the form is expected to refuse the typed coordinates with a
    // toast before anything is posted.
    text(a, R.id.et_start_end_gallery_lat, "-");
    text(a, R.id.et_start_end_gallery_lng, "85.8");
    a.findViewById(R.id.btn_start_point_send).performClick();
    settle();
    assertEquals("Please enter valid latitude and longitude", latestToast());

    // With a numeric latitude the same form posts. The mandal re-picked earlier is sent as "11".
    text(a, R.id.et_start_end_gallery_lat, "20.3");
    a.findViewById(R.id.btn_start_point_send).performClick();
    waitFor("the pole screen", a::isFinishing);
    Backend.Received sent = server.received("insertStartPole").get(0);
    assertEquals("11", sent.fields.get("s_mandal_id"));
    assertEquals("Tapping Point 2", sent.fields.get("s_node_tag"));
  }

  /**
   * Stores one pending link with id 4242 holding the names and ids a start point would have saved.
   * Its counts are zero and its end node is empty, so pole screens can open for it without going
   * through the start point form.
   */
  private void storeStartedLink() {
    HashMap<String, String> link = new HashMap<>();
    for (String[] kv : new String[][] {{"id", "4242"}, {"startNodeName", "Benapanjari GP"},
        {"startNodeType", "GP"}, {"s_team_member", "2"}, {"s_district_name", "Khordha"},
        {"s_district_id", "1"}, {"s_mandal_name", "Jatni"}, {"s_mandal_id", "11"},
        {"s_splicer_name", "E. Jena"}, {"s_splicer_id", "302"}, {"s_d_incharge_name", "R. Mohanty"},
        {"s_d_incharge_id", "101"}, {"s_z_incharge_name", "A. Das"}, {"s_z_incharge_id", "201"},
        {"s_link_name", "Jatni - Benapanjari"}, {"s_link_id", "701"},
        {"s_supervisor_name", "D. Behera"}, {"s_supervisor_id", "301"},
        {"s_vendor_name", "Kalinga Cables"}, {"s_vendor_id", "401"}, {"s_t_code", "TC9"},
        {"endNodeName", ""}, {"endNodeType", ""}, {"submitted", "0"}, {"pending", "0"},
        {"polesSize", "0"}, {"status", "pending"}}) {
      link.put(kv[0], kv[1]);
    }
    storeList("newNodeData", Arrays.asList(link));
  }

  /**
   * The link must be stored before the pole screen is built for id 4242, since the screen is
   * opened for that stored link.
   */
  private PoleOptclActivity fillPole() throws Exception {
    storeStartedLink();
    Intent intent = new Intent(app, PoleOptclActivity.class).putExtra("id", 4242)
        .putExtra("startNodeName", "Benapanjari GP").putExtra("poleCount", "1");
    PoleOptclActivity a = Robolectric.buildActivity(PoleOptclActivity.class, intent).setup().get();
    settle();
    fix(20.3, 85.8);
    ((RadioButton) a.findViewById(R.id.rb_pole_two_way)).setChecked(true);
    ((CheckBox) a.findViewById(R.id.cb_pole_lt)).setChecked(true);
    ((CheckBox) a.findViewById(R.id.cb_pole_three_kv)).setChecked(true);
    text(a, R.id.et_pole_optcl_cable_meter_number, "120");
    text(a, R.id.et_pole_optcl_drum_number, "DRUM0001");
    select(a.findViewById(R.id.sp_cable_type), "48 F");
    // Expected posts by position: clamp 1 → "2", material 1 → "Iron", road crossing 2 → "National
    // Highway", and row 4 → "5".
    selectAt(a.findViewById(R.id.sp_clamp_type), 1);
    selectAt(a.findViewById(R.id.sp_pole_shape), 0);
    selectAt(a.findViewById(R.id.sp_pole_material), 1);
    select(a.findViewById(R.id.sp_pole_other_ofc_cables), "1 Cable");
    text(a, R.id.et_pole_optcl_approx_pole_feets, "30");
    text(a, R.id.et_pole_optcl_approx_cable_feets, "40");
    selectAt(a.findViewById(R.id.sp_pole_position), 0);
    selectAt(a.findViewById(R.id.sp_pole_road_crossing), 2);
    selectAt(a.findViewById(R.id.sp_pole_row), 4);
    selectAt(a.findViewById(R.id.sp_pole_terrain), 0);
    photo(a, R.id.ll_pole_photo);
    return a;
  }

  @Test
  public void poleRecordPostsAndCountsForItsLink() throws Exception {
    PoleOptclActivity a = fillPole();
    a.findViewById(R.id.btn_pole_send).performClick();
    waitFor("the reply", a::isFinishing);

    Backend.Received sent = server.received("insertPoleData").get(0);
    assertEquals("4242", sent.fields.get("startpole_id"));
    assertEquals("2", sent.fields.get("pole_type"));
    assertEquals("1,3", sent.fields.get("line_type"));
    assertEquals("2", sent.fields.get("clamp_type"));
    assertEquals("Iron", sent.fields.get("pole_material"));
    assertEquals("National Highway", sent.fields.get("road_cross"));
    assertEquals("5", sent.fields.get("row"));
    assertEquals("20.3,85.8", sent.fields.get("gps_coordinates"));
    assertEquals("false", sent.fields.get("is_manual_latlog"));
    assertFalse(sent.fields.get("pole_base64").isEmpty());
    // An accepted record raises submittedCount to 1 and is also kept once in savedPoleForm.
    assertEquals(1, prefs.getInt("submittedCount", 0));
    assertEquals(1, storedList("savedPoleForm").size());
    Map<String, String> link = storedList("newNodeData").get(0);
    // The link's submitted count and polesSize each go from "0" to "1".
    assertEquals("1", link.get("submitted"));
    assertEquals("1", link.get("polesSize"));
  }

  @Test
  public void typedCoordinatesAreCheckedThenSentInsteadOfTheFix() throws Exception {
    PoleOptclActivity a = fillPole();
    a.findViewById(R.id.iv_edit_lat_lng).performClick();
    // "." is not a valid number, so it is refused.
    text(a, R.id.et_pole_gallery_lat, ".");
    text(a, R.id.et_pole_gallery_lng, "85.5");
    a.findViewById(R.id.btn_pole_send).performClick();
    settle();
    assertEquals("Please enter valid latitude and longitude", latestToast());
    // 91 is outside the latitude range of -90 to 90, so it is refused too.
    text(a, R.id.et_pole_gallery_lat, "91");
    a.findViewById(R.id.btn_pole_send).performClick();
    settle();
    assertEquals("Please enter valid latitude and longitude", latestToast());
    // Neither refusal may reach the server.
    assertTrue(server.received("insertPoleData").isEmpty());

    text(a, R.id.et_pole_gallery_lat, "20.25");
    a.findViewById(R.id.btn_pole_send).performClick();
    waitFor("the reply", a::isFinishing);
    Backend.Received sent = server.received("insertPoleData").get(0);
    // The typed values replace the 20.3,85.8 fix, and the request is flagged as manual.
    assertEquals("20.25,85.5", sent.fields.get("gps_coordinates"));
    assertEquals("true", sent.fields.get("is_manual_latlog"));
  }

  @Test
  public void poleRecordRefusedByTheServerCanBeSentAgain() throws Exception {
    PoleOptclActivity a = fillPole();
    // Emptying the pole number is not caught on the device. The server refuses the record, and its
    // message is shown as a toast while the form stays open.
    text(a, R.id.et_pole_node_id, "");
    a.findViewById(R.id.btn_pole_send).performClick();
    waitFor("the refusal", () -> "pole_number is required".equals(latestToast()));
    assertFalse(a.isFinishing());

    // After the refusal the same activity can send again, and the corrected number is what the
    // server receives.
    text(a, R.id.et_pole_node_id, "P-1");
    a.findViewById(R.id.btn_pole_send).performClick();
    waitFor("the reply", a::isFinishing);
    assertEquals("P-1", server.received("insertPoleData").get(0).fields.get("pole_number"));
  }

  @Test
  public void poleScreenFollowsTheLocationOnceTheDeniedPermissionIsGranted() {
    storeStartedLink();
    // Location permission is denied before the screen is built, so it starts without access to
    // location.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    Intent intent = new Intent(app, PoleOptclActivity.class).putExtra("id", 4242)
        .putExtra("startNodeName", "Benapanjari GP").putExtra("poleCount", "1");
    locationDeniedOnceThenGranted(Robolectric.buildActivity(PoleOptclActivity.class, intent).setup());
  }

  @Test
  public void poleRecordOfflineIsQueuedAndCountsAsPending() throws Exception {
    PoleOptclActivity a = fillPole();
    // Offline, the record goes to poleDataOfflineData and counts as pending instead of submitted.
    networkOff();
    a.findViewById(R.id.btn_pole_send).performClick();
    settle();

    assertTrue(a.isFinishing());
    assertEquals("4242", storedList("poleDataOfflineData").get(0).get("startpole_id"));
    assertEquals(1, prefs.getInt("pendingCount", 0));
    Map<String, String> link = storedList("newNodeData").get(0);
    assertEquals("1", link.get("pending"));
    // polesSize counts queued records as well as posted ones, so it reaches "1" here just as it
    // does online.
    assertEquals("1", link.get("polesSize"));
    assertTrue(server.received("insertPoleData").isEmpty());
  }

  /**
   * After one pole record, the pole screen's menu opens the start point screen in end mode for its
   * link; the user does not pick the team number again.
   */
  private StartPointActivity openEndPoint() throws Exception {
    PoleOptclActivity first = fillPole();
    first.findViewById(R.id.btn_pole_send).performClick();
    waitFor("the pole record", first::isFinishing);
    // The second pole screen is built with only the link id, so anything it needs beyond that
    // comes from the stored link.
    Intent intent = new Intent(app, PoleOptclActivity.class).putExtra("id", 4242);
    PoleOptclActivity pole = Robolectric.buildActivity(PoleOptclActivity.class, intent).setup().get();
    pole.onOptionsItemSelected(new RoboMenuItem(R.id.action_form_submit));
    Intent end = shadowOf(pole).getNextStartedActivity();
    // The submit menu item opens the start point screen with the extra "endPoint", which is what
    // puts fillStartPoint into end mode.
    assertEquals("endPoint", end.getStringExtra("endPoint"));
    StartPointActivity a = fillStartPoint(end);
    assertEquals("Jatni - Benapanjari", shown(a, R.id.ac_start_point_link_name));
    assertEquals("TC9", shown(a, R.id.et_start_team_code));
    photo(a, R.id.ll_start_end_point_pole_photo);
    return a;
  }

  @Test
  public void endPointPostsAndCompletesTheLink() throws Exception {
    StartPointActivity a = openEndPoint();
    a.findViewById(R.id.btn_start_point_send).performClick();
    waitFor("the reply", a::isFinishing);

    // The end point is posted as endPoleData with d_-prefixed fields. The team member "2" comes
    // from the stored link, since end mode skips that choice.
    Backend.Received sent = server.received("endPoleData").get(0);
    assertEquals("4242", sent.fields.get("startpole_id"));
    assertEquals("701", sent.fields.get("d_link_id"));
    assertEquals("601", sent.fields.get("d_node_name"));
    assertEquals("2", sent.fields.get("d_team_member"));
    assertTrue(sent.files.get("d_pole_img").length > 0);
    List<Map<String, String>> links = storedList("newNodeData");
    // The link becomes Completed, and the node picked on the end form becomes its end node.
    assertEquals("Completed", links.get(0).get("status"));
    assertEquals("Benapanjari GP", links.get(0).get("endNodeName"));
  }

  @Test
  public void endPointOfflineIsQueued() throws Exception {
    StartPointActivity a = openEndPoint();
    networkOff();
    a.findViewById(R.id.btn_start_point_send).performClick();
    settle();

    assertTrue(a.isFinishing());
    // Offline, the end point is queued under endPointOfflineData with the link's id.
    assertEquals("4242", storedList("endPointOfflineData").get(0).get("startpole_id"));
    // The link is marked Completed even though nothing was sent.
    assertEquals("Completed", storedList("newNodeData").get(0).get("status"));
    assertTrue(server.received("endPoleData").isEmpty());
  }
}
