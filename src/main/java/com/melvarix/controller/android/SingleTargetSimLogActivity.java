/*
 * Activity that shows the log for one selected target. The target alias and the completion and
 * presentation totals come from intent extras. The rows come from the static lists
 * filteredLogEntries and newSplitTimes, which must be filled before the activity starts, because
 * onCreate reads them once and passes them to SingleTargetLogAdapter.
 */
package com.melvarix.controller.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarix.controller.model.SimulationEventLogEntry;

import java.util.ArrayList;
import java.util.List;

public class SingleTargetSimLogActivity extends Activity {
    /**
     * Shared static state with newSplitTimes. The two lists are paired by index, and the same list
     * objects are handed to the adapter rather than copies.
     */
    public static List<SimulationEventLogEntry> filteredLogEntries = new ArrayList<>();
    public static List<Long> newSplitTimes = new ArrayList<>();
    private int totalCompletions;
    private int totalPresentations;
    private String selectedEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing alias extra leaves the title null, and missing totals default to 0.
        selectedEntry = getIntent().getStringExtra("SelectedEntry");
        totalCompletions = getIntent().getIntExtra("TotalCompletions", 0);
        totalPresentations = getIntent().getIntExtra("TotalPresentations", 0);

        setContentView(R.layout.layout_activity_single_target);

        final TextView textViewTargetAlias = (TextView) findViewById(R.id.tvTargetAlias);
        final ListView listViewSingleTargetLog = (ListView) findViewById(R.id.lvSingleTargetLog);
        final TextView textViewTotalCompletions = (TextView) findViewById(R.id.tvTotalCompletions);
        final TextView textViewTotalPresentations = (TextView) findViewById(R.id.tvTotalPresentations);

        textViewTotalCompletions.setText(getResources().getString(R.string.target_log_subfield_completions) + " " + totalCompletions );
        textViewTotalPresentations.setText(getResources().getString(R.string.target_log_subfield_presentations) + " " + totalPresentations );
        textViewTargetAlias.setText(selectedEntry);
        // The application context is passed, so the adapter's string lookups use application
        // resources rather than this activity's.
        listViewSingleTargetLog.setAdapter(new SingleTargetLogAdapter(getApplicationContext(),R.layout.layout_simulation_log_row, filteredLogEntries, newSplitTimes));
    }
}
