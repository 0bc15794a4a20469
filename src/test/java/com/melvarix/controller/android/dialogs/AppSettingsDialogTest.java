/*
 * Opens the settings dialog from MainActivity's drawer and checks that each control writes to
 * AppProperties and takes effect. Covered are the binding style and its address fields, window
 * flags, the black-screen service, and values kept on reopen and relaunch. Also covered are a PIN
 * on the version label, language changes that recreate the activity, the local control serial and
 * the kiosk URL. open() fills the shared fields controller, activity and root, and JUnit's new
 * instance per test starts them at null. enter and select type or choose and then move focus or
 * idle.
 */
package com.melvarix.controller.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.melvarix.controller.android.AppRunner;
import com.melvarix.controller.android.LocaleHelper;
import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.kiosk.KioskActivity;
import com.melvarix.controller.android.service.AtsBlackScreenService;
import com.melvarix.controller.model.AppProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsDialogTest {
    /**
     * Kept so that chooseLanguage can fetch the activity recreated after a language change.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The settings fragment's view; it is refreshed by each open() and used by enter.
     */
    private View root;

    @Test
    public void drawerSettingsAreKeptAndApplied() {
        AppProperties properties = open();
        assertEquals(View.GONE, root.findViewById(R.id.app_settings_display_all_settings_row).getVisibility());

        // Spinner positions map to styles as asserted: 0 "Address", 2 "Group", 3 "Server". Each
        // style shows its own extra row.
        Spinner style = root.findViewById(R.id.lift_unit_binding_style_spinner);
        select(style, 2);
        assertEquals("Group", properties.getLiftUnitBindingStyle());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lift_unit_binding_group_row).getVisibility());
        enter(R.id.lift_unit_binding_group_edit, "Alpha");
        assertEquals("Alpha", properties.getLiftUnitBindingGroup());

        select(style, 0);
        assertEquals("Address", properties.getLiftUnitBindingStyle());
        EditText address = root.findViewById(R.id.lift_unit_binding_address_edit);
        ((CheckBox) root.findViewById(R.id.lift_unit_custom_binding_address_edit)).performClick();
        assertFalse(address.isEnabled());
        assertEquals("192.168.64.1", address.getText().toString());
        ((CheckBox) root.findViewById(R.id.lift_unit_custom_binding_address_edit)).performClick();
        enter(R.id.lift_unit_binding_address_edit, "127.0.0.1:2");
        assertEquals("127.0.0.1:2", properties.getLiftUnitBindingAddress());

        select(style, 3);
        assertEquals(View.VISIBLE, root.findViewById(R.id.lift_unit_binding_server_address_row).getVisibility());
        ((CheckBox) root.findViewById(R.id.lift_unit_custom_binding_server_address_edit)).performClick();
        enter(R.id.lift_unit_binding_server_address_edit, "127.0.0.1:8080");
        assertEquals("Server", properties.getLiftUnitBindingStyle());
        assertEquals("127.0.0.1:8080", properties.getLiftUnitBindingServerAddress());

        // The black-screen row shows only on API 19 and 27 devices; its switch works the same.
        for (int id : new int[]{R.id.keep_screen_on_edit, R.id.app_settings_switch_fullscreen, R.id.advanced_settings_edit,
                R.id.show_range_control_simulations_edit, R.id.app_settings_switch_auto_start, R.id.app_settings_switch_black_screen}) {
            root.findViewById(id).performClick();
        }
        assertTrue(properties.getKeepScreenOn() && properties.getFullscreen() && properties.getShowAdvancedSettings()
                && properties.getShowRangeControlSimulations() && properties.getAutoStart() && properties.isBlackScreenEnabled());
        // Three flags are masked, and only keep-screen-on and fullscreen may be set, so
        // FLAG_FORCE_NOT_FULLSCREEN must be clear.
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        assertEquals(AtsBlackScreenService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Clicking keep-screen-on again turns it off and clears the window flag at once.
        root.findViewById(R.id.keep_screen_on_edit).performClick();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reopened, the dialog shows what was kept.
        dialog().dismiss();
        AppRunner.idle();
        open();
        // The Server style (3), auto start on and keep-screen-on off were all kept.
        assertEquals(3, ((Spinner) root.findViewById(R.id.lift_unit_binding_style_spinner)).getSelectedItemPosition());
        assertTrue(((Switch) root.findViewById(R.id.app_settings_switch_auto_start)).isChecked());
        assertFalse(((Switch) root.findViewById(R.id.keep_screen_on_edit)).isChecked());
        // A new start applies what was kept.
        assertTrue((AppRunner.launch(new Intent()).get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void versionLongPressAsksThePinBeforeTheDeveloperSettings() {
        controller = AppRunner.launch(new Intent());
        activity = controller.get();
        AppProperties properties = AppRunner.controller().getAppProperties();
        activity.findViewById(R.id.version_number).performLongClick();
        AppRunner.idle();
        root = dialog().getView();
        // The PIN field is found by position: the second child of the first child of the dialog's
        // FrameLayout.
        EditText pin = (EditText) ((android.view.ViewGroup) ((FrameLayout) root).getChildAt(0)).getChildAt(1);
        // A rejected PIN, sent with IME DONE, shows the invalid-PIN toast, empties the field and
        // leaves the settings layout out of the view, so the spinner lookup is null.
        pin.setText("123456");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.invalid_pin_dialog), ShadowToast.getTextOfLatestToast());
        assertEquals("", pin.getText().toString());
        assertNull(root.findViewById(R.id.lift_unit_binding_style_spinner));

        // This PIN is accepted, after which the display-all row shows and its switch sets
        // getDisplayAllSettings.
        pin.setText("887853");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.app_settings_display_all_settings_row).getVisibility());
        root.findViewById(R.id.app_settings_display_all_settings_edit).performClick();
        assertTrue(properties.getDisplayAllSettings());
    }

    @Test
    public void languageChangeIsConfirmedStoredAndShowsTheAppsStringsInIt() {
        AppProperties properties = open();
        // Position 2 is stored as "Deutsche (German)" with locale "de", and position 1 gives "zh";
        // the strings are read from the app's own resources.
        chooseLanguage(2);
        assertEquals("Deutsche (German)", properties.getLanguageSelection());
        assertEquals("de", LocaleHelper.getLanguage(activity));
        assertShownIn("Einstellungen", "App-Einstellungen");

        chooseLanguage(1);
        assertEquals("zh", LocaleHelper.getLanguage(activity));
        assertShownIn("设置", "应用设置");
    }

    @Test
    public void localControlKeepsASixCharacterSerialAndTakesTheAppOnline() {
        AppProperties properties = open();
        // Turning local control on shows the serial row.
        root.findViewById(R.id.app_settings_switch_local_control).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.app_settings_local_control_serial_row).getVisibility());
        EditText serial = root.findViewById(R.id.app_settings_et_local_control_serial);
        // The serial is uppercased and cut to six characters, "abc1234" becoming "ABC123"; empty
        // text leaves the stored serial unchanged.
        serial.setText("abc1234");
        assertEquals("ABC123", properties.getLocalControlSerial());
        serial.setText("");
        assertEquals("ABC123", properties.getLocalControlSerial());

        // Dismissing the dialog applies local control: the controller goes online and the right
        // side bar is hidden.
        dialog().dismiss();
        AppRunner.idle();
        assertTrue(properties.getLocalControl());
        assertTrue(AppRunner.controller().isOnline());
        assertEquals(View.GONE, activity.findViewById(R.id.right_side_bar).getVisibility());
    }

    @Test
    public void launchKioskStoresAValidUrlAndStartsTheKiosk() {
        open();
        root.findViewById(R.id.app_settings_launch_kiosk_button).performClick();
        AlertDialog config = ShadowAlertDialog.getLatestAlertDialog();
        EditText url = config.findViewById(R.id.kiosk_url_editor);
        // An invalid URL keeps the config dialog open and stores nothing under "url" in
        // kiosk_prefs.
        url.setText("not a url");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(config.isShowing());
        assertNull(activity.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE).getString("url", null));

        // A valid URL is stored, KioskActivity is started and MainActivity is left finishing.
        url.setText("http://127.0.0.1:8080/kiosk");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://127.0.0.1:8080/kiosk", activity.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE).getString("url", null));
        assertEquals(KioskActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // With a URL stored, the app starts straight into the kiosk (and, finished in onCreate, goes no further).
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(KioskActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    /**
     * Launches only when no activity is held yet, so after a language change the dialog reopens on
     * the recreated activity.
     */
    private AppProperties open() {
        if (activity == null) {
            controller = AppRunner.launch(new Intent());
            activity = controller.get();
        }
        AppRunner.clickDrawerItem(activity, R.string.app_settings_menu_option);
        root = dialog().getView();
        return AppRunner.controller().getAppProperties();
    }

    /** Picks a language in the open dialog and confirms; the activity is recreated in it. */
    private void chooseLanguage(int position) {
        // Confirming the language dialog destroys the activity, and the recreated instance is
        // taken from the controller for the later checks.
        select(root.findViewById(R.id.language_selection_spinner), position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(activity.isDestroyed());
        activity = controller.get();
    }

    /** The drawer's settings item, then the settings dialog's title once it opens from there. */
    private void assertShownIn(String settingsItem, String settingsTitle) {
        // getString on the recreated activity resolves in the chosen language.
        assertEquals(settingsItem, activity.getString(R.string.app_settings_menu_option));
        assertTrue(AppRunner.hasDrawerItem(activity, R.string.app_settings_menu_option));
        open();
        assertEquals(settingsTitle, ((TextView) dialog().getDialog().findViewById(android.R.id.title)).getText().toString());
    }

    private AppSettingsDialog dialog() {
        return (AppSettingsDialog) activity.getFragmentManager().findFragmentByTag("AppSettingsDialog");
    }

    /**
     * Idles after setSelection, so the spinner's selection callback runs before the properties are
     * checked.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        AppRunner.idle();
    }

    /** Types into a field and moves the focus on, which is when the dialog stores it. */
    private void enter(int id, String text) {
        EditText edit = root.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
        // The keep-screen-on switch only takes the focus away from the field; it is not toggled.
        root.findViewById(R.id.keep_screen_on_edit).requestFocus();
    }
}
