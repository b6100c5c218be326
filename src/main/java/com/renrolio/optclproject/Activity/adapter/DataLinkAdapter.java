/*
 * Shows each link record, a map of string fields, as a list row with its name, start date and
 * status, and opens the daily end-report screen when a pending row is tapped. getView reuses or
 * inflates a row, reads the record at that position from links, sets the texts and colours, and
 * binds a click listener that copies the record's fields into Intent extras. Rows come only from
 * links and not from the ArrayAdapter's own storage, which the constructor leaves empty.
 */
package com.renrolio.optclproject.Activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolio.optclproject.Activity.DialyMISCPSEndReportActivity;
import com.renrolio.optclproject.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataLinkAdapter extends ArrayAdapter<String> {
    /**
     * Each map is one record, keyed by the string names read in getView. The list is kept by
     * reference, so the adapter always sees its current size and contents.
     */
    ArrayList<HashMap<String, String>> links;
    private final Activity activity;
    /**
     * Passed unchanged as the pageNavigation extra of the report screen.
     */
    String pageNavigation = null;

    LayoutInflater inflater;

    public DataLinkAdapter(Activity activity, ArrayList<HashMap<String, String>> links, String pageNavigation) {
        // No item list goes to the super constructor, so getCount below has to supply the row
        // count from links.
        super(activity, R.layout.adapter_data_link_item);
        this.activity = activity;
        this.pageNavigation = pageNavigation;
        this.links = links;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        // Overridden because the ArrayAdapter's own list is empty; without it the list would show
        // no rows.
        return links.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated only when none is recycled, and the holder kept in its tag avoids
        // repeated findViewById lookups.
        DataLinkHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_data_link_item, null);
            holder = new DataLinkHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_data_link_item_name);
            holder.statusView = (TextView) view.findViewById(R.id.tv_data_link_item_status);
            holder.container = (LinearLayout) view.findViewById(R.id.ll_data_link_list_item);
            view.setTag(holder);
        } else {
            holder = (DataLinkHolder) view.getTag();
        }
        // With no link_name the text is cleared, so a recycled row never shows the previous
        // record's name.
        if (links.get(position).get("link_name") != null) {
            // For example, link_name "A" with start_data_date "B" shows "A / B"; a missing date
            // prints as "null".
            String text = links.get(position).get("link_name") + " / " + links.get(position).get("start_data_date");
            holder.nameView.setText(text);
        } else {
            holder.nameView.setText("");
        }
        // Only a status equal to "pending" in any letter case counts as in progress; a missing or
        // any other value shows Completed in green.
        if (links.get(position).get("start_data_status") != null && links.get(position).get("start_data_status").equalsIgnoreCase("pending")) {
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.dark_red));
            holder.statusView.setText("In Progress");
        } else {
            holder.statusView.setText("Completed");
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.dark_green));
        }

        // A new listener is set on every bind, so a recycled row always opens the record at its
        // current position.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Completed rows ignore taps; the same pending test as the status text decides.
                if (links.get(position).get("start_data_status") != null && links.get(position).get("start_data_status").equalsIgnoreCase("pending")) {
                    Intent intent = new Intent(activity, DialyMISCPSEndReportActivity.class);
                    intent.putExtra("pageNavigation", pageNavigation);
                    // start_data_id must be a numeric string here or the tap throws
                    // NumberFormatException.
                    intent.putExtra("id", Integer.parseInt(links.get(position).get("start_data_id")));
                    intent.putExtra("district", links.get(position).get("district_name"));
                    intent.putExtra("block", links.get(position).get("block_name"));
                    intent.putExtra("team_member", links.get(position).get("team_member"));
                    intent.putExtra("link", links.get(position).get("link_name"));
                    intent.putExtra("zonalIncharge", links.get(position).get("zonal_incharge_name"));
                    intent.putExtra("vendor", links.get(position).get("vendor_name"));
                    intent.putExtra("todaysWorkProgress", links.get(position).get("work_in_progress"));
                    intent.putExtra("reason", links.get(position).get("detailed_reason"));
                    intent.putExtra("noOfPersons", links.get(position).get("no_of_persons"));
                    intent.putExtra("noOfPersonsTeams", links.get(position).get("total_persons"));
                    intent.putExtra("startTime", links.get(position).get("start_time"));
                    activity.startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Caches one row's views; each inflated row keeps its own instance in its tag.
     */
    class DataLinkHolder {
        private TextView nameView;
        private TextView statusView;
        private LinearLayout container;
    }
}
