/*
 * A dialog that lets the user choose the target style of one scenario target. It shows one radio
 * button per selectable style and a drawable preview. It observes the scenario target and its
 * bound lift unit, and redraws whenever the profile, the binding or the unit's technology type
 * changes. Only styles compatible with the bound unit's technology are visible. A click asks the
 * target to change style, and the checked state then follows the model through refreshView.
 */
package com.melvarix.controller.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvarix.common.domain.TargetStyle;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.StringConversion;
import com.melvarix.controller.android.core.DaggerApplication;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.WorkspaceScenarioTarget;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The class represents Dialog for Selection TargetStyle.
 */
public class TargetStyleDialog extends DialogFragment {

    /**
     * Re-registered on each newly bound lift unit by setBoundLiftUnit, so that technology changes
     * refresh button visibility.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final ObservedLiftUnit.Observer liftUnitModelObserver = new ObservedLiftUnit.BaseObserver() {
        @Override
        public void onTargetTechnologyTypeChanged(ObservedLiftUnit liftUnit) {
            refreshView();
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private final WorkspaceScenarioTarget.Observer scenarioTargetObserver = new WorkspaceScenarioTarget.BaseObserver() {
        @Override
        public void onTargetProfileChanged(final WorkspaceScenarioTarget target) {
            refreshView();
        }

        @Override
        public void onBoundLiftUnitChanged(final WorkspaceScenarioTarget target) {
            // Moves the lift-unit observer to the new unit before redrawing, so compatibility is
            // checked against the right unit.
            setBoundLiftUnit(target.getBoundLiftUnit());
            refreshView();
        }

        @Override
        public void onBoundLiftUnitDisconnected(final WorkspaceScenarioTarget target) {
            // With no bound unit, refreshView shows every selectable style.
            setBoundLiftUnit(null);
            refreshView();
        }
    };

    @Inject
    ControllerManager controllerManager;

    private static final String ARG_SCENARIO_TARGET_ID = "argScenarioTargetID";

    /**
     * Stays 0 if the fragment was created without arguments.
     */
    private long scenarioTargetId;

    private RadioGroup targetStyleRadioGroup = null;
    private ImageView targetDrawableImageView = null;
    private WorkspaceScenarioTarget workspaceScenarioTarget;
    /**
     * Filled once in createView; refreshView iterates it to set visibility and the checked state.
     */
    private final Map<TargetStyle, RadioButton> targetStyleRadioButtonMap = new HashMap<>();
    private ObservedLiftUnit boundLiftUnit;
    private com.melvarix.controller.android.drawables.TargetDrawable targetDrawable;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of TargetStyleDialog.
     */
    public static TargetStyleDialog newInstance(final long scenarioTargetId) {
        // Passes the id through the argument bundle.
        final TargetStyleDialog fragment = new TargetStyleDialog();
        // Supply ID as an arguments.
        final Bundle args = new Bundle();
        args.putLong(ARG_SCENARIO_TARGET_ID, scenarioTargetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injects before onCreateDialog, which uses controllerManager through createView.
        DaggerApplication.getInstance().getObjectGraph().inject(this);

        if (getArguments() != null) {
            scenarioTargetId = getArguments().getLong(ARG_SCENARIO_TARGET_ID);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(getResources().getString(R.string.target_style_dialog_title));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        // The view is built here, so observers are registered when the dialog is created and
        // removed in onDestroyView.
        return builder.setView(createView(inflater)).create();
    }

    private View createView(final LayoutInflater inflater) {
        workspaceScenarioTarget = controllerManager.getWorkspace().getActiveScenario().getScenarioTarget(scenarioTargetId);
        if (workspaceScenarioTarget == null) {
            // Fails fast if the id does not resolve in the active scenario, since every later step
            // needs the target.
            throw new RuntimeException("Workspace Scenario Target is undefined");
        }

        // Registered before the binding is read, so the observer can react to later binding
        // changes.
        workspaceScenarioTarget.addObserver(scenarioTargetObserver);
        setBoundLiftUnit(workspaceScenarioTarget.getBoundLiftUnit());

        final View view = inflater.inflate(R.layout.layout_target_style_dialog, null);

        targetDrawable = new com.melvarix.controller.android.drawables.TargetDrawable(getActivity());
        targetStyleRadioGroup = (RadioGroup) view.findViewById(R.id.targetStyleRadioGroup);
        targetDrawableImageView = (ImageView) view.findViewById(R.id.targetStylePreviewImageView);
        targetDrawableImageView.setImageDrawable(targetDrawable);

        for (final TargetStyle targetStyle : TargetStyle.getSelectableTargetStyles()) {
            final RadioButton targetStyleRadioButton = new RadioButton(getActivity());
            targetStyleRadioButton.setText(StringConversion.getEnumString(getActivity(), targetStyle));
            // The style's identity doubles as the view id, letting the click handler recover the
            // style with getByIdentity.
            targetStyleRadioButton.setId(targetStyle.getIdentity());
            // Starts hidden; refreshView at the end decides visibility from the bound unit.
            targetStyleRadioButton.setVisibility(View.GONE);
            targetStyleRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final TargetStyle targetStyle = TargetStyle.getByIdentity(v.getId());
                    // Only requests the change; the radio state is updated by refreshView, which
                    // the scenario target observer runs when the target profile changes.
                    workspaceScenarioTarget.requestTargetStyle(targetStyle);
                }
            });
            targetStyleRadioGroup.addView(targetStyleRadioButton);
            targetStyleRadioButtonMap.put(targetStyle, targetStyleRadioButton);
        }

        refreshView();
        return view;
    }

    /**
     * Detaches from the previous unit before attaching to the new one, so at most one unit calls
     * back into this dialog.
     */
    private void setBoundLiftUnit(final ObservedLiftUnit liftUnit) {
        if (boundLiftUnit != null) {
            boundLiftUnit.removeObserver(liftUnitModelObserver);
        }
        boundLiftUnit = liftUnit;
        if (boundLiftUnit != null) {
            boundLiftUnit.addObserver(liftUnitModelObserver);
        }
    }

    private void refreshView() {
        for (final Map.Entry<TargetStyle, RadioButton> entry : targetStyleRadioButtonMap.entrySet()) {
            // With no bound unit, every style is shown; otherwise only those compatible with the
            // unit's technology type are shown.
            if (boundLiftUnit == null || boundLiftUnit.getTargetTechnologyType().isTargetStyleCompatible(entry.getKey())) {
                entry.getValue().setVisibility(View.VISIBLE);
            } else {
                entry.getValue().setVisibility(View.GONE);
            }
            // Checks exactly the button matching the profile's current style and unchecks all
            // others.
            entry.getValue().setChecked(entry.getKey() == workspaceScenarioTarget.getTargetProfile().getTargetStyle());
        }
        targetDrawable.setTargetStyleType(workspaceScenarioTarget.getTargetProfile().getTargetStyle());
    }

    @Override
    public void onDestroyView() {
        // Removes both observers so that model changes no longer call refreshView on a destroyed
        // view.
        super.onDestroyView();
        if (boundLiftUnit != null) {
            boundLiftUnit.removeObserver(liftUnitModelObserver);
        }
        if (workspaceScenarioTarget != null) {
            workspaceScenarioTarget.removeObserver(scenarioTargetObserver);
        }
    }
}
