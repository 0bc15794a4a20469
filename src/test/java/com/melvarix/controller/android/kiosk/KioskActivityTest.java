/*
 * Robolectric tests of the kiosk screen, which loads a stored URL in a WebView and talks to the
 * page through the "AtsKiosk" JavaScript interface. start() stores the URL in shared preferences
 * before building the activity, then keeps the activity, its controller and the WebView for the
 * tests. The tests call the bridge methods directly and read back the last URL loaded, the loading
 * overlay and its detail text. Timeouts are reached by advancing the main looper's clock, and the
 * update screen is launched on its own with an intent.
 */
package com.melvarix.controller.android.kiosk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.melvarix.controller.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {
    /**
     * Written to preferences by start(), and expected back both as the first load and as every
     * reload.
     */
    private static final String URL = "http://127.0.0.1:8080/kiosk";

    private ActivityController<KioskActivity> controller;
    private KioskActivity kiosk;
    private WebView webView;

    @Test
    public void loadsTheStoredUrlAndTheStoreBuildOpensNoUpdateScreen() {
        start();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.kiosk_loading_view).getVisibility());
        String details = details();
        assertTrue(details, details.startsWith("Performing initial load\nURL: " + URL));
        assertTrue(details, details.contains("Update check: UNAVAILABLE: "));
        assertNull(shadowOf(kiosk).getNextStartedActivity());
    }

    @Test
    public void bridgeHeartbeatsShowThePageAndStartQrLoginOpensTheScanner() {
        start();
        KioskActivity.JsInterop bridge = (KioskActivity.JsInterop) shadowOf(webView).getJavascriptInterface("AtsKiosk");
        bridge.containerHealthCheck(true);
        idle(0);
        assertEquals(View.GONE, kiosk.findViewById(R.id.kiosk_loading_view).getVisibility());

        bridge.startQrLogin();
        idle(0);
        DialogFragment scanner = (DialogFragment) kiosk.getFragmentManager().findFragmentByTag("QrScannerDialog");
        assertTrue(scanner.getDialog().isShowing());
        scanner.dismiss();
        idle(0);
        assertEquals("javascript:(function() { AtsKiosk.qrLoginCallback(null); })()", shadowOf(webView).getLastLoadedUrl());
        kiosk.onQrScanComplete("ab-C_9");
        idle(0);
        assertEquals("javascript:(function() { AtsKiosk.qrLoginCallback('ab-C_9'); })()", shadowOf(webView).getLastLoadedUrl());

        bridge.containerHealthCheck(false);
        idle(0);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(details().startsWith("Reloading because app heartbeat was unhealthy"));
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.kiosk_loading_view).getVisibility());
    }

    @Test
    public void qrLoginStartsTheCameraWhenThePermissionAnswerArrives() {
        start();
        ((KioskActivity.JsInterop) shadowOf(webView).getJavascriptInterface("AtsKiosk")).startQrLogin();
        idle(0);
        DialogFragment scanner = (DialogFragment) kiosk.getFragmentManager().findFragmentByTag("QrScannerDialog");
        CameraPreview camera = ((DecoratedBarcodeView) scanner.getView()).getBarcodeView();
        assertNull(camera.getCameraInstance());

        // What the system's permission screen answers, once the user allows the camera.
        shadowOf(kiosk).grantPermissions(Manifest.permission.CAMERA);
        // The extras mirror the result the system sends back for a permission request.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        // Answers the request the activity started for the camera permission.
        shadowOf(kiosk).receiveResult(shadowOf(kiosk).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        assertNotNull(camera.getCameraInstance());
        controller.pause();
        assertNull(camera.getCameraInstance());
    }

    @Test
    public void reloadsWhenALoadOrTheHeartbeatTimesOut() {
        start();
        idle(59000);
        assertTrue(details().startsWith("Performing initial load"));
        idle(1500);
        assertTrue(details().startsWith("Reloading because previous load took too long"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        idle(14000);
        assertTrue(details().startsWith("Reloading because previous load took too long"));
        idle(1500);
        assertTrue(details().startsWith("Reloading because health check heartbeats took too long"));
    }

    @Test
    public void updateScreenExplainsPermissionsThenStopsAsTheStoreBuildDeniesThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskUpdateActivity.class)
                .putExtra(KioskUpdateActivity.EXTRA_UPDATE_BASE_URL, "http://127.0.0.1:8080")
                .putExtra(KioskUpdateActivity.EXTRA_UPDATE_AVAILABLE, true);
        KioskUpdateActivity update = Robolectric.buildActivity(KioskUpdateActivity.class, intent).setup().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explanation).getMessage().toString().startsWith("App permissions are needed"));
        explanation.dismiss();
        idle(0);
        assertEquals("Failed to obtain required permissions!", ((TextView) update.findViewById(R.id.kiosk_update_status)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(0);
        assertTrue(update.isFinishing());
    }

    private void start() {
        // commit() writes synchronously, so the URL is stored before setup() builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences(KioskActivity.KIOSK_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(KioskActivity.URL_PREFERENCE, URL).commit();
        controller = Robolectric.buildActivity(KioskActivity.class).setup();
        kiosk = controller.get();
        webView = kiosk.findViewById(R.id.kiosk_web_view);
        // Runs the tasks that are already due without moving the clock forward.
        idle(0);
    }

    private String details() {
        return ((TextView) kiosk.findViewById(R.id.kiosk_loading_detail)).getText().toString();
    }

    /**
     * Moves the looper's clock forward by the given time and runs each task that falls due; 0 runs
     * only the tasks due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
