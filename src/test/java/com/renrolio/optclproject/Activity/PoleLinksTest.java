/*
 * Robolectric tests for the pole-link screens: the pole installation counters, the link list kept
 * under newNodeData with its three kinds of row, the empty-list path that asks for location
 * permission, and the end point form that completes a link. Fixtures are written to stored lists
 * and shared preferences before each activity is built, so each screen reads them during setup.
 * The class has no before-method, so permissions start ungranted unless a test grants them.
 */
package com.renrolio.optclproject.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;
import com.renrolio.optclproject.ServerTest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PoleLinksTest extends ServerTest {

  /**
   * Builds one stored link map. The submitted and pending counts are always "2" and "1", and
   * polesSize may be null, which stores a null value under that key.
   */
  private static HashMap<String, String> link(String id, String status, String polesSize) {
    HashMap<String, String> link = new HashMap<>();
    link.put("id", id);
    link.put("startNodeType", "GP");
    link.put("startNodeName", "Start " + id);
    link.put("endNodeType", "BSNL Exchange");
    link.put("endNodeName", "End " + id);
    link.put("submitted", "2");
    link.put("pending", "1");
    link.put("polesSize", polesSize);
    link.put("status", status);
    return link;
  }

  @Test
  public void countersShowSubmittedPendingAndTotal() {
    // The same map is stored four times, so four saved pole records carry today's date. Together
    // with the counters 2 and 1 and an old-data size of "3", these are the inputs behind the
    // expected 5, 1, 7 and "Total : 3".
    HashMap<String, String> today = new HashMap<>();
    today.put("pole_date", AppUtils.getCurrentDate());
    storeList("savedPoleForm", Arrays.asList(today, today, today, today));
    // commit() writes synchronously, so the counters are in place before the activity reads them
    // in setup.
    prefs.edit().putInt("submittedCount", 2).putInt("pendingCount", 1)
        .putString("isOldDataSize", "3").commit();

    PoleInstallationActivity a = Robolectric.buildActivity(PoleInstallationActivity.class).setup().get();

    assertEquals("5", shown(a, R.id.tv_submission_count));
    assertEquals("1", shown(a, R.id.tv_pending_count));
    assertEquals("7", shown(a, R.id.tv_total_count));
    assertEquals("  Total : 3", shown(a, R.id.tv_node_item_total));
    // The pole tile is expected to open the link list screen.
    a.findViewById(R.id.ll_pole_optcl).performClick();
    assertEquals(PolesLinkActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void linkListShowsNewestFirstAndOpensEachKindOfRow() {
    // Links are stored in the order 11, 22, 33, and the list shows them newest first: row 0 is
    // link 33, row 1 is link 22 and row 2 is link 11.
    storeList("newNodeData", Arrays.asList(link("11", "Completed", "6"), link("22", "pending", "4"),
        link("33", "pending", null)));
    PolesLinkActivity a = Robolectric.buildActivity(PolesLinkActivity.class).setup().get();
    settle();
    ListView list = a.findViewById(R.id.lv_pole_data);
    assertEquals(View.GONE, a.findViewById(R.id.tv_poles_ling_no_data_found).getVisibility());

    // Passing a null convertView makes the adapter build a fresh row for each position checked.
    View uncounted = list.getAdapter().getView(0, null, list);
    // Link 33 has a null polesSize, so its row shows a total of 0. Opening it passes poleCount
    // "1", one more than the poles counted.
    assertEquals("Total: 0", shown(uncounted, R.id.tv_poles_link_total));
    uncounted.findViewById(R.id.ll_poles_link_list_item).performClick();
    assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("poleCount"));

    View pending = list.getAdapter().getView(1, null, list);
    assertEquals("GP / Start 22", shown(pending, R.id.tv_poles_link_item_name));
    // A stored status of "pending" is shown as "In Progress", while "Completed" is shown as
    // stored.
    assertEquals("In Progress", shown(pending, R.id.tv_poles_link_item_status));
    pending.findViewById(R.id.ll_poles_link_list_item).performClick();
    Intent pole = shadowOf(a).getNextStartedActivity();
    assertEquals(PoleOptclActivity.class.getName(), pole.getComponent().getClassName());
    // The id is stored as the string "22" but arrives in the intent as an int extra.
    assertEquals(22, pole.getIntExtra("id", 0));
    assertEquals("Start 22", pole.getStringExtra("startNodeName"));
    // Link 22 has polesSize "4", so the next pole to record is numbered 4 + 1 = 5.
    assertEquals("5", pole.getStringExtra("poleCount"));

    View completed = list.getAdapter().getView(2, null, list);
    assertEquals("Completed", shown(completed, R.id.tv_poles_link_item_status));
    completed.findViewById(R.id.ll_poles_link_list_item).performClick();
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(PoleCompletedActivity.class.getName(), view.getComponent().getClassName());

    // The intent from the completed row builds the read-only screen. It shows link 11's start and
    // end nodes and its 6 poles.
    PoleCompletedActivity screen = Robolectric.buildActivity(PoleCompletedActivity.class, view).setup().get();
    assertEquals("GP", shown(screen, R.id.et_completed_starting_node_type));
    assertEquals("Start 11", shown(screen, R.id.et_completed_starting_node_name));
    assertEquals("BSNL Exchange", shown(screen, R.id.et_completed_ending_node_type));
    assertEquals("End 11", shown(screen, R.id.et_completed_ending_node_name));
    assertEquals("6", shown(screen, R.id.et_completed_no_of_poles_survey));
  }

  @Test
  public void emptyLinkListShowsNoDataAndNewAsksForLocation() {
    PolesLinkActivity a = Robolectric.buildActivity(PolesLinkActivity.class).setup().get();
    // With nothing stored, the no-data label is shown.
    assertEquals(View.VISIBLE, a.findViewById(R.id.tv_poles_ling_no_data_found).getVisibility());
    ((Button) a.findViewById(R.id.btn_new_pole_data)).performClick();
    // The first click, made without location permission, requests it with request code 2 instead
    // of opening the form.
    assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);

    // Once permission is granted, the same button opens the start point screen.
    grantPermissions();
    ((Button) a.findViewById(R.id.btn_new_pole_data)).performClick();
    assertEquals(StartPointActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void endPointFormSavesACompletedRecord() {
    // Link 33 is stored as pending with 3 poles, and the end point screen is opened for that id.
    storeList("newNodeData", Arrays.asList(link("33", "pending", "3")));
    EndPointActivity a = Robolectric.buildActivity(EndPointActivity.class,
        new Intent(app, EndPointActivity.class).putExtra("id", 33)).setup().get();
    settle();
    ((Button) a.findViewById(R.id.btn_end_point_send)).performClick();
    // An empty submit shows the required-fields label.
    assertEquals(View.VISIBLE, a.findViewById(R.id.tv_end_point_required_fields).getVisibility());
    select(a.findViewById(R.id.sp_end_point_district), "Srikakulam");
    ((EditText) a.findViewById(R.id.et_end_team_code)).setText("T1");
    ((Button) a.findViewById(R.id.btn_end_point_send)).performClick();
    // District and team code alone are still not enough, so the activity stays open until a node
    // type and node name are also chosen.
    assertFalse(a.isFinishing());

    select(a.findViewById(R.id.sp_end_point_node_type), "GP");
    select(a.findViewById(R.id.sp_end_point_node_name), "BUNGAPUT");
    ((Button) a.findViewById(R.id.btn_end_point_send)).performClick();

    assertTrue(a.isFinishing());
    // The list still holds one entry, so the link is updated in place rather than appended. It
    // keeps its start node and pole count and gains the chosen end node and the status Completed.
    List<Map<String, String>> links = storedList("newNodeData");
    assertEquals(1, links.size());
    assertEquals("Completed", links.get(0).get("status"));
    assertEquals("BUNGAPUT", links.get(0).get("endNodeName"));
    assertEquals("GP", links.get(0).get("endNodeType"));
    assertEquals("Start 33", links.get(0).get("startNodeName"));
    assertEquals("3", links.get(0).get("polesSize"));
  }
}
