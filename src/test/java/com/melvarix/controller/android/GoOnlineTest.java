package com.melvarix.controller.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.service.AtsControllerService;
import com.melvarix.controller.android.views.ConnectionStatusView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AtsControllerApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoOnlineTest {

    @Test
    public void theSwitchListsTheStandInsUnitsInTheirColoursAndTheNotificationsCloseGoesOffline() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            AtsControllerApplication app = (AtsControllerApplication) RuntimeEnvironment.getApplication();
            driver.launch();
            driver.standIn("LU-A", "LU-B/old", "LU-C/mismatch", "LU-D/fault");
            ActivityController<MainActivity> activity = driver.controller;
            final ControllerManager controllerManager = driver.manager();

            ConnectionStatusView statusView = activity.get().findViewById(R.id.connectionView);
            ((Switch) statusView.getChildAt(0)).performClick();

            final ListView unitList = activity.get().findViewById(R.id.listView);
            // The wait ends only when the server connection is up, a latency has been measured and
            // all four rows are shown.
            driver.until(() -> controllerManager.getConnectionState() == ControllerManager.ConnectionState.CONNECTED_TO_SERVER
                    && controllerManager.getLatencyMeasurement() != null && unitList.getChildCount() == 4);
            assertEquals(app.getString(R.string.service_status_connected_to_server), ((TextView) statusView.getChildAt(1)).getText().toString());
            // The expected colours follow the order the units were given to standIn.
            int[] colours = {R.color.lu_normal, R.color.lu_update_required, R.color.lu_technology_mismatch, R.color.lu_peripheral_error};
            for (int i = 0; i < colours.length; i++) {
                View unitView = unitList.getChildAt(i);
                Bitmap bitmap = Bitmap.createBitmap(unitView.getWidth(), unitView.getHeight(), Bitmap.Config.ARGB_8888);
                unitView.draw(new Canvas(bitmap));
                // The pixel at 1,1, just inside the row's corner, is taken as the row's background
                // colour.
                assertEquals("unit " + i, app.getColor(colours[i]), bitmap.getPixel(1, 1));
            }

            // The activity starts the service as the controller goes online, and in the foreground
            // as it stops.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(AtsControllerService.class.getName(), started.getComponent().getClassName());
            // startCommand(0, 1) hands the recorded start to the service as start id 1.
            ServiceController<AtsControllerService> service = Robolectric.buildService(AtsControllerService.class, started).create().startCommand(0, 1);
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Exactly one WiFi lock is held while online.
            assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
            activity.pause().stop();
            // Stopping the activity records a second start, which is delivered as start id 2.
            // After it the service shows one foreground notification.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

            // What the notification's close action sends.
            app.sendBroadcast(new Intent(AtsControllerService.TURN_OFF));
            // until polls, because the disconnect completes only after the broadcast has been
            // handled.
            driver.until(() -> controllerManager.getConnectionState() == ControllerManager.ConnectionState.DISCONNECTED);
            assertFalse(controllerManager.isOnline());
            // The service stops itself and releases its WiFi lock.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
        } finally {
            driver.stopStandIn();
        }
    }

    @Test
    public void switchingOnOffAndOnAgainHoldsOneWifiLock() {
        AppDriver driver = new AppDriver();
        try {
            AtsControllerApplication app = (AtsControllerApplication) RuntimeEnvironment.getApplication();
            driver.launch();
            driver.standIn("LU-A");
            View toggle = ((ConnectionStatusView) driver.activity.findViewById(R.id.connectionView)).getChildAt(0);
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Two rounds show that going online again still holds one lock, with none left over
            // from the first round.
            for (int round = 1; round <= 2; round++) {
                toggle.performClick();
                driver.settle();
                ServiceController<AtsControllerService> service = Robolectric.buildService(
                        AtsControllerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
                assertEquals("round " + round, 1, shadowOf(wifiManager).getActiveLockCount());
                toggle.performClick();
                driver.settle();
                // The activity stops the service as the controller goes offline.
                assertEquals(AtsControllerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
                // Robolectric records the stop but does not destroy the service, so destroy is
                // called by hand to release the lock.
                service.destroy();
                assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
            }
        } finally {
            driver.stopStandIn();
        }
    }
}
