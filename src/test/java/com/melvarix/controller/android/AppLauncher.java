package com.melvarix.controller.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric until Enter: the application, then the manifest's launcher
 * activity, with the app's log on stdout. Not a test (surefire does not pick this name up):
 * mvn -q test-compile exec:exec -Dmain=com.melvarix.controller.android.AppLauncher -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        print(activity.get().getWindow().getDecorView(), "");
        Menu menu = shadowOf(activity.get()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        System.out.println(activity.get().getClass().getSimpleName() + " is running; press Enter to stop.");

        Thread enter = new Thread(() -> {
            try {
                System.in.read();
            } catch (java.io.IOException ignored) {
            }
        });
        enter.setDaemon(true);
        enter.start();
        // The main looper runs only when idled; idle it in step with the clock.
        while (enter.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        activity.pause().stop().destroy();
    }

    /** Prints the view tree: class, id, text, and a list's items. */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        // Framework (0x01) and app (0x7f) ids have names; generated ids do not.
        if (view.getId() >>> 24 == 0x01 || view.getId() >>> 24 == 0x7f) {
            line += " @" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++) {
                line += " [" + ((AdapterView<?>) view).getAdapter().getItem(i) + "]";
            }
        }
        System.out.println(line + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
