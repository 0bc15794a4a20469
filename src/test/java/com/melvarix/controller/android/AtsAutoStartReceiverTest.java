/*
 * Checks that a boot-completed broadcast starts MainActivity only after the AutoStart app property
 * is set, and that the intent it starts brings the controller online. The broadcast is sent twice,
 * before and after the property changes. AppRunner runs the queued work in between, and an ordered
 * repository read shows when the receiver's own read of the property has been answered.
 */
package com.melvarix.controller.android;

import android.app.Application;
import android.content.Intent;

import com.melvarix.common.promises.Promise;
import com.melvarix.controller.ControllerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtsAutoStartReceiverTest {
    @Test
    public void bootStartsMainActivityOnlineOnlyWhenAutoStartIsSet() {
        Application app = RuntimeEnvironment.getApplication();
        ControllerManager controllerManager = AppRunner.controller();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle();
        // The repository works in order: once a later read is done, the receiver's read was answered.
        Promise<?> later = controllerManager.getWorkspace().getRepository().getProperties("AutoStart");
        AppRunner.idleUntil(later::isCompleted);
        // With AutoStart still unset, the answered read must not have queued any activity start.
        assertNull(shadowOf(app).getNextStartedActivity());

        controllerManager.getAppProperties().setAutoStart(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // peekNextStartedActivity only looks at the queue, so the intent is still there for
        // getNextStartedActivity on the next line.
        AppRunner.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // The receiver starts the activity from outside any activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Launching the exact intent the receiver built shows the activity, not the receiver,
        // turns the controller online.
        AppRunner.launch(start);
        assertTrue(controllerManager.isOnline());
    }
}
