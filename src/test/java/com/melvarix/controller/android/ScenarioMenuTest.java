/*
 * Drives the scenario options menu through AppDriver on a landscape tablet configuration. The
 * first test makes a scenario with one target and saves it under blank, taken and new names. It
 * then edits the scenario's limits, opens it, restarts, deletes it and checks that its database
 * row is gone. The second test turns on local control in the settings dialog and follows the
 * single target's bound serial across a restart. The helpers menu, save and open click items and
 * then wait with app.settle or app.until before reading the active scenario through scenario().
 */
package com.melvarix.controller.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.controller.android.dialogs.AppSettingsDialog;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.WorkspaceScenario;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ScenarioMenuTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own AppDriver and
     * launches its own activity.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void scenariosAreMadeSavedOpenedEditedAndDeletedFromTheMenu() {
        app.launch();
        // Pressing the new-target button and dropping at the field centre gives "Alpha" exactly
        // one target, so later one target view identifies "Alpha" on the field.
        app.down(app.activity.findViewById(R.id.newTargetButton), 20, 20);
        app.dropOn(app.field(), app.field().getWidth() / 2f, app.field().getHeight() / 2f);
        assertTrue(save("Alpha"));

        menu(R.id.action_new_scenario);
        // Confirming the new-scenario dialog replaces the active scenario, and until polls for the
        // new name rather than reading it straight after the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until(() -> scenario().getScenarioName().equals("New Scenario"));
        assertEquals(0, app.targetViews().size());
        // A blank name and a name already in use both leave the save dialog showing, so save
        // returns false, and each refusal has its own toast.
        assertTrue(!save(" ") && ShadowToast.getTextOfLatestToast().equals("The scenario name is empty"));
        assertTrue(!save("Alpha") && ShadowToast.getTextOfLatestToast().equals("A scenario with this name already exists"));
        assertTrue(save("Beta"));
        assertEquals("Edit Scenario \"Beta\"", shadowOf(app.activity).getOptionsMenu().findItem(R.id.action_edit_scenario_params).getTitle().toString());

        menu(R.id.action_edit_scenario_params);
        // Both limit switches are clicked on, then a timeout of 2.01 seconds and 7 presentations
        // are typed, each into a focused field. The values are read back only after dismiss and
        // settle.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Switch) edit.findViewById(R.id.finite_total_target_presentations)).performClick();
        ((Switch) edit.findViewById(R.id.finite_scenario_time)).performClick();
        EditText timeout = edit.findViewById(R.id.scenario_timeout_edit);
        timeout.requestFocus();
        timeout.setText("2.01");
        EditText presentations = edit.findViewById(R.id.total_target_presentations_edit);
        presentations.requestFocus();
        presentations.setText("7");
        ((Switch) edit.findViewById(R.id.manual_mode)).performClick();
        edit.dismiss();
        app.settle();
        assertEquals(7, scenario().getTotalTargetPresentations());
        // 2.01 s is 2009.999... ms in double arithmetic; the stored value keeps what was typed.
        assertEquals(2010, scenario().getScenarioTimeoutMillis());

        // "Alpha" holds the one target dropped earlier, while "Beta" was saved after New Scenario
        // had emptied the field.
        open("Alpha");
        assertEquals(1, app.targetViews().size());

        // After the restart, "Alpha", the scenario opened last, is active again with its target.
        // "Beta" still has finite presentations, manual mode and 7 presentations.
        app.restart();
        assertEquals("Alpha", scenario().getScenarioName());
        assertEquals(1, app.targetViews().size());
        open("Beta");
        assertTrue(scenario().isFiniteTargetPresentations() && scenario().isManualMode());
        assertEquals(7, scenario().getTotalTargetPresentations());

        // Deleting "Beta" makes "Alpha" active again, and count queries the SCENARIO table
        // directly to show that no row named "Beta" is left.
        menu(R.id.action_delete_scenario);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until(() -> scenario().getScenarioName().equals("Alpha"));
        assertEquals(1, app.targetViews().size());
        assertEquals(0, app.count("select count(*) from SCENARIO where NAME = ?", "Beta"));
    }

    @Test
    public void localControlMakesOneTargetBoundToTheLocalSerial() {
        app.launch();
        // Two unit tags are made available, so the local control target can be bound to one and
        // later rebound to the other.
        app.standIn("LU0007", "LU0008");
        // Only this first call flips the switch, turning local control on; the later call passes
        // false so the switch is not turned back off.
        localControl(true, "LU0008");
        app.until(() -> scenario().getScenarioControlType() == ScenarioControlType.LOCAL_CONTROL);
        // Once local control is active, the right side bar is gone from the layout.
        assertEquals(View.GONE, app.activity.findViewById(R.id.right_side_bar).getVisibility());
        app.until(() -> boundTag().equals("LU0008"));
        assertEquals(1, app.targetViews().size());
        // Open lists the scenarios of the active control type only.
        menu(R.id.action_open_scenario);
        // The dialog lists a single item, so scenarios saved under other control types are not
        // offered.
        assertArrayEquals(new CharSequence[]{"Local Control Scenario"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        app.restart();
        assertEquals(ScenarioControlType.LOCAL_CONTROL, scenario().getScenarioControlType());
        app.until(() -> boundTag().equals("LU0008"));
        // Another serial rebinds the local control target.
        localControl(false, "LU0007");
        app.until(() -> boundTag().equals("LU0007"));
        assertEquals(1, app.targetViews().size());
    }

    /**
     * Opens settings from the drawer, flips the local control switch when asked, types the serial
     * and dismisses. The settings fragment must be found by its tag after the drawer click, or
     * getView() fails.
     */
    private void localControl(boolean toggle, String serial) {
        AppRunner.clickDrawerItem(app.activity, R.string.app_settings_menu_option);
        AppSettingsDialog settings = (AppSettingsDialog) app.activity.getFragmentManager().findFragmentByTag("AppSettingsDialog");
        if (toggle) {
            settings.getView().findViewById(R.id.app_settings_switch_local_control).performClick();
        }
        ((EditText) settings.getView().findViewById(R.id.app_settings_et_local_control_serial)).setText(serial);
        settings.dismiss();
        app.settle();
    }

    /**
     * Returns "" when there is no target view or the first target is unbound, so until conditions
     * can compare tags without null checks. Only the first view is read; the test asserts there is
     * exactly one.
     */
    private String boundTag() {
        ObservedLiftUnit unit = app.targetViews().isEmpty() ? null : app.targetViews().get(0).getModel().getBoundLiftUnit();
        return unit == null ? "" : unit.getTargetTag();
    }

    @After
    public void stopStandIn() {
        app.stopStandIn();
    }

    private WorkspaceScenario scenario() {
        return app.manager().getWorkspace().getActiveScenario();
    }

    /**
     * Settles after the click, so the dialog the item opens can be fetched next with
     * getLatestAlertDialog.
     */
    private void menu(int id) {
        shadowOf(app.activity).clickMenuItem(id);
        app.settle();
    }

    /** Save from the menu: true when the dialog took the name and closed. */
    private boolean save(String name) {
        menu(R.id.action_save_scenario);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // A dialog still showing means the name was refused; it is dismissed here so that it does
        // not stay open over the next step.
        if (dialog.isShowing()) {
            dialog.dismiss();
            return false;
        }
        // A closed dialog alone is not enough: the active scenario must also carry the typed name,
        // e.g. true for "Beta" only once the scenario is renamed.
        return scenario().getScenarioName().equals(name);
    }

    private void open(String name) {
        menu(R.id.action_open_scenario);
        ShadowAlertDialog open = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int i = 0;
        // Searches the listed items in order; a name that is not listed runs past the end of the
        // array, and the exception fails the test.
        while (!open.getItems()[i].toString().equals(name)) {
            i++;
        }
        open.clickOnItem(i);
        app.until(() -> scenario().getScenarioName().equals(name));
    }
}
