/*
 * Drives the hindrance report form and the supervisor attendance form through Robolectric against
 * the test server and checks what each one posts or queues. Every test signs in with master data
 * first. The hindrance and attendance helpers then build the screen, let it settle, give it a GPS
 * fix and fill in the selections every report shares. Each test adds the fields for its own type
 * and submits. Online cases read the request from server.received. Offline cases turn the network
 * off and read the stored queue instead.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;
import backend.Backend;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HindranceAttendanceTest extends ServerTest {

  @Before
  public void host() {
    // The helpers choose districts, mandals and links by their names, so this master data has to
    // be stored before any screen is built.
    signedInWithMasterData();
    grantPermissions();
    locationOn();
  }

  /** District, mandal, link and type, as every hindrance report starts. */
  private HindranceFormActivity hindrance(String type) {
    // setup() takes the activity through create, start and resume. settle() runs before the fix,
    // so the screen has finished opening before it gets a location.
    HindranceFormActivity a = Robolectric.buildActivity(HindranceFormActivity.class).setup().get();
    settle();
    fix(20.33, 85.77);
    // Order matters here: district, then mandal, then link. The last hindrance test shows that
    // changing the district drops the mandal and the link chosen under it.
    select(a.findViewById(R.id.sp_hindrance_district), "Cuttack");
    select(a.findViewById(R.id.sp_hindrance_mandal), "Athagarh");
    // The link is an autocomplete field, so it is picked from suggestions, while the spinners are
    // selected.
    pick(a.findViewById(R.id.ac_hindrance_link_name), "Athagarh - Kandarpur");
    select(a.findViewById(R.id.sp_hindrance_type), type);
    return a;
  }

  /**
   * Submits the form and waits for the activity to finish, which happens once the server has
   * replied. It returns the first createHindranceReport request so the caller can check its
   * type-specific fields. The expected ids 2, 21 and 703 are the server's ids for Cuttack,
   * Athagarh and the Athagarh - Kandarpur link.
   */
  private Backend.Received submitted(HindranceFormActivity a) {
    a.findViewById(R.id.btn_hindrance_submit).performClick();
    waitFor("the reply", a::isFinishing);
    assertEquals("Record submitted successfully", latestToast());
    // get(0) expects this to be the first post. Tests whose earlier submits are refused confirm
    // the list is empty before reaching here.
    Backend.Received sent = server.received("createHindranceReport").get(0);
    assertEquals("2", sent.fields.get("district_id"));
    assertEquals("21", sent.fields.get("block_id"));
    assertEquals("703", sent.fields.get("link_id"));
    return sent;
  }

  @Test
  public void newPoleHindranceIsPostedWithItsPhoto() throws Exception {
    // The form sends a numeric hindrance_type for each chosen label: New Pole 1, Farmer / Public
    // Issue 2, Crossing 3, Other 4.
    HindranceFormActivity a = hindrance("New Pole");
    ((RadioButton) a.findViewById(R.id.rb_new_pole_double)).setChecked(true);
    text(a, R.id.et_hindrance_how_many_pole, "2");
    text(a, R.id.et_new_pole_reason, "sagging line");
    // Clicking the photo area before takePhoto makes the capture belong to that area. It is posted
    // as the new_pole_image file.
    a.findViewById(R.id.ll_new_pole_location_photo).performClick();
    takePhoto(a);

    Backend.Received sent = submitted(a);
    assertEquals("1", sent.fields.get("hindrance_type"));
    assertEquals("Double Pole", sent.fields.get("new_pole_type"));
    assertEquals("2", sent.fields.get("no_of_poles"));
    // The latitude comes from the fix set in the helper (20.33), because no position was typed.
    assertEquals("20.33", sent.fields.get("latitude"));
    assertTrue(sent.files.get("new_pole_image").length > 0);
  }

  @Test
  public void crossingHindranceUsesTheTypedPosition() throws Exception {
    HindranceFormActivity a = hindrance("Crossing");
    select(a.findViewById(R.id.sp_crossing_new_pole), "Yes");
    text(a, R.id.et_crossing_how_many_poles, "3");
    select(a.findViewById(R.id.sp_crossing_type), "River");
    text(a, R.id.et_crossing_type_reason, "no bridge");
    a.findViewById(R.id.ll_crossing_photo).performClick();
    takePhoto(a);
    // The edit icon shows the coordinate fields. A typed longitude of 185 is outside -180..180, so
    // the submit is refused and the screen stays open.
    a.findViewById(R.id.iv_hindrance_edit_lat_lng).performClick();
    text(a, R.id.et_hindrance_gallery_lat, "20.5");
    text(a, R.id.et_hindrance_gallery_lng, "185");
    a.findViewById(R.id.btn_hindrance_submit).performClick();
    assertEquals("Please enter valid latitude and longitude", latestToast());
    assertFalse(a.isFinishing());

    // Once the longitude is corrected, the typed 85.5 is posted instead of the fix's 85.77.
    text(a, R.id.et_hindrance_gallery_lng, "85.5");
    Backend.Received sent = submitted(a);
    assertEquals("3", sent.fields.get("hindrance_type"));
    assertEquals("Yes", sent.fields.get("crossing_new_pole"));
    assertEquals("3", sent.fields.get("crossing_poles"));
    assertEquals("River", sent.fields.get("crossing_type"));
    assertEquals("85.5", sent.fields.get("longitude"));
    assertTrue(sent.files.get("crossing_image").length > 0);
  }

  @Test
  public void otherHindranceWithoutPhotoIsRefusedThenPosted() throws Exception {
    HindranceFormActivity a = hindrance("Other");
    text(a, R.id.et_other_reason, "landowner dispute");
    a.findViewById(R.id.btn_hindrance_submit).performClick();
    assertEquals("Please add location photo", latestToast());
    // settle() lets any request that might have started run, so an empty received list shows that
    // nothing was sent.
    settle();
    assertTrue(server.received("createHindranceReport").isEmpty());

    a.findViewById(R.id.ll_other_photo).performClick();
    takePhoto(a);
    Backend.Received sent = submitted(a);
    assertEquals("4", sent.fields.get("hindrance_type"));
    assertEquals("landowner dispute", sent.fields.get("other_reason"));
    assertTrue(sent.files.get("other_image").length > 0);
  }

  @Test
  public void farmerHindranceOfflineIsQueued() throws Exception {
    HindranceFormActivity a = hindrance("Farmer / Public Issue");
    select(a.findViewById(R.id.sp_farmer_new_pole), "No");
    text(a, R.id.et_farmers_reason, "crop season");
    a.findViewById(R.id.ll_farmers_photo).performClick();
    takePhoto(a);
    // With the network off, the submit finishes the screen at once and stores the record, so there
    // is no waitFor.
    networkOff();
    a.findViewById(R.id.btn_hindrance_submit).performClick();

    assertTrue(a.isFinishing());
    Map<String, String> queued = storedList("hindranceOfflineData").get(0);
    assertEquals("2", queued.get("hindrance_type"));
    // The queued record carries both hindrance_type ("2") and a separate hindranceType field. The
    // count field stays absent because "No" was chosen for a new pole, and the photo is stored as
    // a file: URI, not as bytes.
    assertEquals("1", queued.get("hindranceType"));
    assertEquals("No", queued.get("farmer_newpole"));
    assertNull(queued.get("farmer_newpole_count"));
    assertTrue(queued.get("farmer_image").startsWith("file:"));
  }

  @Test
  public void hindranceAsksAgainForWhatAChangedChoiceClearsAndForNumericCoordinates() throws Exception {
    // Adds a second mandal named Athagarh under district 1 with id 19. The name alone is then
    // ambiguous, and the post still has to carry block 21 from Cuttack.
    List<Map<String, String>> mandals = storedList("mandals");
    Map<String, String> sameName = new HashMap<>();
    sameName.put("name", "Athagarh");
    sameName.put("districtId", "1");
    sameName.put("mandalId", "19");
    mandals.add(sameName);
    storeList("mandals", mandals);
    HindranceFormActivity a = hindrance("Other");
    text(a, R.id.et_other_reason, "landowner dispute");
    a.findViewById(R.id.ll_other_photo).performClick();
    takePhoto(a);

    // Switching away from Cuttack and back clears the mandal and the link. The next two submits
    // are refused, first for the missing mandal and then for the missing link.
    select(a.findViewById(R.id.sp_hindrance_district), "Khordha");
    select(a.findViewById(R.id.sp_hindrance_district), "Cuttack");
    a.findViewById(R.id.btn_hindrance_submit).performClick();
    assertEquals("Please fill all the required fields", latestToast());
    select(a.findViewById(R.id.sp_hindrance_mandal), "Athagarh");
    a.findViewById(R.id.btn_hindrance_submit).performClick();
    assertEquals("Please fill all the required fields", latestToast());

    pick(a.findViewById(R.id.ac_hindrance_link_name), "Athagarh - Kandarpur");
    a.findViewById(R.id.iv_hindrance_edit_lat_lng).performClick();
    text(a, R.id.et_hindrance_gallery_lat, "20.5");
    // A bare "-" is not a number, so it is refused even though its range is not checked.
    text(a, R.id.et_hindrance_gallery_lng, "-");
    a.findViewById(R.id.btn_hindrance_submit).performClick();
    assertEquals("Please enter valid latitude and longitude", latestToast());
    settle();
    assertTrue(server.received("createHindranceReport").isEmpty());

    text(a, R.id.et_hindrance_gallery_lng, "85.5");
    assertEquals("4", submitted(a).fields.get("hindrance_type"));
  }

  @Test
  public void hindranceListOpensTheForm() {
    // The list screen's new-report button only has to start the form, and the test reads the
    // started intent.
    HindranceDataActivity a = Robolectric.buildActivity(HindranceDataActivity.class).setup().get();
    a.findViewById(R.id.btn_new_hindrance).performClick();
    assertEquals(HindranceFormActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Fills district Khordha and block Jatni, whose id is 11 as the queued leave record shows, plus
   * the zonal incharge (z_id 201) and the working choice, which decides the remaining fields.
   */
  private AttendanceActivity attendance(String working) {
    AttendanceActivity a = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
    settle();
    fix(20.28, 85.8);
    select(a.findViewById(R.id.sp_attendance_district), "Khordha");
    select(a.findViewById(R.id.sp_attendance_block), "Jatni");
    select(a.findViewById(R.id.sp_attendance_zonal_incharge), "A. Das");
    select(a.findViewById(R.id.sp_attendance_working_today), working);
    return a;
  }

  @Test
  public void workingDayIsPostedWithActivityLinksAndTeam() {
    AttendanceActivity a = attendance("Yes");
    select(a.findViewById(R.id.sp_attendance_type_of_activity), "Cable Pulling");
    pick(a.findViewById(R.id.ac_attendance_pole_link_name_one), "Jatni - Benapanjari");
    // The plus control reveals the second link field. The two links post as link1 701 and link2
    // 702.
    a.findViewById(R.id.ll_attendance_plus).performClick();
    pick(a.findViewById(R.id.ac_attendance_pole_link_name_two), "Jatni - Pitapally");
    select(a.findViewById(R.id.sp_attendance_pole_team_code), "7");
    a.findViewById(R.id.btn_attendance_form_submit).performClick();
    waitFor("the reply", a::isFinishing);

    Map<String, String> sent = server.received("insertSupervisorActivity").get(0).fields;
    assertEquals("Yes", sent.get("working"));
    assertEquals("Cable Pulling", sent.get("activity"));
    assertEquals("701", sent.get("link1"));
    assertEquals("702", sent.get("link2"));
    assertEquals("7", sent.get("team_code"));
    assertEquals("201", sent.get("z_id"));
    assertEquals("20.28", sent.get("latitude"));
    assertFalse(sent.get("time_stamp").isEmpty());
  }

  @Test
  public void attendanceAsksAgainForBlockAndLinkAfterTheDistrictChanges() {
    AttendanceActivity a = attendance("Yes");
    select(a.findViewById(R.id.sp_attendance_type_of_activity), "Cable Pulling");
    pick(a.findViewById(R.id.ac_attendance_pole_link_name_one), "Jatni - Benapanjari");
    select(a.findViewById(R.id.sp_attendance_pole_team_code), "7");
    // The district is changed after everything else is filled. The block and link chosen under
    // Khordha no longer count, so the submit does not finish the screen.
    select(a.findViewById(R.id.sp_attendance_district), "Cuttack");
    a.findViewById(R.id.btn_attendance_form_submit).performClick();
    settle();
    assertFalse(a.isFinishing());

    select(a.findViewById(R.id.sp_attendance_block), "Athagarh");
    a.findViewById(R.id.btn_attendance_form_submit).performClick();
    // After the block is reselected, the old Jatni link is still refused for the new block until a
    // Cuttack link is picked.
    assertEquals("Please select valid link name", latestToast());
    settle();
    assertTrue(server.received("insertSupervisorActivity").isEmpty());

    pick(a.findViewById(R.id.ac_attendance_pole_link_name_one), "Athagarh - Kandarpur");
    a.findViewById(R.id.btn_attendance_form_submit).performClick();
    waitFor("the reply", a::isFinishing);
    Map<String, String> sent = server.received("insertSupervisorActivity").get(0).fields;
    assertEquals("2", sent.get("district_id"));
    assertEquals("21", sent.get("block_id"));
    assertEquals("703", sent.get("link1"));
  }

  @Test
  public void badWeatherDayIsPostedWithItsPhoto() throws Exception {
    AttendanceActivity a = attendance("No");
    select(a.findViewById(R.id.sp_attendance_type_of_reasons), "Bad Weather");
    text(a, R.id.ac_attendance_bad_weather_reason, "cyclone warning");
    // A bad-weather reason needs a photo, which is posted as w_photo. Without it, nothing is sent.
    a.findViewById(R.id.btn_attendance_form_submit).performClick();
    assertEquals("Please take picture for bad weather", latestToast());
    settle();
    assertTrue(server.received("insertSupervisorActivity").isEmpty());

    a.findViewById(R.id.ll_attendance_work_no_bad_photo).performClick();
    takePhoto(a);
    a.findViewById(R.id.btn_attendance_form_submit).performClick();
    waitFor("the reply", a::isFinishing);
    Backend.Received sent = server.received("insertSupervisorActivity").get(0);
    assertEquals("Bad Weather", sent.fields.get("reason_type"));
    assertEquals("cyclone warning", sent.fields.get("reason"));
    assertTrue(sent.files.get("w_photo").length > 0);
  }

  @Test
  public void leaveOfflineIsQueued() {
    AttendanceActivity a = attendance("No");
    select(a.findViewById(R.id.sp_attendance_type_of_reasons), "Leave");
    text(a, R.id.ac_attendance_leave_reason, "family function");
    text(a, R.id.et_attendance_leave_reason_no_of_days, "2");
    // Offline, the leave record is queued with Jatni's block id 11 and the typed number of days.
    networkOff();
    a.findViewById(R.id.btn_attendance_form_submit).performClick();

    assertTrue(a.isFinishing());
    Map<String, String> queued = storedList("attendanceOfflineData").get(0);
    assertEquals("No", queued.get("working"));
    assertEquals("Leave", queued.get("reason_type"));
    assertEquals("2", queued.get("no_of_days"));
    assertEquals("11", queued.get("block_id"));
  }
}
