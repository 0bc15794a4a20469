/*
 * Runs the controller's main screen: a drawer menu, a list of lift units not yet placed, a field
 * area of target views arranged by drag and drop, and an action bar that starts, stops and closes
 * simulations and manages scenarios. onStart binds the views to the injected ControllerManager's
 * workspace once the manager has left INIT, or later through the init-state observer; onStop
 * closes sessions, unbinds and removes that observer. One drag listener is shared by several views
 * and works from fields holding the dragged target or lift unit and its grab offset. Those fields
 * are set when a drag starts and cleared in handleDropOutOfBounds. Observers on the manager, the
 * workspace and the foreground simulation invalidate the options menu, and onPrepareOptionsMenu
 * then works out which items to show.
 */
package com.melvarix.controller.android;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.melvarix.common.concurrent.CancellationToken;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.domain.Scenario;
import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.domain.SimulationControl;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ApiModelHelper;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.dialogs.AppSettingsDialog;
import com.melvarix.controller.android.dialogs.LiftUnitAdminDialog;
import com.melvarix.controller.android.dialogs.PingDiagnosticsDialog;
import com.melvarix.controller.android.dialogs.ScenarioEditDialog;
import com.melvarix.controller.android.dialogs.SimulationEventLogDialog;
import com.melvarix.controller.android.kiosk.KioskActivity;
import com.melvarix.controller.android.receivers.AtsScreenReceiver;
import com.melvarix.controller.android.service.AtsBlackScreenService;
import com.melvarix.controller.android.service.AtsControllerService;
import com.melvarix.controller.android.viewmodels.WorkspaceViewModel;
import com.melvarix.controller.android.views.ConnectionStatusView;
import com.melvarix.controller.android.views.FieldAreaViewGroup;
import com.melvarix.controller.android.views.LiftUnitListAdapter;
import com.melvarix.controller.android.views.LiftUnitView;
import com.melvarix.controller.android.views.NewTargetView;
import com.melvarix.controller.android.views.TargetView;
import com.melvarix.controller.model.AppManager;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.ObservedSimulation;
import com.melvarix.controller.model.SimulationEventLogEntry;
import com.melvarix.controller.model.Workspace;
import com.melvarix.controller.model.WorkspaceScenario;
import com.melvarix.controller.model.WorkspaceScenarioTarget;
import com.melvarix.controller.repository.ScenarioTargetRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class MainActivity extends DaggerActivity {
    /**
     * Boolean intent extra read in bind; when it is true, bind puts the controller online even
     * without local control.
     */
    public static final String START_ONLINE_EXTRA = "com.melvarix.startOnline";

    /**
     * True on API level 19 or lower. Together with the black-screen preference, it decides in
     * onCreate whether AtsBlackScreenService is started.
     */
    public static final boolean MOROCCO_3_4_BLACK_SCREEN_IMPLEMENTATION = Build.VERSION.SDK_INT <= 19;
    /**
     * True only on API level 27 exactly. It is ORed with the flag above to form the second
     * argument passed to AppSettingsDialog.newInstance.
     */
    public static final boolean MOROCCO_5_BLACK_SCREEN_IMPLEMENTATION = ObjectUtils.equal(Build.VERSION.SDK_INT, 27);

    private static final String TAG = "MainActivity";
    /**
     * The target being dragged. It is either an existing target picked up by a long press or a
     * new, unparented one from the new-target button, and it is null when no target drag is under
     * way.
     */
    private TargetView draggingTargetView;
    /**
     * The lift unit being dragged from the list or out of a target. It is hidden while dragging
     * and made visible again by a drop handler or by handleDropOutOfBounds.
     */
    private LiftUnitView draggingLiftUnitView;

    @Inject
    Context appContext;
    @Inject
    ControllerManager controllerManager;
    @Inject
    AtsScreenReceiver screenReceiver;
    @Inject
    Dispatcher mainDispatcher;
    @Inject
    Timer timer;
    @Inject
    AppManager appManager;

    /**
     * Set by bind and cleared by unbind. It stops onInitStateChanged from binding a second time
     * after onStart has bound, and it decides whether onStop closes sessions and unbinds.
     */
    private boolean boundToControllerManager = false;

    // ui references
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private LiftUnitListAdapter liftUnitListAdapter;
    private ConnectionStatusView connectionStatusView;
    private FieldAreaViewGroup fieldAreaLayout;
    /**
     * Captured in onCreateOptionsMenu. updateActionBar and changeEditScenarioTitle use it
     * directly, so both need the menu to have been created first.
     */
    private Menu menu;
    /**
     * The simulation that foregroundSimulationObserver is currently registered on, kept so the
     * observer can be removed from it when the workspace switches to another foreground
     * simulation.
     */
    private ObservedSimulation foregroundSimulation;
    /**
     * Non-null while a simulation-log request is in flight. A second request is refused until the
     * reply arrives or the foreground simulation changes.
     */
    private CancellationToken simulationLogRequestCancellationToken;
    /**
     * Fragment tags. Each dialog is looked up by its tag so that an earlier instance is removed in
     * the same transaction before a new one is shown.
     */
    private final String APP_SETTINGS_DIALOG_TAG = "AppSettingsDialog";
    private final String LIFT_UNIT_ADMIN_DIALOG_TAG = "LiftUnitAdminDialog";
    private final String PING_DIAGNOSTICS_DIALOG_TAG = "LiftUnitPingDiagnosticsDialog";
    private final String EDIT_SCENARIO_DIALOG_TAG = "EditScenarioDialog";
    private final String SIMULATION_LOG_DIALOG_TAG = "SimulationLogDialog";

    /**
     * The point inside the dragged target where it was grabbed, in the target's own pixels. It is
     * passed to handleTargetViewDrop with the drop point and subtracted when the indicator line is
     * placed.
     */
    private int draggingViewOffsetX;
    private int draggingViewOffsetY;

    /**
     * Observer for lift unit views that sit inside a target: a long press on the handle starts a
     * drag, and a double tap elsewhere on the view opens an admin session for that lift unit.
     */
    private final LiftUnitView.Observer boundLiftUnitListener = new LiftUnitView.BaseObserver() {
        @Override
        public void onDraggableHandleLongPress(LiftUnitView view) {
            draggingLiftUnitView = view;
            // The clip data is empty and the local state is null, because the drop handlers take
            // the dragged view from the draggingLiftUnitView field, not from the event.
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(draggingLiftUnitView), null, 0);
            // Hidden so that only the shadow moves; the view is shown again on a successful drop
            // or in handleDropOutOfBounds.
            draggingLiftUnitView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onNonDraggableDoubleTap(LiftUnitView liftUnitView) {
            controllerManager.requestOpenLiftUnitAdminSession(liftUnitView.getModel());
        }
    };

    /**
     * Observer for views in the unbound list: a plain touch on the handle starts a drag at once,
     * and a single or double tap elsewhere opens an admin session.
     */
    private final LiftUnitView.Observer unboundLiftUnitListener = new LiftUnitView.BaseObserver() {
        @Override
        public void onDraggableHandleTouch(LiftUnitView view) {
            draggingLiftUnitView = view;
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), null, 0);
            draggingLiftUnitView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onNonDraggableSingleTap(LiftUnitView liftUnitView) {
            controllerManager.requestOpenLiftUnitAdminSession(liftUnitView.getModel());
        }

        @Override
        public void onNonDraggableDoubleTap(LiftUnitView liftUnitView) {
            controllerManager.requestOpenLiftUnitAdminSession(liftUnitView.getModel());
        }
    };

    /**
     * Registered on the field area, on each target view, on the drawer layout and on the action
     * bar's custom view, so one drag produces events for several listeners. The view argument
     * tells which of them received the event.
     */
    private final View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            // ----------------------START ACTION CHANGED HANDLING-------------// ----------------------
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // While a drag is active, the action bar shows its custom view, which is also
                    // a drop receiver, and the menu groups are hidden; drag end restores the
                    // normal bar.
                    updateActionBar(false);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    updateActionBar(true);
                    break;
            }
            // ----------------------START DRAG HANDLER-------------// ----------------------
            if (draggingTargetView != null) {
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_LOCATION: {
                        // Places the indicator line for a target drag. It starts from the event y
                        // in the receiving view and adds the target's origin y. If the receiver is
                        // a target, its position in the scrolled field is added too. Finally the
                        // grab offset is subtracted. Example: over the field at y=300, with origin
                        // y 20 and offset 40, the line goes at 280.
                        float indicatorY = dragEvent.getY() + draggingTargetView.getOrigin().y;
                        if (view instanceof TargetView) {
                            indicatorY += view.getY() - fieldAreaLayout.getScrollY();
                        }
                        // A target with no parent came from the new-target button and is held at
                        // its centre, so half the default height is used; onTouch sets the same
                        // value as the offset.
                        indicatorY -= draggingTargetView.getParent() == null
                                ? TargetView.getDefaultHeightPx() / 2
                                : draggingViewOffsetY;
                        fieldAreaLayout.setIndicatorLine(indicatorY);
                        break;
                    }
                    // Only the field area's own listener resets the line, because the same events
                    // also reach each target view.
                    case DragEvent.ACTION_DRAG_ENDED:
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (view == fieldAreaLayout) {
                            fieldAreaLayout.resetIndicatorLine();
                        }
                        break;
                }
            }

            // ----------------------END DRAG HANDLER-------------// ----------------------

            // ----------------------START DROP HANDLING-------------// ----------------------
            switch (dragEvent.getAction()) {
                // Every listener that took part in the drag gets DRAG_ENDED, so
                // handleDropOutOfBounds can run several times for one drag. The first call clears
                // the drag fields, and later calls find them null and only reset the indicator.
                case DragEvent.ACTION_DRAG_ENDED:
                    handleDropOutOfBounds(dragEvent);
                    break;
                case DragEvent.ACTION_DROP:
                    // A target drop is handled only when the field area receives it. A target
                    // released over another target goes to the else branch, where no lift unit is
                    // being dragged, so it is treated as out of bounds.
                    boolean targetViewDrop = draggingTargetView != null & view == fieldAreaLayout;
                    if (targetViewDrop) {
                        // Returning false reports the drop as not accepted, so the DRAG_ENDED that
                        // follows carries result false and handleDropOutOfBounds deals with the
                        // target.
                        if (!fieldAreaLayout.handleTargetViewDrop(draggingTargetView, (int) dragEvent.getX(),
                                (int) dragEvent.getY(), draggingViewOffsetX, draggingViewOffsetY) ) {
                            return false;
                        } else {
                            draggingTargetView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //handle lift unit drop
                        if (draggingLiftUnitView != null && view instanceof TargetView) {
                            ((TargetView) view).handleLiftUnitDrop(draggingLiftUnitView);
                            draggingLiftUnitView.setVisibility(View.VISIBLE);
                        } else if (draggingLiftUnitView != null && view == fieldAreaLayout) {
                            // A lift unit dropped on empty field gets a new target of default
                            // size. The target is laid out first so that it has a size, and the
                            // drop point is passed as its centre using half the default width and
                            // height.
                            TargetView targetView = new TargetView(MainActivity.this);
                            targetView.layout(0, 0, TargetView.getDefaultWidthPx(), TargetView.getDefaultHeightPx());
                            if (!fieldAreaLayout.handleLiftUnitViewDrop(draggingLiftUnitView, targetView, (int) dragEvent.getX(),
                                    (int) dragEvent.getY(), TargetView.getDefaultWidthPx() / 2, TargetView.getDefaultHeightPx() / 2)) {
                                return false;
                            }
                            targetView.setVisibility(View.VISIBLE);
                            draggingLiftUnitView.setVisibility(View.VISIBLE);
                        } else {
                            // Any other receiver, such as the drawer layout or the action bar's
                            // custom view, ends the drag at once. If the drag was not accepted,
                            // the dragged view is restored.
                            handleDropOutOfBounds(dragEvent);
                        }
                    }
                    break;
            }
            //make sure we explicitly return true when drop succeeds
            return true;
        }
    };

    /**
     * Runs on DRAG_ENDED and for drops that land nowhere useful. getResult is false when the drop
     * was not accepted. In that case the target is offered its own out-of-bounds handling, and if
     * that returns false the target is shown again; a lift unit is handled and shown again. Both
     * drag fields are cleared, so repeat calls for the same drag change nothing else.
     */
    private void handleDropOutOfBounds(DragEvent dragEvent) {
        if (draggingTargetView != null) {
            if (!dragEvent.getResult()) {
                if (!draggingTargetView.handleDropOutOfBounds()) {
                    draggingTargetView.setVisibility(View.VISIBLE);
                }
            }
            draggingTargetView = null;
        }

        if (draggingLiftUnitView != null) {
            if (!dragEvent.getResult()) {
                draggingLiftUnitView.handleDropOutOfBounds();
                draggingLiftUnitView.setVisibility(View.VISIBLE);
            }

            draggingLiftUnitView = null;
        }
        fieldAreaLayout.resetIndicatorLine();
    }

    /**
     * With true, the normal bar comes back and the menu is rebuilt through invalidateOptionsMenu.
     * With false, the custom view is shown and both menu groups are hidden for the length of the
     * drag.
     */
    private void updateActionBar(boolean actionBarMode) {
        ActionBar actionBar = getActionBar();
        if (actionBarMode) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            invalidateOptionsMenu();
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            menu.setGroupVisible(R.id.group_menu, false);
            menu.setGroupVisible(R.id.group_scenario, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: enter method");
        super.onCreate(savedInstanceState);

        // null is passed, so KioskActivity is started without a KIOSK_URL extra and uses the saved
        // preference path.
        if (getSharedPreferences("kiosk_prefs", MODE_PRIVATE).getString("url", null) != null) {
            // If a Kiosk URL is saved, launch Kiosk Mode immediately and don't initialize
            // `UpdateChecker` since we are finishing the activity anyway.
            launchKioskMode(null);
            return;
        }


        // The KioskUrl preference is checked later, on the main dispatcher, once the app manager
        // has initialised. Kiosk mode can therefore still start after the rest of onCreate has
        // built the screen.
        appManager.init()
                .thenOnDispatcher(mainDispatcher)
                .thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None none) {
                        String kioskUrl = appManager.getPreference("KioskUrl");
                        if (kioskUrl != null) {
                            launchKioskMode(kioskUrl);
                        }
                    }
                });

        // Created before any view work. checkForUpdates and onRequestPermissionsResult call it
        // without a null check, and the kiosk early return above never reaches this line.
        updateChecker = new UpdateChecker(TAG, this, controllerManager);

        setContentView(R.layout.layout_main);
        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBar actionBar = getActionBar();
        // The custom view stays hidden until a drag starts; it receives the shared drag listener
        // below.
        actionBar.setCustomView(R.layout.layout_remove_actionbar);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);

        // Ties the home button to the left drawer; onPostCreate and onConfigurationChanged keep
        // its indicator in step.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            // Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        actionBar.getCustomView().setOnDragListener(dragListener);
        drawerLayout.setOnDragListener(dragListener);
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        createDrawerMenu();

        ListView liftUnitListView = findViewById(R.id.listView);
        connectionStatusView = findViewById(R.id.connectionView);
        fieldAreaLayout = findViewById(R.id.fieldAreaLayout);

        // Each lift unit view in the list gets the unbound observer as soon as the adapter creates
        // it, so a touch on its handle drags it.
        liftUnitListAdapter = new LiftUnitListAdapter();
        liftUnitListAdapter.addObserver(new LiftUnitListAdapter.Observer() {
            @Override
            public void onViewCreated(LiftUnitView liftUnitView) {
                liftUnitView.addObserver(unboundLiftUnitListener);
            }
        });
        liftUnitListView.setAdapter(liftUnitListAdapter);

        // One observer shared by every target. A long press starts a target drag, and whenever a
        // target's lift unit changes, the new lift unit view gets the bound observer.
        final TargetView.Observer targetViewObserver = new TargetView.BaseObserver() {
            @Override
            public void onLongPress(TargetView targetView, float downX, float downY) {
                onTargetLongPress(targetView, downX, downY);
            }

            @Override
            public void onLiftUnitViewChanged(TargetView targetView) {
                if (targetView.getLiftUnitView() != null) {
                    targetView.getLiftUnitView().addObserver(boundLiftUnitListener);
                }
            }
        };

        // Each new target view joins the shared drag listener and the shared target observer. If
        // it already holds a lift unit, that view gets the bound observer at once.
        fieldAreaLayout.addObserver(new FieldAreaViewGroup.BaseObserver() {
            @Override
            public void onTargetViewCreated(TargetView targetView) {
                targetView.setOnDragListener(dragListener);
                if (targetView.getLiftUnitView() != null) {
                    targetView.getLiftUnitView().addObserver(boundLiftUnitListener);
                }

                targetView.addObserver(targetViewObserver);
            }
        });

        // Window flags follow the stored app properties; onKeepScreenOnChanged toggles
        // keep-screen-on again when the setting changes.
        if (controllerManager.getAppProperties().getFullscreen()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (controllerManager.getAppProperties().getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Under local control the right side bar is hidden; onLocalControlChanged hides or shows
        // it when the setting flips.
        if (controllerManager.getAppProperties().getLocalControl()) {
            findViewById(R.id.right_side_bar).setVisibility(View.GONE);
        }

        // The black-screen service starts only when both the API-level flag and the stored
        // preference allow it.
        if((MOROCCO_3_4_BLACK_SCREEN_IMPLEMENTATION) && (controllerManager.getAppProperties().isBlackScreenEnabled())) {
            // Screen off is ONLY for Morocco 3 or 4 Tablets
            Intent intent = new Intent(MainActivity.this, AtsBlackScreenService.class);
            startService(intent);
        }

        Log.d(TAG, "onCreate: exit method");
    }

    /**
     * Rebuilds the drawer list from scratch, so it is called again whenever a condition that
     * decides the items changes. Range control appears for the Server binding style or when the
     * manager allows it. Ping diagnostics needs the ping utility plus advanced or all settings.
     * Quit is left out when pin-on-start is on. Because the list changes, clicks are matched by
     * displayed text, not by position.
     */
    private void createDrawerMenu() {
        final RelativeLayout leftDrawerLayout = findViewById(R.id.left_drawer);
        ListView drawerMenu = findViewById(R.id.left_drawer_menu);
        TextView textView = findViewById(R.id.version_number);
        textView.setText("v. 39");
        // A long press on the version label opens app settings with a first argument of true, as a
        // long press on the settings item does; a plain tap on that item passes false.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(APP_SETTINGS_DIALOG_TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                AppSettingsDialog appSettingsDialog = AppSettingsDialog.newInstance(true, MOROCCO_3_4_BLACK_SCREEN_IMPLEMENTATION || MOROCCO_5_BLACK_SCREEN_IMPLEMENTATION);
                appSettingsDialog.addObserver(appSettingsDialogObserver);
                appSettingsDialog.show(ft, APP_SETTINGS_DIALOG_TAG);

                drawerLayout.closeDrawer(leftDrawerLayout);
                // Returning false leaves the long press unconsumed, so the label's normal click
                // may also be delivered.
                return false;
            }
        });
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getResources().getString(R.string.app_settings_menu_option));
        if(ObjectUtils.equal(controllerManager.getAppProperties().getLiftUnitBindingStyle(), "Server")
                || controllerManager.isRangeControlMenuItemVisible()) {
            arrayList.add(getResources().getString(R.string.range_control_menu_option));
        }
        arrayList.add(getResources().getString(R.string.view_user_guide_menu_option));
        arrayList.add(getResources().getString(R.string.third_party_licenses_menu_option));
        if (controllerManager.pingUtilityAvailable() && (controllerManager.getAppProperties().getShowAdvancedSettings()
                || controllerManager.getAppProperties().getDisplayAllSettings())) {
            arrayList.add(getResources().getString(R.string.ping_diagnostics_menu_option));
        }
        if (!controllerManager.getAppProperties().getPinOnStart()) {
            arrayList.add(getResources().getString(R.string.quit_menu_option));
        }
        drawerMenu.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, arrayList));

        drawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label is compared with each string resource; the ping branch also checks
                // that the utility is still available.
                String menuOption = ((TextView)view).getText().toString();
                if(menuOption.compareTo(getResources().getString(R.string.app_settings_menu_option)) == 0) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag(APP_SETTINGS_DIALOG_TAG);
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    AppSettingsDialog appSettingsDialog = AppSettingsDialog.newInstance(false, MOROCCO_3_4_BLACK_SCREEN_IMPLEMENTATION || MOROCCO_5_BLACK_SCREEN_IMPLEMENTATION);
                    appSettingsDialog.addObserver(appSettingsDialogObserver);
                    appSettingsDialog.show(ft, APP_SETTINGS_DIALOG_TAG);
                } else if(menuOption.compareTo(getResources().getString(R.string.view_user_guide_menu_option)) == 0) {
                    final Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("com.melvarix.url", "file:///android_asset/android_userguide/userguide.html");
                    intent.putExtra("com.melvarix.title", getResources().getString(R.string.view_user_guide_header));
                    startActivity(intent);
                } else if(menuOption.compareTo(getResources().getString(R.string.third_party_licenses_menu_option)) == 0) {
                    final Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("com.melvarix.url", "file:///android_asset/android_licenses.html");
                    intent.putExtra("com.melvarix.title", getResources().getString(R.string.third_party_licenses_header));
                    startActivity(intent);
                } else if(menuOption.compareTo(getResources().getString(R.string.range_control_menu_option)) == 0) {
                    // Opens the binding server's address over plain http in a Custom Tab.
                    String url = "http://" + controllerManager.getAppProperties().getLiftUnitBindingServerAddress();

                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
                } else if(menuOption.compareTo(getResources().getString(R.string.quit_menu_option)) == 0) {
                    // From API 21 the helper finishes the task and removes it; older versions use
                    // finishAffinity. The controller is then taken offline and the process is
                    // killed right away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ApiModelHelper.finishAndRemoveTask(MainActivity.this);
                    } else {
                        finishAffinity();
                    }
                    // Turn off app service...
                    controllerManager.setOnline(false);
                    // Go ahead and exit out right away...
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else if(menuOption.compareTo(getResources().getString(R.string.ping_diagnostics_menu_option)) == 0 && controllerManager.pingUtilityAvailable()) {
                    // The ping dialog opens only if the manager accepts a new ping session;
                    // otherwise the drawer just closes.
                    if (controllerManager.requestOpenLiftUnitPingDiagnosticSession()) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag(PING_DIAGNOSTICS_DIALOG_TAG);
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        PingDiagnosticsDialog pingDiagnosticsDialog = new PingDiagnosticsDialog();
                        pingDiagnosticsDialog.show(ft, PING_DIAGNOSTICS_DIALOG_TAG);
                    }
                }
                drawerLayout.closeDrawer(leftDrawerLayout);
            }
        });

        // A long press acts only on the settings item, again with true. Returning true consumes
        // it, so no click follows.
        drawerMenu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String menuOption = ((TextView)view).getText().toString();
                if(menuOption.compareTo(getResources().getString(R.string.app_settings_menu_option)) == 0) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag(APP_SETTINGS_DIALOG_TAG);
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    AppSettingsDialog appSettingsDialog = AppSettingsDialog.newInstance(true, MOROCCO_3_4_BLACK_SCREEN_IMPLEMENTATION || MOROCCO_5_BLACK_SCREEN_IMPLEMENTATION);
                    appSettingsDialog.addObserver(appSettingsDialogObserver);
                    appSettingsDialog.show(ft, APP_SETTINGS_DIALOG_TAG);
                }
                drawerLayout.closeDrawer(leftDrawerLayout);
                return true;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onPostCreate: enter method");
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer state after saved state has been
        // restored.
        drawerToggle.syncState();
        Log.d(TAG, "onPostCreate: exit method");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart: enter method");
        super.onStart();

        // If the manager is still in INIT, binding waits for onInitStateChanged, which binds once
        // the state reaches READY.
        if (controllerManager.getInitState() != ControllerManager.InitState.INIT) {
            bind();
        }
        // Removed again in onStop, so manager callbacks only arrive while the activity is started.
        controllerManager.addObserver(controllerManagerObserver);

        NewTargetView newTargetButton = findViewById(R.id.newTargetButton);
        fieldAreaLayout.setOnDragListener(dragListener);
        newTargetButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches are ignored until the manager leaves INIT; returning false lets the
                // touch go to other handlers.
                if (controllerManager.getInitState() == ControllerManager.InitState.INIT) {
                    return false;
                }

                // A new, unparented target is laid out at the default size so that the shadow has
                // dimensions, and it is held at its centre. With a 200×100 px default, the offsets
                // would be 100 and 50. It joins the field only if it is dropped there.
                TargetView targetView = new TargetView(MainActivity.this);
                targetView.layout(0, 0, TargetView.getDefaultWidthPx(),
                        TargetView.getDefaultHeightPx());
                MainActivity.this.draggingTargetView = targetView;
                MainActivity.this.draggingViewOffsetX = TargetView.getDefaultWidthPx() / 2;
                MainActivity.this.draggingViewOffsetY = TargetView.getDefaultHeightPx() / 2;
                // The drag is started from the button, but the shadow is drawn from the new
                // target.
                view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(targetView), null, 0);
                return true;
            }
       });



        Log.d(TAG, "onStart: exit method");
    }

    private UpdateChecker updateChecker;

    /**
     * Called from onRangeServerReachable; the checker decides whether an update applies.
     */
    private void checkForUpdates() {
        updateChecker.autoUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The download resumes only for the checker's storage request with a first grant result of
        // PERMISSION_GRANTED. An empty result array means the request was interrupted.
        if (requestCode == UpdateChecker.REQUEST_PERMISSION_EXTERNAL_STORAGE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateChecker.downloadApk(null);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: enter method");
        super.onResume();

        // Lock-task pinning needs API 21. It is started on each resume while pin-on-start is set
        // and the task is not already locked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ((controllerManager.getAppProperties().getPinOnStart()) && !isAppInLockTaskMode()) {
                ApiModelHelper.startLockTask(this);
            }
        }
        Log.d(TAG, "onResume: exit method");
    }

    /**
     * On API 23 and later, the lock task mode state is read. On API 21–22, the older boolean is
     * used. Below API 21, the result stays false.
     */
    private boolean isAppInLockTaskMode() {
        boolean rc = false;

        final ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            rc = am.isInLockTaskMode();
        }
        return rc;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: enter method");
        super.onStop();

        // When the activity stops for a reason other than a configuration change,
        // AtsControllerService is started with the FOREGROUND_SERVICE extra set.
        if (!isChangingConfigurations()) {
            final Intent intent = new Intent(this, AtsControllerService.class);
            intent.putExtra("FOREGROUND_SERVICE", true);
            startService(intent);
        }

        // The admin and ping sessions are closed and the views unbound only if bind ran.
        if (boundToControllerManager) {
            controllerManager.requestCloseLiftUnitAdminSession();
            controllerManager.requestClosePingDiagnosticSessions();
            unbind();
        }
        controllerManager.removeObserver(controllerManagerObserver);

        Log.d(TAG, "onStop: exit method");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Log.d(TAG, "attachBaseContext: enter method");
        // The base context is wrapped by LocaleHelper before anything reads resources, so strings
        // resolve in the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
        Log.d(TAG, "attachBaseContext: exit method");
    }

    private void updateViews(String languageCode) {
        Log.d(TAG, "updateViews: enter method");
        // Stores the language through LocaleHelper and recreates the activity; the new instance
        // goes through attachBaseContext again and picks up the locale.
        LocaleHelper.setLocale(this, languageCode);
        recreate();
        Log.d(TAG, "updateViews: exit method");
    }

    public void onLanguageChanged(String languageCode) {
        Log.d(TAG, "onLanguageChanged: enter method");
        updateViews(languageCode);
        Log.d(TAG, "onLanguageChanged: exit method");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu: enter method");
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // Kept for updateActionBar and changeEditScenarioTitle, which change items outside
        // onPrepareOptionsMenu.
        this.menu = menu;
        Log.d(TAG, "onCreateOptionsMenu: exit method");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu: enter method");
        // Handle View start/stop simulation
        MenuItem item = menu.findItem(R.id.action_start_stop_simulation);
        // Shown only when ready and connected to the server. The title cycles through start, stop
        // (running) and close (FINISHED). Start is hidden while the active scenario has no lift unit
        // bound.
        if (controllerManager != null && controllerManager.getInitState() == ControllerManager.InitState.READY &&
                controllerManager.getConnectionState() == ControllerManager.ConnectionState.CONNECTED_TO_SERVER) {
            if (controllerManager.getWorkspace().getForegroundSimulation() != null) {
                if (controllerManager.getWorkspace().getForegroundSimulation().getState() ==
                        ObservedSimulation.State.FINISHED) {
                    item.setTitle(R.string.action_close_simulation);
                } else {
                    item.setTitle(R.string.action_stop_simulation);
                }
            } else {
                item.setTitle(R.string.action_start_simulation);
                if (controllerManager.getWorkspace().getActiveScenario().isNoLiftUnitBound()) {
                    item.setEnabled(false);
                    item.setVisible(false);
                }
            }
        } else {
            item.setEnabled(false);
            item.setVisible(false);
        }

        // Handle simulation log item
        MenuItem logItem = menu.findItem(R.id.action_show_simulation_log);
        // The log item shows only for a finished foreground simulation, the same state in which
        // the start/stop item reads close.
        logItem.setVisible(controllerManager != null &&
                controllerManager.getInitState() == ControllerManager.InitState.READY &&
                controllerManager.getWorkspace().getForegroundSimulation() != null &&
                controllerManager.getWorkspace().getForegroundSimulation().getState() ==
                        ObservedSimulation.State.FINISHED);

        // Handle group scenario
        if (controllerManager != null && controllerManager.getInitState() == ControllerManager.InitState.READY &&
                controllerManager.getWorkspace().getForegroundSimulation() != null) {
            // While any simulation is in the foreground, the edit item and the scenario group are
            // hidden. Otherwise changeEditScenarioTitle refreshes the edit title.
            MenuItem scenarioEditItem = menu.findItem(R.id.action_edit_scenario_params);
            scenarioEditItem.setVisible(false);
            menu.setGroupVisible(R.id.group_scenario, false);
        } else {
            changeEditScenarioTitle();
        }

        Log.d(TAG, "onPrepareOptionsMenu: exit method");
        // Returning true keeps the menu displayed.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged: enter method");
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: exit method");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: enter method");
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        // The same item starts a simulation when none is in the foreground, destroys a finished
        // one and completes a running one, matching the titles set in onPrepareOptionsMenu.
        if (id == R.id.action_start_stop_simulation) {
            if (controllerManager.getWorkspace().getForegroundSimulation() == null) {
                startNewSimulation();
                // Closes the left drawer without animation once the simulation has been submitted
                // or scheduled.
                drawerLayout.closeDrawer(Gravity.LEFT, false);
            } else if (controllerManager.getWorkspace().getForegroundSimulation().getState() ==
                    ObservedSimulation.State.FINISHED) {
                controllerManager.requestSimulationControl(controllerManager.getWorkspace()
                        .getForegroundSimulation(), SimulationControl.DESTROY);
            } else {
                controllerManager.requestSimulationControl(controllerManager.getWorkspace()
                        .getForegroundSimulation(), SimulationControl.COMPLETE);
            }
            return true;
        } else if (id == R.id.action_edit_scenario_params) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(EDIT_SCENARIO_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ScenarioEditDialog scenarioEditDialog = new ScenarioEditDialog();
            scenarioEditDialog.show(ft, EDIT_SCENARIO_DIALOG_TAG);
            return true;
        }  else if (id == R.id.action_show_simulation_log) {
            // Returning false while a request is pending drops repeated taps.
            if (simulationLogRequestCancellationToken != null) {
                return false;
            }
            simulationLogRequestCancellationToken = new CancellationToken();
            // The local copy lets the callback tell whether it still answers the current request.
            // A foreground change cancels the request and nulls the field, so a late reply finds a
            // mismatch and shows nothing.
            final CancellationToken cancelToken = simulationLogRequestCancellationToken;
            controllerManager.getSimulationEventLog(controllerManager.getWorkspace().getForegroundSimulation())
                    .thenOnDispatcher(mainDispatcher)
                    .then(new Action1<AsyncResult<List<SimulationEventLogEntry>>>() {
                        @Override
                        public void call(AsyncResult<List<SimulationEventLogEntry>> asyncResult) {
                            if (simulationLogRequestCancellationToken == cancelToken) {
                                simulationLogRequestCancellationToken = null;
                                // A null result clears the pending state without opening the
                                // dialog.
                                if (asyncResult.getResult() != null) {
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    Fragment prev = getFragmentManager().findFragmentByTag(SIMULATION_LOG_DIALOG_TAG);
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }
                                    ft.addToBackStack(null);
                                    SimulationEventLogDialog simulationLogDialog = new SimulationEventLogDialog();
                                    simulationLogDialog.setEventLog(asyncResult.getResult());
                                    simulationLogDialog.show(ft, SIMULATION_LOG_DIALOG_TAG);
                                }
                            }
                        }
                    });
            return true;
        } else if (id == R.id.action_new_scenario) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.new_scenario_header))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The title refreshes only after the new scenario has been created and
                            // made active; changeEditScenarioTitle itself also requires the
                            // workspace to be READY.
                            controllerManager.getWorkspace().createAndChangeScenario()
                                    .thenOnSuccess(new Action1<None>() {
                                        @Override
                                        public void call(None none) {
                                            changeEditScenarioTitle();
                                        }
                                    });
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
            return true;
        } else if (id == R.id.action_open_scenario) {
            // Only scenarios of the active scenario's control type are offered. The labels follow
            // the map's key-set order, and the clicked label is looked up in the same map, so the
            // id matches whatever that order is.
            final Map<String, Long> scenarioNames = controllerManager.getWorkspace()
                    .getScenarioNamesByControlType(controllerManager.getWorkspace().getActiveScenarioControlType());
            final CharSequence[] charSequences = scenarioNames.keySet()
                    .toArray(new CharSequence[scenarioNames.size()]);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.load_scenario_header))
                    .setItems(charSequences, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            controllerManager.getWorkspace().changeActiveScenario(scenarioNames.get(charSequences[i]))
                                    .thenOnSuccess(new Action1<None>() {
                                        @Override
                                        public void call(None none) {
                                            changeEditScenarioTitle();
                                        }
                                    });
                        }
                    })
                    .show();
            return true;
        } else if (id == R.id.action_save_scenario) {
            final EditText editText = new EditText(this);
            editText.setText(controllerManager.getWorkspace().getActiveScenario().getScenarioName());
            editText.selectAll();
            // After show, the positive button gets its own listener. A builder listener would
            // close the dialog on every click, while this one keeps it open on an empty or
            // duplicate name.
            final AlertDialog saveDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.action_save_scenario))
                    .setView(editText)
                    .setPositiveButton(getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();

            saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is trimmed first, so a name made only of spaces counts as empty.
                    String newScenarioName = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(newScenarioName)) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.scenario_name_empty_header), Toast.LENGTH_LONG).show();
                    } else {
                        // saveScenarioName returning false is reported as a name that already
                        // exists, and the dialog stays open for another try.
                        if (!controllerManager.getWorkspace()
                                .getActiveScenario().saveScenarioName(newScenarioName)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.scenario_name_exists_header), Toast.LENGTH_LONG).show();
                        } else {
                            changeEditScenarioTitle();
                            saveDialog.dismiss();
                        }
                    }
                }
            });


            return true;
        } else if (id == R.id.action_delete_scenario) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.delete_scenario_header))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The edit title is refreshed only once the deletion succeeds.
                            controllerManager.getWorkspace()
                                    .deleteActiveScenario()
                                    .thenOnSuccess(new Action1<None>() {
                                        @Override
                                        public void call(None none) {
                                            changeEditScenarioTitle();
                                        }
                                    });
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless the workspace is READY. Otherwise it sets the edit item's title to the
     * edit label followed by the scenario name in quotes, so a scenario named Drill gives the
     * label then "Drill", and then invalidates the menu.
     */
    private void changeEditScenarioTitle() {
        Log.d(TAG, "changeEditScenarioTitle: enter method");
        if (controllerManager.getWorkspace().getState() == Workspace.State.READY) {
            MenuItem scenarioEditItem = menu.findItem(R.id.action_edit_scenario_params);
            scenarioEditItem.setTitle(String.format("%s \"%s\"",
                            getResources().getString(R.string.action_edit_scenario),
                            controllerManager.getWorkspace().getActiveScenario().getScenarioName()));
            invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
        }
        Log.d(TAG, "changeEditScenarioTitle: exit method");
    }

    // Methods to handle Server management of the App and Simulation
    private final ControllerManager.Observer controllerManagerObserver = new ControllerManager.BaseObserver() {
        @Override
        public void onOnlineChanged(ControllerManager controllerManager) {
            Log.d(TAG, "onOnlineChanged: entered method");
            // The controller service runs while the manager is online and stops when it goes
            // offline; bind also starts it if the manager is already online.
            final Intent service = new Intent(MainActivity.this, AtsControllerService.class);
            if (controllerManager.isOnline()) {
                startService(service);
            } else {
                stopService(service);
            }
            Log.d(TAG, "onOnlineChanged: exit method");
        }

        @Override
        public void onInitStateChanged(ControllerManager controllerManager) {
            Log.d(TAG, "onInitStateChanged: enter method");
            // Covers the case that onStart skipped: the activity binds as soon as the manager
            // reaches READY, unless it is already bound.
            if (controllerManager.getInitState() == ControllerManager.InitState.READY && !boundToControllerManager) {
                bind();
            }

            invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
            Log.d(TAG, "onInitStateChanged: exit method");
        }

        @Override
        public void onConnectionStateChanged(ControllerManager controllerManager) {
            Log.d(TAG, "onConnectionStateChanged: entered method");
            invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
            // Re-populate the drawer menu.
            createDrawerMenu();
            Log.d(TAG, "onConnectionStateChanged: exit method");
        }

        @Override
        public void onActiveLiftUnitAdminSessionChanged(ControllerManager controllerManager) {
            Log.d(TAG, "onActiveLiftUnitAdminSessionChanged: enter method");
            // A change to no session opens nothing; a new session replaces any admin dialog
            // already shown.
            if (controllerManager.getActiveLiftUnitAdminSession() != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(LIFT_UNIT_ADMIN_DIALOG_TAG);
                if (prev != null) {
                    Log.d(TAG, "Found existing admin dialog, removing...");
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                LiftUnitAdminDialog liftUnitAdminDialog = new LiftUnitAdminDialog();
                liftUnitAdminDialog.show(ft, LIFT_UNIT_ADMIN_DIALOG_TAG);
            }
            Log.d(TAG, "onActiveLiftUnitAdminSessionChanged: exit method");
        }

        @Override
        public void onRangeServerReachable(ControllerManager controllerManager) {
            // The drawer rebuild is posted to the UI thread, so these two callbacks need not
            // arrive on it. The update check runs on the calling thread.
            checkForUpdates();

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createDrawerMenu();
                }
            });
        }

        @Override
        public void onRangeServerUnreachable(ControllerManager controllerManager) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createDrawerMenu();
                }
            });
        }
    };

    private final Workspace.Observer workspaceObserver = new Workspace.BaseObserver() {
        @Override
        public void onForegroundSimulationChanged(Workspace workspace) {
            invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()

            // Cancel the request since it's no longer useful.
            if (simulationLogRequestCancellationToken != null) {
                simulationLogRequestCancellationToken.requestCancel();
                simulationLogRequestCancellationToken = null;
            }

            // The state observer moves from the previous foreground simulation to the new one, so
            // only the current simulation can trigger menu updates.
            if (foregroundSimulation != null) {
                foregroundSimulation.removeObserver(foregroundSimulationObserver);
            }

            foregroundSimulation = workspace.getForegroundSimulation();
            if (foregroundSimulation != null) {
                foregroundSimulation.addObserver(foregroundSimulationObserver);
            }
        }

        @Override
        public void onLiftUnitAdded(Workspace workspace, ObservedLiftUnit observedLiftUnit) {
            // Lift unit changes refresh the menu, whose start item depends on whether the active
            // scenario has any bound lift unit.
            invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
        }

        @Override
        public void onUnusedLiftUnitsChanged() {
            invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
        }
    };

    private final ObservedSimulation.Observer foregroundSimulationObserver =
            new ObservedSimulation.BaseObserver () {
                @Override
                public void onStateChanged(ObservedSimulation observedSimulation) {
                    // Only the switch to FINISHED changes the menu, turning stop into close and
                    // showing the log item.
                    if (observedSimulation.getState() == ObservedSimulation.State.FINISHED) {
                        invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
                    }
                }
            };

    // Misc. Activity State Methods
    private void startNewSimulation() {
        // Copies the active workspace scenario into a new Scenario for execution. Only targets
        // with a bound lift unit are included, each under a random UUID tag. liftUnitBindings maps
        // each tag to its lift unit, so two targets get separate entries even if they share a lift
        // unit.
        Log.d(TAG, "startNewSimulation: enter method");
        final Scenario scenario = new Scenario();
        final Map<String, ObservedLiftUnit> liftUnitBindings = new HashMap<>();
        // Add boundLiftUnit targets in scenario's ordinal order then arbitrarily
        // (but consistently) by display name.
        List<WorkspaceScenarioTarget> scenarioTargets = new ArrayList<>();
        for (WorkspaceScenarioTarget target : controllerManager.getWorkspace()
                .getActiveScenario().getScenarioTargets()) {
            if (target.getBoundLiftUnit() != null) {
                scenarioTargets.add(target);
            }
        }
        Collections.sort(scenarioTargets, new Comparator<WorkspaceScenarioTarget>() {
            @Override
            public int compare(WorkspaceScenarioTarget a, WorkspaceScenarioTarget b) {
                // Sorts by ordinal, then by the bound lift unit's display name. Ordinals 2 and 1
                // give 1, so the ordinal-1 target comes first; equal ordinals compare names, so A
                // comes before B.
                int diff = a.getOrdinalPosition() - b.getOrdinalPosition();

                return diff != 0
                        ? diff
                        : a.getBoundLiftUnit().getDisplayName().compareTo(
                        b.getBoundLiftUnit().getDisplayName());
            }
        });
        for (WorkspaceScenarioTarget scenarioTarget : scenarioTargets) {
            liftUnitBindings.put(scenario.addScenarioTarget(
                    UUID.randomUUID().toString(), scenarioTarget.getTargetProfile().getProfile(),
                    scenarioTarget.getDistanceYards(), scenarioTarget.getOffsetYards()).getScenarioTargetTag(),
                    scenarioTarget.getBoundLiftUnit());
        }

        final WorkspaceScenario activeScenario = controllerManager.getWorkspace().getActiveScenario();
        if (activeScenario.isFiniteTargetDowntime()) {
            scenario.setMinimumTargetDowntime(activeScenario.getMinimumTargetDowntime());
            scenario.setMaximumTargetDowntime(activeScenario.getMaximumTargetDowntime());
            // Verify
            if (scenario.getMaximumTargetDowntime() < scenario.getMinimumTargetDowntime()) {
                scenario.setMaximumTargetDowntime(scenario.getMinimumTargetDowntime());
            }
        } else {
            scenario.setMinimumTargetDowntime(0);
            scenario.setMaximumTargetDowntime(0);
        }

        scenario.setScenarioType(activeScenario.getScenarioType());
        // Verify quantity of concurrent targets.
        int concurrentPresentedTargets = activeScenario.isFiniteConcurrentTargets()
                ? activeScenario.getConcurrentPresentedTargets()
                : 0;
        // Concurrency is capped at the number of bound targets. If not finite, the value is 0,
        // which is never above the count, so 0 is sent. Example: 5 requested with 3 bound sends 3,
        // while 2 requested sends 2.
        if (concurrentPresentedTargets >= liftUnitBindings.size()) {
            scenario.setConcurrentPresentedTargets(liftUnitBindings.size());
        } else {
            scenario.setConcurrentPresentedTargets(concurrentPresentedTargets);
        }

        // When presentations are not finite, -1 is sent as the count.
        if (activeScenario.isFiniteTargetPresentations()) {
            scenario.setTargetPresentationCount(activeScenario.getTotalTargetPresentations());
        } else {
            scenario.setTargetPresentationCount(-1);
        }

        // Manual mode always sends a timeout of -1, even when the scenario has a finite timeout.
        if (activeScenario.isFiniteScenarioTimeout() && !activeScenario.isManualMode()) {
            scenario.setTimeoutMilliseconds(activeScenario.getScenarioTimeoutMillis());
        } else {
            scenario.setTimeoutMilliseconds(-1);
        }

        scenario.setManualMode(activeScenario.isManualMode());

        final Runnable submitSimulation = new Runnable() {
            @Override
            public void run() {
                // Submits the built scenario and its tag-to-lift-unit map under the fixed name "My
                // Scenario", with null as the last argument.
                controllerManager.executeSimulation("My Scenario", scenario,
                        liftUnitBindings, null);
            }
        };

        // If the scenario asks for a delayed start and the server does not support one, the delay
        // happens here. A non-cancellable progress dialog shows while the timer runs, then on the
        // main dispatcher the dialog closes and the simulation is submitted, whatever result the
        // timer gave.
        if (activeScenario.isDelayedStart()
                && !controllerManager.doesServerSupportDelayedStart()) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Starting simulation...");
            progress.setCancelable(false);
            progress.show();
            timer.submit(activeScenario.getDelayedStartTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .thenOnDispatcher(mainDispatcher)
                    .then(new Action1<AsyncResult<None>>() {
                        @Override
                        public void call(AsyncResult<None> asyncResult) {
                            progress.dismiss();
                            submitSimulation.run();
                        }
                    });
        } else {
            submitSimulation.run();
        }
        Log.d(TAG, "startNewSimulation: exit method");
    }

    private void onTargetLongPress(TargetView targetView, float downX, float downY) {
        Log.d(TAG, "onTargetLongPress: enter method");
        // Target dragging is refused while the field layout has a current simulation.
        if (controllerManager.getWorkspace().getFieldLayout().getCurrentSimulation() != null) {
            //since simulation is running don't allow dragging
            return;
        }

        draggingTargetView = targetView;
        // The press position inside the target becomes both the drag offset and the shadow touch
        // point, so the shadow stays under the finger where the target was grabbed.
        draggingViewOffsetX = (int) downX;
        draggingViewOffsetY = (int) downY;
        draggingTargetView.startDrag(ClipData.newPlainText("", ""),
                new TargetDragShadowBuilder(draggingTargetView, draggingViewOffsetX,
                        draggingViewOffsetY), null, 0);
        // The indicator starts at the target's own position in the scrolled field plus its origin
        // y, before any move event arrives.
        fieldAreaLayout.setIndicatorLine(draggingTargetView.getY() - fieldAreaLayout.getScrollY() + draggingTargetView.getOrigin().y);
        draggingTargetView.setVisibility(View.INVISIBLE);
        Log.d(TAG, "onTargetLongPress: exit method");
    }

    private void bind() {
        Log.d(TAG, "bind: enter method");
        // Setup views here.
        WorkspaceViewModel workspaceViewModel = new WorkspaceViewModel(controllerManager.getWorkspace());
        liftUnitListAdapter.setViewModel(workspaceViewModel);
        connectionStatusView.setModel(controllerManager);
        if (controllerManager.isOnline()) {
            startService(new Intent(this, AtsControllerService.class));
        }
        fieldAreaLayout.setModel(workspaceViewModel.getFieldAreaViewModel());
        invalidateOptionsMenu(); //creates call to onPrepareOptionsMenu()
        foregroundSimulation = controllerManager.getWorkspace().getForegroundSimulation();
        if (foregroundSimulation != null) {
            foregroundSimulation.addObserver(foregroundSimulationObserver);
        }
        controllerManager.getWorkspace().addObserver(workspaceObserver);
        boundToControllerManager = true;
        // The controller goes online when the activity was launched with START_ONLINE_EXTRA or
        // when local control is set.
        final boolean startup = getIntent().getBooleanExtra(START_ONLINE_EXTRA, false);
        if (startup || controllerManager.getAppProperties().getLocalControl()) {
            controllerManager.setOnline(true);
        }
        Log.d(TAG, "bind: exit method");
    }

    private void unbind() {
        Log.d(TAG, "unbind: enter method");
        // Undoes bind: the flag is cleared, both observers are removed, and the views get null
        // models so they stop following the workspace.
        boundToControllerManager = false;
        controllerManager.getWorkspace().removeObserver(workspaceObserver);
        if (foregroundSimulation != null) {
            foregroundSimulation.removeObserver(foregroundSimulationObserver);
            foregroundSimulation = null;
        }
        // Unbind views here.
        connectionStatusView.setModel(null);
        fieldAreaLayout.setModel(null);
        liftUnitListAdapter.setViewModel(null);
        Log.d(TAG, "unbind: exit method");
    }

    public void launchKioskMode(String kioskUrl) {
        // Set online to false in order to
        // disable AtsControllerService
        if (boundToControllerManager) {
            controllerManager.setOnline(false);
        }
        Intent intent = new Intent(this, KioskActivity.class);
        // Start a new root of the new activity with no stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (kioskUrl != null) {
            intent.putExtra("KIOSK_URL", kioskUrl);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Keeps the shadow size the superclass computes from the view, but moves the touch point to
     * where the target was pressed.
     */
    private class TargetDragShadowBuilder extends View.DragShadowBuilder {
        private final int touchX;
        private final int touchY;

        public TargetDragShadowBuilder(View view, int touchX, int touchY) {
            super(view);
            this.touchX = touchX;
            this.touchY = touchY;
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            outShadowTouchPoint.set(touchX, touchY);
        }
    }

    private final AppSettingsDialog.Observer appSettingsDialogObserver =
            new AppSettingsDialog.BaseObserver() {
                @Override
                public void onLocalControlChanged(AppSettingsDialog sourceDialog) {
                    // Stays -1 when local control is on but no local-control scenario exists.
                    long scenarioId = -1;
                    if (controllerManager.getAppProperties().getLocalControl()) {
                        controllerManager.setOnline(true);
                        findViewById(R.id.right_side_bar).setVisibility(View.GONE);
                        Map<String, Long> localControlScenarios =
                                controllerManager.getWorkspace().getScenarioNamesByControlType(
                                        ScenarioControlType.LOCAL_CONTROL
                                );
                        if (!localControlScenarios.isEmpty()) {
                            // The first local-control scenario in the map's order becomes active.
                            // Each local-control target record gets the local-control serial as
                            // its bound lift unit and is queued for saving.
                            scenarioId = localControlScenarios.entrySet().iterator().next().getValue();
                            String localControlSerial =
                                    controllerManager.getAppProperties().getLocalControlSerial();
                            for (ScenarioTargetRecord scenarioTargetRecord : controllerManager
                                    .getWorkspace().getLocalControlScenarioTargets()) {
                                scenarioTargetRecord.setBoundLiftUnitSerial(localControlSerial);
                                controllerManager.getWorkspace().queueForSave(scenarioTargetRecord);
                            }
                        }
                    } else {
                        findViewById(R.id.right_side_bar).setVisibility(View.VISIBLE);
                        Map<String, Long> genericScenarios =
                                controllerManager.getWorkspace().getScenarioNamesByControlType(
                                        ScenarioControlType.GENERIC
                                );
                        // When local control is off, the first generic scenario in the map's order
                        // becomes active.
                        scenarioId = genericScenarios.entrySet().iterator().next().getValue();
                    }

                    controllerManager.getWorkspace().changeActiveScenario(scenarioId)
                            .thenOnSuccess(new Action1<None>() {
                                @Override
                                public void call(None none) {
                                    changeEditScenarioTitle();
                                }
                            });
                    // The manager disconnects after the active scenario has been switched,
                    // whichever mode was chosen.
                    controllerManager.disconnect();
                }

                @Override
                public void onPinOnStartChanged(AppSettingsDialog sourceDialog) {
                    // Pin-on-start, advanced settings and display-all settings each decide which
                    // drawer items exist, so the drawer is rebuilt when they change.
                    createDrawerMenu();
                }

                @Override
                public void onBlackScreenEnabledChanged(AppSettingsDialog sourceDialog) {
                    // Starts or stops the black-screen service to match the new setting.
                    if (controllerManager.getAppProperties().isBlackScreenEnabled()) {
                        Intent intent = new Intent(MainActivity.this, AtsBlackScreenService.class);
                        startService(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, AtsBlackScreenService.class);
                        stopService(intent);
                    }
                }

                @Override
                public void onKeepScreenOnChanged(AppSettingsDialog sourceDialog) {
                    // Adds or clears the keep-screen-on window flag to match the new setting.
                    if (controllerManager.getAppProperties().getKeepScreenOn()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }

                @Override
                public void onDisplayAdvancedSettingsChanged(AppSettingsDialog sourceDialog) {
                    createDrawerMenu();
                }

                @Override
                public void onDisplayAllSettingsChanged(AppSettingsDialog sourceDialog) {
                    createDrawerMenu();
                }
            };
}
