/*
 * Starts WifiDirectTestActivity from an intent, with the controller set up first, and checks its
 * message list after each button press. The first button runs a Wi-Fi scan that the shadow
 * WifiManager answers with one access point. The next three add two "Wi-Fi Direct unavailable"
 * entries and a null ServerInfo.
 */
package com.melvarix.controller.android;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTestActivityTest {
    @Test
    public void startsFromAnIntentAndItsButtonsRunTheirScans() {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.controller();
        WifiDirectTestActivity activity = Robolectric.buildActivity(WifiDirectTestActivity.class,
                new Intent(app, WifiDirectTestActivity.class)).setup().get();
        AppRunner.idle();
        // The layout has no ids to use, so it is found by position: the content's first child
        // holds the button row and then the list.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) root.getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // In every check here the newest message is at position 0, so older ones move down.
        assertEquals("Started", list.getAdapter().getItem(0));

        ScanResult ap = new ScanResult();
        ap.SSID = "relay";
        ap.BSSID = "02:00:00:00:00:01";
        ap.level = -60;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        buttons.getChildAt(0).performClick();
        AppRunner.idle();
        // The test sends the results broadcast itself after the scan button, and then waits for a
        // second list entry.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppRunner.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("SSID Scan finished:\r\nSSID = relay, BSSID = 02:00:00:00:00:01, rssi = -60", list.getAdapter().getItem(0));

        // P2P scan and connect need Wi-Fi Direct, which this build reports unavailable; the
        // relay locator finds nothing on a machine without relays.
        for (int i = 1; i < 4; i++) {
            buttons.getChildAt(i).performClick();
            AppRunner.idle();
        }
        assertEquals("Wi-Fi Direct unavailable", list.getAdapter().getItem(2));
        assertEquals("Wi-Fi Direct unavailable", list.getAdapter().getItem(1));
        assertEquals("ServerInfo = null", list.getAdapter().getItem(0));
    }
}
