/*
 * Shows a simulation event log in a dialog with two layouts, chosen by the static isSingleView
 * flag: every entry from the list given to setEventLog, or one row per target in the foreground
 * simulation. The toggle in the title flips the flag, dismisses this dialog and shows a new
 * instance holding the same entries. Tapping a row in either layout runs EventLogFilter in the
 * background to collect that target's entries and recompute split times. The results go into
 * static fields of SingleTargetSimLogActivity, which is then started. The share button writes the
 * entries to a CSV file on the ThreadPool, then returns to the main dispatcher to offer the file
 * through a send chooser.
 */
package com.melvarix.controller.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.FormatUtils;
import com.melvarix.common.util.Func1;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.AtsControllerApplication;
import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.SimLogCompleteListAdapter;
import com.melvarix.controller.android.SingleTargetSimLogActivity;
import com.melvarix.controller.android.TargetsListAdapter;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.ObservedSimulation;
import com.melvarix.controller.model.SimulationEventLogEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A dialog for displaying the event log text.
 */
public class SimulationEventLogDialog extends DialogFragment {
    /**
     * Null until setEventLog is called; the share check, both list layouts, the CSV export and
     * EventLogFilter all read this list.
     */
    private List<SimulationEventLogEntry> eventLogEntries = null;
    /**
     * Set when an export starts and cleared on the main dispatcher after it ends, so share taps in
     * between are ignored.
     */
    private boolean csvExportInProgress = false;
    /**
     * Alias of the last tapped row, read by EventLogFilter on its background thread and passed to
     * the started activity as an extra.
     */
    private String selectedEntry = "";
    /**
     * Shown when a row is tapped and dismissed in EventLogFilter.onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so every instance shares it and it outlives dismissal; the next dialog opens in
     * whichever layout was chosen last.
     */
    private static boolean isSingleView;

    @Inject
    ControllerManager controllerManager;

    @Inject
    ThreadPool threadPool;

    @Inject
    Dispatcher mainDispatcher;

    /**
     * Injects itself from the application's object graph, so that graph must exist before any
     * instance is built, including one the framework recreates.
     */
    public SimulationEventLogDialog() {
        AtsControllerApplication myApplication = AtsControllerApplication.getInstance();
        myApplication.getObjectGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        View titleView = layoutInflater.inflate(R.layout.layout_simulation_log_title, null);
        TextView titleTextView = titleView.findViewById(R.id.simulation_log_title);
        if (isSingleView) {
            titleTextView.setText(getResources().getString(R.string.simulation_log_select_target));
        } else {
            titleTextView.setText(getResources().getString(R.string.simulation_event_log_dialog_header));
        }

        final ImageButton shareButton = titleView.findViewById(R.id.simulation_log_share_button);
        ToggleButton toggleButton = titleView.findViewById(R.id.singleLayoutToggle);
        // The checked state is set before the listener is attached, so restoring it does not fire
        // a layout swap.
        toggleButton.setChecked(isSingleView);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Both branches differ only in the flag value; the flag must be set before the new
                // instance is created because its onCreateDialog reads it to pick the title and
                // body.
                if (b) {
                    isSingleView = true;
                    dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    SimulationEventLogDialog simLogDialog = new SimulationEventLogDialog();
                    simLogDialog.setEventLog(eventLogEntries);
                    simLogDialog.show(ft, null);

                } else {
                    isSingleView = false;
                    dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    SimulationEventLogDialog simLogDialog = new SimulationEventLogDialog();
                    simLogDialog.setEventLog(eventLogEntries);
                    simLogDialog.show(ft, null);

                }
            }
        });

        // Sharing is offered only when there is at least one entry to export.
        if (eventLogEntries == null || eventLogEntries.size() == 0) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (csvExportInProgress) {
                        return;
                    }
                    // The default name is preselected so typing replaces it; ".csv" is appended
                    // later.
                    final EditText nameEditText = new EditText(getActivity());
                    nameEditText.setSingleLine(true);
                    nameEditText.setText("simulation_event_log");
                    nameEditText.selectAll();
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Enter event log file name")
                            .setView(nameEditText)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Set before the background step begins, so a second tap
                                    // during the export returns early.
                                    csvExportInProgress = true;
                                    // kick off an export to a background thread
                                    PromiseUtils.startOnDispatcher(threadPool).then(new Func1<AsyncResult<None>, Uri>() {
                                        @Override
                                        public Uri call(AsyncResult<None> voidAsyncResult) {
                                            try {
                                                // Files go in an "export" folder under the app's
                                                // files directory; a file with the same name is
                                                // overwritten by the FileOutputStream.
                                                File exportDir = new File(getActivity().getFilesDir(), "export");
                                                exportDir.mkdirs();
                                                File file = new File(exportDir, nameEditText.getText() + ".csv");
                                                // The stream is closed in finally, so the file
                                                // handle is released even if a write throws.
                                                PrintStream ps = new PrintStream(new FileOutputStream(file));
                                                try {
                                                // A header row from resources comes first, then one
                                                // row per entry with the columns time, split, alias,
                                                // action and zone.
                                                ps.println(getResources().getString(R.string.simulation_log_csv_export_header));
                                                for (SimulationEventLogEntry eventLogEntry : eventLogEntries) {
                                                    ps.append(getTimeString(eventLogEntry));
                                                    ps.append(',');
                                                    ps.append(getSplitString(eventLogEntry));
                                                    ps.append(',');
                                                    // Only the alias and the zone display name pass
                                                    // through csvField; the time, split, action and zone
                                                    // label strings are written unquoted.
                                                    ps.append(csvField(eventLogEntry.getTargetAlias()));
                                                    ps.append(',');
                                                    ps.append(getActionString(eventLogEntry));
                                                    ps.append(',');
                                                    // A non-empty zone display name takes priority;
                                                    // otherwise the localized label for the hit zone is
                                                    // used, which may be empty.
                                                    if (eventLogEntry.getZoneDisplayName() != null && !eventLogEntry.getZoneDisplayName().isEmpty()) {
                                                        ps.append(csvField(eventLogEntry.getZoneDisplayName()));
                                                        ps.println();
                                                    } else {
                                                        ps.append(getZoneString(eventLogEntry));
                                                        ps.println();
                                                    }
                                                }
                                                } finally {
                                                    ps.close();
                                                }
                                                // The authority must match a FileProvider declared
                                                // with that name, and the export folder must be
                                                // covered by its path configuration.
                                                return FileProvider.getUriForFile(getActivity(), "com.melvarix.controller.android.fileprovider", file);
                                            } catch (FileNotFoundException e) {
                                                // A file that cannot be opened gives a null Uri,
                                                // which the main-dispatcher step treats as "nothing
                                                // to share".
                                                return null;
                                            }
                                        }
                                        // go back on the main dispatcher to start activity
                                    }).thenOnDispatcher(mainDispatcher).then(new Action1<AsyncResult<Uri>>() {
                                        @Override
                                        public void call(AsyncResult<Uri> uriAsyncResult) {
                                            // The flag is cleared before the null check, so a
                                            // failed export still lets the user try again.
                                            csvExportInProgress = false;
                                            if (uriAsyncResult.getResult() == null) {
                                                return;
                                            }
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            // The content Uri goes in EXTRA_STREAM, and the MIME
                                            // type is looked up from the csv extension.
                                            sendIntent.putExtra(Intent.EXTRA_STREAM, uriAsyncResult.getResult());
                                            sendIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                                    "csv"));
                                            startActivity(Intent.createChooser(sendIntent, "Send to"));
                                        }
                                    });
                                }
                            })
                            .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel closes the name prompt without starting an export.
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });
        }

        return builder.setCustomTitle(titleView)
                .setView(createView(layoutInflater))
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is resized on every resume to 75% of screen width and 80% of screen height;
        // on a 1920x1080 display that is 1440x864.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        double screenWidth = displaymetrics.widthPixels;
        double screenHeight = displaymetrics.heightPixels; // adjust dialog width:

        Window window = getDialog().getWindow();
        window.setLayout((int) (screenWidth * 0.75), (int) (screenHeight * 0.80));
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Builds the dialog body for the current value of isSingleView, and wires row taps in both
     * layouts to start EventLogFilter.
     */
    private View createView(LayoutInflater inflater) {

        if (isSingleView) {
            // The aliases come from the workspace's foreground simulation, not from the log, so a
            // target with no log entries still gets a row and yields an empty filtered list.
            final List<String> aliasList = getListOfTargets();
            View view = inflater.inflate(R.layout.layout_simulation_targets_listview, null);

            ListView simLogTargetsList = view.findViewById(R.id.simulationLogTargetsListView);
            TargetsListAdapter targetsAdapter = new TargetsListAdapter(getActivity(), R.layout.simulation_log_target_row, aliasList);
            simLogTargetsList.setAdapter(targetsAdapter);
            simLogTargetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedEntry = aliasList.get(position);
                    // The cast requires the host activity to be a MainActivity.
                    progressDialog = ProgressDialog.show((MainActivity) getActivity(), getResources().getString(R.string.progress_dialog_header),
                            getResources().getString(R.string.progress_dialog_content) + " " + selectedEntry);
                    // A new task is created on each tap because an AsyncTask instance can run only
                    // once; doInBackground reads the selectedEntry field, not this argument.
                    new EventLogFilter().execute(selectedEntry);
                }
            });
            return view;

        } else {
            View view = inflater.inflate(R.layout.layout_simulation_log_listview, null);
            ListView simLog_listview = view.findViewById(R.id.simulationLogListView);
            // Row positions match indexes in eventLogEntries, which the click handler below relies
            // on.
            SimLogCompleteListAdapter simLog_adapter = new SimLogCompleteListAdapter(getActivity(), R.layout.layout_simulation_log_row, eventLogEntries);
            simLog_listview.setAdapter(simLog_adapter);

            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);

            // The minimum size is 420x300 dp, converted to pixels.
            view.setMinimumWidth(PixelUtil.convertDipToPixel(420.0f));
            view.setMinimumHeight(PixelUtil.convertDipToPixel(300.0f));

            simLog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedEntry = eventLogEntries.get(position).getTargetAlias();
                    progressDialog = ProgressDialog.show((MainActivity) getActivity(), getResources().getString(R.string.progress_dialog_header),
                            getResources().getString(R.string.progress_dialog_content) + " " + selectedEntry);
                    new EventLogFilter().execute(selectedEntry);
                }
            });
            return view;
        }
    }

    /**
     * Populate a list of the targets in the simulation
     */
    private List<String> getListOfTargets() {

        List<String> aliasList = new ArrayList<>();

        // One alias per target, in simulation order; the lift unit's display name is used when the
        // tag resolves, otherwise the raw tag, and duplicates are kept.
        for (ObservedSimulation.Target target : controllerManager.getWorkspace().getForegroundSimulation().getTargets()) {
            ObservedLiftUnit liftUnit = controllerManager.getWorkspace().getLiftUnitByTag(target.getLiftUnitTag());
            if (liftUnit != null) {
                aliasList.add(liftUnit.getDisplayName());
            } else {
                aliasList.add(target.getLiftUnitTag());
            }
        }

        return aliasList;
    }

    /**
     * Returns the value unchanged when it is null or has no comma, quote, CR or LF; otherwise
     * wraps it in quotes and doubles inner quotes, so Door "A", left becomes "Door ""A"", left". A
     * null passed to PrintStream.append is written as the text null.
     */
    private static String csvField(String value) {
        if (value == null || (value.indexOf(',') < 0 && value.indexOf('"') < 0
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String getTimeString(SimulationEventLogEntry eventLogEntry) {
        // Entry time formatted with the controller's simulation precision.
        return FormatUtils.formatTime(eventLogEntry.getTimeMs(), ControllerManager.SIMULATION_TIME_PRECISION_DECIMALS);
    }

    /**
     * Absent or zero splits give an empty cell; positive splits get a leading "+" (1500 ms gives
     * "+" plus the formatted time), and negative ones get no added prefix.
     */
    private static String getSplitString(SimulationEventLogEntry eventLogEntry) {
        if (!eventLogEntry.getSplitTimeMs().hasValue() || eventLogEntry.getSplitTimeMs().getValue() == 0) {
            return "";
        } else {
            String split = FormatUtils.formatTime(eventLogEntry.getSplitTimeMs().getValue(), ControllerManager.SIMULATION_TIME_PRECISION_DECIMALS);
            if (eventLogEntry.getSplitTimeMs().getValue() > 0) {
                split = "+" + split;
            }
            return split;
        }
    }

    private String getActionString(SimulationEventLogEntry eventLogEntry) {
        // Maps each action to its localized label; any other action gives an empty string.
        switch (eventLogEntry.getTargetAction()) {
            case TARGET_PRESENTED:
                return getResources().getString(R.string.log_target_presented);
            case TARGET_HIT:
                return getResources().getString(R.string.log_target_hit);
            case TARGET_COMPLETED:
                return getResources().getString(R.string.log_target_completed);
            case TARGET_TIMED_OUT:
                return getResources().getString(R.string.log_target_timed_out);
            case TARGET_FAILED:
                return getResources().getString(R.string.log_target_failed);
            case TARGET_CANCELED:
                return getResources().getString(R.string.log_target_canceled);
            case TARGET_SHORTED:
                return getResources().getString(R.string.log_target_shorted);
            case TARGET_UNSHORTED:
                return getResources().getString(R.string.log_target_short_cleared);

            default:
                return "";
        }
    }

    private String getZoneString(SimulationEventLogEntry log_entry) {
        // A null zone, or one other than ZONE_1 to ZONE_4, gives an empty string.
        TargetZone zoneHit = log_entry.getZoneHit();
        if (zoneHit != null) {
            switch (zoneHit) {
                case ZONE_1:
                    return getResources().getString(R.string.log_zone_1);
                case ZONE_2:
                    return getResources().getString(R.string.log_zone_2);
                case ZONE_3:
                    return getResources().getString(R.string.log_zone_3);
                case ZONE_4:
                    return getResources().getString(R.string.log_zone_4);
            }
        }
        return "";
    }

    /**
     * Stores the list reference as given; it must be set before the dialog is shown, since
     * onCreateDialog reads it.
     */
    public void setEventLog(List<SimulationEventLogEntry> eventLogEntries) {
        this.eventLogEntries = eventLogEntries;
    }

    /**
     * Runs the filter off the UI thread and then, in onPostExecute on the UI thread, hands the
     * results to SingleTargetSimLogActivity and starts it.
     */
    private class EventLogFilter extends AsyncTask<String, String, List<SimulationEventLogEntry>> {

        /**
         * Results build up in fields of the task instance and are read in onPostExecute rather
         * than taken from its parameter.
         */
        List<SimulationEventLogEntry> tmpList = new ArrayList<>();
        List<Long> newSplitTimes = new ArrayList<>();
        int totalCompletions = 0;
        int totalPresentations = 0;

        @Override
        protected List<SimulationEventLogEntry> doInBackground(String... arg0) {

            // Starting at zero makes the first split equal the first matching entry's absolute
            // time; entries at 2000, 5500 and 9000 ms give splits of 2000, 3500 and 3500.
            long lastEntryTimeMs = 0;

            // Aliases are compared case-insensitively, and an entry with a null alias never
            // matches.
            for (int i = 0; i < eventLogEntries.size(); i++) {
                //check for same alias as the entry that was selected
                if (selectedEntry.equalsIgnoreCase(eventLogEntries.get(i).getTargetAlias())) {

                    //save off a list of the selected target entries
                    tmpList.add(eventLogEntries.get(i));

                    // Only presentations and completions are counted; every matching entry is
                    // still kept and gets a split.
                    switch (eventLogEntries.get(i).getTargetAction()) {
                        case TARGET_PRESENTED:
                            totalPresentations++;
                            break;
                        case TARGET_COMPLETED:
                            totalCompletions++;
                            break;
                    }

                    long entryTimeMs = eventLogEntries.get(i).getTimeMs();
                    long newSplitTime = entryTimeMs - lastEntryTimeMs;
                    lastEntryTimeMs = entryTimeMs;
                    //create new split times based off of time between the same target events
                    newSplitTimes.add(newSplitTime);
                }
            }
            return tmpList;
        }

        @Override
        protected void onPostExecute(final List<SimulationEventLogEntry> resultList) {
            super.onPostExecute(resultList);

            // The progress dialog is dismissed before the activity is started.
            progressDialog.dismiss();

            //pass off the list of filtered entries from the log
            SingleTargetSimLogActivity.filteredLogEntries = tmpList;
            // The filtered entries and splits reach the activity through static fields, which must
            // be set before startActivity; each run replaces them.
            SingleTargetSimLogActivity.newSplitTimes = newSplitTimes;

            // The counts and the selected alias travel as intent extras under these keys.
            Intent stsl = new Intent((MainActivity) getActivity(), SingleTargetSimLogActivity.class);
            stsl.putExtra("SelectedEntry", selectedEntry);
            stsl.putExtra("TotalCompletions", totalCompletions);
            stsl.putExtra("TotalPresentations", totalPresentations);
            startActivity(stsl);
        }
    }
}
