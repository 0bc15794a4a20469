/*
 * Checks the two black-screen paths. Once set up, BlackViewActivity disables the keyguard, holds a
 * wake lock and sets window brightness to 0 with FLAG_KEEP_SCREEN_ON. It also hides the action
 * bar. A screen-off broadcast or any user interaction finishes it, and tearing it down releases
 * the lock and re-enables the keyguard. AtsBlackScreenService, while running, answers screen-off
 * by starting MainActivity and then LegacyBlackViewActivity over it, and starts nothing once it is
 * destroyed.
 */
package com.melvarix.controller.android;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;

import com.melvarix.controller.android.service.AtsBlackScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlackScreenTest {
    @Test
    public void blackViewKeepsTheScreenDarkAndAwakeUntilTheScreenGoesOff() {
        AppRunner.launch(new Intent());
        ActivityController<BlackViewActivity> controller = Robolectric.buildActivity(BlackViewActivity.class).setup();
        BlackViewActivity black = controller.get();
        // The keyguard state that the activity set is read through a separate probe lock, not
        // through the activity's own lock.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(
                black.getSystemService(KeyguardManager.class).newKeyguardLock("probe"));
        assertFalse(keyguard.isEnabled());
        // getLatestWakeLock returns the most recently created wake lock, which here is the one the
        // activity took during setup.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        WindowManager.LayoutParams params = black.getWindow().getAttributes();
        // The brightness must be exactly 0.0, so the allowed difference is zero.
        assertEquals(0.0f, params.screenBrightness, 0.0f);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(black.getActionBar().isShowing());

        // The broadcast goes through the application context and reaches the activity's screen-off
        // receiver only once the looper is idled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRunner.idle();
        assertTrue(black.isFinishing());
        // Under Robolectric, finish() does not run the later lifecycle steps, so they are driven
        // by hand. The wake lock and keyguard are restored during them.
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
        assertTrue("the lock screen is back", keyguard.isEnabled());

        // A fresh instance checks the user-interaction path apart from the screen-off path.
        BlackViewActivity touched = Robolectric.buildActivity(BlackViewActivity.class).setup().get();
        touched.onUserInteraction();
        assertTrue(touched.isFinishing());
    }

    @Test
    public void serviceRaisesTheLegacyBlackViewOverMainActivityWhenTheScreenGoesOff() {
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) delivers the start with no flags and start id 1, so the service
        // registers for screen-off before the broadcast.
        ServiceController<AtsBlackScreenService> service = Robolectric.buildService(AtsBlackScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRunner.idle();
        // Newest first: the black view was started last, over MainActivity.
        Intent legacy = shadowOf(app).getNextStartedActivity();
        assertEquals(LegacyBlackViewActivity.class.getName(), legacy.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The legacy view is built from the intent the service sent, so it sees exactly what the
        // service put in it.
        ActivityController<LegacyBlackViewActivity> controller = Robolectric.buildActivity(LegacyBlackViewActivity.class, legacy).setup();
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(controller.get().getActionBar().isShowing());
        // Stopping alone is enough for the legacy view to finish itself.
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());

        // Once destroyed, the service no longer answers screen-off, so the second broadcast must
        // start nothing.
        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRunner.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
