/*
 * Drives MainActivity on a 1280x800dp landscape screen through AppDriver to check the target
 * field. Targets are dragged from the new-target button onto the field, moved by long press and
 * drop, and changed through their buttons. They are removed by dropping them on the side list or
 * on the action bar's remove view. Lift units from the list are bound, exchanged and unbound by
 * dragging. After each step the test checks the model objects, counts rows in SCENARIO_TARGET and
 * TARGET_PROFILE, and checks again after app.restart(). Tests that use standIn stop it in the
 * @After method.
 */
package com.melvarix.controller.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.melvarix.common.domain.ExternalTriggerStyle;
import com.melvarix.common.domain.TargetProfile;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.controller.android.drawables.TargetDrawable;
import com.melvarix.common.domain.SolenoidState;
import com.melvarix.controller.android.views.LiftUnitView;
import com.melvarix.controller.android.views.TargetView;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.FieldTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FieldTargetsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own AppDriver.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void newTargetsAreMovedSteppedNumberedAndRemovedOnTheField() {
        app.launch();
        // Pressing the new-target button starts a drag, and dropOn reports whether the drop target
        // accepted it.
        app.down(app.activity.findViewById(R.id.newTargetButton), 20, 20);
        assertTrue(app.dropOn(app.field(), app.field().getWidth() / 2f, app.field().getHeight() / 2f));
        TargetView view = app.targetViews().get(0);
        FieldTarget target = view.getModel();
        assertNull(target.getBoundLiftUnit());
        float distance = target.getDistanceYards();
        // A drop at the field's centre gives a lateral offset within 5 yards of zero.
        assertEquals(0, target.getOffsetYards(), 5);

        app.longPress(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The drop at a quarter of the width and 80% of the height gives a shorter distance and a
        // negative offset. So lower on the field means nearer, and left means negative.
        assertTrue(app.dropOn(app.field(), app.field().getWidth() / 4f, app.field().getHeight() * 0.8f));
        assertTrue(target.getDistanceYards() < distance);
        assertTrue(target.getOffsetYards() < 0);

        String profile = target.getProfileName();
        // The button at 1,1 changes the profile name, and the one at 0,1 brings back the earlier
        // name.
        app.tapTargetButton(view, 1, 1);
        String next = target.getProfileName();
        assertNotEquals(profile, next);
        app.tapTargetButton(view, 0, 1);
        assertEquals(profile, target.getProfileName());
        // The target is left on profile next, which the restart check below expects.
        app.tapTargetButton(view, 1, 1);

        app.down(app.activity.findViewById(R.id.newTargetButton), 20, 20);
        assertTrue(app.dropOn(app.field(), app.field().getWidth() * 0.75f, app.field().getHeight() / 2f));
        assertEquals(2, app.targetViews().size());
        // The first target keeps ordinal 1 after a second target is added, and the button at 0,2
        // moves it to 2.
        assertEquals(1, target.getOrdinalPosition());
        app.tapTargetButton(view, 0, 2);
        assertEquals(2, target.getOrdinalPosition());
        assertEquals(2, app.count("select count(*) from SCENARIO_TARGET"));

        app.restart();
        List<TargetView> views = app.targetViews();
        assertEquals(2, views.size());
        // Views come back after a restart in no fixed order, so the moved target is picked by its
        // negative offset.
        TargetView kept = views.get(0).getModel().getOffsetYards() < 0 ? views.get(0) : views.get(1);
        assertEquals(next, kept.getModel().getProfileName());
        assertEquals(2, kept.getModel().getOrdinalPosition());

        // Off the field (over the side bar) and onto the action bar's remove view both delete.
        app.longPress(kept, kept.getWidth() / 2f, kept.getHeight() / 2f);
        // The drop is made at a point inside the side list, which is off the field.
        app.dropOn(app.activity.findViewById(R.id.listView), 20, 20);
        assertEquals(1, app.targetViews().size());
        TargetView last = app.targetViews().get(0);
        app.longPress(last, last.getWidth() / 2f, last.getHeight() / 2f);
        // dropOnRemoveView is true only if the remove view took the drop.
        assertTrue(app.dropOnRemoveView());
        assertEquals(0, app.targetViews().size());
        // Both removals also delete the stored rows.
        assertEquals(0, app.count("select count(*) from SCENARIO_TARGET"));
    }

    @Test
    public void styleAndProfileDialogsChangeTheTargetsProfileAndKeepIt() {
        app.launch();
        app.down(app.activity.findViewById(R.id.newTargetButton), 20, 20);
        app.dropOn(app.field(), app.field().getWidth() / 2f, app.field().getHeight() / 2f);
        TargetView view = app.targetViews().get(0);
        FieldTarget target = view.getModel();

        // The button at 1,2 opens the style dialog, whose radio buttons use each style's identity
        // as their view id.
        app.tapTargetButton(view, 1, 2);
        AlertDialog styles = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton carbon = styles.findViewById(TargetStyle.CARBON_FBIQIT.getIdentity());
        // A new target starts as CARBON_FBIQIT, whose preview has no zone 4.
        assertTrue(carbon.isChecked());
        TargetDrawable preview = (TargetDrawable) ((ImageView) styles.findViewById(R.id.targetStylePreviewImageView)).getDrawable();
        assertFalse(preview.isZoneVisible(TargetZone.ZONE_4));
        RadioButton dual = styles.findViewById(TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES.getIdentity());
        // The click changes the target and the preview at once, before the dialog's positive
        // button is pressed.
        dual.performClick();
        assertEquals(TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES, target.getType());
        assertTrue(dual.isChecked() && !carbon.isChecked());
        assertTrue(preview.isZoneVisible(TargetZone.ZONE_4));
        styles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs the work the button queued before the next dialog is opened.
        app.settle();

        // The button at 1,0 opens the profile editor for this target.
        app.tapTargetButton(view, 1, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        Switch useTimeout = edit.findViewById(R.id.finite_target_profile_time);
        assertFalse(useTimeout.isChecked());
        useTimeout.performClick();
        EditText timeout = edit.findViewById(R.id.target_profile_timeout_edit);
        // Turning the timeout on shows a default of 5.0 seconds.
        assertEquals("5.0", timeout.getText().toString());
        timeout.requestFocus();
        timeout.setText("2.5");
        ((CheckBox) edit.findViewById(R.id.target_profile_fall_time_edit)).performClick();
        ((Spinner) edit.findViewById(R.id.target_profile_trigger_style_edit)).setSelection(2);
        // Settling lets the spinner's selection callback run before the dialog is dismissed.
        app.settle();
        edit.dismiss();
        // Dismissing the editor queues its save, which this settle runs.
        app.settle();
        // Changing any field makes the target's profile a custom one.
        assertTrue(target.isCustomProfile());

        app.restart();
        FieldTarget kept = app.targetViews().get(0).getModel();
        assertTrue(kept.isCustomProfile());
        assertEquals(TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES, kept.getType());
        TargetProfile profile = kept.getScenarioTarget().getTargetProfile().getProfile();
        // The 2.5 seconds typed into the field is stored as 2500 ms, and spinner position 2 comes
        // back as ExternalTriggerStyle.ON.
        assertEquals(2500, profile.getTimeoutMilliseconds());
        assertTrue(profile.getFallTime());
        assertEquals(ExternalTriggerStyle.ON, profile.getTriggerStyle());

        // On a custom profile, another style or profile is copied into it: it keeps its timeout
        // and trigger, and E and F types drop the fall time.
        TargetView keptView = app.targetViews().get(0);
        app.tapTargetButton(keptView, 1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(TargetStyle.E_TYPE.getIdentity()).performClick();
        // The dialog is dismissed without its positive button, and the chosen style still applies.
        ShadowDialog.getLatestDialog().dismiss();
        String name = kept.getProfileName();
        app.tapTargetButton(keptView, 1, 1);
        assertNotEquals(name, kept.getProfileName());
        profile = kept.getScenarioTarget().getTargetProfile().getProfile();
        assertTrue(kept.isCustomProfile());
        assertEquals(TargetStyle.E_TYPE, kept.getType());
        assertEquals(2500, profile.getTimeoutMilliseconds());
        assertFalse(profile.getFallTime());
        assertEquals(ExternalTriggerStyle.ON, profile.getTriggerStyle());
        // Exactly one TARGET_PROFILE row tied to a scenario target (SCENARIO_TARGET_ID not -1) has
        // the new name, so the copied profile is stored once.
        assertEquals(1, app.count("select count(*) from TARGET_PROFILE where SCENARIO_TARGET_ID <> -1 and NAME = ?", kept.getProfileName()));
    }

    @Test
    public void liftUnitsAreBoundSwappedUnboundAndToggledOnTheField() {
        app.launch();
        app.standIn("LU0001", "LU0002");
        app.goOnline(2);
        LiftUnitView listed = app.listedUnit("LU0001");
        ObservedLiftUnit first = listed.getModel();
        app.down(listed, listed.getHeight() / 2f, listed.getHeight() / 2f);
        assertTrue(app.dropOn(app.field(), app.field().getWidth() / 2f, app.field().getHeight() / 2f));
        TargetView view = app.targetViews().get(0);
        FieldTarget target = view.getModel();
        // Dropping a listed unit on an empty part of the field creates a target bound to that unit
        // and takes the unit out of the unused list.
        assertSame(first, target.getBoundLiftUnit());
        assertFalse(app.manager().getWorkspace().getUnusedLiftUnits().contains(first));

        // until polls: the bound unit first settles DOWN, and each tap of the button at 0,0 flips
        // its solenoid.
        app.until(() -> first.getSolenoidState() == SolenoidState.DOWN);
        app.tapTargetButton(view, 0, 0);
        app.until(() -> first.getSolenoidState() == SolenoidState.UP);
        app.tapTargetButton(view, 0, 0);
        app.until(() -> first.getSolenoidState() == SolenoidState.DOWN);

        LiftUnitView second = app.listedUnit("LU0002");
        ObservedLiftUnit other = second.getModel();
        app.down(second, second.getHeight() / 2f, second.getHeight() / 2f);
        // Dropping the second unit on the bound target replaces the first, which goes back to the
        // unused list.
        assertTrue(app.dropOn(view, view.getWidth() / 2f, view.getHeight() / 2f));
        assertSame(other, target.getBoundLiftUnit());
        assertTrue(app.manager().getWorkspace().getUnusedLiftUnits().contains(first));
        // The binding is stored as the unit's target tag in BOUND_LIFT_UNIT_SERIAL.
        assertEquals(1, app.count("select count(*) from SCENARIO_TARGET where BOUND_LIFT_UNIT_SERIAL = ?", other.getTargetTag()));

        // The first unit onto the field again, then the second target's unit onto the first target: they exchange.
        listed = app.listedUnit("LU0001");
        app.down(listed, listed.getHeight() / 2f, listed.getHeight() / 2f);
        assertTrue(app.dropOn(app.field(), app.field().getWidth() / 4f, app.field().getHeight() * 0.8f));
        // The new target's view is whichever view is not the first target's.
        TargetView secondView = app.targetViews().get(0) == view ? app.targetViews().get(1) : app.targetViews().get(0);
        LiftUnitView bound = secondView.getLiftUnitView();
        app.longPress(bound, bound.getHeight() / 2f, bound.getHeight() / 2f);
        assertTrue(app.dropOn(view, view.getWidth() / 2f, view.getHeight() / 2f));
        assertSame(first, target.getBoundLiftUnit());
        assertSame(other, secondView.getModel().getBoundLiftUnit());

        app.restart();
        app.goOnline(2);
        List<TargetView> views = app.targetViews();
        // After the restart both units are bound again, so none is unused.
        assertTrue(app.manager().getWorkspace().getUnusedLiftUnits().isEmpty());
        // The views come back in no fixed order, so the target holding LU0001 is found by its tag.
        view = views.get(0).getModel().getBoundLiftUnit().getTargetTag().equals("LU0001") ? views.get(0) : views.get(1);
        bound = view.getLiftUnitView();
        app.longPress(bound, bound.getHeight() / 2f, bound.getHeight() / 2f);
        app.dropOn(app.activity.findViewById(R.id.listView), 20, 20);
        assertNull(view.getModel().getBoundLiftUnit());
        assertEquals(1, app.manager().getWorkspace().getUnusedLiftUnits().size());
        assertEquals(2, app.targetViews().size());
        // An unbound target is stored with an empty BOUND_LIFT_UNIT_SERIAL, and the target itself
        // stays on the field.
        assertEquals(1, app.count("select count(*) from SCENARIO_TARGET where BOUND_LIFT_UNIT_SERIAL = ''"));

        // The other target's unit onto the empty one leaves the other empty, in the store too.
        TargetView boundView = views.get(0) == view ? views.get(1) : views.get(0);
        bound = boundView.getLiftUnitView();
        app.longPress(bound, bound.getHeight() / 2f, bound.getHeight() / 2f);
        assertTrue(app.dropOn(view, view.getWidth() / 2f, view.getHeight() / 2f));
        assertNull(boundView.getModel().getBoundLiftUnit());
        // Still one empty row: the empty target took the unit, and the target that gave it up is
        // now the empty one.
        assertEquals(1, app.count("select count(*) from SCENARIO_TARGET where BOUND_LIFT_UNIT_SERIAL = ''"));

        // A bound target removed gives its unit back to the list.
        app.longPress(view, view.getWidth() / 2f, 10);
        assertTrue(app.dropOnRemoveView());
        assertEquals(1, app.targetViews().size());
        // LU0002 is looked up again, since it should be back in the list.
        app.listedUnit("LU0002");
        // With its target removed, LU0002 joins LU0001 in the unused list.
        assertEquals(2, app.manager().getWorkspace().getUnusedLiftUnits().size());
    }

    @After
    public void stopStandIn() {
        app.stopStandIn();
    }
}
