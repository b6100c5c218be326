/*
 * Robolectric tests for the node survey form and the current-location map screen, run on the
 * ServerTest base. Each test builds an activity, fills in or clicks its views, and then checks
 * whether the activity finishes, the toast and error text it shows, the location requests it
 * holds, and the list saved under savedNodeForm. The before-method grants permissions and turns
 * location on ahead of each test, so the GPS request counts and fixes asserted below rely on it.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class NodeSurveyTest extends ServerTest {

  @Before
  public void host() {
    grantPermissions();
    locationOn();
  }

  @Test
  public void nodeFormSavesTheRecordWithItsPhotosLocally() throws Exception {
    // setup() takes the activity through create, start and resume, so its views and listeners
    // exist before the test touches them.
    NodeOptclActivity a = Robolectric.buildActivity(NodeOptclActivity.class).setup().get();
    settle();
    // The latitude of this fix, 20.35, is what the saved record is later expected to hold under
    // "latitude".
    fix(20.35, 85.81);
    select(a.findViewById(R.id.sp_node_type), "GP");
    select(a.findViewById(R.id.sp_build_type), "School");
    select(a.findViewById(R.id.sp_power_availability), "Yes");
    text(a, R.id.et_node_id, "N-17");
    text(a, R.id.et_node_street_name, "Station Road");
    text(a, R.id.et_node_contact_name_one, "Asha");
    text(a, R.id.et_node_contact_phone_number_one, "9000000001");
    text(a, R.id.et_node_designation_one, "Sarpanch");
    text(a, R.id.et_node_contact_name_two, "Bimal");
    text(a, R.id.et_node_contact_phone_number_two, "9000000002");
    text(a, R.id.et_node_designation_two, "Clerk");
    text(a, R.id.et_node_contact_remarks_two, "mornings");
    text(a, R.id.et_node_contact_name_three, "Chitra");
    text(a, R.id.et_node_designation_three, "Teacher");
    text(a, R.id.et_node_remarks, "gate locked on Sundays");
    // Only the outside-building and roof photos are taken, each right after its tile is clicked.
    // The floor photo is never taken, which is why its stored value is later expected to be empty.
    a.findViewById(R.id.ll_node_outside_building).performClick();
    takePhoto(a);
    a.findViewById(R.id.ll_node_roof_photo).performClick();
    takePhoto(a);
    assertEquals(View.VISIBLE, a.findViewById(R.id.iv_node_roof_photo).getVisibility());

    // The form is sent with only three spinners and some contact fields filled, so those are the
    // fields this submit needs to pass validation.
    a.findViewById(R.id.btn_node_send).performClick();

    assertTrue(a.isFinishing());
    assertEquals("Record saved locally", latestToast());
    // The record is read back from the savedNodeForm list, so the test checks what was saved to
    // local storage rather than any widget state.
    Map<String, String> node = storedList("savedNodeForm").get(0);
    assertEquals("GP", node.get("nodeType"));
    assertEquals("School", node.get("buildType"));
    assertEquals("Yes", node.get("powerAvail"));
    assertEquals("N-17", node.get("nodeId"));
    assertEquals("Bimal", node.get("contactNameTwo"));
    assertEquals("9000000002", node.get("contactPhoneNumberTwo"));
    assertEquals("Clerk", node.get("contactDesignationTwo"));
    assertEquals("mornings", node.get("contactRemarksTwo"));
    assertEquals("Chitra", node.get("contactNameThree"));
    assertEquals("Teacher", node.get("contactDesignationThree"));
    assertEquals("20.35", node.get("latitude"));
    // Photos are stored as Base64 text. Decoding to a non-empty byte array shows an image was
    // captured without comparing its content.
    assertTrue(Base64.decode(node.get("outsideBuild"), Base64.DEFAULT).length > 0);
    assertTrue(Base64.decode(node.get("roofPhoto"), Base64.DEFAULT).length > 0);
    assertEquals("", node.get("floorPhoto"));
  }

  @Test
  public void nodeFormWithoutTheFirstContactSavesNothing() {
    NodeOptclActivity a = Robolectric.buildActivity(NodeOptclActivity.class).setup().get();
    text(a, R.id.et_node_contact_name_one, "Asha");
    text(a, R.id.et_node_contact_phone_number_one, "9000000001");
    a.findViewById(R.id.btn_node_send).performClick();

    assertFalse(a.isFinishing());
    assertEquals(View.VISIBLE, a.findViewById(R.id.tv_node_required_fields).getVisibility());
    assertEquals("Cannot be empty", ((EditText) a.findViewById(R.id.et_node_designation_one)).getError());
    assertTrue(storedList("savedNodeForm").isEmpty());
  }

  @Test
  public void nodeFormAndMapStopListeningWhenClosedBeforeAFix() {
    ActivityController<NodeOptclActivity> node = Robolectric.buildActivity(NodeOptclActivity.class).setup();
    ActivityController<CurrentLocationActivity> map =
        Robolectric.buildActivity(CurrentLocationActivity.class).setup();
    settle();
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    assertEquals(2, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

    // Each controller goes through pause, stop and destroy in lifecycle order, so the check covers
    // whichever of those callbacks drops the request.
    map.pause().stop().destroy();
    node.pause().stop().destroy();
    assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void mapMarksTheFirstFixAndStopsFollowing() {
    NodeOptclActivity node = Robolectric.buildActivity(NodeOptclActivity.class).setup().get();
    // The node form's submit menu item is expected to open the map screen. The started intent is
    // reused below to build that screen as the app would.
    node.onOptionsItemSelected(new RoboMenuItem(R.id.action_form_submit));
    Intent intent = shadowOf(node).getNextStartedActivity();
    assertEquals(CurrentLocationActivity.class.getName(), intent.getComponent().getClassName());

    CurrentLocationActivity a = Robolectric.buildActivity(CurrentLocationActivity.class, intent).setup().get();
    settle();
    fix(20.29, 85.82);
    // A second fix at a different place is given after the first. The assertions that follow show
    // it must not move the camera or add a marker.
    fix(21.5, 86.0);

    // In this test run the map fragment's view is a TextView whose text describes the camera, the
    // location layer and the markers.
    String map = ((TextView) a.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    assertTrue(map, map.contains("My location: on"));
    assertTrue(map, map.contains("Camera: 20.29,85.82 zoom 11.0"));
    assertTrue(map, map.endsWith("\nMarker: Current Position at 20.29,85.82"));
    // Splitting on "Marker:" gives one more piece than the number of markers. A single marker
    // gives 2 pieces, so 2 - 1 = 1, which means the fix at 21.5,86.0 added none.
    assertEquals(1, map.split("Marker:").length - 1);
  }
}
