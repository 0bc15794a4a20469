/*
 * Launches MainActivity and checks that its main screen comes up complete. The field area and the
 * connection view are shown, and the connection switch reads "Online". The drawer's first entry is
 * "Settings", and the options menu carries the scenario items.
 */
package com.melvarix.controller.android;

import android.view.Menu;
import android.widget.ListView;
import android.widget.Switch;

import com.melvarix.controller.android.views.ConnectionStatusView;
import com.melvarix.controller.android.views.FieldAreaViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenShowsFieldConnectionDrawerAndScenarioMenu() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and isShown() can return true.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        FieldAreaViewGroup field = activity.findViewById(R.id.fieldAreaLayout);
        assertTrue(field.isShown());
        ConnectionStatusView connection = activity.findViewById(R.id.connectionView);
        assertTrue(connection.isShown());
        assertEquals("Online", ((Switch) connection.getChildAt(0)).getText().toString());

        ListView drawerMenu = activity.findViewById(R.id.left_drawer_menu);
        assertEquals("Settings", drawerMenu.getAdapter().getItem(0));

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Only the prefix is checked, because the title goes on with the active scenario's name;
        // ScenarioMenuTest expects "Edit Scenario \"Beta\"" in full.
        assertTrue(menu.findItem(R.id.action_edit_scenario_params).getTitle().toString().startsWith("Edit Scenario"));
        for (int id : new int[]{R.id.action_new_scenario, R.id.action_open_scenario, R.id.action_save_scenario,
                R.id.action_delete_scenario}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertEquals("Open Scenario", menu.findItem(R.id.action_open_scenario).getTitle().toString());
    }
}
