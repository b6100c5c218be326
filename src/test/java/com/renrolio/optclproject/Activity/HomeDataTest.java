/*
 * Tests the home screen's two syncs, master data and the user's earlier submissions, and the
 * upload of every offline queue, started from screen creation, the menu, the background service
 * and logout. Helpers seed shared preferences with one record per queue in the shape each form
 * stores. Some records carry real JPEG files, so uploads have bytes to send. home() sets the login
 * and sync flags and builds MainActivity. The tests then count requests per endpoint on the server
 * and check what remains in preferences. queuesEmpty is the drain condition several waits share.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import backend.Backend;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renrolio.optclproject.Activity.database.GpNodeNameDbHelper;
import com.renrolio.optclproject.Activity.database.LinkNameDbHelper;
import com.renrolio.optclproject.Activity.model.FieldRecord;
import com.renrolio.optclproject.Activity.model.FieldTriple;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.utils.BackgroundService;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeDataTest extends ServerTest {

  /**
   * Builds a map from alternating keys and values. An odd number of arguments throws
   * ArrayIndexOutOfBoundsException at i + 1.
   */
  private static HashMap<String, String> entry(String... keysAndValues) {
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private MainActivity home(boolean masterDataLoaded, boolean historyLoaded) {
    // A false flag makes the screen fetch that data: masterDataLoaded false asks for master data,
    // and historyLoaded false asks for the user's history. commit() writes synchronously, so the
    // values are in place before the activity reads them on create.
    prefs.edit().putString("userId", "7").putBoolean("isLogin", true)
        .putBoolean("isLastUpdatedSynccNew", masterDataLoaded).putBoolean("isOldData", historyLoaded).commit();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return a;
  }

  @Test
  public void masterDataIsLoadedOnResumeAndFromTheMenu() throws Exception {
    MainActivity a = home(false, true);
    // The server's master data holds three links, so three rows in the link database mark the end
    // of the sync.
    waitFor("the master data", () -> new LinkNameDbHelper(app).loadLinks().size() == 3);
    assertEquals("7", server.received("multiApiPostData").get(0).fields.get("user_id"));
    assertTrue(prefs.getBoolean("isLastUpdatedSynccNew", false));
    for (String key : new String[] {"districts", "mandals", "districtIncharges", "zonalIncharges",
        "supervisors", "vendors", "activityTypes", "poleType", "clampType", "row", "lineType",
        "nodeType", "bsnlNodeName"}) {
      // Each list is stored as the JSON text of an array of objects, so an empty or missing list
      // fails the "[{" check.
      assertTrue(key, prefs.getString(key, "").startsWith("[{"));
    }
    assertTrue(prefs.getString("supervisors", "").contains("\"districtInchargeId\":\"101\""));
    assertTrue(prefs.getString("mandals", "").contains("\"mandalId\":\"11\""));
    List<FieldRecord> gp = new GpNodeNameDbHelper(app).loadGpNodes();
    assertEquals(3, gp.size());
    // By these values, a GP node record keeps its name in format and its id in category. A link
    // keeps its id in name, its mandal id in value and its display name in hint.
    assertEquals("Benapanjari GP", gp.get(0).getFormat());
    assertEquals("601", gp.get(0).getCategory());
    List<FieldTriple> links = new LinkNameDbHelper(app).loadLinks();
    assertEquals("701", links.get(0).getName());
    assertEquals("11", links.get(0).getValue());
    assertEquals("Jatni - Benapanjari", links.get(0).getHint());

    // Removing one list and waiting for it to come back shows the menu's sync fetched again: two
    // multiApiPostData requests in total.
    prefs.edit().remove("vendors").commit();
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item2));
    waitFor("the master data again", () -> prefs.getString("vendors", null) != null);
    assertEquals(2, server.received("multiApiPostData").size());

    // master data without its link names is not taken as synced, so the next resume asks again
    Field master = Backend.class.getDeclaredField("master");
    // Reaches into the server's private master JSON and drops the link names. The next sync then
    // leaves the synced flag false.
    master.setAccessible(true);
    ((JsonObject) master.get(server)).remove("Linkname");
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item2));
    waitFor("the failed sync", () -> !prefs.getBoolean("isLastUpdatedSynccNew", true));
  }

  /** What the user sent earlier, from another device: a link with two poles and two reports. */
  private void history() {
    // Sends, through the app's own request helper, what another device would have posted for user
    // 7: one start pole 555, two poles and two daily reports. That is five requests in all, so the
    // wait ends when five replies have arrived.
    String url = app.getString(R.string.base_url);
    AtomicInteger replies = new AtomicInteger();
    ApiRequests.requestString(app, 1, url + "insertStartPole", entry("user_id", "7", "pole_id", "555",
        "s_district_id", "1", "s_mandal_id", "11", "s_link_id", "701", "s_node_type", "2",
        "s_node_name", "602", "s_splicer", "302", "s_d_incharge", "101", "s_z_incharge", "201",
        "s_supervisor", "301", "s_vendor", "401", "s_t_code", "TC1"), r -> replies.incrementAndGet());
    for (String number : new String[] {"1", "2"}) {
      ApiRequests.requestString(app, 1, url + "insertPoleData", entry("user_id", "7", "startpole_id",
          "555", "pole_number", number, "pole_base64", "AAAA"), r -> replies.incrementAndGet());
    }
    ApiRequests.requestString(app, 1, url + "createDailyReport", entry("user_id", "7", "cp_id", "901",
        "district_id", "1", "block_id", "11", "zi_id", "201", "contractor", "401", "link_name", "701",
        "team_member", "2", "today_work_progress", "Yes", "status", "pending", "no_of_persons", "5",
        "total_persons", "6", "start_time", "8 : 0 AM", "start_date", "2026-12-17", "type", "3"),
        r -> replies.incrementAndGet());
    ApiRequests.requestString(app, 1, url + "createDailyReport", entry("user_id", "7", "cp_id", "902",
        "district_id", "2", "block_id", "21", "zi_id", "203", "contractor", "402", "link_name", "703",
        "team_member", "1", "today_work_progress", "No", "status", "completed", "reasons", "flood",
        "start_date", "2026-12-17", "type", "2"), r -> replies.incrementAndGet());
    waitFor("the history", () -> replies.get() == 5);
  }

  @Test
  public void userHistoryRebuildsTheLocalLists() {
    history();
    // The master data counts as loaded and the history does not, so only the history fetch runs.
    // The wait also covers the stringing list, because isOldData alone could be set before every
    // list is written.
    MainActivity a = home(true, false);
    waitFor("the history", () -> prefs.getBoolean("isOldData", false)
        && prefs.getString("DialyDataStringingLinks", null) != null);

    Map<String, String> link = storedList("newNodeData").get(0);
    assertEquals("555", link.get("id"));
    // Start node 602 of node type 2 comes back as Pitapally GP of type GP, and the two poles
    // posted earlier give polesSize 2.
    assertEquals("Pitapally GP", link.get("startNodeName"));
    assertEquals("GP", link.get("startNodeType"));
    assertEquals("2", link.get("polesSize"));
    assertEquals("pending", link.get("status"));
    assertEquals("Jatni - Benapanjari", link.get("s_link_name"));
    // Report 901 (type 3) lands in the clamping list and 902 (type 2) in the stringing list. No
    // type 1 report was sent, so the pulling list is empty.
    Map<String, String> clamping = storedList("DialyDataClampingLinks").get(0);
    assertEquals("901", clamping.get("start_data_id"));
    assertEquals("0", clamping.get("work_in_progress"));
    assertEquals("pending", clamping.get("start_data_status"));
    assertEquals("A. Das", clamping.get("zonal_incharge_name"));
    Map<String, String> stringing = storedList("DialyDataStringingLinks").get(0);
    assertEquals("flood", stringing.get("detailed_reason"));
    assertEquals("completed", stringing.get("start_data_status"));
    assertTrue(storedList("DialyDataPullingLinks").isEmpty());
    assertEquals("2", prefs.getString("isOldDataSize", null));
    assertEquals("2", shown(a, R.id.tv_submission_count));
  }

  private String photo(String name) throws Exception {
    // Writes a real 40x30 JPEG and returns its file: URI, the form queued records use for photos.
    // The uploaded file part is therefore non-empty.
    File file = new File(app.getExternalFilesDir(null), name);
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return Uri.fromFile(file).toString();
  }

  /** A stringing end report as the summary screen queues it: the text of a JSON object. */
  private static final String STRINGING_END = "{\"user_id\":\"7\",\"cp_id\":\"702\","
      + "\"hindrance_remarks\":\"\",\"link_status\":\"Completed\",\"end_time\":\"6 : 0 PM\","
      + "\"end_date\":\"2026-12-18\",\"status\":\"completed\",\"version\":\"1.0\","
      + "\"cable_string_end_latitude\":\"20.4\",\"cable_string_end_longitude\":\"85.9\","
      + "\"drum_data\":[{\"drum_number\":\"D-1\",\"cable_type\":\"48 F\",\"no_of_meters\":\"900\","
      + "\"no_of_poles\":\"18\"}]}";

  /** One record in every queue, in the shape each screen stores offline. */
  private void queueEverything() throws Exception {
    // The link starts with submitted 0 and pending 1, pendingCount is 1 and the clamping pending
    // count is 3. After the upload the test expects 1, 0, 0 and 1.
    storeList("newNodeData", Arrays.asList(entry("id", "555", "startNodeName", "Pitapally GP",
        "startNodeType", "GP", "s_team_member", "2", "submitted", "0", "pending", "1", "polesSize", "1",
        "status", "pending")));
    prefs.edit().putInt("pendingCount", 1)
        .putInt(app.getString(R.string.dialy_mis_report_clamping_pending_count), 3).commit();
    storeList("startPointOfflineData", Arrays.asList(entry("user_id", "7", "s_district_id", "1",
        "s_mandal_id", "11", "s_team_member", "2", "s_node_type", "2", "pole_id", "555",
        "start_node_type_item_position", "1", "s_node_name", "602", "s_start_meter", "10",
        "s_pole_img", photo("start.jpg"), "s_pole_lat", "20.3", "s_pole_log", "85.8", "s_splicer", "302",
        "s_d_incharge", "101", "s_z_incharge", "201", "s_link_id", "701", "s_supervisor", "301",
        "s_vendor", "401", "version", "1.0", "s_t_code", "TC1")));
    storeList("poleDataOfflineData", Arrays.asList(entry("startpole_id", "555", "user_id", "7",
        "pole_number", "P1", "cable_meter_no", "12", "drum_no", "DRUM0001", "remarks", "",
        "pole_base64", "AAAA", "gps_coordinates", "20.3,85.8")));
    storeList("endPointOfflineData", Arrays.asList(entry("user_id", "7", "startpole_id", "555",
        "d_district_id", "1", "d_mandal_id", "11", "d_team_member", "2", "d_node_type", "1",
        "end_node_type_item_position", "0", "d_node_name", "501", "d_start_meter", "90",
        "d_pole_img", photo("end.jpg"), "d_pole_lat", "20.4", "d_pole_log", "85.9", "d_splicer", "302",
        "d_d_incharge", "101", "d_z_incharge", "201", "d_link_id", "701", "d_supervisor", "301",
        "d_vendor", "401", "version", "1.0", "d_t_code", "TC1")));
    // Pairs each report name with its type code: Clamping 3, Pulling 1, Stringing 2. The cp_id
    // becomes 70 followed by the code, giving 703, 701 and 702, and each start goes under
    // savedDialyStart<name>Form.
    String[] types = {"Clamping", "3", "Pulling", "1", "Stringing", "2"};
    for (int i = 0; i < types.length; i += 2) {
      HashMap<String, String> start = entry("user_id", "7",
          "cp_id", "70" + types[i + 1], "district_id", "1", "block_id", "11", "zi_id", "201",
          "contractor", "401", "link_name", "701", "team_member", "3", "today_work_progress", "Yes",
          "status", "pending", "no_of_persons", "4", "total_persons", "5", "start_time", "9 : 0 AM",
          "start_date", "2026-12-18", "version", "1.0", "type", types[i + 1]);
      // Only the stringing start carries a photo. The upload test checks that only type 2 posts
      // one.
      if (types[i].equals("Stringing")) {
        start.put("cable_string_start_pole_img", photo("stringing-start.jpg"));
      }
      storeList("savedDialyStartData" + types[i] + "Form", Arrays.asList(start));
    }
    storeList("savedDialyEndDataClampingForm", Arrays.asList(entry("cp_id", "703",
        "no_of_poles_clamped", "12", "end_time", "5 : 0 PM", "end_date", "2026-12-18",
        "status", "completed", "version", "1.0")));
    storeList("savedDialyEndDataPullingForm", Arrays.asList(entry("cp_id", "701", "no_of_meters",
        "300", "remarks", "", "end_time", "5 : 0 PM", "end_date", "2026-12-18", "status", "completed",
        "version", "1.0")));
    // This queue holds JSON text strings, not maps. The record is built as a JSONObject, and Gson
    // then serializes a list of one string.
    String stringingEnd = new JSONObject(STRINGING_END)
        .put("cable_string_end_pole_img", photo("stringing-end.jpg")).toString();
    prefs.edit().putString("savedDialyEndDataStringingFormUpdated",
        new Gson().toJson(Collections.singletonList(stringingEnd))).commit();
    storeList("hindranceOfflineData", Arrays.asList(entry("user_id", "7", "district_id", "2",
        "block_id", "21", "link_id", "703", "version", "1.0", "hindranceType", "0",
        "crossingNewPole", "0", "farmerNewPole", "0", "hindrance_type", "1", "new_pole_type", "Single Pole",
        "no_of_poles", "1", "newpole_reason", "sag", "new_pole_image", photo("hindrance.jpg"),
        "latitude", "20.5", "longitude", "85.7", "create_time", "2026-12-18 10:00:00")));
    storeList("attendanceOfflineData", Arrays.asList(entry("user_id", "7", "district_id", "1",
        "block_id", "11", "z_id", "201", "working", "No", "reason_type", "Bad Weather",
        "reason", "storm", "bad_weather_image", photo("weather.jpg"), "version_number", "1.0",
        "latitude", "20.3", "longitude", "85.8", "time_stamp", "2026-12-18 08:00:00")));
  }

  /**
   * Every queue key queueEverything fills, except newNodeData, which is the link list and stays
   * after uploads.
   */
  private static final String[] QUEUES = {"startPointOfflineData", "poleDataOfflineData",
      "endPointOfflineData", "savedDialyStartDataClampingForm", "savedDialyStartDataPullingForm",
      "savedDialyStartDataStringingForm", "savedDialyEndDataClampingForm",
      "savedDialyEndDataPullingForm", "savedDialyEndDataStringingFormUpdated", "hindranceOfflineData",
      "attendanceOfflineData"};

  /**
   * A missing key or the exact text "[]" counts as drained. Any other stored text counts as
   * pending.
   */
  private boolean queuesEmpty() {
    for (String queue : QUEUES) {
      String json = prefs.getString(queue, null);
      if (json != null && !json.equals("[]")) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void creatingHomeUploadsEveryQueue() throws Exception {
    queueEverything();
    home(true, true);
    waitFor("every queue to drain", this::queuesEmpty);

    for (String endpoint : new String[] {"insertStartPole", "insertPoleData", "endPoleData",
        "endNewCableStringingDrumReport", "createHindranceReport", "insertSupervisorActivity"}) {
      assertEquals(endpoint, 1, server.received(endpoint).size());
    }
    // The three starts each post to createDailyReport. Only the clamping and pulling ends post to
    // endDailyReport, while the stringing end goes to its own drum-report endpoint.
    assertEquals(3, server.received("createDailyReport").size());
    assertEquals(2, server.received("endDailyReport").size());
    assertTrue(server.received("insertStartPole").get(0).files.get("s_pole_img").length > 0);
    assertTrue(server.received("endPoleData").get(0).files.get("d_pole_img").length > 0);
    assertTrue(server.received("createHindranceReport").get(0).files.get("new_pole_image").length > 0);
    assertTrue(server.received("insertSupervisorActivity").get(0).files.get("w_photo").length > 0);
    assertEquals("D-1", server.received("endNewCableStringingDrumReport").get(0).fields.get("drum_number"));
    assertTrue(server.received("endNewCableStringingDrumReport").get(0).files.get("cable_string_end_pole_img").length > 0);
    for (Backend.Received start : server.received("createDailyReport")) {
      // For each start, a photo part is present exactly when its type is 2.
      assertEquals(start.fields.get("type").equals("2"), start.files.containsKey("cable_string_start_pole_img"));
    }

    assertEquals(1, prefs.getInt("submittedCount", 0));
    assertEquals(0, prefs.getInt("pendingCount", -1));
    Map<String, String> link = storedList("newNodeData").get(0);
    assertEquals("1", link.get("submitted"));
    assertEquals("0", link.get("pending"));
    assertEquals("2", link.get("s_team_member"));
    assertEquals(1, prefs.getInt(app.getString(R.string.dialy_mis_report_clamping_pending_count), -1));
    assertNotNull(prefs.getString("lastSyncDate", null));
  }

  private HashMap<String, String> startPoint(String poleId) throws Exception {
    // A minimal start point. Removing s_node_type from it makes the server refuse the record.
    return entry("user_id", "7", "s_district_id", "1", "s_mandal_id", "11", "s_team_member", "2",
        "s_node_type", "2", "pole_id", poleId, "start_node_type_item_position", "1", "s_node_name", "602",
        "s_pole_img", photo("start.jpg"), "s_link_id", "701", "version", "1.0");
  }

  private HashMap<String, String> endPoint(String startPoleId) throws Exception {
    return entry("user_id", "7", "startpole_id", startPoleId, "d_district_id", "1", "d_mandal_id", "11",
        "d_node_type", "1", "end_node_type_item_position", "0", "d_node_name", "501",
        "d_pole_img", photo("end.jpg"), "d_link_id", "701", "version", "1.0");
  }

  private static HashMap<String, String> attendance(String reason) {
    // An empty reason makes the server refuse the record, as the upload test relies on.
    return entry("user_id", "7", "district_id", "1", "block_id", "11", "z_id", "201", "working", "No",
        "reason_type", "No Work", "reason", reason, "version_number", "1.0", "latitude", "0.0",
        "longitude", "0.0", "time_stamp", "2026-12-18 08:00:00");
  }

  /** Runs the upload from the menu with one queue's records and waits until one is accepted. */
  private List<Map<String, String>> uploadOneOfTwo(MainActivity a, String queue, String endpoint,
      HashMap<String, String> refused, HashMap<String, String> accepted) {
    // The refused record is stored first and the accepted one second. The wait needs one recorded
    // post and one record left in the queue, and settle() lets any remaining work finish. The
    // queue is emptied afterwards so later uploads do not resend the leftover.
    storeList(queue, Arrays.asList(refused, accepted));
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item1));
    waitFor(endpoint, () -> server.received(endpoint).size() == 1 && storedList(queue).size() == 1);
    settle();
    List<Map<String, String>> left = storedList(queue);
    storeList(queue, Collections.<HashMap<String, String>>emptyList());
    return left;
  }

  @Test
  public void uploadTakesOutEachAcceptedRecordAndKeepsEachRefusedOne() throws Exception {
    MainActivity a = home(true, true);
    HashMap<String, String> refusedStart = startPoint("555");
    refusedStart.remove("s_node_type");
    // The record left behind is the refused one, pole 555, so the queue keeps only what the server
    // did not accept.
    assertEquals("555", uploadOneOfTwo(a, "startPointOfflineData", "insertStartPole", refusedStart,
        startPoint("556")).get(0).get("pole_id"));
    HashMap<String, String> refusedEnd = endPoint("555");
    refusedEnd.remove("d_node_type");
    assertEquals("555", uploadOneOfTwo(a, "endPointOfflineData", "endPoleData", refusedEnd,
        endPoint("556")).get(0).get("startpole_id"));
    assertEquals("", uploadOneOfTwo(a, "attendanceOfflineData", "insertSupervisorActivity",
        attendance(""), attendance("holiday")).get(0).get("reason"));

    // two start points share one progress dialog, and a pole whose link is not cached is counted
    int dialogs = ShadowDialog.getShownDialogs().size();
    // Pole 999 belongs to no link in newNodeData. submittedCount still ends at 1.
    storeList("startPointOfflineData", Arrays.asList(startPoint("557"), startPoint("558")));
    storeList("poleDataOfflineData", Arrays.asList(entry("startpole_id", "999", "user_id", "7",
        "pole_number", "P1", "pole_base64", "AAAA")));
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item1));
    waitFor("every queue to drain", this::queuesEmpty);
    settle();
    assertEquals(1, prefs.getInt("submittedCount", 0));
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // Every dialog shown since this upload began must be closed once the queues have drained.
    for (Dialog dialog : shown.subList(dialogs, shown.size())) {
      assertFalse(dialog.isShowing());
    }
  }

  @Test
  public void uploadStartsFromTheMenuAndFromTheServiceOnlyWhenSomethingIsQueued() throws Exception {
    MainActivity a = home(true, true);
    // No lastSyncDate has been written yet, since nothing was queued when the screen opened.
    assertTrue(prefs.getString("lastSyncDate", null) == null);

    storeList("attendanceOfflineData", Arrays.asList(entry("user_id", "7", "district_id", "1",
        "block_id", "11", "z_id", "201", "working", "No", "reason_type", "No Work", "reason", "holiday",
        "version_number", "1.0", "latitude", "0.0", "longitude", "0.0", "time_stamp", "2026-12-18 08:00:00")));
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item1));
    waitFor("the upload", this::queuesEmpty);
    assertEquals(1, server.received("insertSupervisorActivity").size());

    // a queue of end-stringing reports alone is enough for the offline check to start the upload
    prefs.edit().putString("savedDialyEndDataStringingFormUpdated", new Gson().toJson(
        Collections.singletonList(STRINGING_END))).commit();
    // The service is started with only the stringing-end queue filled. Advancing the main looper
    // by 61 seconds lets its delayed check run.
    Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    waitFor("the upload", this::queuesEmpty);
    assertEquals(1, server.received("endNewCableStringingDrumReport").size());
  }

  @Test
  public void logoutUploadsFirstThenEndsTheSession() throws Exception {
    MainActivity a = home(true, true);
    storeList("newNodeData", Arrays.asList(entry("id", "555", "submitted", "0", "pending", "1",
        "polesSize", "1", "status", "pending")));
    storeList("poleDataOfflineData", Arrays.asList(entry("startpole_id", "555", "user_id", "7",
        "pole_number", "P9", "pole_base64", "AAAA")));
    a.onOptionsItemSelected(new RoboMenuItem(R.id.item4));
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // The negative button keeps the session and sends nothing, so the queued pole P9 stays unsent.
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    settle();
    assertTrue(prefs.getBoolean("isLogin", false));
    assertTrue(server.received("insertPoleData").isEmpty());

    a.onOptionsItemSelected(new RoboMenuItem(R.id.item4));
    // The positive button uploads the queued pole before clearing isLogin, isOldData and the link
    // list.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor("the logout", a::isFinishing);

    assertEquals(1, server.received("insertPoleData").size());
    assertTrue(!prefs.getBoolean("isLogin", true));
    assertTrue(!prefs.getBoolean("isOldData", true));
    assertTrue(prefs.getString("newNodeData", null) == null);
    Intent login = shadowOf(a).getNextStartedActivity();
    // Skips any other started intents until the login screen's. If none is left, the null intent
    // fails the test.
    while (!LoginUpdatedActivity.class.getName().equals(login.getComponent().getClassName())) {
      login = shadowOf(a).getNextStartedActivity();
    }
  }
}
