/*
 * List adapter that shows one row per simulation event log entry, with time, split, target alias,
 * action and zone. When the list is null it shows a single "No data available" row instead. It
 * does not use ArrayAdapter's own storage: getCount and getView read the list given to the
 * constructor, getItem returns null and getItemId returns -1. Rows reuse views through a
 * ViewHolder kept in each view's tag. Times are formatted by FormatUtils, and action and zone
 * labels come from string resources.
 */
package com.melvarix.controller.android;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.util.FormatUtils;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.model.SimulationEventLogEntry;

import java.util.List;

public class SimLogCompleteListAdapter extends ArrayAdapter {
    private final LayoutInflater layoutInflater;
    private final int layoutResource;
    Context context;
    /**
     * Holds the caller's list object as passed. Null means no data, while an empty list means zero
     * rows.
     */
    private List<SimulationEventLogEntry> eventLogEntries;

    public SimLogCompleteListAdapter(Context context, int layoutResource, List<SimulationEventLogEntry> eventLogEntries) {
        // The list is not passed to super, so ArrayAdapter's internal list stays empty and the
        // getCount override alone sets the row count.
        super(context, layoutResource);
        this.context = context;
        this.layoutResource = layoutResource;
        layoutInflater = LayoutInflater.from(context);
        this.eventLogEntries = eventLogEntries;
    }

    @Override
    public int getCount() {
        // A null list yields one row so getView can draw the placeholder message. An empty list
        // yields none.
        if (eventLogEntries == null) {
            return 1;
        }
        return eventLogEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (eventLogEntries == null) {
            final TextView emptyMessage = new TextView(parent.getContext());
            emptyMessage.setGravity(Gravity.CENTER);
            emptyMessage.setText("No data available");
            return emptyMessage;
        }

        ViewHolder viewHolder;
        // A view is inflated only when the ListView has none to recycle. The tagged ViewHolder
        // lets recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SimulationEventLogEntry eventLogEntry = eventLogEntries.get(position);

        viewHolder.tvTime.setText(getTimeString(eventLogEntry));
        viewHolder.tvSplit.setText(getSplitString(eventLogEntry));
        viewHolder.tvTarget.setText(eventLogEntry.getTargetAlias());
        viewHolder.tvAction.setText(getActionString(eventLogEntry));
        // A non-empty zone display name takes precedence, and the enum-based label is used only as
        // a fallback.
        if(eventLogEntry.getZoneDisplayName() == null || eventLogEntry.getZoneDisplayName().isEmpty()) {
            viewHolder.tvZone.setText(getZoneString(eventLogEntry));
        } else {
            viewHolder.tvZone.setText(eventLogEntry.getZoneDisplayName());
        }

        return convertView;
    }


    private static String getTimeString(SimulationEventLogEntry eventLogEntry) {
        return FormatUtils.formatTime(eventLogEntry.getTimeMs(), ControllerManager.SIMULATION_TIME_PRECISION_DECIMALS);
    }

    private static String getSplitString(SimulationEventLogEntry eventLogEntry) {

        // A split is shown only when it is present and non-zero, and positive values get a leading
        // "+". With a split of 1500 the text is "+" followed by FormatUtils' output for 1500. A
        // negative split keeps FormatUtils' output as is, and zero gives an empty cell.
        if (eventLogEntry.getSplitTimeMs().hasValue() && eventLogEntry.getSplitTimeMs().getValue() != 0) {
            String splitString = FormatUtils.formatTime(eventLogEntry.getSplitTimeMs().getValue(), ControllerManager.SIMULATION_TIME_PRECISION_DECIMALS);
            if (eventLogEntry.getSplitTimeMs().getValue() > 0) {
                splitString = "+" + splitString;
            }
            return splitString;
        }
        return "";
    }

    private String getActionString(SimulationEventLogEntry eventLogEntry) {
        // getTargetAction must not return null, because switching on a null enum throws
        // NullPointerException. Any action not listed below falls through to an empty label.
        switch (eventLogEntry.getTargetAction()) {
            case TARGET_PRESENTED:
                return context.getResources().getString(R.string.log_target_presented);
            case TARGET_HIT:
                return context.getResources().getString(R.string.log_target_hit);
            case TARGET_COMPLETED:
                return context.getResources().getString(R.string.log_target_completed);
            case TARGET_TIMED_OUT:
                return context.getResources().getString(R.string.log_target_timed_out);
            case TARGET_FAILED:
                return context.getResources().getString(R.string.log_target_failed);
            case TARGET_CANCELED:
                return context.getResources().getString(R.string.log_target_canceled);
            case TARGET_SHORTED:
                return context.getResources().getString(R.string.log_target_shorted);
            case TARGET_UNSHORTED:
                return context.getResources().getString(R.string.log_target_short_cleared);
        }
        return "";
    }

    private String getZoneString(SimulationEventLogEntry eventLogEntry) {
        // A null zone, or a zone other than the four listed, gives an empty label.
        TargetZone targetZone = eventLogEntry.getZoneHit();
        if (targetZone != null) {
            switch (targetZone) {
                case ZONE_1:
                    return context.getResources().getString(R.string.log_zone_1);
                case ZONE_2:
                    return context.getResources().getString(R.string.log_zone_2);
                case ZONE_3:
                    return context.getResources().getString(R.string.log_zone_3);
                case ZONE_4:
                    return context.getResources().getString(R.string.log_zone_4);
            }
        }

        return "";
    }

    /**
     * Caches the five row TextViews once per inflated view. The row layout must contain all five
     * ids, or the fields are null.
     */
    class ViewHolder {
        final TextView tvTime;
        final TextView tvSplit;
        final TextView tvTarget;
        final TextView tvAction;
        final TextView tvZone;

        ViewHolder(View view) {
            tvTime = (TextView) view.findViewById(R.id.simLogTextViewTime);
            tvSplit = (TextView) view.findViewById(R.id.simLogTextViewSplit);
            tvTarget = (TextView) view.findViewById(R.id.simLogTextViewTarget);
            tvAction = (TextView) view.findViewById(R.id.simLogTextViewAction);
            tvZone = (TextView) view.findViewById(R.id.simLogTextViewZone);
        }
    }
}
