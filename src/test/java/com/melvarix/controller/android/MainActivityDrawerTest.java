/*
 * Checks MainActivity's drawer entries through AppRunner. The user guide and the licences open
 * WebViewActivity with asset URLs and header titles. Range control appears only with server
 * binding at a custom address and opens a Custom Tab at that address over http. Quit takes the
 * controller offline, finishes the activity and kills the process. Pin on start puts the activity
 * in lock-task mode and leaves out Quit.
 */
package com.melvarix.controller.android;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.browser.customtabs.CustomTabsIntent;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.model.AppProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
    @Test
    public void userGuideAndLicencesOpenInTheWebViewActivity() {
        MainActivity activity = AppRunner.launch(new Intent()).get();
        AppRunner.clickDrawerItem(activity, R.string.view_user_guide_menu_option);
        // Each getNextStartedActivity call takes one recorded intent off the queue, so the two
        // calls return the guide and then the licences.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        AppRunner.clickDrawerItem(activity, R.string.third_party_licenses_menu_option);
        Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///android_asset/android_licenses.html", licences.getStringExtra(WebViewActivity.URL_EXTRA));
        assertEquals(activity.getString(R.string.third_party_licenses_header), licences.getStringExtra(WebViewActivity.TITLE_EXTRA));

        // The guide intent is built into a real WebViewActivity to check that the activity applies
        // the title and loads the URL it carries.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, guide).setup().get();
        assertEquals(activity.getString(R.string.view_user_guide_header), page.getTitle().toString());
        // The WebView is the activity's only content view, the first child of
        // android.R.id.content.
        android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/android_userguide/userguide.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rangeControlOpensACustomTabAtTheServerAddress() {
        AppProperties properties = AppRunner.controller().getAppProperties();
        MainActivity activity = AppRunner.launch(new Intent()).get();
        // With default properties there is no Range control entry.
        assertFalse(AppRunner.hasDrawerItem(activity, R.string.range_control_menu_option));
        properties.setLiftUnitBindingStyle("Server");
        properties.setUseCustomBindingServerAddress(true);
        properties.setLiftUnitBindingServerAddress("127.0.0.1:8080");

        // A new launch picks up the changed properties, and the drawer then has Range control.
        activity = AppRunner.launch(new Intent()).get();
        AppRunner.clickDrawerItem(activity, R.string.range_control_menu_option);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8080"), tab.getData());
        // The session extra marks the intent as a Custom Tabs intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void quitGoesOfflineAndEndsTheApp() {
        MainActivity activity = AppRunner.launch(new Intent()).get();
        ControllerManager controllerManager = AppRunner.controller();
        // Going online first shows that Quit turns it off.
        controllerManager.setOnline(true);
        AppRunner.clickDrawerItem(activity, R.string.quit_menu_option);
        assertTrue(activity.isFinishing());
        assertFalse(controllerManager.isOnline());
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pinOnStartLocksTheTaskAndDropsQuit() {
        // The property must be set before launch for the activity to pin itself.
        AppRunner.controller().getAppProperties().setPinOnStart(true);
        MainActivity activity = AppRunner.launch(new Intent()).get();
        assertTrue(shadowOf(activity).isLockTask());
        assertFalse(AppRunner.hasDrawerItem(activity, R.string.quit_menu_option));
    }
}
