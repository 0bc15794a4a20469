/*
 * Runs the app's launcher activity inside Robolectric from a plain main method and keeps the main
 * looper turning in real time until Enter is read from stdin. main hands an optional address to
 * the JUnit run through a system property. run builds the activity and prints its view tree and
 * menu; when an address is given, it waits for the controller, binds it to that address and
 * switches the connection on. step is called in every wait loop: it idles the looper, creates and
 * destroys the services the app starts and stops, and prints a status line whenever that line
 * changes.
 */
package com.melvarix.controller.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.service.AtsControllerService;
import com.melvarix.controller.android.views.ConnectionStatusView;
import com.melvarix.controller.android.views.LiftUnitView;
import com.melvarix.controller.model.AppProperties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric until Enter: the application, then the manifest's launcher
 * activity, with the app's log on stdout, and the services the app starts. Not a test (surefire
 * does not pick this name up):
 * mvn -q test-compile exec:exec -Dmain=com.melvarix.controller.android.AppLauncher -Dexec.classpathScope=test [-Dargs=HOST:PORT]
 * With HOST:PORT it sets the lift unit binding to that address (App settings, style Address, custom
 * address), turns the connection switch on and prints the connection, the unit list and the service
 * as they change; on Enter the app goes to the background and its notification's close action
 * takes it offline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Service controllers keyed by component class name, so a second start of the same service
     * reuses the instance already created, as the system would.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last status line printed by step; new lines are compared against it so that an unchanged
     * state is not printed again.
     */
    private String shown = "";

    public static void main(String[] args) {
        // Both properties are set before JUnitCore starts the Robolectric runner, so the run picks
        // them up.
        System.setProperty("robolectric.logging", "stdout");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The run happens in Robolectric's sandbox, which loads this class anew: hand it over as a property.
        if (args.length > 0 && !args[0].trim().isEmpty()) {
            // A blank or whitespace-only argument leaves the property unset, and run then skips
            // binding, connecting and the offline steps.
            System.setProperty("launcher.address", args[0].trim());
        }
        // Failures' stack traces go to stderr, and the exit code is 0 only when the run succeeded;
        // System.exit ends the JVM even if threads the app started are still running.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the activity class is resolved by name;
        // setup drives the activity through create, start and resume until it is visible.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        print(activity.get().getWindow().getDecorView(), "");
        Menu menu = shadowOf(activity.get()).getOptionsMenu();
        // The menu may be null when the activity has none; hidden items are still listed, with a
        // marker.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        String address = System.getProperty("launcher.address");
        // The controller is looked up only when an address is given; with null, every later block
        // that binds, waits or turns the connection off is skipped.
        ControllerManager controllerManager = address == null ? null
                : ((AtsControllerApplication) context).getObjectGraph().get(ControllerManager.class);
        if (controllerManager != null) {
            // The settings are changed only once the controller is READY, and step keeps the
            // looper and services running meanwhile; unlike the test helpers, this wait has no
            // deadline.
            while (controllerManager.getInitState() != ControllerManager.InitState.READY) {
                step(activity.get());
            }
            AppProperties properties = controllerManager.getAppProperties();
            properties.setLiftUnitBindingStyle("Address");
            properties.setUseCustomBindingAddress(true);
            properties.setLiftUnitBindingAddress(address);
            ConnectionStatusView connection = activity.get().findViewById(R.id.connectionView);
            // Child 0 of the connection view is the switch; performClick goes through its own
            // click handler, the same path a tap takes.
            connection.getChildAt(0).performClick();
            System.out.println("Lift unit binding: Address " + properties.getLiftUnitBindingAddress() + "; connection switch on.");
        }
        System.out.println(activity.get().getClass().getSimpleName() + " is running; press Enter to stop.");

        // Reads one byte of stdin on a daemon thread so that the main thread stays free to step
        // the looper; end of input or an I/O error ends the thread just as Enter does.
        Thread enter = new Thread(() -> {
            try {
                System.in.read();
            } catch (java.io.IOException ignored) {
            }
        });
        enter.setDaemon(true);
        enter.start();
        // Each pass takes about 50 ms of wall time and advances the looper clock by 50 ms.
        while (enter.isAlive()) {
            step(activity.get());
        }
        // Pausing and stopping without destroying puts the app in the background, where the
        // controller can stay online.
        activity.pause().stop();
        if (controllerManager != null && controllerManager.isOnline()) {
            System.out.println("MainActivity stopped: the app is in the background.");
            // Ten steps, about half a second, let the work queued by stopping the activity run
            // before the broadcast is sent.
            for (int i = 0; i < 10; i++) {
                step(activity.get());
            }
            System.out.println("The notification's close action:");
            // Sends the close action as a broadcast directly. Up to 60 steps, about three seconds,
            // wait for DISCONNECTED, and the loop stops quietly if that state is not reached.
            context.sendBroadcast(new Intent(AtsControllerService.TURN_OFF));
            for (int i = 0; i < 60 && controllerManager.getConnectionState() != ControllerManager.ConnectionState.DISCONNECTED; i++) {
                step(activity.get());
            }
        }
        // Runs whether or not the connection reached DISCONNECTED.
        activity.destroy();
    }

    /**
     * The main looper runs only when idled; idle it in step with the clock. Services the app starts
     * are created and started, as the system would, and destroyed when stopped.
     */
    private void step(Activity activity) throws Exception {
        // Advances the looper clock by 50 ms and runs what is due, then sleeps for the same real
        // time so that background threads keep pace with the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric records startService calls instead of running them. Each pending start
        // creates its service the first time and then delivers onStartCommand with that intent.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        // A stop request for a service that is not in the map is dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            if (services.containsKey(intent.getComponent().getClassName())) {
                services.remove(intent.getComponent().getClassName()).destroy();
            }
        }
        // A service that called stopSelf is destroyed and removed; the destroy call sits inside
        // the predicate, and its non-null result is what keeps the removal condition true.
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        // The status line needs MainActivity's views, so it is built only for that activity and
        // only when an address was given.
        if (!(activity instanceof MainActivity) || System.getProperty("launcher.address") == null) {
            return;
        }
        ConnectionStatusView connection = activity.findViewById(R.id.connectionView);
        ControllerManager controllerManager = ((AtsControllerApplication) context).getObjectGraph().get(ControllerManager.class);
        // Child 1 of the connection view is the text that the status shows. Service names are
        // shortened to their simple class names and sorted, so the line does not depend on the
        // map's order.
        String now = "online " + controllerManager.isOnline() + ", " + controllerManager.getConnectionState()
                + " (shown \"" + ((TextView) connection.getChildAt(1)).getText() + "\"), latency " + controllerManager.getLatencyMeasurement()
                + "; services " + services.keySet().stream().map(name -> name.substring(name.lastIndexOf('.') + 1)).sorted().toList()
                + ", Wi-Fi locks held " + shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount()
                + ", notifications " + shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size()
                + "\nunused lift units:" + units(activity.findViewById(R.id.listView));
        // For example, a steady connected state prints once, and prints again only when something
        // such as the latency or the unit list changes.
        if (!now.equals(shown)) {
            System.out.println(now);
            shown = now;
        }
    }

    /** Each unit shown in the list with the colour its tile is drawn in (the lu_ colour's name). */
    private static String units(ListView list) {
        String line = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            LiftUnitView tile = (LiftUnitView) list.getChildAt(i);
            // Draws the tile offscreen and samples pixel (1, 1); the tile must be laid out,
            // because createBitmap rejects a width or height of zero.
            Bitmap bitmap = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
            tile.draw(new Canvas(bitmap));
            // By default this is the raw ARGB hex, such as #ff336699. It is replaced by the
            // resource entry name when the pixel exactly matches one of the five lu_ colours, and
            // a later match in the array wins.
            String colour = "#" + Integer.toHexString(bitmap.getPixel(1, 1));
            int[] ids = {R.color.lu_normal, R.color.lu_update_required, R.color.lu_technology_mismatch, R.color.lu_peripheral_error, R.color.lu_unbindable};
            for (int id : ids) {
                if (bitmap.getPixel(1, 1) == tile.getContext().getColor(id)) {
                    colour = tile.getResources().getResourceEntryName(id);
                }
            }
            line += " " + tile.getModel().getDisplayName() + " (" + colour + ")";
        }
        return line;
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
        // Adapter items are printed on the same line through their toString.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++) {
                line += " [" + ((AdapterView<?>) view).getAdapter().getItem(i) + "]";
            }
        }
        System.out.println(line + (view.isShown() ? "" : " (hidden)"));
        // An AdapterView's children are the rows already printed as items, so the walk does not
        // descend into them.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
