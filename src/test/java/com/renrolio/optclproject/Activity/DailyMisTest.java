/*
 * Robolectric tests that drive the daily report screens end to end against the test server from
 * ServerTest: the dashboard counts, the links list, start reports for each kind, and end reports
 * through the summary. Every test starts signed in with master data, with permissions granted and
 * location on. Screens are chained by taking the next started intent from one activity and
 * building the next activity from it; SetTimeActivity's answer is fed back with receiveResult.
 * Assertions check both what the server received and what was stored in shared preferences.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import backend.Backend;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DailyMisTest extends ServerTest {

  @Before
  public void host() {
    // Master data supplies the districts, blocks, links, zonal incharges and vendors that the
    // forms select by name.
    signedInWithMasterData();
    grantPermissions();
    locationOn();
  }

  /** The user picks a time in SetTimeActivity; its answer goes back to the screen that asked. */
  private static void pickTime(Activity a, int field, int hour, int minute) {
    a.findViewById(field).performClick();
    // The click started SetTimeActivity; its intent is kept so the picker can be built from it and
    // the result sent back to the right request.
    Intent asked = shadowOf(a).getNextStartedActivity();
    SetTimeActivity picker = Robolectric.buildActivity(SetTimeActivity.class, asked).setup().get();
    TimePicker time = picker.findViewById(R.id.timePicker1);
    time.setCurrentHour(hour);
    time.setCurrentMinute(minute);
    // setTime is called directly in place of the picker's button, and it sets the result that is
    // checked next.
    picker.setTime(time);
    assertEquals(2, shadowOf(picker).getResultCode());
    // receiveResult delivers the picker's intent to the asking screen's onActivityResult under the
    // request code of the intent it started.
    shadowOf(a).receiveResult(asked, 2, shadowOf(picker).getResultIntent());
  }

  private String key(int id) {
    // Preference keys come from string resources, so the tests use the same keys as the screens.
    return app.getString(id);
  }

  @Test
  public void dashboardShowsEachTypeAndOpensItsLinks() {
    HashMap<String, String> entry = new HashMap<>();
    entry.put("start_date", "2026-12-18");
    // The same entry is stored twice, giving two pulling starts against one pulling end.
    storeList(key(R.string.dialy_mis_start_report_pulling), Arrays.asList(entry, entry));
    storeList(key(R.string.dialy_mis_end_report_pulling), Arrays.asList(entry));
    prefs.edit().putInt(key(R.string.dialy_mis_report_pulling_submitted_count), 2)
        .putInt(key(R.string.dialy_mis_report_pulling_pending_count), 1).commit();

    DialyMisReportActivity a = Robolectric.buildActivity(DialyMisReportActivity.class).setup().get();
    // The counts appear after loading, so the test waits until the pulling total contains "3".
    waitFor("the counts", () -> shown(a, R.id.tv_dialy_attendance_cable_pulling_item_total).contains("3"));
    assertEquals("Submitted : 2", shown(a, R.id.tv_dialy_attendance_cable_pulling_item_submitted));
    assertEquals("Pending : 1", shown(a, R.id.tv_dialy_attendance_cable_pulling_item_pending));
    // Nothing is stored for clamping, so its total is 0; the leading spaces are part of the
    // displayed format.
    assertEquals("  Total : 0", shown(a, R.id.tv_dialy_attendance_pole_clamping_item_total));

    // Clamping is opened with a null pageNavigation, which the report screens treat as their
    // default kind.
    String[] types = {null, "pulling", "stringing"};
    int[] tiles = {R.id.ll_dialy_mis_clamping, R.id.ll_dialy_mis_cable_pulling, R.id.ll_dialy_mis_stringing};
    for (int i = 0; i < tiles.length; i++) {
      a.findViewById(tiles[i]).performClick();
      Intent links = shadowOf(a).getNextStartedActivity();
      assertEquals(DailyMISCPSLinksActivity.class.getName(), links.getComponent().getClassName());
      assertEquals(types[i], links.getStringExtra("pageNavigation"));
    }
  }

  /**
   * A stored links-list row. start_time uses the picker's format, without zero padding of minutes.
   */
  private static HashMap<String, String> row(String id, String link, String status) {
    HashMap<String, String> row = new HashMap<>();
    row.put("start_data_id", id);
    row.put("link_name", link);
    row.put("start_data_date", "2026-12-18 09:00:00");
    row.put("start_data_status", status);
    row.put("district_name", "Khordha");
    row.put("block_name", "Jatni");
    row.put("zonal_incharge_name", "A. Das");
    row.put("vendor_name", "Kalinga Cables");
    row.put("team_member", "3");
    row.put("work_in_progress", "0");
    row.put("no_of_persons", "6");
    row.put("total_persons", "8");
    row.put("start_time", "9 : 0 AM");
    return row;
  }

  @Test
  public void linkListShowsNewestFirstAndStartsNewReports() {
    Intent intent = new Intent(app, DailyMISCPSLinksActivity.class).putExtra("pageNavigation", "stringing");
    DailyMISCPSLinksActivity empty = Robolectric.buildActivity(DailyMISCPSLinksActivity.class, intent).setup().get();
    // With no stored list, the links screen shows its no-data text.
    assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_data_link_no_data_found).getVisibility());

    // Stored oldest first; the checks below expect row "2" at position 0, so the list shows the
    // newest first.
    storeList("DialyDataStringingLinks", Arrays.asList(row("1", "Old link", "completed"), row("2", "New link", "pending")));
    DailyMISCPSLinksActivity a = Robolectric.buildActivity(DailyMISCPSLinksActivity.class, intent).setup().get();
    ListView list = a.findViewById(R.id.lv_data_report);
    View first = list.getAdapter().getView(0, null, list);
    assertEquals("New link / 2026-12-18 09:00:00", shown(first, R.id.tv_data_link_item_name));
    // A pending row is shown as "In Progress", and a completed one as "Completed".
    assertEquals("In Progress", shown(first, R.id.tv_data_link_item_status));
    assertEquals("Completed", shown(list.getAdapter().getView(1, null, list), R.id.tv_data_link_item_status));

    a.findViewById(R.id.btn_new_data_report).performClick();
    Intent start = shadowOf(a).getNextStartedActivity();
    assertEquals(DialyMISCPSStartReportActivity.class.getName(), start.getComponent().getClassName());
    assertEquals("stringing", start.getStringExtra("pageNavigation"));
  }

  /**
   * Fills every common field of the start form. working chooses between the persons-and-time path
   * and the reason path.
   */
  private DialyMISCPSStartReportActivity startReport(String type, boolean working) {
    Intent intent = new Intent(app, DialyMISCPSStartReportActivity.class).putExtra("pageNavigation", type);
    DialyMISCPSStartReportActivity a = Robolectric.buildActivity(DialyMISCPSStartReportActivity.class, intent).setup().get();
    settle();
    // The fix is set before the form is sent, so the form has a position to send.
    fix(20.31, 85.83);
    select(a.findViewById(R.id.sp_ddr_district), "Khordha");
    select(a.findViewById(R.id.sp_ddr_mandal), "Jatni");
    pick(a.findViewById(R.id.ac_start_report_link_name), "Jatni - Pitapally");
    select(a.findViewById(R.id.sp_clamping_zonal_incharge), "B. Nayak");
    pick(a.findViewById(R.id.ac_clamping_vendor), "Kalinga Cables");
    select(a.findViewById(R.id.sp_ddr_team_number), "4");
    select(a.findViewById(R.id.sp_clamping_todays_work_progress), working ? "Yes" : "No");
    if (working) {
      text(a, R.id.et_ddr_team_member, "6");
      text(a, R.id.et_ddr_team_member_total, "8");
      pickTime(a, R.id.et_clamp_start_time, 14, 5);
      // 14:05 is shown as "2 : 5 PM", with the minute not padded.
      assertEquals("2 : 5 PM", shown(a, R.id.et_clamp_start_time));
    } else {
      text(a, R.id.et_clamping_reasons, "rain since morning");
    }
    return a;
  }

  @Test
  public void clampingStartIsPostedAndListed() {
    DialyMISCPSStartReportActivity a = startReport(null, true);
    a.findViewById(R.id.btn_ddr_send).performClick();
    // The screen finishes once the server's reply is handled.
    waitFor("the reply", a::isFinishing);

    Map<String, String> sent = server.received("createDailyReport").get(0).fields;
    // The type codes in these tests are 3 for clamping, 2 for stringing and 1 for pulling.
    assertEquals("3", sent.get("type"));
    assertEquals("702", sent.get("link_name"));
    assertEquals("202", sent.get("zi_id"));
    assertEquals("401", sent.get("contractor"));
    assertEquals("Yes", sent.get("today_work_progress"));
    assertEquals("2 : 5 PM", sent.get("start_time"));
    // Clamping sends no stringing coordinates.
    assertFalse(sent.containsKey("cable_string_start_latitude"));
    Map<String, String> row = storedList("DialyDataClampingLinks").get(0);
    assertEquals("pending", row.get("start_data_status"));
    // The new links row takes the cp_id that was sent as its start id, so the end report can refer
    // to it.
    assertEquals(sent.get("cp_id"), row.get("start_data_id"));
    assertEquals(1, storedList(key(R.string.dialy_mis_start_report_clamping)).size());
    assertEquals(1, prefs.getInt(key(R.string.dialy_mis_report_clamping_submitted_count), 0));
  }

  @Test
  public void stringingStartSendsItsPhotoAndPosition() throws Exception {
    DialyMISCPSStartReportActivity a = startReport("stringing", true);
    photo(a, R.id.ll_start_first_pole_photo_stringing);
    a.findViewById(R.id.btn_ddr_send).performClick();
    waitFor("the reply", a::isFinishing);

    Backend.Received sent = server.received("createDailyReport").get(0);
    assertEquals("2", sent.fields.get("type"));
    assertEquals("20.31", sent.fields.get("cable_string_start_latitude"));
    assertTrue(sent.files.get("cable_string_start_pole_img").length > 0);
    assertEquals(1, storedList("DialyDataStringingLinks").size());
  }

  @Test
  public void pullingStartOfflineIsQueuedAsPending() {
    DialyMISCPSStartReportActivity a = startReport("pulling", false);
    networkOff();
    a.findViewById(R.id.btn_ddr_send).performClick();
    // settle lets the offline path run to completion before the checks.
    settle();

    assertTrue(a.isFinishing());
    Map<String, String> queued = storedList("savedDialyStartDataPullingForm").get(0);
    assertEquals("1", queued.get("type"));
    // With no work today, the queued start and its links row are both "completed", so no end
    // report follows.
    assertEquals("completed", queued.get("status"));
    assertEquals("rain since morning", queued.get("reasons"));
    assertEquals("completed", storedList("DialyDataPullingLinks").get(0).get("start_data_status"));
    assertEquals(1, prefs.getInt(key(R.string.dialy_mis_report_pulling_pending_count), 0));
    assertTrue(server.received("createDailyReport").isEmpty());
  }

  @Test
  public void startWithoutAVendorPickSendsNothing() {
    Intent intent = new Intent(app, DialyMISCPSStartReportActivity.class);
    DialyMISCPSStartReportActivity fresh = Robolectric.buildActivity(DialyMISCPSStartReportActivity.class, intent).setup().get();
    settle();
    fresh.findViewById(R.id.btn_ddr_send).performClick();
    // With nothing selected, the form shows a toast and stays open.
    assertEquals("Please fill all required fields", latestToast());
    assertFalse(fresh.isFinishing());

    select(fresh.findViewById(R.id.sp_ddr_district), "Khordha");
    select(fresh.findViewById(R.id.sp_ddr_mandal), "Jatni");
    select(fresh.findViewById(R.id.sp_clamping_zonal_incharge), "B. Nayak");
    select(fresh.findViewById(R.id.sp_ddr_team_number), "4");
    select(fresh.findViewById(R.id.sp_clamping_todays_work_progress), "No");
    text(fresh, R.id.et_clamping_reasons, "holiday");
    // A vendor typed in by hand, not picked from the suggestions, gets a field error and blocks
    // sending.
    text(fresh, R.id.ac_clamping_vendor, "Unknown vendor");
    fresh.findViewById(R.id.btn_ddr_send).performClick();
    assertEquals("Please select drop down list item", ((EditText) fresh.findViewById(R.id.ac_clamping_vendor)).getError());
    settle();
    assertFalse(fresh.isFinishing());
    assertTrue(storedList("DialyDataClampingLinks").isEmpty());
    assertTrue(server.received("createDailyReport").isEmpty());
  }

  @Test
  public void startReportFollowsTheLocationOnceTheDeniedPermissionIsGranted() {
    // Both location permissions start denied; the helper then grants them and checks that updates
    // begin.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    Intent intent = new Intent(app, DialyMISCPSStartReportActivity.class).putExtra("pageNavigation", "stringing");
    locationDeniedOnceThenGranted(Robolectric.buildActivity(DialyMISCPSStartReportActivity.class, intent).setup());
  }

  /** A pending row of the type's list opens the end screen. */
  private DialyMISCPSEndReportActivity endReport(String type, String listKey) {
    // The row's id 4711 is what reaches the end report as cp_id.
    storeList(listKey, Arrays.asList(row("4711", "Jatni - Pitapally", "pending")));
    Intent intent = new Intent(app, DailyMISCPSLinksActivity.class).putExtra("pageNavigation", type);
    DailyMISCPSLinksActivity links = Robolectric.buildActivity(DailyMISCPSLinksActivity.class, intent).setup().get();
    ListView list = links.findViewById(R.id.lv_data_report);
    // The click goes to the row's inner layout, whose listener opens the end screen.
    list.getAdapter().getView(0, null, list).findViewById(R.id.ll_data_link_list_item).performClick();
    Intent end = shadowOf(links).getNextStartedActivity();
    DialyMISCPSEndReportActivity a = Robolectric.buildActivity(DialyMISCPSEndReportActivity.class, end).setup().get();
    settle();
    return a;
  }

  /** Next opens the summary with everything the end screen passed on. */
  private DialyMISCPSSummaryActivity summary(DialyMISCPSEndReportActivity end) {
    end.findViewById(R.id.btn_end_report_next).performClick();
    assertTrue(end.isFinishing());
    Intent intent = shadowOf(end).getNextStartedActivity();
    return Robolectric.buildActivity(DialyMISCPSSummaryActivity.class, intent).setup().get();
  }

  @Test
  public void clampingEndReachesTheSummaryAndIsPosted() {
    DialyMISCPSEndReportActivity end = endReport(null, "DialyDataClampingLinks");
    // The first Next with the poles empty keeps the screen open, because the field check stops
    // openSummary.
    end.findViewById(R.id.btn_end_report_next).performClick();
    assertFalse(end.isFinishing());
    text(end, R.id.et_end_report_poles_clamped, "12");
    pickTime(end, R.id.et_end_report_end_time, 17, 30);
    DialyMISCPSSummaryActivity a = summary(end);

    assertEquals("Khordha", shown(a, R.id.tv_mis_summary_district));
    // The team number comes from the row's team_member, passed through the start extras as
    // teamMember.
    assertEquals("3", shown(a, R.id.tv_mis_summary_team_number));
    assertEquals("9 : 0 AM", shown(a, R.id.tv_mis_summary_start_time));
    assertEquals("12", shown(a, R.id.tv_mis_summary_number_of_poles_clamped));
    assertEquals("5 : 30 PM", shown(a, R.id.tv_mis_summary_end_time));
    a.findViewById(R.id.btn_summary_submit).performClick();
    waitFor("the reply", a::isFinishing);

    Map<String, String> sent = server.received("endDailyReport").get(0).fields;
    assertEquals("4711", sent.get("cp_id"));
    assertEquals("12", sent.get("no_of_poles_clamped"));
    // After a successful submit, the links row turns from pending to completed.
    assertEquals("completed", storedList("DialyDataClampingLinks").get(0).get("start_data_status"));
    assertEquals(1, storedList(key(R.string.dialy_mis_end_report_clamping)).size());
    assertEquals(1, prefs.getInt(key(R.string.dialy_mis_report_clamping_submitted_count), 0));
  }

  @Test
  public void pullingEndOfflineIsQueued() {
    DialyMISCPSEndReportActivity end = endReport("pulling", "DialyDataPullingLinks");
    // The meters travel as noOfPolesClamped; the summary relabels them, and the queue stores them
    // as no_of_meters.
    text(end, R.id.et_end_report_meters, "350");
    text(end, R.id.et_end_report_remarks, "slow going");
    pickTime(end, R.id.et_end_report_end_time, 18, 0);
    DialyMISCPSSummaryActivity a = summary(end);
    assertEquals("Number Of Meters :", shown(a, R.id.tv_summary_no_of_poles_clamped));
    networkOff();
    a.findViewById(R.id.btn_summary_submit).performClick();

    assertTrue(a.isFinishing());
    Map<String, String> queued = storedList("savedDialyEndDataPullingForm").get(0);
    assertEquals("350", queued.get("no_of_meters"));
    assertEquals("slow going", queued.get("remarks"));
    assertEquals(1, prefs.getInt(key(R.string.dialy_mis_report_pulling_pending_count), 0));
    assertTrue(server.received("endDailyReport").isEmpty());
  }

  private DialyMISCPSEndReportActivity stringingEnd() throws Exception {
    DialyMISCPSEndReportActivity end = endReport("stringing", "DialyDataStringingLinks");
    // The fix comes before Next, so 20.4 is the latitude the end screen passes on.
    fix(20.4, 85.9);
    text(end, R.id.et_end_report_drum_number_one, "D-1");
    select(end.findViewById(R.id.sp_end_report_cable_type_one), "48 F");
    text(end, R.id.et_end_report_cable_meter_one, "900");
    text(end, R.id.et_end_report_no_of_poles_one, "18");
    // After plus, the second drum's fields and cable type become required.
    end.findViewById(R.id.ll_end_report_plus).performClick();
    text(end, R.id.et_end_report_drum_number_two, "D-2");
    select(end.findViewById(R.id.sp_end_report_cable_type_two), "24 F");
    text(end, R.id.et_end_report_cable_meter_two, "400");
    text(end, R.id.et_end_report_no_of_poles_two, "7");
    select(end.findViewById(R.id.sp_end_report_link_status), "Completed");
    pickTime(end, R.id.et_end_report_end_time, 16, 45);
    end.findViewById(R.id.ll_end_report_photo).performClick();
    // The photo row's click starts the camera; takePhoto then returns its result to the end
    // screen.
    takePhoto(end);
    return end;
  }

  @Test
  public void stringingEndWithTwoDrumsAndAPhotoIsPosted() throws Exception {
    DialyMISCPSSummaryActivity a = summary(stringingEnd());
    assertEquals("D-2", shown(a, R.id.tv_summary_stringing_drum_number_two));
    assertEquals("Completed", shown(a, R.id.tv_summary_stringing_link_status));
    a.findViewById(R.id.btn_summary_submit).performClick();
    waitFor("the reply", a::isFinishing);

    Backend.Received sent = server.received("endNewCableStringingDrumReport").get(0);
    // The drums' values are joined with commas, drum one first.
    assertEquals("D-1,D-2", sent.fields.get("drum_number"));
    assertEquals("48 F,24 F", sent.fields.get("cable_type"));
    assertEquals("900,400", sent.fields.get("no_of_meters"));
    assertEquals("20.4", sent.fields.get("cable_string_end_latitude"));
    assertTrue(sent.files.get("cable_string_end_pole_img").length > 0);
    assertEquals(1, prefs.getInt(key(R.string.dialy_mis_report_stringing_submitted_count), 0));
  }

  @Test
  public void stringingEndOfflineQueuesItsDrumsAsJson() throws Exception {
    DialyMISCPSSummaryActivity a = summary(stringingEnd());
    networkOff();
    a.findViewById(R.id.btn_summary_submit).performClick();

    // The offline queue is a JSON list of strings, each string one report.
    List<String> queued = new Gson().fromJson(prefs.getString("savedDialyEndDataStringingFormUpdated", null),
        new TypeToken<List<String>>() {}.getType());
    JSONObject report = new JSONObject(queued.get(0));
    assertEquals("4711", report.getString("cp_id"));
    // Both drums are stored in one drum_data array of the queued report.
    assertEquals(2, report.getJSONArray("drum_data").length());
    assertEquals("20.4", report.getString("cable_string_end_latitude"));
    assertTrue(report.getString("cable_string_end_pole_img").startsWith("file:"));
    assertEquals(1, prefs.getInt(key(R.string.dialy_mis_report_stringing_pending_count), 0));
  }
}
