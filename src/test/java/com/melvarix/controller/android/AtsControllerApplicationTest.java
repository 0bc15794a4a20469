/*
 * Checks that the application's Dagger object graph validates, that ControllerManager reaches
 * READY after loading its workspace from SQLite, and that a written property survives a rebuilt
 * graph. The test writes KeepScreenOn and waits for the write through a later repository read. It
 * then checks the rows directly in the database file and loads a second ControllerManager from a
 * fresh graph. awaitReady and await both poll against a 10-second deadline. Only awaitReady idles
 * the main looper as it polls.
 */
package com.melvarix.controller.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;


import com.melvarix.common.promises.Promise;
import com.melvarix.controller.ControllerManager;

import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AtsControllerApplication.class)
public class AtsControllerApplicationTest {

    @Test
    public void graphInjectsTheAppAndTheControllerLoadsItsWorkspaceFromSqlite() throws Exception {
        AtsControllerApplication app = (AtsControllerApplication) RuntimeEnvironment.getApplication();
        ObjectGraph graph = app.getObjectGraph();
        // Links every class the modules list in injects: MainActivity, the dialogs, the services.
        graph.validate();

        ControllerManager controllerManager = awaitReady(graph);
        assertFalse(controllerManager.getAppProperties().getKeepScreenOn());
        controllerManager.getAppProperties().setKeepScreenOn(true);
        // The repository runs its work in order, so a read queued after the write ends after it.
        await(controllerManager.getWorkspace().getRepository().getProperties("KeepScreenOn"));

        // The file is opened read-only and separately from the controller, so the counts show what
        // was actually stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ats_controller.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor properties = db.rawQuery("select count(*) from PROPERTY", null);
             Cursor scenario = db.rawQuery("select count(*) from SCENARIO where ID = (select VALUE from PROPERTY where NAME = ?)",
                     new String[]{"WorkspaceScenarioId"})) {
            properties.moveToFirst();
            scenario.moveToFirst();
            // At least 18 property rows exist, and the WorkspaceScenarioId property names exactly
            // one existing SCENARIO row.
            assertTrue(properties.getInt(0) >= 18);
            assertEquals(1, scenario.getInt(0));
        } finally {
            db.close();
        }

        // initObjectGraph builds a new graph, so reloaded is a separate ControllerManager whose
        // state can only come from the database.
        ControllerManager reloaded = awaitReady(app.initObjectGraph());
        assertTrue(reloaded.getAppProperties().getKeepScreenOn());
        // An equal controller tag shows the tag is read back from storage, not made anew on the
        // second load.
        assertEquals(controllerManager.getAppProperties().getControllerTag(), reloaded.getAppProperties().getControllerTag());
        assertEquals("New Scenario", reloaded.getWorkspace().getActiveScenario().getScenarioName());
    }

    /**
     * Gets the graph's ControllerManager and waits up to 10000 ms for it to report READY, failing
     * the test otherwise.
     */
    private static ControllerManager awaitReady(ObjectGraph graph) throws InterruptedException {
        ControllerManager controllerManager = graph.get(ControllerManager.class);
        long deadline = System.currentTimeMillis() + 10000;
        // The loop ends at READY or at the deadline, and the assertEquals below reports the state
        // reached in either case.
        while (controllerManager.getInitState() != ControllerManager.InitState.READY && System.currentTimeMillis() < deadline) {
            // Idling runs tasks posted to the main looper, and the sleep gives work on other
            // threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ControllerManager.InitState.READY, controllerManager.getInitState());
        return controllerManager;
    }

    /**
     * Sleeps in 10 ms steps until the promise completes or 10000 ms pass, without idling the main
     * looper.
     */
    private static void await(Promise<?> promise) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!promise.isCompleted() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The result is read after the wait, whether or not the promise completed in time.
        promise.getResult();
    }
}
