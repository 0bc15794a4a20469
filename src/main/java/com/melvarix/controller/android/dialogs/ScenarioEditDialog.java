/*
 * Shows a dialog that edits the workspace's active scenario in place: each switch, number field
 * and the type spinner writes straight to that WorkspaceScenario through its setters. onCreate
 * injects ControllerManager and fetches the scenario, and onCreateView finds the rows, fills the
 * controls from current values and attaches listeners. It then runs updateRowVisibilities, which
 * hides rows that do not apply. Switches apply on each toggle and rerun the visibility pass, while
 * text fields commit only when they lose focus and then rewrite themselves from the stored value.
 * onDestroyView clears focus first so that a field still being edited commits.
 */
package com.melvarix.controller.android.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.melvarix.common.domain.ScenarioType;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.DaggerApplication;
import com.melvarix.controller.model.WorkspaceScenario;

import java.math.BigDecimal;

import javax.inject.Inject;

public class ScenarioEditDialog extends DialogFragment {

    /**
     * Set by the inject call in onCreate and null before it, so nothing may read it earlier.
     */
    @Inject
    ControllerManager controllerManager;

    /**
     * Taken in onCreate; every listener reads and writes this object, so each change reaches it as
     * soon as a listener fires.
     */
    private WorkspaceScenario workspaceScenario;

    /**
     * These row containers are assigned in onCreateView and shown or hidden only by
     * updateRowVisibilities, so they are null before onCreateView runs.
     */
    private View finiteTargetDowntimeRow;
    private View minimumTargetDowntimeRow;
    private View maximumTargetDowntimeRow;
    private View scenarioTypeRow;

    private View finiteSimultaneousTargetsRow;
    private View simultaneousTargetsRow;
    private View totalTargetPresentationsRow;
    private View delayStartRow;

    private View scenarioTimeDefinitionRow;
    private View finiteTotalTargetPresentationsRow;
    private View finiteScenarioTimeRow;

    /**
     * Derives every row's visibility from the scenario's current flags, so it must run after
     * onCreateView has assigned all the row fields. Manual mode hides every automatic-run row, and
     * each value row appears only when its matching "finite" switch is also on. For example, with
     * manual mode off and finite downtime on, the minimum and maximum downtime rows are visible.
     * The delayed-start row ignores manual mode.
     */
    private void updateRowVisibilities() {
        finiteTargetDowntimeRow.setVisibility(!workspaceScenario.isManualMode() ? View.VISIBLE : View.GONE);
        minimumTargetDowntimeRow.setVisibility(!workspaceScenario.isManualMode() && workspaceScenario.isFiniteTargetDowntime() ? View.VISIBLE : View.GONE);
        maximumTargetDowntimeRow.setVisibility(!workspaceScenario.isManualMode() && workspaceScenario.isFiniteTargetDowntime() ? View.VISIBLE : View.GONE);

        finiteTotalTargetPresentationsRow.setVisibility(!workspaceScenario.isManualMode() ? View.VISIBLE : View.GONE);
        totalTargetPresentationsRow.setVisibility(!workspaceScenario.isManualMode() && workspaceScenario.isFiniteTargetPresentations() ? View.VISIBLE : View.GONE);

        finiteScenarioTimeRow.setVisibility(!workspaceScenario.isManualMode() ? View.VISIBLE : View.GONE);
        scenarioTimeDefinitionRow.setVisibility(!workspaceScenario.isManualMode() && workspaceScenario.isFiniteScenarioTimeout() ? View.VISIBLE : View.GONE);

        delayStartRow.setVisibility(workspaceScenario.isDelayedStart() ? View.VISIBLE : View.GONE);

        // Under local control, the concurrency and scenario-type rows stay hidden whatever the
        // manual-mode and finite flags say.
        if(controllerManager.getAppProperties().getLocalControl()) {
            finiteSimultaneousTargetsRow.setVisibility(View.GONE);
            simultaneousTargetsRow.setVisibility(View.GONE);
            scenarioTypeRow.setVisibility(View.GONE);
        } else {
            finiteSimultaneousTargetsRow.setVisibility(!workspaceScenario.isManualMode() ? View.VISIBLE : View.GONE);
            simultaneousTargetsRow.setVisibility(!workspaceScenario.isManualMode() && workspaceScenario.isFiniteConcurrentTargets() ? View.VISIBLE : View.GONE);
            scenarioTypeRow.setVisibility(!workspaceScenario.isManualMode() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come before the next line, which dereferences controllerManager.
        DaggerApplication.getInstance().getObjectGraph().inject(this);

        workspaceScenario = controllerManager.getWorkspace().getActiveScenario();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_edit_scenario, container, false);

        getDialog().getWindow().setTitle(getResources().getString(R.string.scenario_parameters_dialog_header));
        // Resizing the window when the keyboard opens keeps the lower number fields reachable
        // while typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        finiteTargetDowntimeRow = view.findViewById(R.id.finite_target_downtime_row);
        minimumTargetDowntimeRow = view.findViewById(R.id.minimum_target_downtime_row);
        maximumTargetDowntimeRow = view.findViewById(R.id.maximum_target_downtime_row);

        finiteTotalTargetPresentationsRow = view.findViewById(R.id.finite_total_target_presentations_row);
        totalTargetPresentationsRow = view.findViewById(R.id.total_target_presentations_row);
        finiteScenarioTimeRow = view.findViewById(R.id.finite_scenario_time_row);
        scenarioTimeDefinitionRow = view.findViewById(R.id.scenario_time_definition_row);

        finiteSimultaneousTargetsRow = view.findViewById(R.id.finite_simultaneous_targets_row);
        simultaneousTargetsRow = view.findViewById(R.id.simultaneous_targets_row);
        scenarioTypeRow = view.findViewById(R.id.scenario_type_row);
        delayStartRow = view.findViewById(R.id.delay_at_start_row);

        Switch manualModeSwitch = (Switch) view.findViewById(R.id.manual_mode);
        // The checked state is set before the listener is attached, so filling in the initial
        // value does not call the setter or the visibility pass.
        manualModeSwitch.setChecked(workspaceScenario.isManualMode());
        manualModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workspaceScenario.setManualMode(isChecked);
                updateRowVisibilities();
            }
        });

        Switch finiteTotalPresentationsSwitch = (Switch) view.findViewById(R.id.finite_total_target_presentations);
        finiteTotalPresentationsSwitch.setChecked(workspaceScenario.isFiniteTargetPresentations());
        finiteTotalPresentationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workspaceScenario.setFiniteTargetPresentations(isChecked);
                updateRowVisibilities();
            }
        });

        final EditText totalPresentations = (EditText) view.findViewById(R.id.total_target_presentations_edit);
        // Like every number field here, this one commits only when focus leaves it, not on each
        // keystroke.
        totalPresentations.setText(Integer.toString(workspaceScenario.getTotalTargetPresentations()));
        totalPresentations.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // parseInt does not trim, so empty text, " 5" or "abc" throws and leaves
                        // the stored count unchanged.
                        workspaceScenario.setTotalTargetPresentations(Integer.parseInt(totalPresentations.getText().toString()));
                    } catch (NumberFormatException exception) {
                        // Just ignore
                    }
                    // Rewriting from the stored value shows what was actually kept; after bad
                    // input the field returns to the previous number.
                    totalPresentations.setText(Integer.toString(workspaceScenario.getTotalTargetPresentations()));
                }
            }
        });

        Switch finiteTimeSwitch = (Switch) view.findViewById(R.id.finite_scenario_time);
        finiteTimeSwitch.setChecked(workspaceScenario.isFiniteScenarioTimeout());
        finiteTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workspaceScenario.setFiniteScenarioTimeout(isChecked);
                updateRowVisibilities();
            }
        });

        final EditText scenarioTimeout = (EditText) view.findViewById(R.id.scenario_timeout_edit);
        // Stored milliseconds are shown as seconds; for example, 1500 is displayed as "1.5" and
        // 1000 as "1.0".
        scenarioTimeout.setText(Double.toString(workspaceScenario.getScenarioTimeoutMillis() / 1000.0));
        scenarioTimeout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Seconds are converted to milliseconds, and any fraction of a millisecond is
                        // truncated toward zero. For example, "1.5" becomes 1500 and "1.0005" becomes 1000.
                        workspaceScenario.setScenarioTimeoutMillis(new BigDecimal(scenarioTimeout.getText().toString().trim()).movePointRight(3).intValue());
                    } catch (NumberFormatException exception) {
                        // Just ignore
                    }
                    // After either a good or a rejected entry, the field shows the stored timeout
                    // in seconds again.
                    scenarioTimeout.setText(Double.toString(workspaceScenario.getScenarioTimeoutMillis() / 1000.0));
                }
            }
        });

        Switch finiteConcurrentSwitch = (Switch) view.findViewById(R.id.finite_simultaneous_targets);
        finiteConcurrentSwitch.setChecked(workspaceScenario.isFiniteConcurrentTargets());
        finiteConcurrentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workspaceScenario.setFiniteConcurrentTargets(isChecked);
                updateRowVisibilities();
            }
        });

        final EditText concurrentPresentations = (EditText) view.findViewById(R.id.simultaneous_targets_edit);
        // Same focus-loss commit and rewrite pattern as the total presentations field, applied to
        // the concurrent target count.
        concurrentPresentations.setText(Integer.toString(workspaceScenario.getConcurrentPresentedTargets()));
        concurrentPresentations.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        workspaceScenario.setConcurrentPresentedTargets(Integer.parseInt(concurrentPresentations.getText().toString()));
                    } catch (NumberFormatException exception) {
                        // Just ignore
                    }
                    concurrentPresentations.setText(Integer.toString(workspaceScenario.getConcurrentPresentedTargets()));
                }
            }
        });

        Switch finiteDowntimeSwitch = (Switch) view.findViewById(R.id.finite_target_downtime);
        finiteDowntimeSwitch.setChecked(workspaceScenario.isFiniteTargetDowntime());
        finiteDowntimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workspaceScenario.setFiniteTargetDowntime(isChecked);
                updateRowVisibilities();
            }
        });

        final EditText minimumTargetDowntime = (EditText) view.findViewById(R.id.minimum_downtime_edit);
        final EditText maximumTargetDowntime = (EditText) view.findViewById(R.id.maximum_downtime_edit);

        // Both downtime fields are filled before either listener is attached, because each
        // listener may rewrite the other field.
        minimumTargetDowntime.setText(Double.toString(workspaceScenario.getMinimumTargetDowntime() / 1000.0));
        maximumTargetDowntime.setText(Double.toString(workspaceScenario.getMaximumTargetDowntime() / 1000.0));

        minimumTargetDowntime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    try {
                        // Uses the same seconds-to-milliseconds truncation as the scenario
                        // timeout; empty or non-numeric text throws and keeps the old minimum.
                        workspaceScenario.setMinimumTargetDowntime(new BigDecimal(minimumTargetDowntime.getText().toString().trim()).movePointRight(3).intValue());
                    } catch (NumberFormatException exception) {
                        // Just ignore
                    }
                    minimumTargetDowntime.setText(Double.toString(workspaceScenario.getMinimumTargetDowntime() / 1000.0));

                    // Keeps the minimum no greater than the maximum by raising the maximum. For
                    // example, with the maximum at 2000 and "3" entered as the minimum, both
                    // become 3000 and the maximum field shows "3.0".
                    if(workspaceScenario.getMinimumTargetDowntime() > workspaceScenario.getMaximumTargetDowntime()) {
                        workspaceScenario.setMaximumTargetDowntime(workspaceScenario.getMinimumTargetDowntime());
                        maximumTargetDowntime.setText(Double.toString(workspaceScenario.getMaximumTargetDowntime() / 1000.0));
                    }
                }
            }
        });

        maximumTargetDowntime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    try {
                        // Same conversion as the minimum field; rejected text leaves the stored
                        // maximum as it was.
                        workspaceScenario.setMaximumTargetDowntime(new BigDecimal(maximumTargetDowntime.getText().toString().trim()).movePointRight(3).intValue());
                    } catch (NumberFormatException exception) {
                        // Just ignore
                    }
                    maximumTargetDowntime.setText(Double.toString(workspaceScenario.getMaximumTargetDowntime() / 1000.0));

                    // Mirrors the minimum check by lowering the minimum instead. For example, with
                    // the minimum at 3000 and "1" entered as the maximum, both become 1000.
                    if(workspaceScenario.getMaximumTargetDowntime() < workspaceScenario.getMinimumTargetDowntime()) {
                        workspaceScenario.setMinimumTargetDowntime(workspaceScenario.getMaximumTargetDowntime());
                        minimumTargetDowntime.setText(Double.toString(workspaceScenario.getMinimumTargetDowntime() / 1000.0));
                    }
                }
            }
        });

        Switch delayStartSwitch = (Switch) view.findViewById(R.id.finite_delay_at_start);
        delayStartSwitch.setChecked(workspaceScenario.isDelayedStart());
        delayStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workspaceScenario.setDelayedStart(isChecked);
                updateRowVisibilities();
            }
        });

        final EditText delayStartTimeout = (EditText) view.findViewById(R.id.delay_at_start_edit);
        // The start delay is shown and entered in seconds like the other time fields, and is
        // stored in milliseconds.
        delayStartTimeout.setText(Double.toString(workspaceScenario.getDelayedStartTimeoutMillis() / 1000.0));
        delayStartTimeout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        // Text with more than three decimal places loses the extra digits, so
                        // "0.2509" is stored as 250.
                        workspaceScenario.setDelayedStartTimeoutMillis(new BigDecimal(delayStartTimeout.getText().toString().trim()).movePointRight(3).intValue());
                    } catch (NumberFormatException exception) {
                        // Just ignore
                    }
                    delayStartTimeout.setText(Double.toString(workspaceScenario.getDelayedStartTimeoutMillis() / 1000.0));
                }
            }
        });

        final Spinner spinner = (Spinner) view.findViewById(R.id.scenario_type_spinner);
        // The list position doubles as the ScenarioType id in both directions, so these labels
        // must stay in the order that ScenarioType ids use.
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                new String[]{getResources().getString(R.string.scenario_type_ordered),
                        getResources().getString(R.string.scenario_type_random),
                        getResources().getString(R.string.scenario_type_shuffle)}));
        // Selecting before attaching the listener keeps the initial fill from counting as a user
        // change.
        spinner.setSelection(workspaceScenario.getScenarioType().getId());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This may also fire when the spinner first lays out with the current selection,
                // which just stores the same type again.
                workspaceScenario.setScenarioType(ScenarioType.fromId(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The initial pass runs only once every row field has been assigned above.
        updateRowVisibilities();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing focus before teardown makes the focused field's listener run with hasFocus
        // false, so text typed but not yet committed is still written to the scenario.
        getView().clearFocus();
        super.onDestroyView();
    }
}
