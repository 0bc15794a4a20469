/*
 * Static helpers for Robolectric tests. controller waits, by running the main looper, until the
 * controller is READY, then points its lift unit binding at a custom address on port 1 of the
 * loopback interface; launch does this before building MainActivity with the given intent. The
 * drawer helpers compare a string resource with the drawer adapter's items.
 */
package com.melvarix.controller.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.core.DaggerApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app under Robolectric with its controller READY and bound to a loopback address, so
 * nothing a test sets online leaves the machine.
 */
public final class AppRunner {
    private AppRunner() {
    }

    public static ControllerManager controller() {
        ControllerManager controllerManager = DaggerApplication.getInstance().getObjectGraph().get(ControllerManager.class);
        // The properties are set only after READY; idleUntil fails the test if that state is not
        // reached within about ten seconds.
        idleUntil(() -> controllerManager.getInitState() == ControllerManager.InitState.READY);
        controllerManager.getAppProperties().setUseCustomBindingAddress(true);
        // Only the custom address is set here; the binding style is left as the properties already
        // hold it.
        controllerManager.getAppProperties().setLiftUnitBindingAddress("127.0.0.1:1");
        return controllerManager;
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        controller();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Between checks, this runs every task that is due on the main looper and sleeps 5 ms so that
     * background threads can progress. After the deadline the condition is checked once more, by
     * the assertion.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks the drawer item showing the given text, as a tap on its row does. */
    public static void clickDrawerItem(MainActivity activity, int stringId) {
        ListView menu = activity.findViewById(R.id.left_drawer_menu);
        String text = activity.getString(stringId);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(menu.getAdapter().getItem(i))) {
                // getView builds a fresh row for position i, and the id passed to the click is
                // that same position.
                View row = menu.getAdapter().getView(i, null, menu);
                menu.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // A missing item fails the test instead of returning quietly.
        throw new AssertionError("no drawer item " + text);
    }

    public static boolean hasDrawerItem(MainActivity activity, int stringId) {
        ListView menu = activity.findViewById(R.id.left_drawer_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (activity.getString(stringId).equals(menu.getAdapter().getItem(i))) {
                return true;
            }
        }
        return false;
    }
}
