package com.melvarix.controller.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.views.ConnectionStatusView;
import com.melvarix.controller.android.views.LiftUnitView;
import com.melvarix.controller.model.AppProperties;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.stubs.RelayStandIn;
import com.melvarix.controller.android.views.FieldAreaViewGroup;
import com.melvarix.controller.android.views.TargetView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user does: touches, long presses and drags go through the views' own handlers. */
class AppDriver {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RelayStandIn standIn;

    /**
     * Starts MainActivity once the controller is READY: its onCreate reads the settings, which the
     * controller loads from the database in the background.
     */
    MainActivity launch() {
        until(() -> manager().getInitState() == ControllerManager.InitState.READY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Ends the activity and builds the application's graph again from the database, as a new process does. */
    MainActivity restart() {
        awaitSaves();
        controller.pause().stop().destroy();
        manager().setOnline(false);
        AtsControllerApplication.getInstance().onCreate();
        return launch();
    }

    /** Starts the stand-in on a free loopback port with these lift units and binds the app to it by address. */
    void standIn(String... units) {
        standIn = RelayStandIn.start(0, Arrays.asList(units));
        AppProperties properties = manager().getAppProperties();
        properties.setLiftUnitBindingStyle(AppProperties.LIFT_UNIT_BINDING_STYLE_ADDRESS);
        properties.setUseCustomBindingAddress(true);
        properties.setLiftUnitBindingAddress("127.0.0.1:" + standIn.getPort());
    }

    /** The connection view's switch, then the wait until every unit of the stand-in is listed. */
    void goOnline(int units) {
        ((ConnectionStatusView) activity.findViewById(R.id.connectionView)).getChildAt(0).performClick();
        until(() -> manager().getConnectionState() == ControllerManager.ConnectionState.CONNECTED_TO_SERVER
                && manager().getWorkspace().getLiftUnits().size() == units
                && manager().getWorkspace().getLiftUnits().stream().allMatch(ObservedLiftUnit::isTargetBindingAvailable));
    }

    void stopStandIn() {
        if (standIn != null) {
            if (manager().getInitState() == ControllerManager.InitState.READY) {
                manager().setOnline(false);
            }
            standIn.stop();
        }
    }

    /** The side bar's view of this unused lift unit, once the list shows it. */
    LiftUnitView listedUnit(String tag) {
        android.widget.ListView list = activity.findViewById(R.id.listView);
        LiftUnitView[] found = new LiftUnitView[1];
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                LiftUnitView view = (LiftUnitView) list.getChildAt(i);
                if (view.isShown() && view.getModel() != null && view.getModel().getTargetTag().equals(tag)) {
                    found[0] = view;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    ControllerManager manager() {
        return AtsControllerApplication.getInstance().getObjectGraph().get(ControllerManager.class);
    }

    /** Repository work runs in order, so a read queued now ends after every save queued before it. */
    void awaitSaves() {
        com.melvarix.common.promises.Promise<?> p = manager().getRepository().getProperties("LocalControl");
        until(p::isCompleted);
    }

    int count(String sql, String... args) {
        awaitSaves();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("ats_controller.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            settle();
            SystemClock.sleep(5);
        }
        settle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs what is due on the main looper, frames (layout) included. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    FieldAreaViewGroup field() {
        return activity.findViewById(R.id.fieldAreaLayout);
    }

    List<TargetView> targetViews() {
        settle();
        List<TargetView> views = new ArrayList<>();
        for (int i = 0; i < field().getChildCount(); i++) {
            views.add((TargetView) field().getChildAt(i));
        }
        return views;
    }

    /** A touch down at (x, y) of the view, in its own coordinates, delivered through the window. */
    void down(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
    }

    void tap(View view, float x, float y) {
        down(view, x, y);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        settle();
    }

    void longPress(View view, float x, float y) {
        down(view, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
    }

    /** Taps a TargetView's button by its cell in the 210 x 242 design grid (columns 0 and 1, rows 0 to 2). */
    void tapTargetButton(TargetView view, int column, int row) {
        float scale = Math.min(view.getWidth() / TargetView.DEFAULT_WIDTH_DIP, view.getHeight() / TargetView.DEFAULT_HEIGHT_DIP);
        float left = (view.getWidth() - TargetView.DEFAULT_WIDTH_DIP * scale) / 2;
        float top = (view.getHeight() - TargetView.DEFAULT_HEIGHT_DIP * scale) / 2;
        tap(view, left + (column == 0 ? 25 : 185) * scale, top + (25 + 50 * row) * scale);
    }

    /**
     * The rest of a drag the app started (View.startDrag): the system's started, drop and ended
     * events, delivered from the window's root at the window point (x, y) of the view.
     */
    boolean dropOn(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = activity.getWindow().getDecorView();
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, false));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, at[0] + x, at[1] + y, false));
        boolean result = root.dispatchDragEvent(drag(DragEvent.ACTION_DROP, at[0] + x, at[1] + y, false));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, result));
        settle();
        return result;
    }

    /** A drop on the action bar's remove view, shown while dragging. */
    boolean dropOnRemoveView() {
        View root = activity.getWindow().getDecorView();
        View remove = activity.getActionBar().getCustomView();
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, false));
        boolean result = remove.isShown() && remove.dispatchDragEvent(drag(DragEvent.ACTION_DROP, 1, 1, false));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, result));
        settle();
        return result;
    }

    private static DragEvent drag(int action, float x, float y, boolean result) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setResult(result).build();
    }
}
