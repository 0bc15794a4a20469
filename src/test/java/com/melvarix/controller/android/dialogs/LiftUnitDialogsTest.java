package com.melvarix.controller.android.dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvarix.common.domain.ESP32NetworkType;
import com.melvarix.common.domain.ESP32Sensor;
import com.melvarix.common.domain.LiftUnitNetworkType;
import com.melvarix.common.domain.MBCSMode;
import com.melvarix.common.domain.TargetTechnologyType;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.LiftUnitAdminSession;
import com.melvarix.controller.LiftUnitPingDiagnosticSession;
import com.melvarix.controller.android.AppRunner;
import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.views.LiftUnitView;
import com.melvarix.controller.model.AppProperties;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.protobuf.AtsProtos.PBEsp32MBCSMode;
import com.melvarix.protobuf.AtsProtos.PBEsp32NetworkType;
import com.melvarix.protobuf.AtsProtos.PBEsp32Sensor;
import com.melvarix.protobuf.AtsProtos.PBNetworkType;
import com.melvarix.protobuf.AtsProtos.PBOptionalBool;
import com.melvarix.protobuf.AtsProtos.PBResponse.AdminDetailSubscriptionUpdate;
import com.melvarix.protobuf.AtsProtos.PBTargetTechnologyType;
import com.melvarix.stubs.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lift unit admin dialog (opened by tapping the unit, as a user does) and the ping diagnostics
 * dialog (from the drawer) against the relay stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiftUnitDialogsTest.FrameworkTabHost.class, LiftUnitDialogsTest.FrameworkTabSpec.class})
public class LiftUnitDialogsTest {
    /** Robolectric's own TabHost shadow looks for the tabs in the activity, not in the dialog: run the framework's. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    // Registered with FrameworkTabHost in the class's Config so that the tab specs inside the
    // admin dialog also run on framework code.
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    // Build time LU-3 reports before its firmware update; the update test waits for the reported
    // value to differ from this one.
    private static final long FACTORY_BUILDTIME = 1708490210690L;
    // Port 0 lets the system pick a free port, which goOnline reads back with getPort. In these
    // tests LU-2 is the unit that waits for a PIN, and 4321 unlocks it; LU-3 opens straight to its
    // detail.
    private final RelayStandIn relay = RelayStandIn.start(0, Arrays.asList("LU-1", "LU-2:4321", "LU-3"));
    private MainActivity activity;
    private ControllerManager controllerManager;
    // Set by open() and read by the UI helpers; null until a test opens a unit.
    private LiftUnitAdminDialog dialog;
    // The admin session that was active when the dialog opened; expect() polls its latest detail.
    private LiftUnitAdminSession session;

    // Binding style and address are set before going online so that the connection uses the
    // relay's port. Each unit must have a heartbeat before a test starts, or open() would not find
    // its view in the list.
    @Before
    public void goOnline() {
        activity = AppRunner.launch(new Intent()).get();
        controllerManager = AppRunner.controller();
        AppProperties properties = controllerManager.getAppProperties();
        properties.setLiftUnitBindingStyle("Address");
        properties.setLiftUnitBindingAddress("127.0.0.1:" + relay.getPort());
        properties.setDisplayAllSettings(true);
        controllerManager.setOnline(true);
        for (String tag : new String[]{"LU-1", "LU-2", "LU-3"}) {
            until(() -> unit(tag) != null && unit(tag).hasHeartbeat());
        }
    }

    // The app goes offline before the relay stops, so the relay is still up while the app's
    // sessions end.
    @After
    public void goOffline() {
        controllerManager.setOnline(false);
        relay.stop();
    }

    // Walks one admin session through each setting. After every change the test waits until the
    // unit's next detail update reports the new value, then checks the dialog's text where one is
    // shown.
    @Test(timeout = 60000)
    public void pinUnlocksAndEachSettingReachesTheUnitAndComesBackInTheDetail() {
        open("LU-2");
        // The PIN field is filled only once the session has asked for a PIN.
        until(() -> session.getState() == LiftUnitAdminSession.State.WAITING_FOR_PIN);
        enterPin("1111");
        // A wrong PIN only shows a toast; no detail is delivered.
        until(() -> "Invalid PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(session.getLatestDetail());
        enterPin("4321");
        expect(d -> d != null);
        assertEquals("LU-2", text(R.id.lu_admin_main_serial_value));
        // Durations are shown in seconds: the unit's 1000 ms reads as "1.0".
        assertEquals("1.0", text(R.id.lu_admin_main_min_downtime_value));

        click(R.id.lu_admin_main_alias_change);
        answer(DialogInterface.BUTTON_POSITIVE, "Lane 3");
        expect(d -> d.getAlias().equals("Lane 3"));
        assertEquals("Lane 3", text(R.id.lu_admin_main_alias_value));
        click(R.id.lu_admin_main_mesh_change);
        answer(DialogInterface.BUTTON_POSITIVE, "grp7");
        // Changing the mesh group opens a second alert that offers a reboot; the negative button
        // declines it.
        answer(DialogInterface.BUTTON_NEGATIVE); // no reboot now
        expect(d -> d.getMeshGroup().equals("grp7"));
        // The identity is passed as the spinner position, so it must match the order of the
        // spinner's entries.
        pick(R.id.network_type_spinner, LiftUnitNetworkType.WIRELESS_CLIENT.getIdentity());
        expect(d -> d.getNetworkType() == PBNetworkType.PB_NETWORK_TYPE_WIRELESS_CLIENT);
        click(R.id.lu_admin_ap_ssid_change);
        answer(DialogInterface.BUTTON_POSITIVE, "range-net", "secret12");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The earlier network type and mesh group are checked again, so the SSID change must not
        // reset them.
        expect(d -> d.getWirelessClientSsid().equals("range-net") && d.getWirelessClientPsk().equals("secret12")
                && d.getNetworkType() == PBNetworkType.PB_NETWORK_TYPE_WIRELESS_CLIENT && d.getMeshGroup().equals("grp7"));
        assertEquals("range-net", text(R.id.lu_admin_ap_ssid_value));
        click(R.id.lu_admin_current_network_info_button);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info alert is polled because its text can appear after it opens.
        until(() -> shows(info.getWindow().getDecorView(), "ssid range-net"));
        answer(DialogInterface.BUTTON_POSITIVE);
        pick(R.id.ps_network_type_spinner, ESP32NetworkType.AP.getIdentity());
        expect(d -> d.getEsp32NetworkType() == PBEsp32NetworkType.PB_ESP32_NETWORK_TYPE_AP);
        pick(R.id.lu_admin_etype_sensor_spinner, ESP32Sensor.SENSOR_2.getIdentity());
        expect(d -> d.getEsp32Sensor() == PBEsp32Sensor.PB_ESP32_SENSOR_SENSOR2);
        pick(R.id.lu_admin_ps_mbcs_mode_spinner, MBCSMode.ENABLED.getIdentity());
        expect(d -> d.getEsp32MbcsMode() == PBEsp32MBCSMode.PB_ESP32_MBCS_MODE_MBCS_ENABLED);
        // HIT_SYNC to HIT_SYNC_LEGACY on an ATS_LEGACY unit asks to confirm the calibration procedure first.
        pick(R.id.lu_admin_target_technology_spinner, TargetTechnologyType.HIT_SYNC_LEGACY.getIdentity());
        // Confirms the calibration prompt; without it the target technology is not sent.
        answer(DialogInterface.BUTTON_POSITIVE);
        expect(d -> d.getTargetTechnologyType() == PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC_LEGACY);

        click(R.id.lu_admin_main_min_downtime_change);
        // Seconds entered here reach the unit as milliseconds: 2.5 becomes 2500, 0.008 becomes 8
        // and 0.4 becomes 400.
        answer(DialogInterface.BUTTON_POSITIVE, "2.5");
        expect(d -> d.getMinDowntimeMs() == 2500);
        assertEquals("2.5", text(R.id.lu_admin_main_min_downtime_value));
        click(R.id.lu_admin_main_solenoid_lift_duration_change);
        answer(DialogInterface.BUTTON_POSITIVE, "0.008");
        expect(d -> d.getSolenoidLiftDurationMs() == 8);
        click(R.id.lu_admin_main_solenoid_fall_duration_change);
        answer(DialogInterface.BUTTON_POSITIVE, "0.4");
        expect(d -> d.getSolenoidFallDurationMs() == 400);
        click(R.id.lu_admin_main_solenoid_inverted_toggle);
        // Each toggle starts out false, so one click must make the reported flag true.
        expect(AdminDetailSubscriptionUpdate::getSolenoidInverted);
        click(R.id.lu_admin_main_trigger_inverted_toggle);
        expect(AdminDetailSubscriptionUpdate::getTriggerInverted);
        click(R.id.lu_admin_hit_duration_sensitivity_button);
        answer(DialogInterface.BUTTON_POSITIVE, "7");
        expect(d -> d.getHitDurationSensitivity() == 7);

        // Seek positions reach the unit as they are, except for two bars scaled by 100: delta-t 25
        // becomes 2500, and the pulse reset delay 15 becomes 1500 µs.
        seek(R.id.lu_admin_reference_voltage_1_seek_bar, 150);
        expect(d -> d.getReferenceVoltage1() == 150);
        seek(R.id.lu_admin_reference_voltage_2_seek_bar, 160);
        expect(d -> d.getReferenceVoltage2() == 160);
        seek(R.id.lu_admin_mbcs_threshold_seek_bar, 170);
        expect(d -> d.getReferenceVoltage3() == 170);
        seek(R.id.lu_admin_bucket_size_seek_bar, 20);
        expect(d -> d.getBucketSize() == 20);
        seek(R.id.lu_admin_go_dead_duration_seek_bar, 200);
        expect(d -> d.getGoDeadDurationMs() == 200);
        seek(R.id.lu_admin_mbcs_delta_t_seek_bar, 25);
        expect(d -> d.getMbcsDeltaT() == 2500);
        seek(R.id.lu_admin_pulses_for_hit_seek_bar, 30);
        expect(d -> d.getPulsesForHit() == 30);
        // Mode B is 8 pulses, the solenoid lift duration set above.
        click(R.id.lu_admin_sensitivity_mode_b_reset);
        expect(d -> d.getPulsesForHit() == 8);
        click(R.id.lu_admin_pulse_reset_timer_enabled);
        expect(d -> d.getPulseResetTimerEnabled() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE);
        seek(R.id.lu_admin_pulse_reset_timer_delay_seek_bar, 15);
        expect(d -> d.getPulseResetTimerDelayUs() == 1500);
        seek(R.id.lu_admin_digital_pot_wiper_2_seek_bar, 64);
        // Wiper 2 is moved to 64, wiper 3 is switched off, and resetting wiper 2 returns it to
        // 128.
        expect(d -> d.getDigitalPotUpdate().getWiper(2).getWiperValue() == 64);
        click(R.id.lu_admin_digital_pot_wiper_3_edit);
        expect(d -> !d.getDigitalPotUpdate().getWiper(3).getWiperEnabled());
        click(R.id.lu_admin_digital_pot_wiper_2_reset);
        expect(d -> d.getDigitalPotUpdate().getWiper(2).getWiperValue() == 128);

        // Synchronizing may leave every value as it was, so the test only waits for a new detail
        // object, compared by reference.
        AdminDetailSubscriptionUpdate before = session.getLatestDetail();
        click(R.id.lu_admin_synchronize_i2c);
        answer(DialogInterface.BUTTON_POSITIVE);
        expect(d -> d != before);
        click(R.id.lu_admin_factory_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After a factory reset the alias is empty, the minimum downtime is 1000 ms and one pulse
        // counts as a hit.
        expect(d -> d.getAlias().isEmpty() && d.getMinDowntimeMs() == 1000 && d.getPulsesForHit() == 1);

        // A new PIN closes the dialog; the next session unlocks with it.
        click(R.id.lu_admin_main_pin_change);
        // The new PIN is typed twice, in the alert's two fields.
        answer(DialogInterface.BUTTON_POSITIVE, "2468", "2468");
        // The session and the dialog fragment must both be gone before the unit is opened again.
        until(() -> controllerManager.getActiveLiftUnitAdminSession() == null && fragment("LiftUnitAdminDialog") == null);
        open("LU-2");
        until(() -> session.getState() == LiftUnitAdminSession.State.WAITING_FOR_PIN);
        enterPin("2468");
        expect(d -> d != null);
    }

    // Firmware update, reboot and power off each end the admin session; after each, the test waits
    // for the session and the dialog to close before the next step.
    @Test(timeout = 60000)
    public void firmwareUpdateUploadsTheBundledFileThenRebootsAndPowerOffDropsTheUnit() {
        open("LU-3");
        expect(d -> d != null);
        click(R.id.lu_admin_sw_update);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The unit reports a new build once it has rebooted with the whole file; the reboot ends the session.
        until(() -> unit("LU-3").getSwVersionInfo().buildTime != FACTORY_BUILDTIME);
        // Ending the session on reboot also has to remove the dialog fragment.
        until(() -> controllerManager.getActiveLiftUnitAdminSession() == null && fragment("LiftUnitAdminDialog") == null);

        open("LU-3");
        expect(d -> d != null);
        click(R.id.lu_admin_reboot);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A plain reboot ends the session in the same way.
        until(() -> controllerManager.getActiveLiftUnitAdminSession() == null && fragment("LiftUnitAdminDialog") == null);

        open("LU-3");
        expect(d -> d != null);
        click(R.id.lu_admin_power_off);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After power off the unit may be removed from the workspace or stay there as
        // disconnected; either counts.
        until(() -> (unit("LU-3") == null || unit("LU-3").isDisconnected()) && fragment("LiftUnitAdminDialog") == null);
    }

    // Opens the ping dialog, waits for its results, shares them as a file, then checks that
    // reopening the dialog starts fresh sessions and that closing it ends them.
    @Test(timeout = 60000)
    public void pingDiagnosticsRunOneSessionPerUnitAppendTheResultsAndShareThemAsAFile() throws Exception {
        DialogFragment ping = openPingDiagnostics();
        // Copied because the controller's collection changes when the dialog is reopened.
        List<LiftUnitPingDiagnosticSession> sessions = new ArrayList<>(controllerManager.getPingDiagnosticSessions());
        // One session per unit on the relay.
        assertEquals(3, sessions.size());
        View share = ping.getDialog().findViewById(R.id.ping_diagnostics_share_button);
        // The share button appears only once the runs are done.
        until(share::isShown);
        String results = ((TextView) ping.getDialog().findViewById(R.id.ping_diagnostics_inner_text)).getText().toString();
        for (String tag : new String[]{"LU-1", "LU-2", "LU-3"}) {
            // Each unit has a header block and at least one line of its own in the text.
            assertTrue(results, results.contains("*** " + tag + " Results ***") && results.contains(tag + ": "));
        }

        share.performClick();
        // The name typed here becomes the prefix of the exported file name.
        answer(DialogInterface.BUTTON_POSITIVE, "range_day");
        // The share starts a chooser; the intent it wraps carries the file's content URI as its
        // stream.
        Intent chooser = await(() -> shadowOf(activity).getNextStartedActivity());
        Uri file = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melvarix.controller.android.fileprovider", file.getAuthority());
        // The name is the prefix, a four-digit field, five two-digit fields and .txt, all joined
        // by underscores.
        assertTrue(file.getLastPathSegment(), file.getLastPathSegment().matches("range_day_\\d{4}(_\\d\\d){5}\\.txt"));
        assertEquals("/export/" + file.getLastPathSegment(), file.getPath());
        // The file sits under the app's files directory at the URI's path, and it holds exactly
        // the text the dialog shows.
        assertEquals(results, new String(Files.readAllBytes(new File(activity.getFilesDir(), file.getPath()).toPath()), StandardCharsets.UTF_8));

        // Closing and opening again before the closed sessions report it gives every unit a new
        // session, which closing ends.
        ping.dismiss();
        // Runs the dismissal now, so the lookup by tag cannot find the old fragment after
        // reopening.
        activity.getFragmentManager().executePendingTransactions();
        ping = openPingDiagnostics();
        List<LiftUnitPingDiagnosticSession> again = new ArrayList<>(controllerManager.getPingDiagnosticSessions());
        assertEquals(3, again.size());
        // No session from the first run is reused.
        assertTrue(again.stream().noneMatch(sessions::contains));
        until(() -> sessions.stream().allMatch(s -> s.getState() == LiftUnitPingDiagnosticSession.State.DISCONNECTED));
        until(ping.getDialog().findViewById(R.id.ping_diagnostics_share_button)::isShown);
        // The old sessions disconnecting after the reopen must not show up as lost units in the
        // new results.
        assertFalse(((TextView) ping.getDialog().findViewById(R.id.ping_diagnostics_inner_text)).getText().toString().contains("LOST"));
        // The old sessions closing leaves the new list unchanged.
        assertEquals(again, new ArrayList<>(controllerManager.getPingDiagnosticSessions()));
        ping.dismiss();
        until(() -> again.stream().allMatch(s -> s.getState() == LiftUnitPingDiagnosticSession.State.DISCONNECTED));
    }

    // The drawer entry can appear after the activity starts, so it is awaited before the click.
    private DialogFragment openPingDiagnostics() {
        until(() -> AppRunner.hasDrawerItem(activity, R.string.ping_diagnostics_menu_option));
        AppRunner.clickDrawerItem(activity, R.string.ping_diagnostics_menu_option);
        return await(() -> fragment("LiftUnitPingDiagnosticsDialog"));
    }

    // Null while the workspace has no unit with this tag.
    private ObservedLiftUnit unit(String tag) {
        return controllerManager.getWorkspace().getLiftUnitByTag(tag);
    }

    private DialogFragment fragment(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the unit in the list of unused lift units twice. */
    private void open(String tag) {
        // Searches only the list's current child views and retries until one is bound to the tag,
        // because the list can rebind its views as units update.
        LiftUnitView view = await(() -> {
            ListView list = activity.findViewById(R.id.listView);
            for (int i = 0; i < list.getChildCount(); i++) {
                LiftUnitView child = find(list.getChildAt(i), LiftUnitView.class);
                if (child != null && child.getModel() != null && child.getModel().getTargetTag().equals(tag)) return child;
            }
            return null;
        });
        long t = SystemClock.uptimeMillis();
        // Taps near the right edge, halfway down the view.
        float x = view.getWidth() - 2, y = view.getHeight() / 2f;
        // A double tap opens at once; a single tap waits out the double-tap time, in which the
        // list may bind the view to another unit.
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        dialog = await(() -> (LiftUnitAdminDialog) fragment("LiftUnitAdminDialog"));
        // Read after the fragment exists, once the session it belongs to is active.
        session = controllerManager.getActiveLiftUnitAdminSession();
    }

    // The first EditText in the dialog is the PIN field; the Done action submits it.
    private void enterPin(String pin) {
        EditText field = find(dialog.getView(), EditText.class);
        field.setText(pin);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String text(int id) {
        // Idles first so that pending updates reach the view before it is read.
        idle();
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    /** Selects as the user does: the spinner tells its listener on the next layout. */
    private void pick(int id, int position) {
        ((Spinner) dialog.getView().findViewById(id)).setSelection(position);
        // The looper step gives the spinner the layout pass on which it reports the selection.
        idle();
    }

    /** Drags a bar to a position and lets go. */
    private void seek(int id, int position) {
        SeekBar bar = dialog.getView().findViewById(id);
        bar.setProgress(position);
        // setProgress alone is not a drag, so the test calls the release callback the dialog acts
        // on.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** Types into the latest alert's fields in order, then presses one of its buttons. */
    private void answer(int button, String... texts) {
        // Fields are filled in depth-first view order. Fewer texts than fields leave the rest
        // untouched; more texts than fields throw IndexOutOfBoundsException.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collect(alert.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        alert.getButton(button).performClick();
        idle();
    }

    private void expect(Predicate<AdminDetailSubscriptionUpdate> condition) {
        // The predicate gets null until the first detail arrives, so predicates that read fields
        // come only after an earlier expect has seen a detail.
        until(() -> condition.test(session.getLatestDetail()));
    }

    // Depth-first and pre-order, so the fields come out in layout order.
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    // Looks for a substring of any TextView in the tree, including buttons and edit fields.
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The main looper runs only when idled: in step with the clock, as on a device. */
    private static void idle() {
        // Advances the looper's clock by 5 ms and runs whatever falls due, so delayed posts fire
        // as time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    private static void until(BooleanSupplier condition) {
        // Maps false to null so that await keeps polling.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    // The deadline is wall time, apart from the looper's clock. The value is checked before the
    // deadline, so a value that arrives on the last pass still counts. The 5 ms sleep leaves time
    // for the relay and network threads, and a timeout fails the test with "timed out".
    private static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            T result = value.get();
            if (result != null) return result;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
