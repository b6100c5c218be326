/*
 * Lists pole-survey links, each a map of string fields, with submitted, pending and total pole
 * counts, a node-based name and a status, and sends a tap to one of two screens. getView reuses a
 * row through its holder, fills every view from the record at that position with a default for
 * each missing count, and binds a listener that starts PoleOptclActivity for pending links or
 * PoleCompletedActivity for the rest. The same case-insensitive "pending" test on status drives
 * the name format, the status text and the tap target.
 */
package com.renrolio.optclproject.Activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolio.optclproject.Activity.PoleCompletedActivity;
import com.renrolio.optclproject.Activity.PoleOptclActivity;
import com.renrolio.optclproject.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PoleLinkAdapter extends ArrayAdapter<String> {
    /**
     * Kept by reference; getCount reads its size because the ArrayAdapter is built without items.
     */
    ArrayList<HashMap<String, String>> links;
    private final Activity activity;

    LayoutInflater inflater;

    public PoleLinkAdapter(Activity activity, ArrayList<HashMap<String, String>> links) {
        super(activity, R.layout.adapter_pole_link_item);
        this.activity = activity;
        this.links = links;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated only when none is recycled; the holder in its tag saves repeated
        // view lookups.
        PoleLinkHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_pole_link_item, null);
            holder = new PoleLinkHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_poles_link_item_name);
            holder.statusView = (TextView) view.findViewById(R.id.tv_poles_link_item_status);
            holder.submittedView = (TextView) view.findViewById(R.id.tv_poles_link_submitted);
            holder.pendingView = (TextView) view.findViewById(R.id.tv_poles_link_pending);
            holder.totalView = (TextView) view.findViewById(R.id.tv_poles_link_total);
            holder.container = (LinearLayout) view.findViewById(R.id.ll_poles_link_list_item);
            view.setTag(holder);
        } else {
            holder = (PoleLinkHolder) view.getTag();
        }

        // Html.fromHtml renders the font tag so only the count is coloured; a missing count shows
        // 0 instead of leaving a recycled row's old value.
        if (links.get(position).get("submitted") != null) {
            String text = "Submitted : <font color=#00FF00>" + links.get(position).get("submitted") + "</font>";
            holder.submittedView.setText(Html.fromHtml(text));
        } else {
            holder.submittedView.setText(Html.fromHtml("Submitted : <font color=#00FF00>0</font>"));
        }

        if (links.get(position).get("pending") != null) {
            String text = "Pending : <font color=#ff0000>" + links.get(position).get("pending") + "</font>";
            holder.pendingView.setText(Html.fromHtml(text));
        } else {
            holder.pendingView.setText(Html.fromHtml("Pending : <font color=#ff0000>0</font>"));
        }

        // Plain text without markup; a missing polesSize shows "Total: 0".
        if (links.get(position).get("polesSize") != null) {
            holder.totalView.setText("Total: " + links.get(position).get("polesSize"));
        } else {
            holder.totalView.setText("Total: 0");
        }

        if (links.get(position).get("status") != null && links.get(position).get("status").equalsIgnoreCase("pending")) {
            // For a pending link only the start node is shown: "type / name" when the name is
            // present and not the literal string "null", otherwise the type alone.
            if (links.get(position).get("startNodeType") != null && links.get(position).get("startNodeName") != null && !(links.get(position).get("startNodeName").equalsIgnoreCase("null"))) {
                String text = links.get(position).get("startNodeType") + " / " + links.get(position).get("startNodeName");
                holder.nameView.setText(text);
            } else {
                holder.nameView.setText(links.get(position).get("startNodeType"));
            }
        } else {
            // A completed link shows both ends, so start "A" / "B" and end "C" / "D" give "A / B -
            // C / D"; any missing value appears as "null".
            String text = links.get(position).get("startNodeType") + " / " + links.get(position).get("startNodeName") + " - " + links.get(position).get("endNodeType") + " / " + links.get(position).get("endNodeName");
            holder.nameView.setText(text);
        }

        // Only "pending" in any letter case shows In Progress in red; a missing or other status
        // shows Completed in green.
        if (links.get(position).get("status") != null && links.get(position).get("status").equalsIgnoreCase("pending")) {
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.dark_red));
            holder.statusView.setText("In Progress");
        } else {
            holder.statusView.setText("Completed");
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.dark_green));
        }

        // Rebound on every call so a recycled row opens the record at its current position.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                if (links.get(position).get("status") != null && links.get(position).get("status").equalsIgnoreCase("pending")) {
                    intent = new Intent(activity, PoleOptclActivity.class);
                    // id and polesSize must be numeric strings here or the tap throws
                    // NumberFormatException; a missing polesSize counts as 0, as shown above.
                    intent.putExtra("id", Integer.parseInt(links.get(position).get("id")));
                    intent.putExtra("startNodeName", links.get(position).get("startNodeName"));
                    String polesSize = links.get(position).get("polesSize") != null ? links.get(position).get("polesSize") : "0";
                    // poleCount is the next pole number as a string: polesSize "4" gives "5", and
                    // a missing polesSize gives "1".
                    intent.putExtra("poleCount", String.valueOf(Integer.parseInt(polesSize) + 1));
                } else {
                    intent = new Intent(activity, PoleCompletedActivity.class);
                    intent.putExtra("startNodeType", links.get(position).get("startNodeType"));
                    intent.putExtra("startNodeName", links.get(position).get("startNodeName"));
                    intent.putExtra("endNodeType", links.get(position).get("endNodeType"));
                    intent.putExtra("endNodeName", links.get(position).get("endNodeName"));
                    // Forwarded as the raw string, which may be null here, unlike the pending
                    // branch that defaults it to 0.
                    intent.putExtra("polesSize", links.get(position).get("polesSize"));
                }
                activity.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Caches one row's six views; each inflated row keeps its own instance in its tag.
     */
    class PoleLinkHolder {
        private TextView nameView;
        private TextView statusView;
        private TextView submittedView;
        private TextView pendingView;
        private TextView totalView;
        private LinearLayout container;
    }
}
