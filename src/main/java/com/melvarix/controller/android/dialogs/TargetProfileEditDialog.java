/*
 * A dialog that edits the custom target profile of one scenario target in the active scenario. It
 * edits a timeout (shown in seconds), a fall-time flag and an external trigger style. onCreate
 * injects the ControllerManager and resolves the profile from the target id in the arguments.
 * onCreateView wires each widget so that changes are written straight into that profile object.
 * onDestroyView clears focus so that a pending timeout edit is committed before the view goes
 * away.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.melvarix.common.domain.ExternalTriggerStyle;
import com.melvarix.common.domain.TargetProfile;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.DaggerApplication;

import java.math.BigDecimal;

import javax.inject.Inject;

/**
 * Dialog for editing target profile
 */
public class TargetProfileEditDialog extends DialogFragment {
    /**
     * Argument key for the scenario target id; callers must put a long under it before the dialog
     * is shown.
     */
    public static final String BUNDLE_KEY_SCENARIO_TARGET_ID = "ScenarioTargetId";

    @Inject
    ControllerManager controllerManager;

    /**
     * Shared, live model object; every listener below mutates it directly rather than a copy.
     */
    private TargetProfile targetProfile;
    private View timeoutRow;
    private View fallTimeRow;
    private EditText timeoutValue;
    private CheckBox fallTimeValue;
    private Switch useTimeout;
    private Spinner triggerStyleValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        final long scenarioTargetId = bundle.getLong(BUNDLE_KEY_SCENARIO_TARGET_ID);
        // Injection has to happen before the next statement, which dereferences controllerManager.
        DaggerApplication.getInstance().getObjectGraph().inject(this);
        targetProfile = controllerManager.getWorkspace().getActiveScenario().getScenarioTarget(scenarioTargetId)
                .getCustomTargetProfile().getProfile();
    }

    private void copyTimeoutValueFromModelToInterface() {
        // Converts milliseconds to seconds for display, for example 2500 becomes "2.5".
        timeoutValue.setText(Double.toString((double) targetProfile.getTimeoutMilliseconds() / 1000.0));
    }

    private void copyTimeoutValueFromInterfaceToModel() {
        try {
            final String text = timeoutValue.getText().toString();
            final double timeout = Double.parseDouble(text);
            // BigDecimal avoids binary rounding when scaling seconds to milliseconds: "2.5"
            // becomes 2.5, then 2500. Fractions below a millisecond are truncated by intValue.
            targetProfile.setTimeoutMilliseconds(BigDecimal.valueOf(timeout).movePointRight(3).intValue());
        } catch (final NumberFormatException e) {
            // ignore
        }
        // Always rewrites the field from the model, so unparsable text such as "abc" is replaced
        // by the last valid timeout.
        copyTimeoutValueFromModelToInterface();
    }

    private void copyFallTimeValueFromModelToInterface() {
        fallTimeValue.setChecked(targetProfile.getFallTime());
    }

    private void copyFallTimeValueFromInterfaceToModel() {
        targetProfile.setFallTime(fallTimeValue.isChecked());
        // Mirrors the model back to the checkbox to keep the two consistent.
        copyFallTimeValueFromModelToInterface();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_edit_target_profile, container, false);
        getDialog().getWindow().setTitle(getResources().getString(R.string.target_profile_parameters_dialog_header));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        timeoutRow = v.findViewById(R.id.target_profile_timeout_definition_row);
        fallTimeRow = v.findViewById(R.id.target_profile_fall_time_definition_row);
        useTimeout = (Switch) v.findViewById(R.id.finite_target_profile_time);
        timeoutValue = (EditText) v.findViewById(R.id.target_profile_timeout_edit);
        fallTimeValue = (CheckBox) v.findViewById(R.id.target_profile_fall_time_edit);
        triggerStyleValue = (Spinner) v.findViewById(R.id.target_profile_trigger_style_edit);

        // A negative timeout counts as "no timeout", so the switch starts unchecked.
        useTimeout.setChecked(targetProfile.getTimeoutMilliseconds() >= 0);

        timeoutRow.setVisibility(useTimeout.isChecked() ? View.VISIBLE : View.GONE);
        fallTimeRow.setVisibility(useTimeout.isChecked() ? View.VISIBLE : View.GONE);

        if (targetProfile.getTimeoutMilliseconds() < 0) {
            // Shows a default of 5 seconds and an unchecked fall time without touching the model;
            // the model only takes these values if the user turns the switch on.
            timeoutValue.setText(Double.toString(5.0));
            fallTimeValue.setChecked(false);
        } else {
            copyTimeoutValueFromModelToInterface();
            copyFallTimeValueFromModelToInterface();
        }

        // F_TYPE and E_TYPE profiles never show the fall-time row, whatever the switch state.
        if (targetProfile.getType() == TargetStyle.F_TYPE || targetProfile.getType() == TargetStyle.E_TYPE) {
            fallTimeRow.setVisibility(View.GONE);
        }

        useTimeout.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        if (isChecked) {
                            // Turning the switch on commits whatever is currently displayed,
                            // either the 5-second default or the last value, plus the fall-time
                            // box.
                            copyTimeoutValueFromInterfaceToModel();
                            copyFallTimeValueFromInterfaceToModel();
                        } else {
                            // Turning it off resets both fields in the model, while the widgets
                            // keep their text for a later switch-on.
                            targetProfile.setTimeoutMilliseconds(TargetProfile.INFINITY);
                            targetProfile.setFallTime(false);
                        }

                        timeoutRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                        // Repeats the type check from above so that toggling cannot reveal the
                        // fall-time row for F_TYPE or E_TYPE.
                        if (targetProfile.getType() != TargetStyle.F_TYPE &&
                                targetProfile.getType() != TargetStyle.E_TYPE) {
                            fallTimeRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }
                });

        timeoutValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The timeout is committed only on focus loss and only while the switch is on;
                // typing alone does not update the model.
                if (!b) {
                    if (useTimeout.isChecked()) {
                        copyTimeoutValueFromInterfaceToModel();
                    }
                }
            }
        });

        fallTimeValue.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        copyFallTimeValueFromInterfaceToModel();
                    }
                });

        // The list order defines the spinner positions used both when setting the initial
        // selection and in the selection listener: 0 unused, 1 when off, 2 when on.
        final ArrayAdapter<String> triggerStyleAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                new String[]{getResources().getString(R.string.external_trigger_unused),
                        getResources().getString(R.string.external_trigger_when_off),
                        getResources().getString(R.string.external_trigger_when_on),});


        triggerStyleValue.setAdapter(triggerStyleAdapter);

        switch (targetProfile.getTriggerStyle()) {
            case OFF:
                triggerStyleValue.setSelection(1);
                break;
            case ON:
                triggerStyleValue.setSelection(2);
                break;
            default:
                // UNUSED and any other trigger style show as position 0.
                triggerStyleValue.setSelection(0);
        }

        triggerStyleValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the position back to the enum in the same order as the adapter list.
                switch (position) {
                    case 0:
                        targetProfile.setTriggerStyle(ExternalTriggerStyle.UNUSED);
                        break;
                    case 1:
                        targetProfile.setTriggerStyle(ExternalTriggerStyle.OFF);
                        break;
                    case 2:
                        targetProfile.setTriggerStyle(ExternalTriggerStyle.ON);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing focus on the root passes focus loss to the focused child, which fires the
        // timeout field's listener. That listener saves unsaved text, and it must run before the
        // view is torn down.
        final View focused = getView();
        if (focused != null) {
            focused.clearFocus();
        }
        super.onDestroyView();
    }

}
