/*
 * Runs timed simulations against units LU-1 and LU-2 and follows them through the options menu,
 * the field drawing and the simulation log. goOnline launches the app, makes both units available
 * and waits for their node details. bind drags a listed unit onto the field and returns the bound
 * FieldTarget, whose profile the tests change before starting. Commands typed into app.standIn
 * drive progress, and app.until waits on the ObservedSimulation and on the zone-1 state of a
 * target. Field text is read by drawing a view onto a canvas that records each drawText call.
 */
package com.melvarix.controller.android;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.melvarix.common.domain.SimulationControl;
import com.melvarix.common.domain.SolenoidState;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.domain.ZoneStyle;
import com.melvarix.common.util.FormatUtils;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.views.LiftUnitView;
import com.melvarix.controller.android.views.TargetView;
import com.melvarix.controller.model.FieldTarget;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.ObservedSimulation;
import com.melvarix.controller.model.TargetSimulationZoneState;
import com.melvarix.controller.model.WorkspaceScenario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Simulations started from the menu against the relay stand-in on loopback, followed on the field and in the log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SimulationTest {
    /**
     * JUnit gives each test method a new instance, so each test has its own AppDriver.
     */
    private final AppDriver app = new AppDriver();

    /**
     * Runs after each test, including one that failed or hit its timeout, so the units started by
     * goOnline are stopped.
     */
    @After
    public void stop() {
        app.stopStandIn();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives the test's
     * application and its files directory; another test's roots would refuse this test's file.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The private static field is read by reflection; if FileProvider has no field named
        // "sCache", getDeclaredField throws NoSuchFieldException and every test here fails before
        // it starts.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The 60 s limit caps the whole test, so a run whose awaited state never comes fails instead
     * of hanging.
     */
    @Test(timeout = 60000)
    public void aRunIsFollowedOnTheFieldAndItsLogIsListedSharedAndSplitByTarget() throws Exception {
        ControllerManager manager = goOnline();
        // LU-1, at a quarter of the field width, gets zone 3 set to FAIL, so a later zone-3 hit
        // fails it. LU-2, at three quarters, gets a 1000 ms timeout, so it times out while the
        // test waits.
        bind("LU-1", 0.25f).getProfileForEdit().getProfile().getZoneConfig(TargetZone.ZONE_3).setStyle(ZoneStyle.FAIL);
        bind("LU-2", 0.75f).getProfileForEdit().getProfile().setTimeoutMilliseconds(1000);
        WorkspaceScenario scenario = manager.getWorkspace().getActiveScenario();
        // Four presentations in all after a 300 ms delay. They end as LU-1 completed, LU-2 timed
        // out, LU-1 failed and LU-2 canceled at stop.
        scenario.setFiniteTargetPresentations(true);
        scenario.setTotalTargetPresentations(4);
        scenario.setDelayedStart(true);
        scenario.setDelayedStartTimeoutMillis(300);
        // The pool is taken before the start, so the shadow has every sound played from the start
        // onward.
        ShadowSoundPool sounds = sounds();

        // Delayed start: pending with the buzzer, then both targets rise.
        menu(R.id.action_start_stop_simulation, "Start Simulation");
        app.until(() -> manager.getWorkspace().getForegroundSimulation() != null);
        ObservedSimulation sim = manager.getWorkspace().getForegroundSimulation();
        // During the 300 ms delay the state is PENDING_START, the field already draws "Score: 0"
        // and the start sound has played.
        app.until(() -> sim.getState() == ObservedSimulation.State.PENDING_START);
        assertTrue(fieldText().contains("Score: 0"));
        assertTrue(sounds.wasResourcePlayed(R.raw.simulation_start));
        // Both zones turning POSITIVE marks the end of the delay. "Remaining: 4" with two targets
        // up shows that Remaining is the total minus finished presentations, not minus presented
        // ones.
        app.until(() -> zone("LU-1") == TargetSimulationZoneState.POSITIVE && zone("LU-2") == TargetSimulationZoneState.POSITIVE);
        assertEquals(ObservedSimulation.State.RUNNING, sim.getState());
        assertEquals(SolenoidState.UP, unit("LU-1").getSolenoidState());
        assertTrue(fieldText().contains("Remaining: 4"));

        // A hit typed into the stand-in sounds on its target, which completes and falls.
        app.standIn.command("hit LU-1 1");
        app.until(() -> sim.getTargetsCompleted() == 1);
        assertTrue(sounds.wasResourcePlayed(R.raw.hit_outer_body));
        assertTrue(sounds.wasResourcePlayed(R.raw.simulation_target_fall));
        assertTrue(fieldText().containsAll(Arrays.asList("Score: 10", "Remaining: 3", "Completed: 1")));

        manager.requestSimulationControl(sim, SimulationControl.PAUSE);
        app.until(() -> sim.getState() == ObservedSimulation.State.PAUSED);
        // Elapsed time must not move while PAUSED, so two reads 100 ms apart match; after RESUME
        // it must pass the paused value.
        long paused = sim.getMillisecondsElapsed();
        Thread.sleep(100);
        assertEquals(paused, sim.getMillisecondsElapsed());
        manager.requestSimulationControl(sim, SimulationControl.RESUME);
        app.until(() -> sim.getState() == ObservedSimulation.State.RUNNING && sim.getMillisecondsElapsed() > paused);

        // LU-2 times out at 1 s and rises for the last presentation; LU-1's fail zone fails it.
        app.until(() -> sim.getTargetsTimedOut() == 1 && zone("LU-1") == TargetSimulationZoneState.POSITIVE);
        // The short and its clearing on zone 2 show up only as log rows, "Shorted" and "Short
        // cleared" with "Zone 2".
        app.standIn.command("short LU-2 2");
        app.standIn.command("unshort LU-2 2");
        // Zone 3 is LU-1's FAIL zone, so this hit fails the target, and the score stays at 10 up
        // to the end.
        app.standIn.command("hit LU-1 3");
        app.until(() -> sim.getTargetsFailed() == 1);
        // Worked count: 4 presentations minus 1 completed, 1 timed out and 1 failed gives
        // "Remaining: 1".
        assertTrue(fieldText().containsAll(Arrays.asList("Remaining: 1", "Timed out: 1", "Failed: 1")));

        // Stopped from the menu: LU-2 is canceled; the field keeps the final score, time and counts.
        menu(R.id.action_start_stop_simulation, "Stop Simulation");
        app.until(() -> sim.getState() == ObservedSimulation.State.FINISHED);
        // The expected time is formatted from the simulation's own elapsed milliseconds with two
        // decimals, so the check holds however long the run took.
        List<String> end = fieldText();
        assertTrue(end.toString(), end.containsAll(Arrays.asList("Score: 10", "Completed: 1", "Timed out: 1", "Failed: 1",
                "Time: " + FormatUtils.formatTime(sim.getMillisecondsElapsed(), 2))));
        assertFalse(end.toString(), end.contains("Remaining: 0"));

        menu(R.id.action_show_simulation_log, "Show Simulation Log");
        app.until(() -> app.activity.getFragmentManager().findFragmentByTag("SimulationLogDialog") != null);
        // The log is a DialogFragment, and the AlertDialog it holds contains the list read below.
        AlertDialog log = (AlertDialog) ((DialogFragment) app.activity.getFragmentManager().findFragmentByTag("SimulationLogDialog")).getDialog();
        List<String> rows = rows(log.findViewById(R.id.simulationLogListView));
        // Rows in time order: each presentation comes before its outcome, and LU-2's cancel at the
        // stop is last.
        assertEquals(Arrays.asList("LU-1|Presented|", "LU-2|Presented|", "LU-1|Hit|Left", "LU-1|Completed|", "LU-1|Presented|",
                "LU-2|Timed out|", "LU-2|Presented|", "LU-2|Shorted|Zone 2", "LU-2|Short cleared|Zone 2", "LU-1|Hit|Right",
                "LU-1|Failed|", "LU-2|Canceled|"), withoutTimes(rows));
        // The first row has time "0.00" and an empty split cell.
        assertTrue(rows.get(0), rows.get(0).startsWith("0.00||"));

        // Share writes the same rows as CSV and offers them through the FileProvider.
        ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
        log.findViewById(R.id.simulation_log_share_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until(() -> started.peekNextStartedActivity() != null);
        // The started activity's EXTRA_INTENT holds the ACTION_SEND intent, and its stream is the
        // content URI of the exported file.
        Intent send = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.melvarix.controller.android.fileprovider/export/simulation_event_log.csv"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The expected file is a header and then each listed row with "|" turned to ","; this
        // works because rows joins the cells in the header's column order.
        List<String> csv = new ArrayList<>(Arrays.asList("Time,Split,Target,Action,Zone"));
        for (String row : rows) csv.add(row.replace('|', ','));
        assertEquals(csv, Files.readAllLines(new File(app.activity.getFilesDir(), "export/simulation_event_log.csv").toPath()));

        // By target: a row per target, and LU-1's row opens its own log.
        log.findViewById(R.id.singleLayoutToggle).performClick();
        app.settle();
        AlertDialog byTarget = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select a Target", ((TextView) byTarget.findViewById(R.id.simulation_log_title)).getText().toString());
        ListView targets = byTarget.findViewById(R.id.simulationLogTargetsListView);
        assertEquals(2, targets.getAdapter().getCount());
        // Adapter order is not assumed; the row whose name reads "LU-1" is found among the two.
        int lu1 = "LU-1".equals(((TextView) targets.getAdapter().getView(0, null, targets).findViewById(R.id.nameTextViewID)).getText().toString()) ? 0 : 1;
        // The click starts SingleTargetSimLogActivity. Its intent is replayed with buildActivity
        // to check LU-1's 2 presentations, 1 completion and its own six rows.
        targets.performItemClick(null, lu1, 0);
        app.until(() -> started.peekNextStartedActivity() != null);
        SingleTargetSimLogActivity single = Robolectric.buildActivity(SingleTargetSimLogActivity.class, started.getNextStartedActivity()).setup().get();
        assertEquals("LU-1", ((TextView) single.findViewById(R.id.tvTargetAlias)).getText().toString());
        assertEquals("Presentations: 2", ((TextView) single.findViewById(R.id.tvTotalPresentations)).getText().toString());
        assertEquals("Completions: 1", ((TextView) single.findViewById(R.id.tvTotalCompletions)).getText().toString());
        assertEquals(Arrays.asList("LU-1|Presented|", "LU-1|Hit|Left", "LU-1|Completed|", "LU-1|Presented|", "LU-1|Hit|Right", "LU-1|Failed|"),
                withoutTimes(rows(single.findViewById(R.id.lvSingleTargetLog))));
        // Back to the list by time, which the dialog keeps for the next log.
        byTarget.findViewById(R.id.singleLayoutToggle).performClick();
    }

    @Test(timeout = 60000)
    public void manualModeStartsAndCancelsATargetFromItsButtonThenTheRunIsStoppedAndClosed() {
        ControllerManager manager = goOnline();
        FieldTarget bound = bind("LU-1", 0.5f);
        // Zone 1 now needs two hits, so a single hit scores without completing the target.
        bound.getProfileForEdit().getProfile().getZoneConfig(TargetZone.ZONE_1).setHitsRequired(2);
        // The distance is read before the start and compared afterwards within 0.01, so the
        // simulation target keeps the field target's yards.
        float yards = bound.getDistanceYards();
        manager.getWorkspace().getActiveScenario().setManualMode(true);

        menu(R.id.action_start_stop_simulation, "Start Simulation");
        app.until(() -> manager.getWorkspace().getForegroundSimulation() != null
                && manager.getWorkspace().getForegroundSimulation().getState() == ObservedSimulation.State.RUNNING);
        ObservedSimulation sim = manager.getWorkspace().getForegroundSimulation();
        TargetView view = view("LU-1");
        // In manual mode the target starts DOWN but controllable, and a tap on its button raises
        // it.
        assertTrue(view.getModel().isSimulationTarget() && view.getModel().isControllable());
        assertEquals(yards, view.getModel().getDistanceYards(), 0.01);
        assertEquals(SolenoidState.DOWN, unit("LU-1").getSolenoidState());
        app.tapTargetButton(view, 0, 0);
        app.until(() -> zone("LU-1") == TargetSimulationZoneState.POSITIVE && unit("LU-1").getSolenoidState() == SolenoidState.UP);
        // One hit of the two the profile needs: the target stays up and shows it.
        app.standIn.command("hit LU-1 1");
        app.until(() -> sim.getScore() == 10);
        assertTrue(texts(view).contains("1"));
        // A second tap cancels the raised target: its zone goes NEUTRAL and the solenoid goes
        // DOWN.
        app.tapTargetButton(view, 0, 0);
        app.until(() -> zone("LU-1") == TargetSimulationZoneState.NEUTRAL && unit("LU-1").getSolenoidState() == SolenoidState.DOWN);

        // The same menu item shows "Start Simulation", "Stop Simulation" and "Close Simulation" in
        // turn; menu asserts each title before clicking.
        menu(R.id.action_start_stop_simulation, "Stop Simulation");
        app.until(() -> sim.getState() == ObservedSimulation.State.FINISHED);
        assertTrue(fieldText().contains("Score: 10"));
        // Closing removes the simulation: the field shows the scenario again, without the overlay.
        menu(R.id.action_start_stop_simulation, "Close Simulation");
        app.until(() -> manager.getWorkspace().getForegroundSimulation() == null);
        assertFalse(view("LU-1").getModel().isSimulationTarget());
        assertFalse(fieldText().contains("Score: 10"));
        // This last call only checks that the title is back to "Start Simulation" and clicks it;
        // nothing is awaited after.
        menu(R.id.action_start_stop_simulation, "Start Simulation");
    }

    private ControllerManager goOnline() {
        app.launch();
        app.standIn("LU-1", "LU-2");
        app.goOnline(2);
        // The units' node details come after the list; their technology type resets the profile of a target bound before.
        app.until(() -> app.manager().getWorkspace().getLiftUnits().stream().allMatch(unit -> unit.getSwVersionInfo() != null));
        return app.manager();
    }

    private ObservedLiftUnit unit(String tag) {
        return app.manager().getWorkspace().getLiftUnitByTag(tag);
    }

    /** The lift unit dragged from the side bar onto the field, at this fraction of its width. */
    private FieldTarget bind(String tag, float across) {
        LiftUnitView listed = app.listedUnit(tag);
        // The press lands half the row height from the row's top-left corner, inside the unit's
        // row.
        app.down(listed, listed.getHeight() / 2f, listed.getHeight() / 2f);
        // dropOn reports whether the field took the drop, so a missed drop fails here rather than
        // later in view(tag).
        assertTrue(app.dropOn(app.field(), app.field().getWidth() * across, app.field().getHeight() / 2f));
        return view(tag).getModel();
    }

    /**
     * Matches by identity against the workspace's unit for the tag, and throws an AssertionError
     * naming the tag when no target is bound to it.
     */
    private TargetView view(String tag) {
        for (TargetView view : app.targetViews()) {
            if (view.getModel().getBoundLiftUnit() == unit(tag)) return view;
        }
        throw new AssertionError(tag);
    }

    /**
     * Only zone 1 is read; the tests take POSITIVE as the target being presented and NEUTRAL as it
     * being canceled.
     */
    private TargetSimulationZoneState zone(String tag) {
        return view(tag).getModel().getTargetSimulationZoneState(TargetZone.ZONE_1);
    }

    /**
     * Settles first so the menu shows the current title. Title and visibility are asserted before
     * the click, so a stale menu fails the test.
     */
    private void menu(int id, String title) {
        app.settle();
        Menu menu = shadowOf(app.activity).getOptionsMenu();
        assertEquals(title, menu.findItem(id).getTitle().toString());
        assertTrue(menu.findItem(id).isVisible());
        shadowOf(app.activity).clickMenuItem(id);
    }

    /** Each row's cells (time, split, target, action, zone) joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // are read without the list being laid out.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder cells = new StringBuilder();
            for (int id : new int[]{R.id.simLogTextViewTime, R.id.simLogTextViewSplit, R.id.simLogTextViewTarget,
                    R.id.simLogTextViewAction, R.id.simLogTextViewZone}) {
                // The separator goes only between cells, so an empty cell leaves "||", e.g.
                // "0.00||LU-1|Presented|".
                cells.append(cells.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }

    private static List<String> withoutTimes(List<String> rows) {
        List<String> cells = new ArrayList<>();
        // A limit of 3 keeps everything after the second "|": "0.00||LU-1|Presented|" gives
        // "LU-1|Presented|" with its empty zone cell kept.
        for (String row : rows) cells.add(row.split("\\|", 3)[2]);
        return cells;
    }

    private ShadowSoundPool sounds() throws Exception {
        // The SoundPool is private, so it is read by reflection from the manager instance held in
        // the application's object graph and then shadowed.
        Field pool = AndroidSoundEffectManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(AtsControllerApplication.getInstance().getObjectGraph().get(AndroidSoundEffectManager.class)));
    }

    /** The texts the field draws, the simulation's score, time and counts among them. */
    private List<String> fieldText() {
        return texts(app.field());
    }

    private List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        // Settles before drawing so the captured texts match the latest state.
        app.settle();
        // A 1×1 bitmap is enough because only the strings passed to drawText are recorded; text
        // drawn by any other call is not captured.
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
