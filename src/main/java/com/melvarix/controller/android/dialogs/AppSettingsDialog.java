/*
 * Shows the app settings as a dialog fragment that rebuilds its content inside an empty frame each
 * time it starts. When developer options were requested, it first shows a numeric PIN prompt and
 * swaps to the inflated settings layout only after a matching entry; otherwise it goes straight to
 * that layout. Each control is loaded from the injected controller manager's app properties and
 * writes its changes straight back to them, so there is no separate save step. Several changes are
 * also published to registered observers through an observer channel. Closing the view re-checks
 * the range server and reports a local-control change, measured against values snapshotted when
 * the settings layout was built.
 */
package com.melvarix.controller.android.dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.LocaleHelper;
import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.DaggerApplication;

import javax.inject.Inject;

/**
 * Observers added through addObserver are notified only after the matching property has been
 * written, so an observer that reads app properties in its callback sees the new value.
 */
public class AppSettingsDialog extends DialogFragment implements ObserverChannel<AppSettingsDialog.Observer> {
    /**
     * Each callback receives the dialog that raised it. Keep-screen-on fires only on a real
     * change. Advanced settings, pin-on-start, black screen and display-all-settings fire on every
     * switch change. Local control fires at most once, when the view is torn down.
     */
    public interface Observer {
        void onKeepScreenOnChanged(AppSettingsDialog dialog);

        void onDisplayAdvancedSettingsChanged(AppSettingsDialog dialog);

        void onLocalControlChanged(AppSettingsDialog dialog);

        void onPinOnStartChanged(AppSettingsDialog dialog);

        void onBlackScreenEnabledChanged(AppSettingsDialog dialog);

        void onDisplayAllSettingsChanged(AppSettingsDialog dialog);
    }

    /**
     * Gives every callback an empty body, so a listener can extend this class and override just
     * the events it cares about.
     */
    public abstract static class BaseObserver implements Observer {
        @Override
        public void onKeepScreenOnChanged(final AppSettingsDialog dialog) {
            // empty
        }

        @Override
        public void onDisplayAdvancedSettingsChanged(final AppSettingsDialog dialog) {
            // empty
        }

        @Override
        public void onLocalControlChanged(final AppSettingsDialog dialog) {
            // empty
        }

        @Override
        public void onPinOnStartChanged(final AppSettingsDialog dialog) {

        }

        @Override
        public void onBlackScreenEnabledChanged(final AppSettingsDialog dialog) {

        }

        @Override
        public void onDisplayAllSettingsChanged(final AppSettingsDialog dialog) {

        }
    }

    /**
     * Compared by exact string equality with the PIN field's whole text; there is no partial or
     * case-insensitive matching.
     */
    private static final String DEVELOPER_UNLOCK_PIN = "887853";
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String ARG_SHOW_DEV_OPTIONS = "argShowDeveloperOptions";
    private static final String ARG_SHOW_BLACK_SCREEN_OPTION = "argShowBlackScreenOption";

    /**
     * Used twice for the PIN field: as its length filter and as its minimum width in ems, so the
     * field is wide enough for the longest allowed entry.
     */
    private static final int MAX_PIN_LENGTH = 8;

    /**
     * Final and independent of the views, so registered observers survive every rebuild of the
     * frame content; addObserver and removeObserver delegate here.
     */
    private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<>();

    /**
     * Filled by the object graph inside onCreate. Every settings read and write goes through its
     * app properties, so it must be set before onStart builds any view.
     */
    @Inject
    ControllerManager controllerManager;

    private Spinner bindingStyleSpinner;
    private LinearLayout bindingAddressRow;
    private LinearLayout bindingGroupRow;
    private EditText bindingGroupEdit;
    private LinearLayout bindingServerAddressRow;
    private EditText bindingAddressEdit;
    private EditText bindingServerAddressEdit;
    private CheckBox useCustomBindingAddressCheckBox;
    private CheckBox useCustomBindingServerAddressCheckBox;
    private Spinner languageSelectionSpinner;
    /**
     * Label and code of the language last picked in the spinner. Written by the spinner's
     * selection listener and read later, at click time, by the confirmation dialog's buttons.
     */
    private String languageSelection;
    private String newLanguageCode;
    private Switch localControlSwitch;
    private Switch fullscreenSwitch;
    private FrameLayout frameLayout;
    private EditText developerOptionsPinEditText;
    private Switch keepScreenOnSwitch;
    private Switch advancedSettingsSwitch;
    private Switch showRangeControlSimulationsSwitch;
    private Switch autoStartSwitch;
    private Switch pinOnStartSwitch;
    private EditText localControlSerialEdit;
    /**
     * Snapshot taken while building the settings layout; onDestroyView compares the current
     * local-control state and serial against it and against initialLocalControlSwitch.
     */
    private String initialLocalControlSerial;
    private boolean initialLocalControlSwitch = false;
    private LinearLayout localControlSerialRow;
    private LinearLayout pinOnStartRow;
    private LinearLayout blackScreenRow;
    private Switch blackScreenSwitch;
    private View displayAllSettingsRow;
    private Switch displayAllSettingsSwitch;

    /**
     * Kept in a field so clearView can cancel a still-visible invalid-PIN message when the content
     * is swapped or the dialog stops.
     */
    private Toast invalidPinToast;
    /**
     * Copies of the fragment arguments. The first routes onStart to the PIN prompt and shows the
     * display-all-settings row; the second shows the black-screen row.
     */
    private boolean showDeveloperOptions;
    private boolean showBlackScreenOption;

    /**
     * Puts both flags in the arguments bundle rather than in fields, so the framework can restore
     * them when it recreates the fragment. onCreate reads that bundle without a null check, so
     * instances need these arguments to be set.
     */
    public static AppSettingsDialog newInstance(final boolean showDeveloperOptions,
                                                final boolean showBlackScreenOption) {
        final AppSettingsDialog appSettingsDialog = new AppSettingsDialog();

        final Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_DEV_OPTIONS, showDeveloperOptions);
        args.putBoolean(ARG_SHOW_BLACK_SCREEN_OPTION, showBlackScreenOption);
        appSettingsDialog.setArguments(args);

        return appSettingsDialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDeveloperOptions = getArguments().getBoolean(ARG_SHOW_DEV_OPTIONS);
        showBlackScreenOption = getArguments().getBoolean(ARG_SHOW_BLACK_SCREEN_OPTION);

        // Injection happens here, before onStart builds any view, because the view setup and every
        // listener use controllerManager.
        DaggerApplication.getInstance().getObjectGraph().inject(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The only fixed view is an empty frame; onStart fills it with either the PIN prompt or
        // the settings layout, and clearView empties it again.
        frameLayout = new FrameLayout(getActivity());
        return frameLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, and onStop clears the frame. So after the dialog is stopped and
        // started again, the content is rebuilt from the properties and, with developer options,
        // the PIN must be entered again.
        if (showDeveloperOptions) {
            displayPinEntry();
        } else {
            displayMainView();
        }
    }

    /**
     * Empties the frame before new content goes in, and cancels any invalid-PIN toast so a stale
     * message does not outlive the prompt that raised it.
     */
    private void clearView() {
        frameLayout.removeAllViews();
        if (invalidPinToast != null) {
            invalidPinToast.cancel();
            invalidPinToast = null;
        }
    }

    /**
     * Builds the PIN prompt in code: a header, and below it a centered, masked numeric field whose
     * Done or Enter action checks the entry.
     */
    private void displayPinEntry() {
        clearView();
        final RelativeLayout relativeLayout = new RelativeLayout(getActivity());

        final TextView headerText = new TextView(getActivity());
        final String enterPinHeader = getResources().getString(R.string.enter_pin_dialog);
        headerText.setText(enterPinHeader);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
        final int padding = PixelUtil.convertDipToPixel(3);
        headerText.setPadding(padding, padding, padding, padding);
        // A generated id is needed because the field's BELOW rule refers to this header by id.
        headerText.setId(View.generateViewId());
        headerText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
        final RelativeLayout.LayoutParams headerLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayout.addView(headerText, headerLayoutParameters);

        developerOptionsPinEditText = new EditText(getActivity());
        final EditText editor = developerOptionsPinEditText;
        editor.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        editor.setPadding(padding, padding, padding, padding);
        editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editor.setMinEms(MAX_PIN_LENGTH);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
                // Only the IME Done action or an Enter key-down event is handled. Anything else
                // returns false so the field's default handling goes on, and the key-up of the
                // same Enter press does not check the PIN a second time.
                if (actionId != EditorInfo.IME_ACTION_DONE
                    && (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                // On a match, the field is disabled and made unfocusable before the frame is
                // replaced by the settings view. On a mismatch, a long toast appears and the field
                // is cleared for another try. Both branches return true to mark the action as
                // handled.
                if (editor.getText().toString().equals(DEVELOPER_UNLOCK_PIN)) {
                    setEditTextEnabled(developerOptionsPinEditText, false);
                    displayMainView();
                } else {
                    invalidPinToast = Toast.makeText(getActivity(),
                                                     getResources().getString(R.string.invalid_pin_dialog),
                                                     Toast.LENGTH_LONG);
                    invalidPinToast.show();
                    developerOptionsPinEditText.setText("");
                }
                return true;
            }
        });
        // Digits typed past MAX_PIN_LENGTH are dropped as they are entered, rather than rejected
        // on submit.
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PIN_LENGTH)});
        final RelativeLayout.LayoutParams editTextLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        editTextLayoutParameters.addRule(RelativeLayout.BELOW, headerText.getId());
        relativeLayout.addView(editor, editTextLayoutParameters);

        final FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(relativeLayout, frameLayoutParams);
    }

    /**
     * Inflates the settings layout into the frame and looks up every control. For each control it
     * loads the stored value with setChecked or setText before attaching the listener, so loading
     * does not run the write-back code. The layout must contain every id looked up here.
     */
    private void displayMainView() {
        clearView();
        // With the frame as root, the layout is attached to it and the frame itself is returned,
        // so the lookups below search inside the frame.
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.layout_app_settings, frameLayout);


        final String settingsHeader = getResources().getString(R.string.app_settings_header);
        this.getDialog().getWindow().setTitle(settingsHeader);
        // Resize mode lets the soft keyboard shrink the dialog window instead of covering the text
        // fields in the settings list.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        bindingStyleSpinner = (Spinner)rootView.findViewById(R.id.lift_unit_binding_style_spinner);
        bindingGroupRow = (LinearLayout)rootView.findViewById(R.id.lift_unit_binding_group_row);
        bindingGroupEdit = (EditText)rootView.findViewById(R.id.lift_unit_binding_group_edit);
        bindingAddressRow = (LinearLayout)rootView.findViewById(R.id.lift_unit_binding_address_row);
        bindingServerAddressRow = (LinearLayout)rootView.findViewById(R.id.lift_unit_binding_server_address_row);
        bindingAddressEdit = (EditText)rootView.findViewById(R.id.lift_unit_binding_address_edit);
        bindingServerAddressEdit = (EditText)rootView.findViewById(R.id.lift_unit_binding_server_address_edit);
        languageSelectionSpinner = (Spinner) rootView.findViewById(R.id.language_selection_spinner);
        keepScreenOnSwitch = (Switch) rootView.findViewById(R.id.keep_screen_on_edit);
        advancedSettingsSwitch = (Switch) rootView.findViewById(R.id.advanced_settings_edit);
        showRangeControlSimulationsSwitch = (Switch) rootView.findViewById(R.id.show_range_control_simulations_edit);
        useCustomBindingAddressCheckBox = (CheckBox) rootView.findViewById(R.id.lift_unit_custom_binding_address_edit);
        useCustomBindingServerAddressCheckBox = (CheckBox) rootView.findViewById(R.id.lift_unit_custom_binding_server_address_edit);
        localControlSwitch = (Switch) rootView.findViewById(R.id.app_settings_switch_local_control);
        localControlSerialRow = (LinearLayout) rootView.findViewById(R.id.app_settings_local_control_serial_row);
        localControlSerialEdit = (EditText) rootView.findViewById(R.id.app_settings_et_local_control_serial);
        autoStartSwitch = (Switch) rootView.findViewById(R.id.app_settings_switch_auto_start);
        pinOnStartRow = (LinearLayout) rootView.findViewById(R.id.app_settings_pin_on_start_row);
        pinOnStartSwitch = (Switch) rootView.findViewById(R.id.app_settings_switch_pin_on_start);
        fullscreenSwitch = (Switch) rootView.findViewById(R.id.app_settings_switch_fullscreen);
        blackScreenRow = (LinearLayout) rootView.findViewById(R.id.app_settings_black_screen_row);
        blackScreenSwitch = rootView.findViewById(R.id.app_settings_switch_black_screen);
        displayAllSettingsRow = rootView.findViewById(R.id.app_settings_display_all_settings_row);
        displayAllSettingsSwitch = rootView.findViewById(R.id.app_settings_display_all_settings_edit);

        // The pin-on-start row is always hidden, although its switch is still loaded and wired
        // below.
        pinOnStartRow.setVisibility(View.GONE);

        blackScreenRow.setVisibility(showBlackScreenOption ? View.VISIBLE : View.GONE);
        displayAllSettingsRow.setVisibility(showDeveloperOptions ? View.VISIBLE : View.GONE);
        // When the properties report a managed binding, the style spinner, the group field and
        // both custom-address check boxes are disabled below. Through the check boxes, both
        // address fields stay disabled too.
        final boolean hasManagedBinding = controllerManager.getAppProperties().hasManagedLiftUnitBinding();

        // The order of these four labels fixes the positions used throughout: 0 address, 1
        // automatic, 2 group, 3 server. The stored-style mapping, the selection listener and
        // updateVisibilitiesForLiftUnitBindingStyle all depend on this order.
        final ArrayAdapter<String> liftUnitBindingStyleAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, new String[] {
                getResources().getString(R.string.setting_lift_unit_binding_address),
                getResources().getString(R.string.setting_lift_unit_binding_automatic),
                getResources().getString(R.string.setting_lift_unit_binding_group),
                getResources().getString(R.string.setting_lift_unit_binding_server),
        });
        bindingStyleSpinner.setAdapter(liftUnitBindingStyleAdapter);

        final String initialBindingStyle = controllerManager.getAppProperties().getLiftUnitBindingStyle();
        // Maps the stored style name to its position. Any name other than the three checked here,
        // Address included, lands on position 0.
        if (ObjectUtils.equal(initialBindingStyle, "Server")) {
            bindingStyleSpinner.setSelection(3);
        } else if (ObjectUtils.equal(initialBindingStyle, "Group")) {
            bindingStyleSpinner.setSelection(2);
        } else if (ObjectUtils.equal(initialBindingStyle, "Automatic")) {
            bindingStyleSpinner.setSelection(1);
        } else  {
            bindingStyleSpinner.setSelection(0);
        }
        // Called directly because the spinner's listener is attached only afterwards.
        updateVisibilitiesForLiftUnitBindingStyle();

        bindingStyleSpinner.setEnabled(!hasManagedBinding);
        bindingStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Writes the style name for the chosen position, then shows only the rows that
                // style needs. For example, choosing position 2 stores Group and leaves only the
                // group row visible; choosing position 1 stores Automatic and hides all three
                // rows.
                switch (position) {
                    case 0:
                        controllerManager.getAppProperties().setLiftUnitBindingStyle("Address");
                        break;
                    case 1:
                        controllerManager.getAppProperties().setLiftUnitBindingStyle("Automatic");
                        break;
                    case 2:
                        controllerManager.getAppProperties().setLiftUnitBindingStyle("Group");
                        break;
                    case 3:
                        controllerManager.getAppProperties().setLiftUnitBindingStyle("Server");
                        break;
                }
                updateVisibilitiesForLiftUnitBindingStyle();
            }
            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {}
        });

        bindingGroupEdit.setText(controllerManager.getAppProperties().getLiftUnitBindingGroup());
        bindingGroupEdit.setEnabled(!hasManagedBinding);
        bindingGroupEdit.setSingleLine();
        // Group text is stored only when the field loses focus, so text that is still being edited
        // is not yet in the properties.
        bindingGroupEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (!hasFocus) {
                    controllerManager.getAppProperties().setLiftUnitBindingGroup(bindingGroupEdit.getText().toString());
                }

            }
        });

        useCustomBindingAddressCheckBox.setChecked(controllerManager.getAppProperties().getUseCustomBindingAddress());
        useCustomBindingAddressCheckBox.setEnabled(!hasManagedBinding);

        // The address field starts editable only when the binding is not managed and the
        // custom-address flag is on.
        if (hasManagedBinding || !useCustomBindingAddressCheckBox.isChecked()) {
            bindingAddressEdit.setEnabled(false);
        } else  {
            bindingAddressEdit.setEnabled(true);
        }
        // Toggling stores the flag, then reloads the field from the properties, so unsaved typing
        // is replaced by the stored address. The check box cannot be toggled while the binding is
        // managed, because it was disabled above.
        useCustomBindingAddressCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setUseCustomBindingAddress(isChecked);
                bindingAddressEdit.setText(controllerManager.getAppProperties().getLiftUnitBindingAddress());
                if (isChecked) {
                    bindingAddressEdit.setEnabled(true);
                } else {
                    bindingAddressEdit.setEnabled(false);
                }
            }
        });

        bindingAddressEdit.setText(controllerManager.getAppProperties().getLiftUnitBindingAddress());
        bindingAddressEdit.setSingleLine();
        bindingAddressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // Saved on focus loss only if the trimmed text is not empty and custom address is
                // on. Blank text therefore keeps the previously stored address, while the text
                // itself is stored untrimmed.
                if (!hasFocus && !bindingAddressEdit.getText().toString().trim().isEmpty() && controllerManager.getAppProperties().getUseCustomBindingAddress()) {
                    controllerManager.getAppProperties().setLiftUnitBindingAddress(bindingAddressEdit.getText().toString());
                }
            }
        });

        // Same load, lock, toggle and save rules as the binding address, applied to the server
        // address and its own custom flag.
        useCustomBindingServerAddressCheckBox.setChecked(controllerManager.getAppProperties().getUseCustomBindingServerAddress());
        useCustomBindingServerAddressCheckBox.setEnabled(!hasManagedBinding);

        if (hasManagedBinding || !useCustomBindingServerAddressCheckBox.isChecked()) {
            bindingServerAddressEdit.setEnabled(false);
        } else  {
            bindingServerAddressEdit.setEnabled(true);
        }
        useCustomBindingServerAddressCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setUseCustomBindingServerAddress(isChecked);
                bindingServerAddressEdit.setText(controllerManager.getAppProperties().getLiftUnitBindingServerAddress());
                if (isChecked) {
                    bindingServerAddressEdit.setEnabled(true);
                } else {
                    bindingServerAddressEdit.setEnabled(false);
                }
            }
        });

        bindingServerAddressEdit.setText(controllerManager.getAppProperties().getLiftUnitBindingServerAddress());
        bindingServerAddressEdit.setSingleLine();
        bindingServerAddressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (!hasFocus && !bindingServerAddressEdit.getText().toString().trim().isEmpty() && controllerManager.getAppProperties().getUseCustomBindingServerAddress()) {
                    controllerManager.getAppProperties().setLiftUnitBindingServerAddress(bindingServerAddressEdit.getText().toString());
                }
            }
        });


        //remember the initial state, as well as serial number to detect if these values have changed
        initialLocalControlSwitch = controllerManager.getAppProperties().getLocalControl();
        // Set before the listener is attached, so loading does not write the value back; the
        // serial row's visibility is then synced by hand.
        localControlSwitch.setChecked(initialLocalControlSwitch);
        updateVisibilitiesForLocalControlSerialRow();
        localControlSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                {
                    // Stores the new state, refreshes the serial text from the properties and
                    // shows or hides the serial row to match. This does not publish anything; that
                    // waits for onDestroyView.
                    controllerManager.getAppProperties().setLocalControl(isChecked);
                    localControlSerialEdit.setText(controllerManager.getAppProperties().getLocalControlSerial());
                    updateVisibilitiesForLocalControlSerialRow();
                }
            }
        });

        initialLocalControlSerial = controllerManager.getAppProperties().getLocalControlSerial();
        localControlSerialEdit.setText(initialLocalControlSerial);
        localControlSerialEdit.setSingleLine();
        // Letters are forced to upper case and input is capped at six characters, so the stored
        // serial never exceeds that length from this field.
        localControlSerialEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(6) });
        localControlSerialEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Blank text is never stored, so clearing the field keeps the previous serial.
                // Non-blank text is written only when it differs from the stored serial, so
                // setText with the stored value, as the local-control switch does, causes no
                // write.
                if(!s.toString().trim().isEmpty()) {
                    String liftUnitSn  = s.toString();
                    if (!controllerManager.getAppProperties().getLocalControlSerial().equals(liftUnitSn)) {
                        controllerManager.getAppProperties().setLocalControlSerial(liftUnitSn);
                    }
                }
            }
        });

        int spinnerPosition;
        String appLanguageCode;

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new String[] {
                "English",
                "中文 (Mandarin)",
                "Deutsche (German)"});


        languageSelectionSpinner.setAdapter(languageAdapter);
        // Preselects from the current language: de gives position 2, zh gives position 1, and
        // anything else gives position 0 with code en. spinnerPosition and appLanguageCode keep
        // this starting point for the listener.
        if (LocaleHelper.getLanguage((MainActivity) getActivity()).equalsIgnoreCase("de")) {
            languageSelectionSpinner.setSelection(2);
            spinnerPosition = 2;
            appLanguageCode = "de";
        } else if (LocaleHelper.getLanguage((MainActivity) getActivity()).equalsIgnoreCase("zh")){
            languageSelectionSpinner.setSelection(1);
            spinnerPosition = 1;
            appLanguageCode = "zh";
        } else {
            languageSelectionSpinner.setSelection(0);
            spinnerPosition = 0;
            appLanguageCode = "en";
        }

        languageSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Records the code and label for the chosen position. The confirmation prompt
                // appears only when that code differs from the starting code, so reselecting the
                // starting position, as the No button does, shows nothing.
                switch (position) {
                    case 0:
                        newLanguageCode = "en";
                        languageSelection = "English";
                        break;

                    case 1:
                        newLanguageCode = "zh";
                        languageSelection = "中文 (Mandarin)";
                        break;

                    case 2:
                        newLanguageCode = "de";
                        languageSelection = "Deutsche (German)";
                        break;
                }
                if (!appLanguageCode.equalsIgnoreCase(newLanguageCode)) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Yes stores the label and asks the activity to switch to the new
                                // code. No restores the starting position and closes the prompt,
                                // leaving the properties unchanged.
                                case DialogInterface.BUTTON_POSITIVE:
                                    controllerManager.getAppProperties().setLanguageSelection(languageSelection);
                                    ((MainActivity) getActivity()).onLanguageChanged(newLanguageCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    languageSelectionSpinner.setSelection(spinnerPosition);
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    // The activity is cast to MainActivity here and in the Yes branch, so this
                    // dialog expects to be hosted by that activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) getActivity());
                    builder.setTitle(getResources().getString(R.string.language_change_dialog_header))
                            .setMessage(getResources().getString(R.string.language_change_dialog_string))
                            .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
                            .show();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        keepScreenOnSwitch.setChecked(controllerManager.getAppProperties().getKeepScreenOn());
        keepScreenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                // Compares with the stored value so that observers hear about keep-screen-on only
                // on a real change.
                if (!ObjectUtils.equal(isChecked, controllerManager.getAppProperties().getKeepScreenOn())) {
                    controllerManager.getAppProperties().setKeepScreenOn(isChecked);
                    observerChannel.publish(new Action1<Observer>() {
                        @Override
                        public void call(final Observer observer) {
                            observer.onKeepScreenOnChanged(AppSettingsDialog.this);
                        }
                    });
                }
            }
        });

        advancedSettingsSwitch.setChecked(controllerManager.getAppProperties().getShowAdvancedSettings());
        // Written first, then every observer is told. Unlike keep-screen-on, this event fires on
        // each switch callback with no check for a change; pin-on-start, black screen and
        // display-all-settings below follow the same pattern.
        advancedSettingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setShowAdvancedSettings(isChecked);
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(final Observer observer) {
                        observer.onDisplayAdvancedSettingsChanged(AppSettingsDialog.this);
                    }
                });
            }
        });

        showRangeControlSimulationsSwitch.setChecked(controllerManager.getAppProperties().getShowRangeControlSimulations());
        // Stored only; no observer event exists for this setting. The auto-start switch below
        // works the same way.
        showRangeControlSimulationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setShowRangeControlSimulations(isChecked);
            }
        });

        autoStartSwitch.setChecked(controllerManager.getAppProperties().getAutoStart());
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setAutoStart(isChecked);
            }
        });

        pinOnStartSwitch.setChecked(controllerManager.getAppProperties().getPinOnStart());
        pinOnStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setPinOnStart(isChecked);
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(final Observer observer) {
                        observer.onPinOnStartChanged(AppSettingsDialog.this);
                    }
                });
            }
        });

        fullscreenSwitch.setChecked(controllerManager.getAppProperties().getFullscreen());
        fullscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setFullscreen(isChecked);
                // Swaps between the fullscreen and force-not-fullscreen flags on the host
                // activity's window. One flag is cleared before the other is added, so this code
                // never leaves both set.
                if (isChecked) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }
        });

        blackScreenSwitch.setChecked(controllerManager.getAppProperties().isBlackScreenEnabled());
        blackScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setBlackScreenEnabled(isChecked);
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(final Observer observer) {
                        observer.onBlackScreenEnabledChanged(AppSettingsDialog.this);
                    }
                });
            }
        });

        displayAllSettingsSwitch.setChecked(controllerManager.getAppProperties().getDisplayAllSettings());
        displayAllSettingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                controllerManager.getAppProperties().setDisplayAllSettings(isChecked);
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(final Observer observer) {
                        observer.onDisplayAllSettingsChanged(AppSettingsDialog.this);
                    }
                });
            }
        });

        runKioskButton = (Button) rootView.findViewById(R.id.app_settings_launch_kiosk_button);
        runKioskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                launchKioskMode();
            }
        });
    }

    /**
     * Position 3 shows the server row, position 2 the group row and position 0 the address row.
     * Position 1, automatic, hides all three rows.
     */
    private void updateVisibilitiesForLiftUnitBindingStyle() {
        final int style = bindingStyleSpinner.getSelectedItemPosition();
        bindingServerAddressRow.setVisibility(style == 3 ? View.VISIBLE : View.GONE);
        bindingGroupRow.setVisibility(style == 2 ? View.VISIBLE : View.GONE);
        bindingAddressRow.setVisibility(style == 0 ? View.VISIBLE : View.GONE);
    }

    private void updateVisibilitiesForLocalControlSerialRow() {
        if (localControlSwitch.isChecked()) {
            localControlSerialRow.setVisibility(View.VISIBLE);
        } else {
            localControlSerialRow.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the enabled state and both focusable flags together, so a disabled field neither
     * accepts input nor takes focus from touch or keys.
     */
    private static void setEditTextEnabled(EditText editText, boolean enabled) {
        editText.setEnabled(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
    }

    private Button runKioskButton;

    /**
     * Shows a kiosk prompt with a URL field. The OK listener is replaced after show because
     * getButton returns the button only once the dialog is showing. With this listener in place,
     * the dialog stays open on an invalid entry instead of closing.
     */
    private void launchKioskMode() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_kiosk_config, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
        final EditText urlEditor = (EditText) view.findViewById(R.id.kiosk_url_editor);
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEditor.getText().toString();
                String urlToCheck;
                // A leading ! is removed only for validation: an entry of ! followed by a valid
                // web address passes the check and is saved with the ! kept.
                if (url.startsWith("!"))
                    urlToCheck = url.substring(1);
                else
                    urlToCheck = url;
                // Only input matching the platform's web URL pattern is saved to the private kiosk
                // preferences and handed to the activity's kiosk launch; anything else is ignored
                // without a message.
                if (Patterns.WEB_URL.matcher(urlToCheck).matches()) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE);
                    preferences.edit()
                            .putString("url", url)
                            .apply();
                    ((MainActivity) getActivity()).launchKioskMode(null);
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Clearing here also cancels any invalid-PIN toast when the dialog leaves the screen;
        // onStart rebuilds the content on return.
        super.onStop();
        clearView();
    }

    /**
     * Calls checkForRangeServer on every close. Once the settings view has been built,
     * onLocalControlChanged fires once if local control
     * was toggled, or if it is on and the serial text differs from the one loaded at open. Turning
     * it on and back off counts as no change.
     */
    @Override
    public void onDestroyView() {
        controllerManager.checkForRangeServer();
        // A null serial field means the settings layout was never built, for example when the PIN
        // was never accepted, so there is no snapshot to compare. Example: opened with local
        // control on and serial ABC123, then ABC124 typed: the state matches but the serial
        // differs, so the event fires.
        if (localControlSerialEdit != null
            && (initialLocalControlSwitch != controllerManager.getAppProperties().getLocalControl()
            || (controllerManager.getAppProperties().getLocalControl()
                && !initialLocalControlSerial.equals(localControlSerialEdit.getText().toString()))))
        {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(final Observer observer) {
                    observer.onLocalControlChanged(AppSettingsDialog.this);
                }
            });
        }
        // Clearing focus before the view goes away lets a focused group or address field get its
        // focus-loss callback, which is where those fields save their text.
        final View focusedView = getView();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        super.onDestroyView();
    }
    
    @Override
    public void addObserver(final Observer observer) {
        observerChannel.addObserver(observer);
    }

    /**
     * Passes through the channel's own result for the removal.
     */
    @Override
    public boolean removeObserver(final Observer observer) {
        return observerChannel.removeObserver(observer);
    }
}
