/*
 * Runs the administration screen for one lift unit as a dialog fragment bound to the controller's
 * active LiftUnitAdminSession. onCreate picks up the session and the two display tiers, advanced
 * and developer, from app properties. onStart and the session observer's onStateChanged then swap
 * the single frameLayout between a progress spinner, a PIN prompt and the tabbed main view,
 * matching the session state. In the main view, user edits go out through adminSession.trySet...
 * calls, and each detail update coming back runs onLatestDetailChanged, which rewrites every
 * widget and row visibility from that detail. The per-spinner "changed by user" flags are shared
 * between that refresh and the spinner listeners, so that selections made by code are not sent
 * back to the unit. onStop unregisters the observers and drops every widget reference through
 * clearView, and onDestroy disconnects the session.
 */
package com.melvarix.controller.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarix.common.domain.ESP32NetworkType;
import com.melvarix.common.domain.ESP32Sensor;
import com.melvarix.common.domain.LiftUnitNetworkType;
import com.melvarix.common.domain.MBCSMode;
import com.melvarix.common.domain.PeripheralErrorCode;
import com.melvarix.common.domain.PeripheralStatus;
import com.melvarix.common.domain.PeripheralType;
import com.melvarix.common.domain.ProtoConversion;
import com.melvarix.common.domain.TargetTechnologyType;
import com.melvarix.common.domain.TechnologyIdentity;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Action2;
import com.melvarix.common.util.Func0;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.LiftUnitAdminSession;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.StringConversion;
import com.melvarix.controller.android.controls.AtsSeekBar;
import com.melvarix.controller.android.controls.LiftUnitSettingArrayAdapter;
import com.melvarix.controller.android.core.DaggerApplication;
import com.melvarix.controller.android.util.VersionUtil;
import com.melvarix.controller.model.FieldTarget;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.protobuf.AtsProtos;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * The fragment owns the session's end of life: onDestroy calls adminSession.disconnect(), so
 * closing this dialog in any way ends the admin session, while a DISCONNECTED state reported by
 * the session closes the dialog.
 */
public class LiftUnitAdminDialog extends DialogFragment {

    private static final String TAG = "LiftUnitAdminDialog";
    /**
     * Used twice per PIN field: as the InputFilter length cap and as the minimum width in ems, in
     * both the PIN prompt and the change-PIN dialog.
     */
    private static final int MAX_PIN_LENGTH = 6;
    private static final int MAX_SSID_LENGTH = 30;
    private static final int MAX_PASSWORD_LENGTH = 30;
    private static final int MAX_ALIAS_LENGTH = 10;
    private static final int MAX_MESH_GROUP_LENGTH = 10;
    /**
     * The pulses-for-hit slider runs from 1 up to 50, or up to 255 when advanced or developer
     * settings are shown. The release handler and the minus and plus buttons clamp to these bounds
     * before anything is sent.
     */
    private static final int PULSES_FOR_HIT_MIN_VAL = 1;
    private static final int PULSES_FOR_HIT_MAX_VAL = 50;
    private static final int PULSES_FOR_HIT_MAX_VAL_ADVANCED = 255;
    /**
     * Preset values sent unchanged by the two sensitivity mode buttons. They are not clamped, and
     * both lie inside the 1 to 50 range either way.
     */
    private static final int PULSES_FOR_HIT_MODE_A_VAL = 25;
    private static final int PULSES_FOR_HIT_MODE_B_VAL = 8;
    /**
     * The wiper sliders snap back to this value whenever their progress drops below it. A wiper
     * value of 0 is only sent by the reset buttons, which also pass the reset flag.
     */
    private static final int DIGITAL_POT_MIN_VAL = 1;
    /**
     * The delta T slider is fed detail.getMbcsDeltaT() divided by this factor, and the same factor
     * is handed to setSeekBarMultiplier. For example, 2500 µs sets progress 25, and 2550 also
     * gives 25 because integer division drops the remainder.
     */
    private static final int MBCS_DELTA_T_SCALE = 100;
    /**
     * Works like MBCS_DELTA_T_SCALE for the pulse reset timer delay. A delay of 1200 µs sets
     * progress 12.
     */
    private static final int PULSE_RESET_TIMER_DELAY_SCALE = 100;
    /**
     * Loaded into a WebView only when the technology type spinner switches between the two hit
     * sync types on a unit whose technology identity is ATS_LEGACY.
     */
    private static final String CALIBRATION_PROCEDURE_FILE_PATH = "file:///android_asset/hit_sync_calibration_procedure/CalibrationProcedure.html";

    /**
     * The three injected fields are set by the inject call in onCreate and stay null before it.
     * controllerManager supplies the active session and the display-tier properties.
     */
    @Inject
    ControllerManager controllerManager;
    @Inject
    FieldTarget fieldTarget;
    /**
     * Used for two things only: hiding the update button when hasSoftware() is false, and building
     * the version text in the update confirmation.
     */
    @Inject
    LiftUnitSoftwareUpdater liftUnitSoftwareUpdater;

    /**
     * The root view returned by onCreateView. Each display* method first empties it through
     * clearView and then adds its own content, so it holds one of the three screens at a time.
     */
    private FrameLayout frameLayout;
    /**
     * The four tabs are added in a fixed order, so index 3 always means the MTTS tab. The
     * visibility code and the tab title lookup both rely on that index.
     */
    private TabHost luTabs;
    private TabHost.TabSpec tabGeneral;
    private TabHost.TabSpec tabNetwork;
    private TabHost.TabSpec tabHardware;
    private TabHost.TabSpec tabMTTS;
    private EditText adminPinEditText;
    private View rowSolenoidLiftDuration;
    private View rowSolenoidFallDuration;
    private View rowTriggerInverted;
    private View rowSolenoidInverted;
    private View rowMinDowntime;
    private View rowMeshGroup;
    private View rowNetworkInfo;
    private View rowNetworkSpinner;
    private View rowAdminPin;
    private View rowReferenceVoltage1;
    private View rowReferenceVoltage2;
    private View rowMbcsThreshold;
    private View rowBucketSize;
    private View rowPulsesForHit;
    private View rowGoDeadDuration;
    private View rowMbcsDeltaT;
    private View rowPulseResetTimerEnabled;
    private View rowPulseResetTimerDelay;
    private View rowMbcsMode;
    private View rowPsSensor;
    private View rowHitDurationSensitivity;
    private View rowDigitalPotWiper0;
    private View rowDigitalPotWiper1;
    private View rowDigitalPotWiper2;
    private View rowDigitalPotWiper3;
    private View rowDigitalPotWiper0Enabled;
    private View rowDigitalPotWiper1Enabled;
    private View rowDigitalPotWiper2Enabled;
    private View rowDigitalPotWiper3Enabled;
    private View rowPsNetworkSpinner;
    private View rowTechnologyType;
    private View rowTechnologyIdentity;
    private View rowSynchronizePeripheralDevices;
    private LinearLayout rowPeripheralDevicesList;
    private View rowWirelessClientSsid;
    private TextView textViewSerial;
    private TextView textViewSoftwareVersion;
    private TextView textViewExternalPower;
    private TextView textViewTotalVoltage;
    private TextView textViewCellVoltages;
    private TextView textViewAlias;
    private TextView textViewMinDowntime;
    private TextView textViewSolenoidLiftDuration;
    private TextView textViewSolenoidFallDuration;
    private TextView textViewSolenoidInverted;
    private TextView textViewTriggerInverted;
    private TextView textViewMeshGroup;
    private TextView textViewWirelessClientSsid;
    private TextView textViewAdminPin;
    private TextView textViewReferenceVoltage1Value;
    private TextView textViewReferenceVoltage2Value;
    private TextView textViewMbcsThresholdValue;
    private TextView textViewBucketSizeValue;
    private TextView textViewPulsesForHitValue;
    private TextView textViewGoDeadDurationValue;
    private TextView textViewMbcsDeltaTValue;
    private TextView textViewPulseResetTimerDelayValue;
    private TextView textViewDigitalPotWiper0Value;
    private TextView textViewDigitalPotWiper1Value;
    private TextView textViewDigitalPotWiper2Value;
    private TextView textViewDigitalPotWiper3Value;
    private TextView textViewTechnologyIdentity;
    private TextView textViewPsSetValueError;
    private TextView textViewPsTabTitle;
    private TextView textViewHitDurationSensitivity;
    private Button buttonChangeAlias;
    private Button buttonChangeMinDowntime;
    private Button buttonChangeSolenoidLiftDuration;
    private Button buttonChangeSolenoidFallDuration;
    private Button buttonToggleSolenoidInverted;
    private Button buttonToggleTriggerInverted;
    private Button buttonChangeMeshGroup;
    private Button buttonChangeAccessPoint;
    private Button buttonChangeAdminPin;
    private Button buttonShowCurrentNetworkInfo;
    private Button buttonReferenceVoltage1Reset;
    private Button buttonReferenceVoltage2Reset;
    private Button buttonMbcsThresholdReset;
    private Button buttonBucketSizeReset;
    private Button buttonSensitivityModeAReset;
    private Button buttonSensitivityModeBReset;
    private ImageButton buttonSensitivityMinus;
    private ImageButton buttonSensitivityPlus;
    private Button buttonGoDeadDurationReset;
    private Button buttonMbcsDeltaTReset;
    private Button buttonPulseResetTimerDelayReset;
    private Button buttonDigitalPotWiper0Reset;
    private Button buttonDigitalPotWiper1Reset;
    private Button buttonDigitalPotWiper2Reset;
    private Button buttonDigitalPotWiper3Reset;
    private Button buttonHitDurationSensitivity;
    private Spinner spinnerLiftUnitNetworkType;
    private Spinner spinnerMbcsMode;
    private Spinner spinnerEsp32Sensor;
    /**
     * These adapters receive the firmware version on every detail update through
     * setLiftUnitFirmwareVersion.
     */
    private LiftUnitSettingArrayAdapter spinnerLiftUnitNetworkTypeArrayAdapter;
    private LiftUnitSettingArrayAdapter spinnerMbcsModeArrayAdapter;
    private LiftUnitSettingArrayAdapter spinnerEsp32SensorArrayAdapter;
    private AtsSeekBar seekBarReferenceVoltage1;
    private AtsSeekBar seekBarReferenceVoltage2;
    private AtsSeekBar seekBarMbcsThreshold;
    private AtsSeekBar seekBarBucketSize;
    private AtsSeekBar seekBarPulsesForHit;
    private AtsSeekBar seekBarGoDeadDuration;
    private AtsSeekBar seekBarMbcsDeltaT;
    private AtsSeekBar seekBarPulseResetTimerDelay;
    private AtsSeekBar seekBarDigitalPotWiper0;
    private AtsSeekBar seekBarDigitalPotWiper1;
    private AtsSeekBar seekBarDigitalPotWiper2;
    private AtsSeekBar seekBarDigitalPotWiper3;
    private Switch switchDigitalPotWiper0Enabled;
    private Switch switchDigitalPotWiper1Enabled;
    private Switch switchDigitalPotWiper2Enabled;
    private Switch switchDigitalPotWiper3Enabled;

    private Spinner spinnerESP32NetworkType;
    private LiftUnitSettingArrayAdapter spinnerESP32NetworkTypeArrayAdapter;
    private CheckBox checkboxPulseResetTimerEnabled;
    private Spinner spinnerTechnologyType;
    private LiftUnitSettingArrayAdapter spinnerTechnologyTypeArrayAdapter;
    /**
     * Kept so the "invalid PIN" toast can be cancelled as soon as a new PIN attempt starts, or
     * when the view is torn down.
     */
    private Toast invalidPinToast;
    /**
     * The text dump fields belong to the secondary dialog that shows the current network info.
     * textDumpDialogDisplayState decides which of them are live: layout and text view are null
     * while CLOSED.
     */
    private AlertDialog textDumpAlertDialog;
    private ProgressBar textDumpDialogProgressBar;
    private TextView textDumpDialogTextView;
    private RelativeLayout textDumpDialogLayout;
    private TextDumpDialogType textDumpDialogType;
    private TextDumpDialogDisplayState textDumpDialogDisplayState;
    /**
     * One row per peripheral id, reused across updates. New rows are added to the list in the
     * order they first arrive. The TreeMap ordering only affects the order in which clearView
     * walks the holders.
     */
    private final Map<String, PeripheralDeviceViewHolder> peripheralDeviceViewHolderMap = new TreeMap<>();
    /**
     * Keeps at most two decimals and drops trailing zeros. For example, 1.2941 gives "1.29", 47.5
     * stays "47.5" and 2.0 becomes "2".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.##");
    /**
     * Each flag is true by default. Code sets it to false just before a programmatic setSelection,
     * so the matching listener skips sending that selection to the unit. The listener then sets it
     * back to true. setSelection is only called when the shown item differs from the unit's value,
     * so the selection really changes and the listener runs.
     */
    private boolean isLiftUnitNetworkTypeChangedByUser = true;
    private boolean isMbcsModeChangedByUser = true;
    private boolean isEsp32SensorChangedByUser = true;
    private boolean isESP32NetworkTypeChangedByUser = true;
    private boolean isTechnologyTypeChangedByUser = true;
    /**
     * Read once in onCreate. Most checks treat developer settings as a superset of advanced
     * settings by testing "advanced || developer". Rows that only developer mode may show test
     * displayDeveloperSettings alone.
     */
    private boolean displayAdvancedSettings = false;
    private boolean displayDeveloperSettings = false;
    /**
     * Set in displayMainView to 90% of the screen in each direction. On a 1080 x 1920 pixel
     * display the calibration dialog becomes 972 x 1728.
     */
    private int calibrationDialogWidth;
    private int calibrationDialogHeight;

    /**
     * Kinds of content the text dump dialog can show. onLatestDetailChanged picks the detail field
     * to display by this type.
     */
    private enum TextDumpDialogType {
        NETWORK_INFO
    }

    /**
     * Life cycle of the text dump dialog. CLOSED means no dialog exists. WAITING_FOR_UPDATE shows
     * a progress bar until the unit sends non-empty text, and READY shows that text in a TextView.
     */
    private enum TextDumpDialogDisplayState {
        CLOSED,
        WAITING_FOR_UPDATE,
        READY
    }

    /**
     * The screen currently built in frameLayout. Only CONNECTED has the main-view widgets
     * assigned, which is why the detail refresh checks it first.
     */
    private enum DisplayState {
        INITIALIZING,
        PIN_ENTRY,
        CONNECTED
    }

    /**
     * Stays null until the first display* method runs. It is set at the end of each of them, after
     * the view has been built.
     */
    private DisplayState displayState;
    private LiftUnitAdminSession adminSession;
    /**
     * Connects the session to the UI. onLatestDetailChanged redraws the main view from the newest
     * detail, and onStateChanged swaps screens as the session moves between PIN entry, connected
     * and disconnected. It is registered in onStart and removed in onStop.
     */
    private final LiftUnitAdminSession.Observer adminSessionObserver = new LiftUnitAdminSession.BaseObserver() {
        @Override
        public void onLatestDetailChanged(LiftUnitAdminSession session) {
            // The main-view widgets are only assigned by displayMainView and are nulled by
            // clearView, so updating them on any other screen would throw a NullPointerException.
            if (displayState != DisplayState.CONNECTED) {
                return;
            }

            AtsProtos.PBResponse.AdminDetailSubscriptionUpdate detail = session.getLatestDetail();
            // INVISIBLE rather than GONE keeps the layout's size while no detail has arrived yet,
            // so the dialog does not jump once values appear.
            int visibility = detail == null ? View.INVISIBLE : View.VISIBLE;
            textViewSerial.setVisibility(visibility);
            textViewSoftwareVersion.setVisibility(visibility);
            textViewExternalPower.setVisibility(visibility);
            textViewTotalVoltage.setVisibility(visibility);
            textViewCellVoltages.setVisibility(visibility);
            textViewAlias.setVisibility(visibility);
            textViewMinDowntime.setVisibility(visibility);
            textViewSolenoidLiftDuration.setVisibility(visibility);
            textViewSolenoidFallDuration.setVisibility(visibility);
            textViewSolenoidInverted.setVisibility(visibility);
            textViewTriggerInverted.setVisibility(visibility);
            textViewMeshGroup.setVisibility(visibility);
            textViewWirelessClientSsid.setVisibility(visibility);
            textViewAdminPin.setVisibility(visibility);
            textViewTechnologyIdentity.setVisibility(visibility);

            buttonChangeAlias.setVisibility(visibility);
            buttonChangeMinDowntime.setVisibility(visibility);
            buttonChangeSolenoidLiftDuration.setVisibility(visibility);
            buttonChangeSolenoidFallDuration.setVisibility(visibility);
            buttonToggleSolenoidInverted.setVisibility(visibility);
            buttonToggleTriggerInverted.setVisibility(visibility);
            buttonChangeMeshGroup.setVisibility(visibility);
            buttonChangeAccessPoint.setVisibility(visibility);
            buttonChangeAdminPin.setVisibility(visibility);
            buttonShowCurrentNetworkInfo.setVisibility(visibility);
            spinnerLiftUnitNetworkType.setVisibility(visibility);
            textViewReferenceVoltage1Value.setVisibility(visibility);
            textViewReferenceVoltage2Value.setVisibility(visibility);
            textViewMbcsThresholdValue.setVisibility(visibility);
            textViewBucketSizeValue.setVisibility(visibility);
            textViewHitDurationSensitivity.setVisibility(visibility);
            textViewPulsesForHitValue.setVisibility(visibility);
            textViewGoDeadDurationValue.setVisibility(visibility);
            textViewMbcsDeltaTValue.setVisibility(visibility);
            textViewPulseResetTimerDelayValue.setVisibility(visibility);
            textViewDigitalPotWiper0Value.setVisibility(visibility);
            textViewDigitalPotWiper1Value.setVisibility(visibility);
            textViewDigitalPotWiper2Value.setVisibility(visibility);
            textViewDigitalPotWiper3Value.setVisibility(visibility);
            seekBarReferenceVoltage1.setVisibility(visibility);
            seekBarReferenceVoltage2.setVisibility(visibility);
            seekBarMbcsThreshold.setVisibility(visibility);
            seekBarBucketSize.setVisibility(visibility);
            seekBarPulsesForHit.setVisibility(visibility);
            seekBarGoDeadDuration.setVisibility(visibility);
            seekBarMbcsDeltaT.setVisibility(visibility);
            seekBarPulseResetTimerDelay.setVisibility(visibility);
            seekBarDigitalPotWiper0.setVisibility(visibility);
            seekBarDigitalPotWiper1.setVisibility(visibility);
            seekBarDigitalPotWiper2.setVisibility(visibility);
            seekBarDigitalPotWiper3.setVisibility(visibility);
            spinnerMbcsMode.setVisibility(visibility);
            spinnerEsp32Sensor.setVisibility(visibility);
            buttonSensitivityMinus.setVisibility(visibility);
            buttonSensitivityPlus.setVisibility(visibility);
            buttonReferenceVoltage1Reset.setVisibility(visibility);
            buttonReferenceVoltage2Reset.setVisibility(visibility);
            buttonMbcsThresholdReset.setVisibility(visibility);
            buttonBucketSizeReset.setVisibility(visibility);
            buttonSensitivityModeAReset.setVisibility(visibility);
            buttonSensitivityModeBReset.setVisibility(visibility);
            buttonGoDeadDurationReset.setVisibility(visibility);
            buttonDigitalPotWiper0Reset.setVisibility(visibility);
            buttonDigitalPotWiper1Reset.setVisibility(visibility);
            buttonDigitalPotWiper2Reset.setVisibility(visibility);
            buttonDigitalPotWiper3Reset.setVisibility(visibility);
            buttonMbcsDeltaTReset.setVisibility(visibility);
            buttonPulseResetTimerDelayReset.setVisibility(visibility);
            buttonHitDurationSensitivity.setVisibility(visibility);
            switchDigitalPotWiper0Enabled.setVisibility(visibility);
            switchDigitalPotWiper1Enabled.setVisibility(visibility);
            switchDigitalPotWiper2Enabled.setVisibility(visibility);
            switchDigitalPotWiper3Enabled.setVisibility(visibility);
            spinnerESP32NetworkType.setVisibility(visibility);
            checkboxPulseResetTimerEnabled.setVisibility(visibility);
            spinnerTechnologyType.setVisibility(visibility);
            rowPeripheralDevicesList.setVisibility(visibility);
            rowSynchronizePeripheralDevices.setVisibility(visibility);

            // Hides each row the unit's firmware is too old for. For example, firmware 13 shows
            // the network info, SSID and network spinner rows, but hides the solenoid duration
            // rows (14 and up), the hit duration row (15 and up) and the technology and peripheral
            // rows (18 and up).
            if (detail != null) {
                rowTriggerInverted.setVisibility(detail.getSwVersion() < 11 ? View.GONE : View.VISIBLE);
                rowMinDowntime.setVisibility(detail.getSwVersion() < 10 ? View.GONE : View.VISIBLE);
                rowSolenoidInverted.setVisibility(detail.getSwVersion() < 10 ? View.GONE : View.VISIBLE);
                rowMeshGroup.setVisibility(detail.getSwVersion() < 6 ? View.GONE : View.VISIBLE);
                rowNetworkInfo.setVisibility(detail.getSwVersion() < 13 ? View.GONE : View.VISIBLE);
                rowWirelessClientSsid.setVisibility(detail.getSwVersion() < 13 ? View.GONE : View.VISIBLE);
                rowNetworkSpinner.setVisibility(detail.getSwVersion() < 13 ? View.GONE : View.VISIBLE);
                rowSolenoidLiftDuration.setVisibility(detail.getSwVersion() < 14 ? View.GONE : View.VISIBLE);
                rowSolenoidFallDuration.setVisibility(detail.getSwVersion() < 14 ? View.GONE : View.VISIBLE);
                rowHitDurationSensitivity.setVisibility(detail.getSwVersion() < 15 ? View.GONE : View.VISIBLE);
                if (detail.getSwVersion() < 18){
                    // Tab index 3 is the MTTS tab. It is only hidden here; the peripheral sensor
                    // check further down may show it again for the same detail.
                    luTabs.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
                }
                rowTechnologyType.setVisibility(detail.getSwVersion() < 18 ? View.GONE : View.VISIBLE);
                rowTechnologyIdentity.setVisibility(detail.getSwVersion() < 18 ? View.GONE : View.VISIBLE);
                rowPeripheralDevicesList.setVisibility(detail.getSwVersion() < 18 ? View.GONE : View.VISIBLE);
                rowSynchronizePeripheralDevices.setVisibility(detail.getSwVersion() < 18 ? View.GONE : View.VISIBLE);
                rowPsSensor.setVisibility(detail.getSwVersion() < 18 ? View.GONE : View.VISIBLE);
                // Passing the version lets each adapter adjust its entries to the firmware; what
                // it does with the value is up to LiftUnitSettingArrayAdapter.
                spinnerLiftUnitNetworkTypeArrayAdapter.setLiftUnitFirmwareVersion(detail.getSwVersion());
                spinnerMbcsModeArrayAdapter.setLiftUnitFirmwareVersion(detail.getSwVersion());
                spinnerEsp32SensorArrayAdapter.setLiftUnitFirmwareVersion(detail.getSwVersion());
                spinnerESP32NetworkTypeArrayAdapter.setLiftUnitFirmwareVersion(detail.getSwVersion());
                spinnerTechnologyTypeArrayAdapter.setLiftUnitFirmwareVersion(detail.getSwVersion());
            }

            // Runs after the version gating on purpose, so that the display tier can hide rows
            // which the version step had just made visible. With neither tier enabled, these rows
            // are hidden whatever the firmware version.
            if (!displayAdvancedSettings && !displayDeveloperSettings) {
                rowMinDowntime.setVisibility(View.GONE);
                rowSolenoidLiftDuration.setVisibility(View.GONE);
                rowSolenoidFallDuration.setVisibility(View.GONE);
                rowTriggerInverted.setVisibility(View.GONE);
                rowHitDurationSensitivity.setVisibility(View.GONE);
                rowPsSensor.setVisibility(View.GONE);
            }
            // The developer-only rows are hidden here. Several of them are switched on again
            // below, when the detail and displayDeveloperSettings allow it.
            if (!displayDeveloperSettings) {
                rowReferenceVoltage1.setVisibility(View.GONE);
                rowReferenceVoltage2.setVisibility(View.GONE);
                rowMbcsThreshold.setVisibility(View.GONE);
                rowBucketSize.setVisibility(View.GONE);
                rowGoDeadDuration.setVisibility(View.GONE);
                rowMbcsDeltaT.setVisibility(View.GONE);
                rowPulseResetTimerEnabled.setVisibility(View.GONE);
                rowPulseResetTimerDelay.setVisibility(View.GONE);
                rowMbcsMode.setVisibility(View.GONE);
                rowPulsesForHit.setVisibility(View.GONE);
                rowDigitalPotWiper0.setVisibility(View.GONE);
                rowDigitalPotWiper0Enabled.setVisibility(View.GONE);
                rowDigitalPotWiper1.setVisibility(View.GONE);
                rowDigitalPotWiper1Enabled.setVisibility(View.GONE);
                rowDigitalPotWiper2.setVisibility(View.GONE);
                rowDigitalPotWiper2Enabled.setVisibility(View.GONE);
                rowDigitalPotWiper3.setVisibility(View.GONE);
                rowDigitalPotWiper3Enabled.setVisibility(View.GONE);
                rowPsNetworkSpinner.setVisibility(View.GONE);
            }

            if (detail != null) {
                //Programmatic selection must not be sent back to the lift unit by the spinner listener
                if (LiftUnitNetworkType.getByIdentity(spinnerLiftUnitNetworkType.getSelectedItemPosition()) !=
                        ProtoConversion.getDomainLiftUnitNetworkType(detail.getNetworkType())) {
                    isLiftUnitNetworkTypeChangedByUser = false;
                    // The proto enum's numeric value is used directly as the spinner position.
                    // This relies on adapter positions matching the identities that getByIdentity
                    // maps, as the comparison above already assumes.
                    spinnerLiftUnitNetworkType.setSelection(detail.getNetworkTypeValue());
                }

                // This comes after the version gating, so it decides the SSID row's final
                // visibility: shown for WIRELESS_CLIENT and hidden for every other network type.
                if (ProtoConversion.getDomainLiftUnitNetworkType(detail.getNetworkType()) == LiftUnitNetworkType.WIRELESS_CLIENT) {
                    rowWirelessClientSsid.setVisibility(View.VISIBLE);
                } else {
                    rowWirelessClientSsid.setVisibility(View.GONE);
                }

                if (MBCSMode.getByIdentity(spinnerMbcsMode.getSelectedItemPosition()) !=
                        ProtoConversion.getDomainESP32MBCSMode(detail.getEsp32MbcsMode())) {
                    isMbcsModeChangedByUser = false;
                    spinnerMbcsMode.setSelection(detail.getEsp32MbcsModeValue());
                }

                // The MBCS tuning rows depend on the mode being ENABLED and on developer mode. The
                // pulse reset timer rows also need firmware 22 or later, and the delay row
                // additionally needs the timer to be enabled. For example, developer mode on
                // firmware 21 shows threshold and delta T, but neither timer row.
                if (ProtoConversion.getDomainESP32MBCSMode(detail.getEsp32MbcsMode()) == MBCSMode.ENABLED) {
                    rowMbcsThreshold.setVisibility(displayDeveloperSettings ? View.VISIBLE : View.GONE);
                    rowMbcsDeltaT.setVisibility(displayDeveloperSettings ? View.VISIBLE : View.GONE);
                    rowPulseResetTimerEnabled.setVisibility(displayDeveloperSettings &&
                            detail.getSwVersion() >= 22 ? View.VISIBLE : View.GONE);
                    rowPulseResetTimerDelay.setVisibility(displayDeveloperSettings &&
                            detail.getSwVersion() >= 22 && detail.getPulseResetTimerEnabled() ==
                            AtsProtos.PBOptionalBool.PB_OPTIONAL_BOOL_TRUE ? View.VISIBLE : View.GONE);

                } else {
                    rowMbcsThreshold.setVisibility(View.GONE);
                    rowMbcsDeltaT.setVisibility(View.GONE);
                    rowPulseResetTimerEnabled.setVisibility(View.GONE);
                    rowPulseResetTimerDelay.setVisibility(View.GONE);
                }

                if (ESP32Sensor.getByIdentity(spinnerEsp32Sensor.getSelectedItemPosition()) !=
                        ProtoConversion.getDomainESP32Sensor(detail.getEsp32Sensor())) {
                    isEsp32SensorChangedByUser = false;
                    spinnerEsp32Sensor.setSelection(detail.getEsp32SensorValue());
                }

                if (ESP32NetworkType.getByIdentity(spinnerESP32NetworkType.getSelectedItemPosition()) !=
                        ProtoConversion.getDomainESP32NetworkType(detail.getEsp32NetworkType())) {
                    isESP32NetworkTypeChangedByUser = false;
                    spinnerESP32NetworkType.setSelection(detail.getEsp32NetworkTypeValue());
                }

                // Unlike the spinners, the checkbox has no by-user flag. This setChecked therefore
                // also runs the checkbox listener, which calls trySetPulseResetTimerEnabled with
                // the value the unit just reported. The inequality check limits this to real
                // changes.
                if (checkboxPulseResetTimerEnabled.isChecked() != (detail.getPulseResetTimerEnabled() ==
                        AtsProtos.PBOptionalBool.PB_OPTIONAL_BOOL_TRUE)) {
                    checkboxPulseResetTimerEnabled.setChecked(detail.getPulseResetTimerEnabled() ==
                            AtsProtos.PBOptionalBool.PB_OPTIONAL_BOOL_TRUE);
                }

                TargetTechnologyType targetTechnologyType = ProtoConversion.getDomainTargetTechnologyType(
                        detail.getTargetTechnologyType());

                if (TargetTechnologyType.getByIdentity(spinnerTechnologyType.getSelectedItemPosition()) !=
                        targetTechnologyType) {
                    isTechnologyTypeChangedByUser = false;
                    spinnerTechnologyType.setSelection(detail.getTargetTechnologyTypeValue());
                }

                // While the network info dialog is open, each detail update feeds it the current
                // text. An empty string keeps the progress bar showing, or brings it back; see
                // setTextDumpDialogText.
                if (textDumpDialogDisplayState != TextDumpDialogDisplayState.CLOSED) {
                    if (textDumpDialogType == TextDumpDialogType.NETWORK_INFO) {
                        setTextDumpDialogText(adminSession.getLatestDetail().getCurrentNetworkInfo());
                    }
                }

                //Condition for set tab TABMTTS visible or invisible
                if (detail.getIsI2CPsDetected()) {
                    // The MTTS tab, MBCS mode row and pulses-for-hit row appear together when a
                    // peripheral sensor is detected and either the target is E_TYPE or developer
                    // mode is on. Otherwise they are hidden as a group.
                    if (targetTechnologyType == TargetTechnologyType.E_TYPE || displayDeveloperSettings) {
                        luTabs.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
                        textViewPsTabTitle.setTextColor(Color.BLACK);
                        textViewPsSetValueError.setVisibility(View.GONE);
                        rowMbcsMode.setVisibility(View.VISIBLE);
                        rowPulsesForHit.setVisibility(View.VISIBLE);

                    } else {

                        // The current tab is moved before the tab is hidden, so the user is never
                        // left looking at a tab whose header has vanished.
                        if (luTabs.getCurrentTab() == 3){
                            //If the MTTS tab is the current tab then switch to the General tab
                            luTabs.setCurrentTab(0);
                        }
                        luTabs.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
                        textViewPsTabTitle.setTextColor(Color.BLACK);
                        textViewPsSetValueError.setVisibility(View.GONE);
                        rowMbcsMode.setVisibility(View.GONE);
                        rowPulsesForHit.setVisibility(View.GONE);

                    }

                } else if (displayDeveloperSettings) {
                    // In developer mode without a detected sensor, the tab's visibility is left as
                    // set above. It is only flagged: red title text and an error label.
                    textViewPsTabTitle.setTextColor(Color.RED);
                    textViewPsSetValueError.setVisibility(View.VISIBLE);

                } else {
                    if (luTabs.getCurrentTab() == 3){
                        //If the MTTS tab is the current tab then switch to the General tab
                        luTabs.setCurrentTab(0);
                    }
                    luTabs.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
                    textViewPsTabTitle.setTextColor(Color.BLACK);
                    textViewPsSetValueError.setVisibility(View.GONE);
                    rowMbcsMode.setVisibility(View.GONE);
                    rowPulsesForHit.setVisibility(View.GONE);
                }

                // The remaining statements copy plain values from the detail into their text views
                // on every update, whether or not they changed.
                textViewSerial.setText(detail.getSerial());
                textViewTechnologyIdentity.setText(StringConversion.getEnumString(getActivity(),
                        ProtoConversion.getDomainTechnologyIdentity(detail.getTechnologyIdentity())));
                textViewSoftwareVersion.setText(VersionUtil.getVersionString(
                        detail.getSwVersion(), detail.getSwVersionIsSnapshot(), detail.getSwBuildtime()));
                textViewExternalPower.setText(detail.getExternalPowerConnected()
                        ? getResources().getString(R.string.external_power_plugged_in)
                        : getResources().getString(R.string.external_power_not_plugged_in));
                // String.format uses the default locale. 12.345 becomes "12.35V", or "12,35V" in
                // locales that use a decimal comma.
                textViewTotalVoltage.setText(String.format("%.2fV", detail.getTotalVoltage()));

                // The cell voltages are joined with "/". Cells reading 3.712 and 3.695 produce
                // "3.71V/3.70V", and a detail without cells shows the not-available string.
                if (detail.getCellVoltagesCount() == 0) {
                    textViewCellVoltages.setText(getResources().getString(R.string.battery_voltage_not_available));
                } else {
                    StringBuilder builder = new StringBuilder();

                    for (int i = 0; i < detail.getCellVoltagesCount(); i++) {
                        if (i != 0) {
                            builder.append("/");
                        }
                        builder.append(String.format("%.2fV", detail.getCellVoltages(i)));
                    }

                    textViewCellVoltages.setText(builder.toString());
                }

                // The typeface is set in both branches because the same TextView is reused across
                // updates; otherwise the italic style of a missing alias would remain after an
                // alias is set.
                if (detail.getAlias().isEmpty()) {
                    textViewAlias.setTypeface(null, Typeface.ITALIC);
                    textViewAlias.setText(getResources().getString(R.string.not_set_admin_dialog));
                } else {
                    textViewAlias.setTypeface(null, Typeface.NORMAL);
                    textViewAlias.setText(detail.getAlias());
                }

                // Converts milliseconds to seconds for display, so 1500 ms is shown as "1.5". The
                // edit dialogs are prefilled with the same seconds form.
                textViewMinDowntime.setText(Double.toString(detail.getMinDowntimeMs() / 1000.0));
                textViewSolenoidLiftDuration.setText(Double.toString(detail.getSolenoidLiftDurationMs() / 1000.0));
                textViewSolenoidFallDuration.setText(Double.toString(detail.getSolenoidFallDurationMs() / 1000.0));
                textViewSolenoidInverted.setText(detail.getSolenoidInverted()
                        ? getResources().getString(R.string.yes)
                        : getResources().getString(R.string.no));
                textViewTriggerInverted.setText(detail.getTriggerInverted()
                        ? getResources().getString(R.string.yes)
                        : getResources().getString(R.string.no));

                if (detail.getMeshGroup().isEmpty()) {
                    textViewMeshGroup.setTypeface(null, Typeface.ITALIC);
                    textViewMeshGroup.setText(getResources().getString(R.string.not_set_admin_dialog));
                } else {
                    textViewMeshGroup.setTypeface(null, Typeface.NORMAL);
                    textViewMeshGroup.setText(detail.getMeshGroup());
                }

                if (detail.getWirelessClientSsid().isEmpty()) {
                    textViewWirelessClientSsid.setTypeface(null, Typeface.ITALIC);
                    textViewWirelessClientSsid.setText(getResources().getString(R.string.not_set_admin_dialog));
                } else {
                    textViewWirelessClientSsid.setTypeface(null, Typeface.NORMAL);
                    textViewWirelessClientSsid.setText(detail.getWirelessClientSsid());
                }

                // The PIN itself is never shown, only whether one is set. The answer comes from
                // the session's unlock PIN rather than from the detail.
                textViewAdminPin.setTypeface(null, Typeface.ITALIC);

                if (adminSession.getUnlockPin().isEmpty()) {
                    textViewAdminPin.setText(getResources().getString(R.string.not_set_admin_dialog));
                } else {
                    textViewAdminPin.setText(getResources().getString(R.string.set_admin_dialog));
                }

                // Scales the raw reference value by a fixed factor and formats it with
                // decimalFormat. A raw value of 100 gives 1.294…, which is shown as "1.29V". The
                // slider below gets the raw value.
                textViewReferenceVoltage1Value.setText(decimalFormat.format(detail.getReferenceVoltage1() *
                        0.012941176470588235) +
                        "V");
                textViewReferenceVoltage2Value.setText(decimalFormat.format(detail.getReferenceVoltage2() *
                        0.012941176470588235) +
                        "V");
                textViewMbcsThresholdValue.setText(decimalFormat.format(detail.getReferenceVoltage3() *
                        0.012941176470588235) +
                        "V");
                textViewBucketSizeValue.setText(Integer.toString(detail.getBucketSize())+ "ms");
                textViewPulsesForHitValue.setText(Integer.toString(detail.getPulsesForHit()));
                textViewGoDeadDurationValue.setText(Integer.toString(detail.getGoDeadDurationMs()) + "ms");
                textViewMbcsDeltaTValue.setText(Integer.toString(detail.getMbcsDeltaT()) + "\u03bcs");
                textViewPulseResetTimerDelayValue.setText(Integer.toString(detail.getPulseResetTimerDelayUs()) + "\u03bcs");

                seekBarReferenceVoltage1.setProgress(detail.getReferenceVoltage1());
                seekBarReferenceVoltage2.setProgress(detail.getReferenceVoltage2());
                seekBarMbcsThreshold.setProgress(detail.getReferenceVoltage3());
                seekBarBucketSize.setProgress(detail.getBucketSize());
                seekBarPulsesForHit.setProgress(detail.getPulsesForHit());
                seekBarGoDeadDuration.setProgress(detail.getGoDeadDurationMs());
                // Integer division: a delta T of 2550 µs and one of 2500 µs both place the slider
                // at 25.
                seekBarMbcsDeltaT.setProgress(detail.getMbcsDeltaT() / MBCS_DELTA_T_SCALE);
                seekBarPulseResetTimerDelay.setProgress(detail.getPulseResetTimerDelayUs() / PULSE_RESET_TIMER_DELAY_SCALE);

                // The hit duration sensitivity can only be edited when the unit reports a DAC on
                // I2C. Otherwise the value is greyed out and its button disabled.
                if (detail.getIsI2CDacDetected()) {
                    textViewHitDurationSensitivity.setText(Integer.toString(detail.getHitDurationSensitivity()));
                    textViewHitDurationSensitivity.setTextColor(Color.BLACK);
                    buttonHitDurationSensitivity.setEnabled(true);
                } else {
                    textViewHitDurationSensitivity.setText(R.string.admin_setting_not_available);
                    textViewHitDurationSensitivity.setTextColor(Color.GRAY);
                    buttonHitDurationSensitivity.setEnabled(false);
                }
                // The wiper controls are only filled when the detail reports exactly four wipers;
                // any other count hides all eight wiper rows. A wiper value of 64 is shown as 64 *
                // 95 / 128 = 47.5, formatted "47.5kΩ". The switch setChecked calls run the switch
                // listeners, which send trySetDigitalPot with the slider's current progress.
                if (detail.getDigitalPotUpdate().getWiperCount() == 4){
                    AtsProtos.PBResponse.DigitalPotUpdate.WiperInfo wiperInfo0 = detail.getDigitalPotUpdate().getWiper(0);
                    textViewDigitalPotWiper0Value.setText(decimalFormat.format(wiperInfo0.getWiperValue() *
                            95.0 / 128.0) +
                            "k\u03a9");
                    // setProgress runs the slider's onProgressChanged. If the unit reports 0, that
                    // handler moves the slider to DIGITAL_POT_MIN_VAL while the label still shows
                    // 0kΩ.
                    seekBarDigitalPotWiper0.setProgress(wiperInfo0.getWiperValue());
                    switchDigitalPotWiper0Enabled.setChecked(wiperInfo0.getWiperEnabled());

                    AtsProtos.PBResponse.DigitalPotUpdate.WiperInfo wiperInfo1 = detail.getDigitalPotUpdate().getWiper(1);
                    textViewDigitalPotWiper1Value.setText(decimalFormat.format(wiperInfo1.getWiperValue() *
                            95.0 / 128.0) +
                            "k\u03a9");
                    seekBarDigitalPotWiper1.setProgress(wiperInfo1.getWiperValue());
                    switchDigitalPotWiper1Enabled.setChecked(wiperInfo1.getWiperEnabled());

                    AtsProtos.PBResponse.DigitalPotUpdate.WiperInfo wiperInfo2 = detail.getDigitalPotUpdate().getWiper(2);
                    textViewDigitalPotWiper2Value.setText(decimalFormat.format(wiperInfo2.getWiperValue() *
                            95.0 / 128.0) +
                            "k\u03a9");
                    seekBarDigitalPotWiper2.setProgress(wiperInfo2.getWiperValue());
                    switchDigitalPotWiper2Enabled.setChecked(wiperInfo2.getWiperEnabled());

                    AtsProtos.PBResponse.DigitalPotUpdate.WiperInfo wiperInfo3 = detail.getDigitalPotUpdate().getWiper(3);
                    textViewDigitalPotWiper3Value.setText(decimalFormat.format(wiperInfo3.getWiperValue() *
                            95.0 / 128.0) +
                            "k\u03a9");
                    seekBarDigitalPotWiper3.setProgress(wiperInfo3.getWiperValue());
                    switchDigitalPotWiper3Enabled.setChecked(wiperInfo3.getWiperEnabled());
                    // In developer mode, each wiper's value row follows that wiper's enabled flag.
                    // The enabled-switch rows keep the visibility set by the developer block
                    // above.
                    if (displayDeveloperSettings) {
                        rowDigitalPotWiper0.setVisibility(wiperInfo0.getWiperEnabled() ? View.VISIBLE : View.GONE);
                        rowDigitalPotWiper1.setVisibility(wiperInfo1.getWiperEnabled() ? View.VISIBLE : View.GONE);
                        rowDigitalPotWiper2.setVisibility(wiperInfo2.getWiperEnabled() ? View.VISIBLE : View.GONE);
                        rowDigitalPotWiper3.setVisibility(wiperInfo3.getWiperEnabled() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    rowDigitalPotWiper0Enabled.setVisibility(View.GONE);
                    rowDigitalPotWiper1Enabled.setVisibility(View.GONE);
                    rowDigitalPotWiper2Enabled.setVisibility(View.GONE);
                    rowDigitalPotWiper3Enabled.setVisibility(View.GONE);
                    rowDigitalPotWiper0.setVisibility(View.GONE);
                    rowDigitalPotWiper1.setVisibility(View.GONE);
                    rowDigitalPotWiper2.setVisibility(View.GONE);
                    rowDigitalPotWiper3.setVisibility(View.GONE);
                }

                // Firmware 18 and later (the test is "> 17") is the same threshold that reveals
                // the peripheral rows. Devices that drop out of the list keep their existing rows
                // until clearView.
                if (detail.getSwVersion() > 17) {
                    for (AtsProtos.PBResponse.AdminDetailSubscriptionUpdate.PBAdminPeripheralDevice peripheralDevice : detail.getPeripheralDeviceList()) {
                        updateOrAddPeripheralDevice(peripheralDevice);
                    }
                }
            }
        }

        // Keeps the screen in step with the session. When it is called while the PIN prompt is
        // already up, a change from AUTHENTICATING back to WAITING_FOR_PIN means the last PIN was
        // rejected.
        @Override
        public void onStateChanged(LiftUnitAdminSession session) {
            Log.d(TAG, "onStateChanged: " + session.getState());

            switch (session.getState()) {
                case WAITING_FOR_PIN:
                case AUTHENTICATING:
                    // The first time the session enters either PIN state, the prompt is built.
                    // After that, the prompt stays and only the field's enabled state and the
                    // toast change.
                    if (displayState != DisplayState.PIN_ENTRY) {
                        displayPinEntry();
                    } else {
                        setEditTextEnabled(adminPinEditText, session.getState() == LiftUnitAdminSession.State.WAITING_FOR_PIN);

                        if (session.getState() == LiftUnitAdminSession.State.WAITING_FOR_PIN) {
                            // Returning to WAITING_FOR_PIN while the prompt is shown follows a
                            // failed attempt. The toast is stored so that the next AUTHENTICATING
                            // can cancel it, and the field is emptied for retyping.
                            invalidPinToast = Toast.makeText(getActivity(), getResources().getString(R.string.invalid_pin_dialog), Toast.LENGTH_LONG);
                            invalidPinToast.show();
                            adminPinEditText.setText("");
                        } else {
                            if (invalidPinToast != null) {
                                invalidPinToast.cancel();
                                invalidPinToast = null;
                            }
                        }
                    }
                    break;

                case CONNECTED:
                    // displayMainView rebuilds the entire main view each time the session reports
                    // CONNECTED.
                    displayMainView();
                    break;

                case DISCONNECTED:
                    // dismissAllowingStateLoss is used because the state change can arrive after
                    // the activity has saved its state, when a plain dismiss would throw an
                    // exception.
                    dismissAllowingStateLoss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Keeps the dialog title on the lift unit's display name. It is registered in onStart, when
     * getDialog() has a window, and removed in onStop.
     */
    private final ObservedLiftUnit.Observer liftUnitObserver = new ObservedLiftUnit.BaseObserver() {
        @Override
        public void onDisplayNameChanged(ObservedLiftUnit unit) {
            getDialog().getWindow().setTitle(unit.getDisplayName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Injection must happen first, because the lines below read controllerManager. Without it
        // they would throw a NullPointerException.
        DaggerApplication.getInstance().getObjectGraph().inject(this);

        adminSession = controllerManager.getActiveLiftUnitAdminSession();
        displayAdvancedSettings = controllerManager.getAppProperties().getShowAdvancedSettings();
        displayDeveloperSettings = controllerManager.getAppProperties().getDisplayAllSettings();

        // With no active session the dialog closes at once. onStart checks for null again, because
        // onCreate still returns normally after scheduling the dismiss.
        if (adminSession == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        // Ending the fragment ends the admin session. This runs before super.onDestroy, while
        // adminSession is still set.
        if (adminSession != null) {
            adminSession.disconnect();
        }

        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Only an empty container is created here, with a 420 dp minimum width. Its content is
        // added later by the display* methods from onStart and the session observer.
        frameLayout = new FrameLayout(getActivity());

        Point windowSize = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(windowSize);
        frameLayout.setMinimumWidth((PixelUtil.convertDipToPixel(420)));
        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        // Clearing focus before the view is destroyed releases any focused EditText in the
        // content, such as the PIN field.
        frameLayout.clearFocus();
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if (adminSession != null) {
            // Builds the screen matching the session's current state before adding the observer,
            // so the first callback finds a display state to compare against.
            switch (adminSession.getState()) {
                case WAITING_FOR_PIN:
                case AUTHENTICATING:
                    displayPinEntry();
                    break;

                case CONNECTED:
                    displayMainView();
                    break;

                case DISCONNECTED:
                    // Returns before registering any observer; the dialog is going away.
                    Log.d(TAG, "Lift unit admin session is disconnected, dismissing dialog...");
                    dismissAllowingStateLoss();
                    return;

                case CONNECTING_TO_LIFT_UNIT:
                case CONNECTING_TO_RELAY:
                    displayInitializingView();
                    break;

                default:
                    break;
            }

            // Observers are added after the initial view is built. onStop removes both, so each
            // start/stop pair registers them once.
            adminSession.addObserver(adminSessionObserver);
            getDialog().getWindow().setTitle(adminSession.getLiftUnit().getDisplayName());
            adminSession.getLiftUnit().addObserver(liftUnitObserver);

        } else {
            Log.d(TAG, "No lift unit admin session available, dismissing dialog...");
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Removing the observers before clearView means no callback can reach the widgets after
        // they are nulled.
        if (adminSession != null) {
            adminSession.getLiftUnit().removeObserver(liftUnitObserver);
            adminSession.removeObserver(adminSessionObserver);
        }
        // Tearing the view down in onStop means the next onStart rebuilds the screen from the
        // session state, instead of showing stale widgets.
        clearView();
    }

    /**
     * Empties frameLayout and nulls every widget field, so the next display* method starts from a
     * blank container. It also cancels the PIN toast, drops all peripheral rows together with
     * their holders, and closes an open text dump dialog. Every display* method calls it first,
     * and onStop calls it too.
     */
    private void clearView() {
        frameLayout.removeAllViews();
        luTabs = null;
        tabGeneral = null;
        tabNetwork = null;
        tabHardware = null;
        tabMTTS = null;
        adminPinEditText = null;
        rowMinDowntime = null;
        rowSolenoidLiftDuration = null;
        rowSolenoidFallDuration = null;
        rowSolenoidInverted = null;
        rowTriggerInverted = null;
        rowMeshGroup = null;
        rowNetworkInfo = null;
        rowAdminPin = null;
        rowNetworkSpinner = null;
        rowReferenceVoltage1 = null;
        rowReferenceVoltage2 = null;
        rowMbcsThreshold = null;
        rowBucketSize = null;
        rowPulsesForHit = null;
        rowGoDeadDuration = null;
        rowMbcsDeltaT = null;
        rowPulseResetTimerEnabled = null;
        rowPulseResetTimerDelay = null;
        rowMbcsMode = null;
        rowPsSensor = null;
        rowWirelessClientSsid = null;
        rowHitDurationSensitivity = null;
        rowDigitalPotWiper0 = null;
        rowDigitalPotWiper1 = null;
        rowDigitalPotWiper2 = null;
        rowDigitalPotWiper3 = null;
        rowDigitalPotWiper0Enabled = null;
        rowDigitalPotWiper1Enabled = null;
        rowDigitalPotWiper2Enabled = null;
        rowDigitalPotWiper3Enabled = null;
        rowPsNetworkSpinner = null;
        rowTechnologyType = null;
        rowTechnologyIdentity = null;
        rowSynchronizePeripheralDevices = null;
        textViewSerial = null;
        textViewSoftwareVersion = null;
        textViewExternalPower = null;
        textViewTotalVoltage = null;
        textViewCellVoltages = null;
        textViewAlias = null;
        textViewMinDowntime = null;
        textViewSolenoidLiftDuration = null;
        textViewSolenoidFallDuration = null;
        textViewSolenoidInverted = null;
        textViewTriggerInverted = null;
        textViewMeshGroup = null;
        textViewWirelessClientSsid = null;
        textViewAdminPin = null;
        textViewReferenceVoltage1Value = null;
        textViewReferenceVoltage2Value = null;
        textViewMbcsThresholdValue = null;
        textViewBucketSizeValue = null;
        textViewPulsesForHitValue = null;
        textViewGoDeadDurationValue = null;
        textViewMbcsDeltaTValue = null;
        textViewPulseResetTimerDelayValue = null;
        textViewPsSetValueError = null;
        textViewPsTabTitle = null;
        textViewHitDurationSensitivity = null;
        textViewDigitalPotWiper0Value = null;
        textViewDigitalPotWiper1Value = null;
        textViewDigitalPotWiper2Value = null;
        textViewDigitalPotWiper3Value = null;
        textViewTechnologyIdentity = null;
        buttonChangeAlias = null;
        buttonChangeMinDowntime = null;
        buttonChangeSolenoidLiftDuration = null;
        buttonChangeSolenoidFallDuration = null;
        buttonToggleSolenoidInverted = null;
        buttonToggleTriggerInverted = null;
        buttonChangeMeshGroup = null;
        buttonChangeAccessPoint = null;
        buttonChangeAdminPin = null;
        buttonShowCurrentNetworkInfo = null;
        buttonReferenceVoltage1Reset = null;
        buttonReferenceVoltage2Reset = null;
        buttonMbcsThresholdReset = null;
        buttonBucketSizeReset = null;
        buttonSensitivityModeAReset = null;
        buttonSensitivityModeBReset = null;
        buttonSensitivityMinus = null;
        buttonSensitivityPlus = null;
        buttonGoDeadDurationReset = null;
        buttonMbcsDeltaTReset = null;
        buttonPulseResetTimerDelayReset = null;
        buttonHitDurationSensitivity = null;
        buttonDigitalPotWiper0Reset = null;
        buttonDigitalPotWiper1Reset = null;
        buttonDigitalPotWiper2Reset = null;
        buttonDigitalPotWiper3Reset = null;
        spinnerLiftUnitNetworkType = null;
        spinnerMbcsMode = null;
        spinnerEsp32Sensor = null;
        if (invalidPinToast != null) {
            invalidPinToast.cancel();
            invalidPinToast = null;
        }
        seekBarReferenceVoltage1 = null;
        seekBarReferenceVoltage2 = null;
        seekBarMbcsThreshold = null;
        seekBarBucketSize = null;
        seekBarPulsesForHit = null;
        seekBarGoDeadDuration = null;
        seekBarMbcsDeltaT = null;
        seekBarPulseResetTimerDelay = null;
        seekBarDigitalPotWiper0 = null;
        seekBarDigitalPotWiper1 = null;
        seekBarDigitalPotWiper2 = null;
        seekBarDigitalPotWiper3 = null;
        switchDigitalPotWiper0Enabled = null;
        switchDigitalPotWiper1Enabled = null;
        switchDigitalPotWiper2Enabled = null;
        switchDigitalPotWiper3Enabled = null;
        spinnerESP32NetworkType = null;
        checkboxPulseResetTimerEnabled = null;
        spinnerTechnologyType = null;
        // delete all peripheral devices from the list
        if (rowPeripheralDevicesList != null) {
            for (PeripheralDeviceViewHolder holder : peripheralDeviceViewHolderMap.values()) {
                rowPeripheralDevicesList.removeView(holder.getView());
            }
        }
        // The map is emptied so that a device id seen before is not matched to a row from the
        // removed view; updateOrAddPeripheralDevice will inflate fresh rows.
        peripheralDeviceViewHolderMap.clear();
        rowPeripheralDevicesList = null;

        // An open network info dialog would otherwise stay on screen with no view left to update
        // it.
        if (textDumpDialogDisplayState != TextDumpDialogDisplayState.CLOSED) {
            setTextDumpDialogDisplayState(TextDumpDialogDisplayState.CLOSED);
        }
    }

    /**
     * Applies a text dump state and rebuilds the dialog body to match. CLOSED dismisses the dialog
     * and drops its references. READY and WAITING_FOR_UPDATE replace the content of
     * textDumpDialogLayout, so they require prepareTextDumpDialog to have created that layout.
     */
    private void setTextDumpDialogDisplayState(TextDumpDialogDisplayState state) {
        textDumpDialogDisplayState = state;

        switch (textDumpDialogDisplayState) {
            case CLOSED:
                if (textDumpAlertDialog != null) {
                    textDumpAlertDialog.dismiss();
                }
                textDumpAlertDialog = null;
                textDumpDialogLayout = null;
                textDumpDialogTextView = null;
                textDumpDialogType = null;
                break;
            case READY:
                textDumpDialogLayout.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textDumpDialogTextView = new TextView(getActivity());
                textDumpDialogLayout.addView(textDumpDialogTextView, params);
                break;
            case WAITING_FOR_UPDATE:
                textDumpDialogLayout.removeAllViews();
                textDumpDialogProgressBar = new ProgressBar(getActivity());
                textDumpDialogProgressBar.setMax(2);
                RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                int padding = PixelUtil.convertDipToPixel(8);
                textDumpDialogProgressBar.setPadding(padding, padding, padding, padding);
                textDumpDialogLayout.addView(textDumpDialogProgressBar, pbParams);
                break;
            default:
                break;
        }
    }

    /**
     * Moves between the progress bar and the text, depending on whether the unit has sent anything
     * yet. Trace: WAITING_FOR_UPDATE with "abc" switches to READY and shows "abc"; READY with ""
     * goes back to WAITING_FOR_UPDATE; WAITING_FOR_UPDATE with "" stays. In the CLOSED state
     * nothing happens.
     */
    private void setTextDumpDialogText(String text) {
        if (!text.isEmpty() && (textDumpDialogDisplayState == TextDumpDialogDisplayState.WAITING_FOR_UPDATE)) {
            setTextDumpDialogDisplayState(TextDumpDialogDisplayState.READY);
        }

        if (textDumpDialogDisplayState == TextDumpDialogDisplayState.READY) {
            if (!text.isEmpty()) {
                textDumpDialogTextView.setText(text);
            } else {
                setTextDumpDialogDisplayState(TextDumpDialogDisplayState.WAITING_FOR_UPDATE);
            }
        }
    }

    /**
     * Opens the text dump dialog in WAITING_FOR_UPDATE, with a spinner until a detail update
     * supplies text. Any dialog already open is closed first. The dialog cannot be cancelled by
     * back or an outside touch, so OK is the only way to reach CLOSED.
     */
    private void prepareTextDumpDialog(TextDumpDialogType dialogType) {
        if (textDumpDialogDisplayState != TextDumpDialogDisplayState.CLOSED) {
            setTextDumpDialogDisplayState(TextDumpDialogDisplayState.CLOSED);
        }

        ScrollView scrollView = new ScrollView(getActivity());
        textDumpDialogLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(textDumpDialogLayout, params);
        // The type must be set before the state, because onLatestDetailChanged uses the type to
        // pick the text once the state is no longer CLOSED.
        textDumpDialogType = dialogType;
        setTextDumpDialogDisplayState(TextDumpDialogDisplayState.WAITING_FOR_UPDATE);
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(scrollView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setTextDumpDialogDisplayState(TextDumpDialogDisplayState.CLOSED);
            }
        });

        textDumpAlertDialog = builder.create();
        textDumpAlertDialog.setCanceledOnTouchOutside(false);
        textDumpAlertDialog.show();
        // The layout is set after show(), once the window exists, so the dialog stretches to full
        // width.
        Window window = textDumpAlertDialog.getWindow();
        window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shown while the session is still connecting. clearView runs first so that no widgets from an
     * earlier screen remain.
     */
    private void displayInitializingView() {
        clearView();
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        int padding = PixelUtil.convertDipToPixel(8);
        progressBar.setPadding(padding, padding, padding, padding);
        frameLayout.addView(progressBar);
        displayState = DisplayState.INITIALIZING;
    }

    /**
     * Builds the PIN prompt: a header, and below it a numeric password field. Pressing Done or
     * Enter sends the typed text through tryPin. The session's next state change, handled in
     * onStateChanged, reports success or failure.
     */
    private void displayPinEntry() {
        clearView();
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());

        TextView textViewPinHeader = new TextView(getActivity());
        textViewPinHeader.setText(getResources().getString(R.string.enter_pin_dialog));
        textViewPinHeader.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);

        int padding = PixelUtil.convertDipToPixel(3);
        textViewPinHeader.setPadding(padding, padding, padding, padding);
        textViewPinHeader.setId(View.generateViewId());
        textViewPinHeader.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayout.addView(textViewPinHeader, headerParams);

        adminPinEditText = new EditText(getActivity());
        // A final local copy lets the editor listener read the field it was created for, even
        // after clearView nulls adminPinEditText.
        final EditText pinEditText = adminPinEditText;
        adminPinEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        adminPinEditText.setPadding(padding, padding, padding, padding);
        adminPinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        adminPinEditText.setMinEms(MAX_PIN_LENGTH);
        adminPinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The DONE check comes first and short-circuits, so soft-keyboard Done never
                // touches the key event. The second branch handles hardware Enter presses, on
                // key-down only.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    adminSession.tryPin(pinEditText.getText().toString());
                    return true;
                }

                return false;
            }
        });
        adminPinEditText.setPadding(padding, padding, padding, padding);
        adminPinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PIN_LENGTH)});

        RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pinParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pinParams.addRule(RelativeLayout.BELOW, textViewPinHeader.getId());
        relativeLayout.addView(adminPinEditText, pinParams);

        // When the prompt is rebuilt during an attempt in progress, for example after onStart, the
        // field is disabled until the session returns to WAITING_FOR_PIN.
        if (adminSession.getState() == LiftUnitAdminSession.State.AUTHENTICATING) {
            setEditTextEnabled(adminPinEditText, false);
        }

        frameLayout.addView(relativeLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        displayState = DisplayState.PIN_ENTRY;
    }

    /**
     * Shows a yes/no dialog whose message is the confirm text, then the given text, then "?". Only
     * Yes runs the action. The promise returned by the action is ignored here; callers that care
     * about completion handle it inside the action.
     */
    private void confirmAction(String additionalTextMessage, final Func0<Promise<None>> action) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.confirm_action_dialog_header))
                .setMessage(getResources().getString(R.string.confirm_action_message) + " " + additionalTextMessage + "?")
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.call();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), null)
                .show();
    }

    /**
     * Asks whether to reboot the unit now. It is shown after changes that only take effect after a
     * reboot: the access point and the mesh group. Yes calls adminSession.reboot(), No leaves the
     * unit running.
     */
    private void rebootNeededAction() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.confirm_action_dialog_header))
                .setMessage(getResources().getString(R.string.reboot_needed_action_message))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Func0<Promise<None>> action = new Func0<Promise<None>>() {
                            @Override
                            public Promise<None> call() {
                                adminSession.reboot();
                                return SettablePromise.COMPLETED_NONE;
                            }
                        };
                        action.call();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), null)
                .show();
    }

    /**
     * Lets the user set or clear the admin PIN with two entry fields that must match. OK sends the
     * PIN only when both match, and then closes this dialog and the admin dialog itself. Clear
     * sends an empty PIN and also closes the admin dialog. Cancel only closes this dialog.
     */
    private void displayChangePinDialog() {
        // One-element arrays let the anonymous listeners below share, and replace, the fields and
        // the mismatch toast.
        final EditText[] pinEntries = new EditText[2];
        final Toast[] pinMismatchToast = {null};
        int padding = PixelUtil.convertDipToPixel(3);

        FrameLayout frameLayout = new FrameLayout(getActivity());

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // A single filter array is shared by both fields, which enforce the same length limit.
        InputFilter[] inputFilter = {new InputFilter.LengthFilter(MAX_PIN_LENGTH)};

        for (int i = 0; i < pinEntries.length; i++) {
            LinearLayout linearLayoutNestedRow = new LinearLayout(getActivity());
            linearLayoutNestedRow.setOrientation(LinearLayout.HORIZONTAL);

            TextView textViewEntryLabel = new TextView(getActivity());
            textViewEntryLabel.setPadding(padding, padding, padding, padding);
            textViewEntryLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textViewEntryLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            textViewEntryLabel.setText(getResources().getString(i == 0 ? R.string.admin_pin_dialog_new_pin_field : R.string.admin_pin_dialog_confirm_pin_field));

            LinearLayout.LayoutParams textViewEntryLabelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayoutNestedRow.addView(textViewEntryLabel, textViewEntryLabelParams);

            pinEntries[i] = new EditText(getActivity());
            pinEntries[i].setPadding(padding, padding, padding, padding);
            pinEntries[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            pinEntries[i].setFilters(inputFilter);
            pinEntries[i].setSingleLine(true);
            pinEntries[i].setMinEms(MAX_PIN_LENGTH);
            pinEntries[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            LinearLayout.LayoutParams pinEntryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayoutNestedRow.addView(pinEntries[i], pinEntryParams);

            linearLayout.addView(linearLayoutNestedRow);
        }

        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        frameLayout.addView(linearLayout, linearLayoutParams);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.admin_pin_dialog_header))
                .setView(frameLayout)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getDialog() is the admin dialog, so clearing the PIN also closes the
                        // admin screen.
                        adminSession.trySetPin("");
                        getDialog().dismiss();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogNew) {
                // The OK handler is replaced after show(). An AlertDialog closes itself on any
                // button click; this handler lets the dialog stay open when the PINs differ.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pinMismatchToast[0] != null) {
                            pinMismatchToast[0].cancel();
                            pinMismatchToast[0] = null;
                        }

                        // Matching uses plain string equality, so two empty fields count as a
                        // match and send an empty PIN, which is the same as Clear.
                        if (pinEntries[0].getText().toString().equals(pinEntries[1].getText().toString())) {
                            adminSession.trySetPin(pinEntries[0].getText().toString());
                            dialog.dismiss();
                            getDialog().dismiss();
                        } else {
                            pinMismatchToast[0] = Toast.makeText(getActivity(), getResources().getString(R.string.admin_pin_dialog_do_not_match), Toast.LENGTH_LONG);
                            pinMismatchToast[0].show();
                        }
                    }
                });
            }
        });

        // Cancels a leftover mismatch toast however the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pinMismatchToast[0] != null) {
                    pinMismatchToast[0].cancel();
                    pinMismatchToast[0] = null;
                }
            }
        });

        dialog.show();
    }

    /**
     * A generic single-line text prompt. OK passes the typed text, Clear passes an empty string,
     * and Cancel calls nothing. The filter caps input at maxLength characters, and the field's
     * minimum width is also set to maxLength ems.
     */
    private void displayTextEditDialog(String headerText, String oldValue, int maxLength, String hintText, final Action1<String> fnOnCompletion) {
        final EditText et = new EditText(getActivity());
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        et.setSingleLine(true);
        et.setMinEms(maxLength);
        et.setHint(hintText);
        et.setText(oldValue);
        et.selectAll();

        new AlertDialog.Builder(getActivity())
                .setTitle(headerText)
                .setView(et)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fnOnCompletion.call(et.getText().toString());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fnOnCompletion.call("");
                    }
                })
                .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Edits the wireless client access point. The fields are prefilled with the unit's current
     * SSID and key, the key masked unless the toggle is checked. OK sends both and then asks about
     * a reboot; Clear sends two empty strings without asking.
     */
    private void displayAPEditDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_access_point_dialog, null);

        final EditText etSsid = (EditText) dialogView.findViewById(R.id.lu_admin_ap_ssid_value);
        final EditText etPassword = (EditText) dialogView.findViewById(R.id.lu_admin_ap_password_value);
        CheckBox checkBoxPasswordToggle = (CheckBox) dialogView.findViewById(R.id.lu_admin_ap_password_toggle);
        checkBoxPasswordToggle.setChecked(false);

        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(MAX_SSID_LENGTH)};

        etSsid.setFilters(filters);
        etSsid.setSingleLine(true);
        etSsid.setMinEms(MAX_SSID_LENGTH);
        etSsid.setHint(getResources().getString(R.string.lu_admin_ap_ssid_textfield_hint));
        etSsid.setText(adminSession.getLatestDetail().getWirelessClientSsid());

        filters = new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)};

        etPassword.setFilters(filters);
        etPassword.setSingleLine(true);
        etPassword.setMinEms(MAX_PASSWORD_LENGTH);
        etPassword.setHint(getResources().getString(R.string.lu_admin_ap_password_textfield_hint));
        etPassword.setText(adminSession.getLatestDetail().getWirelessClientPsk());
        // The typeface is reset before the password transformation is applied, so the masked field
        // uses the same font as the SSID field.
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        etPassword.setSelection(etPassword.getText().length());

        etSsid.setSelection(etSsid.getText().length());
        checkBoxPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etPassword.setTransformationMethod(null);
                    // Changing the transformation method moves the cursor to the start, so each
                    // branch puts it back at the end of the text.
                    etPassword.setSelection(etPassword.getText().length());
                } else {
                    etPassword.setTransformationMethod(new PasswordTransformationMethod());
                    etPassword.setSelection(etPassword.getText().length());
                }
            }
        });

        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.set_ap_dialog_header))
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Action2<String>() {
                            @Override
                            public void call(String ssid, String password) {
                                adminSession.trySetWirelessClientAP(ssid, password);
                            }
                        }.call(etSsid.getText().toString(), etPassword.getText().toString());

                        rebootNeededAction();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Action2<String>() {
                            @Override
                            public void call(String ssid, String password) {
                                adminSession.trySetWirelessClientAP(ssid, password);
                            }
                        }.call("", "");
                    }
                })
                .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * A numeric prompt whose callback receives a Double. It passes null for empty input,
     * unparsable input and the Reset button, so callers treat null as "reset to default". For
     * example, "1.5" gives 1.5, while "" or "1..5" gives null. Cancel calls nothing.
     */
    private void displayNumericEditDialog(String headerText, String oldValue, int maxLength, String hintText, int inputType, final Action1<Double> fnOnCompletion) {
        final EditText et = new EditText(getActivity());
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        et.setSingleLine(true);
        et.setMinEms(maxLength);
        et.setHint(hintText);
        et.setInputType(inputType);
        et.setText(oldValue);
        et.selectAll();

        new AlertDialog.Builder(getActivity())
                .setTitle(headerText)
                .setView(et)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String res = et.getText().toString();

                        if (res.length() == 0) {
                            fnOnCompletion.call(null);
                        } else {
                            try {
                                fnOnCompletion.call(Double.parseDouble(res));
                            } catch (NumberFormatException ex) {
                                fnOnCompletion.call(null);
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fnOnCompletion.call(null);
                    }
                })
                .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Same as displayNumericEditDialog, but parses with Integer.parseInt, so a decimal entry such
     * as "12.5" becomes null.
     */
    private void displayIntegerEditDialog(String headerText, String oldValue, int maxLength, String hintText, int inputType, final Action1<Integer> fnOnCompletion) {
        final EditText et = new EditText(getActivity());
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        et.setSingleLine(true);
        et.setMinEms(maxLength);
        et.setHint(hintText);
        et.setInputType(inputType);
        et.setText(oldValue);
        et.selectAll();

        new AlertDialog.Builder(getActivity())
                .setTitle(headerText)
                .setView(et)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String res = et.getText().toString();

                        if (res.length() == 0) {
                            fnOnCompletion.call(null);
                        } else {
                            try {
                                fnOnCompletion.call(Integer.parseInt(res));
                            } catch (NumberFormatException ex) {
                                fnOnCompletion.call(null);
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fnOnCompletion.call(null);
                    }
                })
                .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Builds the tabbed main view, looks up every widget and attaches all listeners that send
     * edits to the session. At the end it sets displayState to CONNECTED and runs the detail
     * refresh directly. That call must come last, because the refresh returns early until the
     * state is CONNECTED and needs every widget assigned.
     */
    private void displayMainView() {
        clearView();
        // inflate with a root attaches the layout to frameLayout and returns that root, so the
        // lookups below search the new content through it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_lu_admin_main, frameLayout);

        luTabs = (TabHost) view.findViewById(R.id.tabHost);

        luTabs.setup();
        tabGeneral = luTabs.newTabSpec("tabGeneral")
                .setIndicator(getResources().getString(R.string.general_tab))
                .setContent(R.id.general_tab);

        tabNetwork = luTabs.newTabSpec("tabNetwork")
                .setIndicator(getResources().getString(R.string.network_tab))
                .setContent(R.id.network_tab);

        tabHardware = luTabs.newTabSpec("tabHardware")
                .setIndicator(getResources().getString(R.string.hardware_tab))
                .setContent(R.id.hardware_tab);

        tabMTTS = luTabs.newTabSpec("tabMTTS")
                .setIndicator(getResources().getString(R.string.mtts_tab))
                .setContent(R.id.ps_tab);

        luTabs.addTab(tabGeneral);
        luTabs.addTab(tabNetwork);
        luTabs.addTab(tabHardware);
        luTabs.addTab(tabMTTS);

        // Keeps the title TextView of tab 3, so the refresh can turn it red when developer mode
        // shows the tab without a detected sensor.
        textViewPsTabTitle = (TextView) luTabs.getTabWidget().getChildAt(3).findViewById(android.R.id.title);

        rowMinDowntime = view.findViewById(R.id.lu_admin_main_min_downtime_row);
        rowSolenoidLiftDuration = view.findViewById(R.id.lu_admin_main_solenoid_lift_duration_row);
        rowSolenoidFallDuration = view.findViewById(R.id.lu_admin_main_solenoid_fall_duration_row);
        rowSolenoidInverted = view.findViewById(R.id.lu_admin_main_solenoid_inverted_row);
        rowTriggerInverted = view.findViewById(R.id.lu_admin_main_trigger_inverted_row);
        rowMeshGroup = view.findViewById(R.id.lu_admin_main_mesh_row);
        rowNetworkInfo = view.findViewById(R.id.lu_admin_main_network_info_row);
        rowNetworkSpinner = view.findViewById(R.id.lu_admin_network_spinner_row);
        rowWirelessClientSsid = view.findViewById(R.id.lu_admin_ap_ssid_row);
        rowAdminPin = view.findViewById(R.id.lu_admin_admin_pin_row);
        rowReferenceVoltage1 = view.findViewById(R.id.lu_admin_ps_reference_voltage_1_row);
        rowReferenceVoltage2 = view.findViewById(R.id.lu_admin_ps_reference_voltage_2_row);
        rowMbcsThreshold = view.findViewById(R.id.lu_admin_ps_mbcs_threshold_row);
        rowBucketSize = view.findViewById(R.id.lu_admin_ps_bucket_size_row);
        rowPulsesForHit = view.findViewById(R.id.lu_admin_ps_pulses_for_hit_row);
        rowGoDeadDuration = view.findViewById(R.id.lu_admin_ps_go_dead_duration_row);
        rowMbcsDeltaT = view.findViewById(R.id.lu_admin_ps_mbcs_delta_t_row);
        rowPulseResetTimerEnabled = view.findViewById(R.id.lu_admin_pulse_reset_timer_row);
        rowPulseResetTimerDelay = view.findViewById(R.id.lu_admin_pulse_reset_timer_delay_row);
        rowPsSensor = view.findViewById(R.id.lu_admin_etype_sensor_row);
        rowMbcsMode = view.findViewById(R.id.lu_admin_ps_mbcs_mode_row);
        rowHitDurationSensitivity = view.findViewById(R.id.lu_admin_hit_duration_sensitivity_row);
        rowDigitalPotWiper0 = view.findViewById(R.id.lu_admin_digital_pot_wiper_0_value_row);
        rowDigitalPotWiper1 = view.findViewById(R.id.lu_admin_digital_pot_wiper_1_value_row);
        rowDigitalPotWiper2 = view.findViewById(R.id.lu_admin_digital_pot_wiper_2_value_row);
        rowDigitalPotWiper3 = view.findViewById(R.id.lu_admin_digital_pot_wiper_3_value_row);
        rowDigitalPotWiper0Enabled = view.findViewById(R.id.lu_admin_digital_pot_wiper_0_row);
        rowDigitalPotWiper1Enabled = view.findViewById(R.id.lu_admin_digital_pot_wiper_1_row);
        rowDigitalPotWiper2Enabled = view.findViewById(R.id.lu_admin_digital_pot_wiper_2_row);
        rowDigitalPotWiper3Enabled = view.findViewById(R.id.lu_admin_digital_pot_wiper_3_row);
        rowPsNetworkSpinner = view.findViewById(R.id.lu_admin_ps_network_spinner_row);
        rowTechnologyType = view.findViewById(R.id.lu_admin_target_technology_row);
        rowTechnologyIdentity = view.findViewById(R.id.lu_admin_technology_identity_row);
        rowPeripheralDevicesList = (LinearLayout) view.findViewById(R.id.lu_admin_peripheral_devices_list_row);
        rowSynchronizePeripheralDevices = view.findViewById(R.id.lu_admin_synchronize_devices_row);

        textViewSerial = (TextView) view.findViewById(R.id.lu_admin_main_serial_value);
        textViewSoftwareVersion = (TextView) view.findViewById(R.id.lu_admin_main_sw_version_value);
        textViewExternalPower = (TextView) view.findViewById(R.id.lu_admin_main_ext_power_value);
        textViewTotalVoltage = (TextView) view.findViewById(R.id.lu_admin_main_total_voltage_value);
        textViewCellVoltages = (TextView) view.findViewById(R.id.lu_admin_main_cell_voltages_value);
        textViewAlias = (TextView) view.findViewById(R.id.lu_admin_main_alias_value);
        textViewMinDowntime = (TextView) view.findViewById(R.id.lu_admin_main_min_downtime_value);
        textViewSolenoidLiftDuration = (TextView) view.findViewById(R.id.lu_admin_main_solenoid_lift_duration_value);
        textViewSolenoidFallDuration = (TextView) view.findViewById(R.id.lu_admin_main_solenoid_fall_duration_value);
        textViewSolenoidInverted = (TextView) view.findViewById(R.id.lu_admin_main_solenoid_inverted_value);
        textViewTriggerInverted = (TextView) view.findViewById(R.id.lu_admin_main_trigger_inverted_value);
        textViewMeshGroup = (TextView) view.findViewById(R.id.lu_admin_main_mesh_value);
        textViewWirelessClientSsid = (TextView) view.findViewById(R.id.lu_admin_ap_ssid_value);
        textViewAdminPin = (TextView) view.findViewById(R.id.lu_admin_main_pin_value);
        textViewReferenceVoltage1Value = (TextView) view.findViewById(R.id.lu_admin_reference_voltage_1_value);
        textViewReferenceVoltage2Value = (TextView) view.findViewById(R.id.lu_admin_reference_voltage_2_value);
        textViewMbcsThresholdValue = (TextView) view.findViewById(R.id.lu_admin_mbcs_threshold_value);
        textViewBucketSizeValue = (TextView) view.findViewById(R.id.lu_admin_bucket_size_value);
        textViewPulsesForHitValue = (TextView) view.findViewById(R.id.lu_admin_pulses_for_hit_value);
        textViewGoDeadDurationValue = (TextView) view.findViewById(R.id.lu_admin_go_dead_duration_value);
        textViewDigitalPotWiper0Value = (TextView) view.findViewById(R.id.lu_admin_digital_pot_wiper_0_value);
        textViewDigitalPotWiper1Value = (TextView) view.findViewById(R.id.lu_admin_digital_pot_wiper_1_value);
        textViewDigitalPotWiper2Value = (TextView) view.findViewById(R.id.lu_admin_digital_pot_wiper_2_value);
        textViewDigitalPotWiper3Value = (TextView) view.findViewById(R.id.lu_admin_digital_pot_wiper_3_value);
        textViewMbcsDeltaTValue = (TextView) view.findViewById(R.id.lu_admin_mbcs_delta_t_value);
        textViewPulseResetTimerDelayValue = (TextView) view.findViewById(R.id.lu_admin_pulse_reset_timer_delay_value);
        textViewPsSetValueError = (TextView) view.findViewById(R.id.lu_admin_ps_set_value_error);
        textViewHitDurationSensitivity = (TextView) view.findViewById(R.id.lu_admin_hit_duration_sensitivity_value);
        textViewTechnologyIdentity = (TextView) view.findViewById(R.id.lu_admin_main_technology_identity_value);

        buttonChangeAlias = (Button) view.findViewById(R.id.lu_admin_main_alias_change);
        buttonChangeMinDowntime = (Button) view.findViewById(R.id.lu_admin_main_min_downtime_change);
        buttonChangeSolenoidLiftDuration = (Button) view.findViewById(R.id.lu_admin_main_solenoid_lift_duration_change);
        buttonChangeSolenoidFallDuration = (Button) view.findViewById(R.id.lu_admin_main_solenoid_fall_duration_change);
        buttonToggleSolenoidInverted = (Button) view.findViewById(R.id.lu_admin_main_solenoid_inverted_toggle);
        buttonToggleTriggerInverted = (Button) view.findViewById(R.id.lu_admin_main_trigger_inverted_toggle);
        buttonChangeMeshGroup = (Button) view.findViewById(R.id.lu_admin_main_mesh_change);
        buttonChangeAccessPoint = (Button) view.findViewById(R.id.lu_admin_ap_ssid_change);
        buttonChangeAdminPin = (Button) view.findViewById(R.id.lu_admin_main_pin_change);
        buttonShowCurrentNetworkInfo = (Button) view.findViewById(R.id.lu_admin_current_network_info_button);
        buttonHitDurationSensitivity = (Button) view.findViewById(R.id.lu_admin_hit_duration_sensitivity_button);

        spinnerLiftUnitNetworkType = (Spinner) view.findViewById(R.id.network_type_spinner);
        // Unlike the other adapters, this one is built without an UNKNOWN identity argument.
        spinnerLiftUnitNetworkTypeArrayAdapter = new LiftUnitSettingArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, LiftUnitNetworkType.getLiftUnitNetworkSettingTypes());
        spinnerLiftUnitNetworkType.setAdapter(spinnerLiftUnitNetworkTypeArrayAdapter);

        spinnerMbcsMode = (Spinner) view.findViewById(R.id.lu_admin_ps_mbcs_mode_spinner);
        spinnerMbcsModeArrayAdapter = new LiftUnitSettingArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, MBCSMode.getMBCSModeSettingTypes(), MBCSMode.UNKNOWN.getIdentity());
        spinnerMbcsMode.setAdapter(spinnerMbcsModeArrayAdapter);

        spinnerEsp32Sensor = (Spinner) view.findViewById(R.id.lu_admin_etype_sensor_spinner);
        spinnerEsp32SensorArrayAdapter = new LiftUnitSettingArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, ESP32Sensor.getESP32SensorSettingTypes(), ESP32Sensor.UNKNOWN.getIdentity());
        spinnerEsp32Sensor.setAdapter(spinnerEsp32SensorArrayAdapter);

        seekBarReferenceVoltage1 = (AtsSeekBar) view.findViewById(R.id.lu_admin_reference_voltage_1_seek_bar);
        seekBarReferenceVoltage2 = (AtsSeekBar) view.findViewById(R.id.lu_admin_reference_voltage_2_seek_bar);
        seekBarMbcsThreshold = (AtsSeekBar) view.findViewById(R.id.lu_admin_mbcs_threshold_seek_bar);
        seekBarBucketSize = (AtsSeekBar) view.findViewById(R.id.lu_admin_bucket_size_seek_bar);
        seekBarPulsesForHit = (AtsSeekBar) view.findViewById(R.id.lu_admin_pulses_for_hit_seek_bar);
        seekBarGoDeadDuration = (AtsSeekBar) view.findViewById(R.id.lu_admin_go_dead_duration_seek_bar);
        seekBarMbcsDeltaT = (AtsSeekBar) view.findViewById(R.id.lu_admin_mbcs_delta_t_seek_bar);
        seekBarPulseResetTimerDelay = (AtsSeekBar) view.findViewById(R.id.lu_admin_pulse_reset_timer_delay_seek_bar);
        seekBarDigitalPotWiper0 = (AtsSeekBar) view.findViewById(R.id.lu_admin_digital_pot_wiper_0_seek_bar);
        seekBarDigitalPotWiper1 = (AtsSeekBar) view.findViewById(R.id.lu_admin_digital_pot_wiper_1_seek_bar);
        seekBarDigitalPotWiper2 = (AtsSeekBar) view.findViewById(R.id.lu_admin_digital_pot_wiper_2_seek_bar);
        seekBarDigitalPotWiper3 = (AtsSeekBar) view.findViewById(R.id.lu_admin_digital_pot_wiper_3_seek_bar);

        buttonReferenceVoltage1Reset = (Button) view.findViewById(R.id.lu_admin_reference_voltage_1_reset);
        buttonReferenceVoltage2Reset = (Button) view.findViewById(R.id.lu_admin_reference_voltage_2_reset);
        buttonMbcsThresholdReset = (Button) view.findViewById(R.id.lu_admin_mbcs_threshold_reset);
        buttonBucketSizeReset = (Button) view.findViewById(R.id.lu_admin_bucket_size_reset);
        buttonSensitivityModeAReset = (Button) view.findViewById(R.id.lu_admin_sensitivity_mode_a_reset);
        buttonSensitivityModeBReset = (Button) view.findViewById(R.id.lu_admin_sensitivity_mode_b_reset);
        buttonSensitivityMinus = (ImageButton) view.findViewById(R.id.lu_admin_sensitivity_minus);
        buttonSensitivityPlus = (ImageButton) view.findViewById(R.id.lu_admin_sensitivity_plus);
        buttonGoDeadDurationReset = (Button) view.findViewById(R.id.lu_admin_go_dead_duration_reset);
        buttonMbcsDeltaTReset = (Button) view.findViewById(R.id.lu_admin_mbcs_delta_t_reset);
        buttonPulseResetTimerDelayReset = (Button) view.findViewById(R.id.lu_admin_pulse_reset_timer_delay_reset);
        buttonDigitalPotWiper0Reset = (Button) view.findViewById(R.id.lu_admin_digital_pot_wiper_0_reset);
        buttonDigitalPotWiper1Reset = (Button) view.findViewById(R.id.lu_admin_digital_pot_wiper_1_reset);
        buttonDigitalPotWiper2Reset = (Button) view.findViewById(R.id.lu_admin_digital_pot_wiper_2_reset);
        buttonDigitalPotWiper3Reset = (Button) view.findViewById(R.id.lu_admin_digital_pot_wiper_3_reset);

        switchDigitalPotWiper0Enabled = (Switch) view.findViewById(R.id.lu_admin_digital_pot_wiper_0_edit);
        switchDigitalPotWiper1Enabled = (Switch) view.findViewById(R.id.lu_admin_digital_pot_wiper_1_edit);
        switchDigitalPotWiper2Enabled = (Switch) view.findViewById(R.id.lu_admin_digital_pot_wiper_2_edit);
        switchDigitalPotWiper3Enabled = (Switch) view.findViewById(R.id.lu_admin_digital_pot_wiper_3_edit);

        spinnerESP32NetworkType = (Spinner) view.findViewById(R.id.ps_network_type_spinner);
        checkboxPulseResetTimerEnabled = (CheckBox) view.findViewById(R.id.lu_admin_pulse_reset_timer_enabled);

        spinnerESP32NetworkTypeArrayAdapter = new LiftUnitSettingArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, ESP32NetworkType.getESP32NetworkSettingTypes(), ESP32NetworkType.UNKNOWN.getIdentity());
        spinnerESP32NetworkType.setAdapter(spinnerESP32NetworkTypeArrayAdapter);


        spinnerTechnologyType = (Spinner) view.findViewById(R.id.lu_admin_target_technology_spinner);
        spinnerTechnologyTypeArrayAdapter = new LiftUnitSettingArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, TargetTechnologyType.getTargetTechnologySettingTypes(), TargetTechnologyType.UNKNOWN.getIdentity());
        spinnerTechnologyType.setAdapter(spinnerTechnologyTypeArrayAdapter);

        // The slider's upper limit matches the clamp applied on release and by the plus button:
        // 255 with advanced or developer settings, 50 otherwise.
        seekBarPulsesForHit.setMax(displayAdvancedSettings || displayDeveloperSettings ? PULSES_FOR_HIT_MAX_VAL_ADVANCED : PULSES_FOR_HIT_MAX_VAL);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        calibrationDialogHeight = (int) (displayMetrics.heightPixels * 0.9);
        calibrationDialogWidth = (int) (displayMetrics.widthPixels * 0.9);

        Button buttonReboot = (Button) view.findViewById(R.id.lu_admin_reboot);
        Button buttonPowerOff = (Button) view.findViewById(R.id.lu_admin_power_off);
        Button buttonFactoryReset = (Button) view.findViewById(R.id.lu_admin_factory_reset);
        Button buttonUpdateSoftware = (Button) view.findViewById(R.id.lu_admin_sw_update);
        Button buttonSynchronizeI2C = (Button) view.findViewById(R.id.lu_admin_synchronize_i2c);

        // Without a software package to install, the update button is hidden, so its handler only
        // runs when there is something to send.
        if (!liftUnitSoftwareUpdater.hasSoftware()) {
            buttonUpdateSoftware.setVisibility(View.GONE);
        }

        buttonChangeAccessPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayAPEditDialog();
            }
        });

        buttonShowCurrentNetworkInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request comes before the dialog opens. Its reply arrives as a detail update,
                // which fills the dialog once the state is no longer CLOSED.
                adminSession.trySetCurrentNetworkInfo();
                prepareTextDumpDialog(TextDumpDialogType.NETWORK_INFO);
            }
        });

        buttonChangeAlias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTextEditDialog(
                        getResources().getString(R.string.set_alias_dialog_header),
                        adminSession.getLatestDetail().getAlias(),
                        MAX_ALIAS_LENGTH,
                        getResources().getString(R.string.alias_textfield_hint),
                        new Action1<String>() {
                            @Override
                            public void call(String alias) {
                                adminSession.trySetAlias(alias);
                            }
                        });
            }
        });

        buttonChangeMinDowntime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled in seconds, and the result is converted back to
                // milliseconds. BigDecimal.valueOf followed by movePointRight(3) turns 1.005 into
                // exactly 1005, where multiplying the double by 1000 would land just under it.
                // intValue then drops any finer fraction: 0.0015 gives 1. Empty, invalid or
                // negative input sends 0 with the reset flag.
                displayNumericEditDialog(
                        getResources().getString(R.string.set_min_downtime_dialog_header),
                        Double.toString(adminSession.getLatestDetail().getMinDowntimeMs() / 1000.0),
                        6,
                        "",
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        new Action1<Double>() {
                            @Override
                            public void call(Double minDowntimeSeconds) {
                                if (minDowntimeSeconds == null || minDowntimeSeconds < 0) {
                                    adminSession.trySetMinDowntime(0, true);
                                } else {
                                    adminSession.trySetMinDowntime(BigDecimal.valueOf(minDowntimeSeconds).movePointRight(3).intValue(), false);
                                }
                            }
                        });
            }
        });

        buttonChangeSolenoidLiftDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same conversion and reset rules as the minimum downtime handler, applied to the
                // solenoid lift duration.
                displayNumericEditDialog(
                        getResources().getString(R.string.set_solenoid_lift_duration_dialog_header),
                        Double.toString(adminSession.getLatestDetail().getSolenoidLiftDurationMs() / 1000.0),
                        6,
                        "",
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        new Action1<Double>() {
                            @Override
                            public void call(Double solenoidLiftDurationSeconds) {
                                if (solenoidLiftDurationSeconds == null || solenoidLiftDurationSeconds < 0) {
                                    adminSession.trySetSolenoidLiftDuration(0, true);
                                } else {
                                    adminSession.trySetSolenoidLiftDuration(BigDecimal.valueOf(solenoidLiftDurationSeconds).movePointRight(3).intValue(), false);
                                }
                            }
                        });
            }
        });

        buttonChangeSolenoidFallDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same conversion and reset rules as the minimum downtime handler, applied to the
                // solenoid fall duration.
                displayNumericEditDialog(
                        getResources().getString(R.string.set_solenoid_fall_duration_dialog_header),
                        Double.toString(adminSession.getLatestDetail().getSolenoidFallDurationMs() / 1000.0),
                        6,
                        "",
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        new Action1<Double>() {
                            @Override
                            public void call(Double solenoidFallDurationSeconds) {
                                if (solenoidFallDurationSeconds == null || solenoidFallDurationSeconds < 0) {
                                    adminSession.trySetSolenoidFallDuration(0, true);
                                } else {
                                    adminSession.trySetSolenoidFallDuration(BigDecimal.valueOf(solenoidFallDurationSeconds).movePointRight(3).intValue(), false);
                                }
                            }
                        });
            }
        });

        buttonToggleSolenoidInverted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is based on the latest detail from the unit rather than the label.
                // Two quick taps before an update arrives send the same value twice.
                adminSession.trySetSolenoidInverted(!adminSession.getLatestDetail().getSolenoidInverted());
            }
        });

        buttonToggleTriggerInverted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetTriggerInverted(!adminSession.getLatestDetail().getTriggerInverted());
            }
        });

        buttonChangeMeshGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTextEditDialog(
                        getResources().getString(R.string.set_mesh_group_dialog_header),
                        adminSession.getLatestDetail().getMeshGroup(),
                        MAX_MESH_GROUP_LENGTH,
                        getResources().getString(R.string.mesh_group_textfield_hint),
                        new Action1<String>() {
                            @Override
                            public void call(String meshgroup) {
                                // Every character must be printable ASCII. A name containing a tab
                                // or "é", for example, is rejected with a toast and nothing is
                                // sent. An empty string passes, so Clear sends an empty mesh group
                                // and also offers the reboot.
                                boolean isMeshGroupValid = true;

                                for (int i = 0; i < meshgroup.length(); i++) {
                                    if (!isAsciiPrintable(meshgroup.charAt(i))) {
                                        isMeshGroupValid = false;
                                    }
                                }

                                if (!isMeshGroupValid) {
                                    Toast.makeText(getActivity(), meshgroup + " " + getResources().getString(R.string.mesh_group_toast_error_message), Toast.LENGTH_LONG).show();
                                } else {
                                    adminSession.trySetMeshGroup(meshgroup);
                                    rebootNeededAction();
                                }
                            }
                        });
            }
        });

        buttonChangeAdminPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayChangePinDialog();
            }
        });

        buttonReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reboot, power-off, factory-reset and resync handlers share a pattern: each
                // goes through confirmAction and returns an already completed promise, because the
                // session call does not report completion here.
                confirmAction(getResources().getString(R.string.reboot_action_confirmation), new Func0<Promise<None>>() {
                    @Override
                    public Promise<None> call() {
                        adminSession.reboot();
                        return SettablePromise.COMPLETED_NONE;
                    }
                });
            }
        });

        buttonPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(getResources().getString(R.string.power_off_action_confirmation), new Func0<Promise<None>>() {
                    @Override
                    public Promise<None> call() {
                        adminSession.powerOff();
                        return SettablePromise.COMPLETED_NONE;
                    }
                });
            }
        });

        buttonFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(getResources().getString(R.string.factory_reset_action_confirmation), new Func0<Promise<None>>() {
                    @Override
                    public Promise<None> call() {
                        adminSession.factoryReset();
                        return SettablePromise.COMPLETED_NONE;
                    }
                });
            }
        });

        buttonSynchronizeI2C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(getResources().getString(R.string.peripheral_resync_action_confirmation), new Func0<Promise<None>>() {
                    @Override
                    public Promise<None> call() {
                        adminSession.synchronizeI2CDevices();
                        return SettablePromise.COMPLETED_NONE;
                    }
                });
            }
        });


        buttonUpdateSoftware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The confirmation text is the prefix, then the package version, then "]", which
                // confirmAction follows with "?".
                confirmAction(
                        getResources().getString(R.string.update_software_action_confirmation) +
                                VersionUtil.getVersionString(liftUnitSoftwareUpdater.getVersion()) +
                                "]",
                        new Func0<Promise<None>>() {
                            @Override
                            public Promise<None> call() {
                                Promise<None> updatePromise = adminSession.updateSoftware();

                                // A progress dialog is only shown when the update is still
                                // pending. It closes when the promise settles, and a failure also
                                // shows the exception's message.
                                if (!updatePromise.isCompleted()) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getResources().getString(R.string.updating_software_message) + " " + adminSession.getLiftUnit().getDisplayName());
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.show();

                                    updatePromise.then(new Action1<AsyncResult<None>>() {
                                        @Override
                                        public void call(AsyncResult<None> result) {
                                            progressDialog.dismiss();

                                            if (result.getThrowable() != null) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(getResources().getString(R.string.updating_software_failed_message))
                                                        .setMessage(result.getThrowable().getMessage())
                                                        .show();
                                            }
                                        }
                                    });
                                }
                                return updatePromise;
                            }
                        });
            }
        });

        // The wiper slider handlers below share this pattern. During a drag, progress is kept at 1
        // or more. On release the value is sent with enabled true and reset false, whatever the
        // switch shows. The release check repeats the clamp in case progress is still below the
        // minimum.
        seekBarDigitalPotWiper0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    adminSession.trySetDigitalPot(0, DIGITAL_POT_MIN_VAL, true, false);
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                } else {
                    adminSession.trySetDigitalPot(0, seekBar.getProgress(), true, false);
                }
            }
        });

        // The wiper reset buttons send 0 with the reset flag set. Each handler's first argument, 0
        // to 3, selects its wiper.
        buttonDigitalPotWiper0Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetDigitalPot(0, 0, true, true);
            }
        });

        seekBarDigitalPotWiper1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    adminSession.trySetDigitalPot(1, DIGITAL_POT_MIN_VAL, true, false);
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                } else {
                    adminSession.trySetDigitalPot(1, seekBar.getProgress(), true, false);
                }
            }
        });

        buttonDigitalPotWiper1Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetDigitalPot(1, 0, true, true);
            }
        });

        seekBarDigitalPotWiper2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    adminSession.trySetDigitalPot(2, DIGITAL_POT_MIN_VAL, true, false);
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                } else {
                    adminSession.trySetDigitalPot(2, seekBar.getProgress(), true, false);
                }
            }
        });

        buttonDigitalPotWiper2Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetDigitalPot(2, 0, true, true);
            }
        });

        seekBarDigitalPotWiper3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() < DIGITAL_POT_MIN_VAL) {
                    adminSession.trySetDigitalPot(3, DIGITAL_POT_MIN_VAL, true, false);
                    seekBar.setProgress(DIGITAL_POT_MIN_VAL);
                } else {
                    adminSession.trySetDigitalPot(3, seekBar.getProgress(), true, false);
                }
            }
        });

        buttonDigitalPotWiper3Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetDigitalPot(3, 0, true, true);
            }
        });

        // The reference voltage, threshold, bucket size, go-dead, delta T and timer delay sliders
        // send only when the finger lifts, not on every progress step. Their reset buttons send 0
        // with the reset flag true.
        seekBarReferenceVoltage1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetReferenceVoltage1(seekBar.getProgress(), false);
            }
        });

        buttonReferenceVoltage1Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetReferenceVoltage1(0, true);
            }
        });

        seekBarReferenceVoltage2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetReferenceVoltage2(seekBar.getProgress(), false);
            }
        });

        buttonReferenceVoltage2Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetReferenceVoltage2(0, true);
            }
        });

        seekBarMbcsThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetMbcsThreshold(seekBar.getProgress(), false);
            }
        });

        buttonMbcsThresholdReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetMbcsThreshold(0, true);
            }
        });

        seekBarBucketSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetBucketSize(seekBar.getProgress(), false);
            }
        });

        buttonBucketSizeReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetBucketSize(0, true);
            }
        });

        seekBarPulsesForHit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps the released value into the range of the current tier before echoing it
                // back to the slider and sending it. For example, 0 becomes 1. The upper branches
                // also guard against a value above the tier maximum.
                int progress = seekBar.getProgress();
                if (progress < PULSES_FOR_HIT_MIN_VAL) {
                    progress = PULSES_FOR_HIT_MIN_VAL;
                } else if ((displayAdvancedSettings || displayDeveloperSettings) &&
                        progress > PULSES_FOR_HIT_MAX_VAL_ADVANCED) {
                    progress = PULSES_FOR_HIT_MAX_VAL_ADVANCED;
                } else if (!displayAdvancedSettings && !displayDeveloperSettings &&
                        progress > PULSES_FOR_HIT_MAX_VAL) {
                    progress = PULSES_FOR_HIT_MAX_VAL;
                }

                seekBar.setProgress(progress);
                adminSession.trySetPulsesForHit(progress, false);
            }
        });

        buttonSensitivityModeAReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetPulsesForHit(PULSES_FOR_HIT_MODE_A_VAL, false);
            }
        });

        buttonSensitivityModeBReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetPulsesForHit(PULSES_FOR_HIT_MODE_B_VAL, false);
            }
        });

        buttonSensitivityMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step down, never below 1. At progress 1 the slider is set back to 1 and
                // nothing is sent. At 8 the slider moves to 7 and 7 is sent.
                int progress = seekBarPulsesForHit.getProgress() - 1;

                if (progress < PULSES_FOR_HIT_MIN_VAL) {
                    seekBarPulsesForHit.setProgress(PULSES_FOR_HIT_MIN_VAL);
                } else {
                    seekBarPulsesForHit.setProgress(progress);
                    adminSession.trySetPulsesForHit(progress, false);
                }
            }
        });

        buttonSensitivityPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step up, capped by the tier. In the normal tier, progress 50 gives 51, so
                // the slider stays at 50 and nothing is sent; progress 20 sends 21.
                int progress = seekBarPulsesForHit.getProgress() + 1;

                if ((displayAdvancedSettings || displayDeveloperSettings) && progress > PULSES_FOR_HIT_MAX_VAL_ADVANCED) {
                    seekBarPulsesForHit.setProgress(PULSES_FOR_HIT_MAX_VAL_ADVANCED);
                } else if (!displayAdvancedSettings && !displayDeveloperSettings && progress > PULSES_FOR_HIT_MAX_VAL) {
                    seekBarPulsesForHit.setProgress(PULSES_FOR_HIT_MAX_VAL);
                } else {
                    seekBarPulsesForHit.setProgress(progress);
                    adminSession.trySetPulsesForHit(progress, false);
                }
            }
        });

        seekBarGoDeadDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetGoDeadDuration(seekBar.getProgress(), false);
            }
        });

        buttonGoDeadDurationReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetGoDeadDuration(0, true);
            }
        });

        // The same factor used to divide the detail value in the refresh is given to the slider
        // here.
        seekBarMbcsDeltaT.setSeekBarMultiplier(MBCS_DELTA_T_SCALE);
        seekBarMbcsDeltaT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetMbcsDeltaT(seekBar.getProgress(), false);
            }
        });

        buttonMbcsDeltaTReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetMbcsDeltaT(0, true);
            }
        });

        seekBarPulseResetTimerDelay.setSeekBarMultiplier(PULSE_RESET_TIMER_DELAY_SCALE);
        seekBarPulseResetTimerDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adminSession.trySetPulseResetTimerDelayUs(seekBar.getProgress(), false);
            }
        });

        buttonPulseResetTimerDelayReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSession.trySetPulseResetTimerDelayUs(0, true);
            }
        });

        // Only AD_HOC and WIRELESS_CLIENT are sent; any other entry is ignored. The flag is reset
        // to true after every call, whether the selection came from the user or from the refresh.
        spinnerLiftUnitNetworkType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LiftUnitNetworkType liftUnitNetworkType = LiftUnitNetworkType.getByIdentity(i);

                if (isLiftUnitNetworkTypeChangedByUser) {
                    if (liftUnitNetworkType == LiftUnitNetworkType.AD_HOC) {
                        adminSession.trySetNetworkType(AtsProtos.PBNetworkType.PB_NETWORK_TYPE_AD_HOC);
                    } else if (liftUnitNetworkType == LiftUnitNetworkType.WIRELESS_CLIENT) {
                        adminSession.trySetNetworkType(AtsProtos.PBNetworkType.PB_NETWORK_TYPE_WIRELESS_CLIENT);
                    }
                }

                isLiftUnitNetworkTypeChangedByUser = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sends one of four network types. A selection that matches none of them sends nothing.
        // The flag is reset the same way as on the lift unit network spinner.
        spinnerESP32NetworkType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ESP32NetworkType esp32NetworkType = ESP32NetworkType.getByIdentity(i);

                if (isESP32NetworkTypeChangedByUser) {
                    if (esp32NetworkType == ESP32NetworkType.NONE) {
                        adminSession.trySetEsp32NetworkType(AtsProtos.PBEsp32NetworkType.PB_ESP32_NETWORK_TYPE_NONE);
                    } else if (esp32NetworkType == ESP32NetworkType.AP) {
                        adminSession.trySetEsp32NetworkType(AtsProtos.PBEsp32NetworkType.PB_ESP32_NETWORK_TYPE_AP);
                    } else if (esp32NetworkType == ESP32NetworkType.RANGE_AP) {
                        adminSession.trySetEsp32NetworkType(AtsProtos.PBEsp32NetworkType.PB_ESP32_NETWORK_TYPE_ATS_RANGE_AP);
                    } else if (esp32NetworkType == ESP32NetworkType.ATS_WIFI) {
                        adminSession.trySetEsp32NetworkType(AtsProtos.PBEsp32NetworkType.PB_ESP32_NETWORK_TYPE_ATS_WIFI);
                    }
                }

                isESP32NetworkTypeChangedByUser = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        checkboxPulseResetTimerEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs both on user taps and on the refresh's setChecked, since this listener has
                // no by-user guard.
                adminSession.trySetPulseResetTimerEnabled(isChecked);
            }
        });
        spinnerTechnologyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A switch between HIT_SYNC and HIT_SYNC_LEGACY on a unit whose identity is
                // ATS_LEGACY first shows the calibration procedure. Confirm sends the new type;
                // Cancel puts the spinner back on the unit's current type, with the flag cleared
                // so the rollback is not sent. All other choices are sent at once.
                TargetTechnologyType targetTechnologyType = TargetTechnologyType.getByIdentity(i);
                if (isTechnologyTypeChangedByUser) {
                    if (targetTechnologyType == TargetTechnologyType.HIT_SYNC_LEGACY) {
                        if (adminSession.getLatestDetail() != null &&
                                ProtoConversion.getDomainTargetTechnologyType(adminSession.getLatestDetail().getTargetTechnologyType()) ==
                                        TargetTechnologyType.HIT_SYNC &&
                                ProtoConversion.getDomainTechnologyIdentity(adminSession.getLatestDetail().getTechnologyIdentity()) ==
                                        TechnologyIdentity.ATS_LEGACY) {
                            WebView webView = new WebView(getActivity());
                            webView.setScrollbarFadingEnabled(false);
                            webView.setHorizontalScrollBarEnabled(true);
                            webView.clearCache(true);
                            webView.setInitialScale(1);
                            webView.getSettings().setLoadWithOverviewMode(true);
                            webView.getSettings().setUseWideViewPort(true);
                            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                            webView.setScrollbarFadingEnabled(false);
                            webView.getSettings().setBuiltInZoomControls(true);
                            webView.loadUrl(CALIBRATION_PROCEDURE_FILE_PATH);
                            AlertDialog calibrationProcedureDialog = new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setView(webView)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The session or its detail could have changed while
                                            // the procedure dialog was open, so the send is
                                            // guarded again before confirming.
                                            if (adminSession != null && adminSession.getLatestDetail() != null) {
                                                adminSession.trySetTargetTechnologyType(AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC_LEGACY);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (adminSession != null && adminSession.getLatestDetail() != null &&
                                                    TargetTechnologyType.getByIdentity(spinnerTechnologyType.getSelectedItemPosition()) !=
                                                            ProtoConversion.getDomainTargetTechnologyType(adminSession.getLatestDetail().getTargetTechnologyType())) {
                                                // The rollback selection is made by code, so the
                                                // flag is cleared to keep the listener from sending
                                                // it or reopening this dialog.
                                                isTechnologyTypeChangedByUser = false;
                                                spinnerTechnologyType.setSelection(
                                                        ProtoConversion.getDomainTargetTechnologyType(
                                                                adminSession.getLatestDetail().getTargetTechnologyType()).getIdentity());
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            // Sized after show(), once the window exists, to the 90% dimensions
                            // computed in displayMainView.
                            calibrationProcedureDialog.getWindow().setLayout(calibrationDialogWidth, calibrationDialogHeight);
                            calibrationProcedureDialog.getWindow().setGravity(Gravity.CENTER);
                        } else {
                            adminSession.trySetTargetTechnologyType(AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC_LEGACY);
                        }
                    } else if (targetTechnologyType == TargetTechnologyType.HIT_SYNC) {
                        // The opposite direction of the legacy check above: from HIT_SYNC_LEGACY
                        // to HIT_SYNC, with the same procedure dialog and the same confirm and
                        // cancel behaviour.
                        if (adminSession.getLatestDetail() != null &&
                                ProtoConversion.getDomainTargetTechnologyType(adminSession.getLatestDetail().getTargetTechnologyType()) ==
                                        TargetTechnologyType.HIT_SYNC_LEGACY &&
                                ProtoConversion.getDomainTechnologyIdentity(adminSession.getLatestDetail().getTechnologyIdentity()) ==
                                        TechnologyIdentity.ATS_LEGACY) {

                            WebView webView = new WebView(getActivity());
                            webView.setScrollbarFadingEnabled(false);
                            webView.setHorizontalScrollBarEnabled(true);
                            webView.clearCache(true);
                            webView.setInitialScale(1);
                            webView.getSettings().setLoadWithOverviewMode(true);
                            webView.getSettings().setUseWideViewPort(true);
                            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                            webView.setScrollbarFadingEnabled(false);
                            webView.getSettings().setBuiltInZoomControls(true);
                            webView.loadUrl(CALIBRATION_PROCEDURE_FILE_PATH);
                            AlertDialog calibrationProcedureDialog = new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setView(webView)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (adminSession != null && adminSession.getLatestDetail() != null) {
                                                adminSession.trySetTargetTechnologyType(AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (adminSession != null && adminSession.getLatestDetail() != null &&
                                                    TargetTechnologyType.getByIdentity(spinnerTechnologyType.getSelectedItemPosition()) !=
                                                            ProtoConversion.getDomainTargetTechnologyType(adminSession.getLatestDetail().getTargetTechnologyType())) {
                                                isTechnologyTypeChangedByUser = false;
                                                spinnerTechnologyType.setSelection(
                                                        ProtoConversion.getDomainTargetTechnologyType(
                                                                adminSession.getLatestDetail().getTargetTechnologyType()).getIdentity());
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            calibrationProcedureDialog.getWindow().setLayout(calibrationDialogWidth, calibrationDialogHeight);
                            calibrationProcedureDialog.getWindow().setGravity(Gravity.CENTER);
                        } else {
                            adminSession.trySetTargetTechnologyType(AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC);
                        }
                    } else if (targetTechnologyType == TargetTechnologyType.E_TYPE) {
                        adminSession.trySetTargetTechnologyType(AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_E_TYPE);
                    }
                }
                isTechnologyTypeChangedByUser = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerMbcsMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only STANDARD and ENABLED are sent. Other entries, such as UNKNOWN, are ignored.
                // The flag handling matches the other spinners.
                MBCSMode mbcsMode = MBCSMode.getByIdentity(i);

                if (isMbcsModeChangedByUser) {
                    if (mbcsMode == MBCSMode.STANDARD) {
                        adminSession.trySetEsp32MbcsMode(AtsProtos.PBEsp32MBCSMode.PB_ESP32_MBCS_MODE_STANDARD);
                    } else if (mbcsMode == MBCSMode.ENABLED) {
                        adminSession.trySetEsp32MbcsMode(AtsProtos.PBEsp32MBCSMode.PB_ESP32_MBCS_MODE_MBCS_ENABLED);
                    }
                }

                isMbcsModeChangedByUser = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerEsp32Sensor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the two sensor entries are sent; any other selection, UNKNOWN included, is
                // ignored.
                ESP32Sensor esp32Sensor = ESP32Sensor.getByIdentity(i);

                if (isEsp32SensorChangedByUser) {
                    if (esp32Sensor == ESP32Sensor.SENSOR_1) {
                        adminSession.trySetEsp32Sensor(AtsProtos.PBEsp32Sensor.PB_ESP32_SENSOR_SENSOR1);
                    } else if (esp32Sensor == ESP32Sensor.SENSOR_2) {
                        adminSession.trySetEsp32Sensor(AtsProtos.PBEsp32Sensor.PB_ESP32_SENSOR_SENSOR2);
                    }
                }

                isEsp32SensorChangedByUser = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        buttonHitDurationSensitivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The numeric dialog is reused with integer-only input and four characters, so at
                // most "9999" can be typed. The value is truncated with intValue and clamped to
                // 0..4095: 5000 sends 4095. Null or negative input sends 0 with the reset flag.
                displayNumericEditDialog(
                        getResources().getString(R.string.hit_duration_sensitivity),
                        Integer.toString(adminSession.getLatestDetail().getHitDurationSensitivity()),
                        4,
                        "",
                        InputType.TYPE_CLASS_NUMBER,
                        new Action1<Double>() {
                            @Override
                            public void call(Double hitDurationSensitivity) {
                                if (hitDurationSensitivity == null || hitDurationSensitivity < 0) {
                                    adminSession.trySetHitDurationSensitivity(0, true);
                                } else {
                                    int res = hitDurationSensitivity.intValue();

                                    if (res < 0) {
                                        res = 0;
                                    } else if (res > 4095) {
                                        res = 4095;
                                    }

                                    adminSession.trySetHitDurationSensitivity(res, false);
                                }
                            }
                        });
            }
        });

        // The wiper switches send the wiper's current slider value together with the new enabled
        // state. They also run when the refresh calls setChecked.
        switchDigitalPotWiper0Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    adminSession.trySetDigitalPot(0, seekBarDigitalPotWiper0.getProgress(), true , false);
                } else {
                    adminSession.trySetDigitalPot(0, seekBarDigitalPotWiper0.getProgress(), false , false);
                }
            }
        });

        switchDigitalPotWiper1Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    adminSession.trySetDigitalPot(1, seekBarDigitalPotWiper1.getProgress(), true , false);
                } else {
                    adminSession.trySetDigitalPot(1, seekBarDigitalPotWiper1.getProgress(), false , false);
                }
            }
        });

        switchDigitalPotWiper2Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    adminSession.trySetDigitalPot(2, seekBarDigitalPotWiper2.getProgress(), true , false);
                } else {
                    adminSession.trySetDigitalPot(2, seekBarDigitalPotWiper2.getProgress(), false , false);
                }
            }
        });

        switchDigitalPotWiper3Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    adminSession.trySetDigitalPot(3, seekBarDigitalPotWiper3.getProgress(), true , false);
                } else {
                    adminSession.trySetDigitalPot(3, seekBarDigitalPotWiper3.getProgress(), false , false);
                }
            }
        });

        // Set only after every widget and listener is in place, so the refresh call below does not
        // stop at its CONNECTED check.
        displayState = DisplayState.CONNECTED;
        adminSessionObserver.onLatestDetailChanged(adminSession);
    }

    /**
     * Focus is turned off along with enabled, so that a disabled PIN field cannot take keyboard
     * focus while authentication is running.
     */
    private static void setEditTextEnabled(EditText editText, boolean enabled) {
        editText.setEnabled(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
    }

    /**
     * Finds the row for this peripheral id, or inflates and appends one when the id is new, then
     * passes it the converted type, status, error code and percentage. A fresh view id is
     * generated for each inflated row, since the same layout is inflated many times.
     */
    private void updateOrAddPeripheralDevice(AtsProtos.PBResponse.AdminDetailSubscriptionUpdate.PBAdminPeripheralDevice updatedPeripheralDevice) {
        PeripheralDeviceViewHolder peripheralDeviceViewHolder;
        if (peripheralDeviceViewHolderMap.containsKey(updatedPeripheralDevice.getId())) {
            peripheralDeviceViewHolder = peripheralDeviceViewHolderMap.get(updatedPeripheralDevice.getId());
        } else {
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_peripheral_list_row, null);
            view.setId(View.generateViewId());
            peripheralDeviceViewHolder = new PeripheralDeviceViewHolder(view);
            rowPeripheralDevicesList.addView(view);
            peripheralDeviceViewHolderMap.put(updatedPeripheralDevice.getId(), peripheralDeviceViewHolder);
        }
        peripheralDeviceViewHolder.updateView(
                ProtoConversion.getDomainPeripheralType(updatedPeripheralDevice.getType()),
                ProtoConversion.getDomainPeripheralStatus(updatedPeripheralDevice.getStatus()),
                ProtoConversion.getDomainPeripheralErrorCode(updatedPeripheralDevice.getErrorCode()),
                updatedPeripheralDevice.getUpdateCompletionPercent()
        );
    }

    /**
     * Accepts character codes 32 (space) through 126 ('~'); control characters, DEL (127) and
     * anything beyond ASCII fail.
     */
    public static boolean isAsciiPrintable(char ch) {
        return ch >= 32 && ch < 127;
    }

    /**
     * Wraps one peripheral row and remembers the last values shown, so that updateView only
     * touches widgets whose value changed. The fields start as null, or 0 for the percentage, so
     * the first update fills in type and status.
     */
    private class PeripheralDeviceViewHolder {
        private final View view;
        private final TextView tvDeviceType;
        private final ImageView ivDeviceStatus;
        private final TextView tvDeviceDetail;
        private PeripheralType peripheralType;
        private PeripheralStatus peripheralStatus;
        private PeripheralErrorCode errorCode;
        private int updateCompletionPercent;

        PeripheralDeviceViewHolder(View view) {
            this.view = view;
            tvDeviceType = (TextView) view.findViewById(R.id.tv_peripheral_device_column_type);
            ivDeviceStatus = (ImageView) view.findViewById(R.id.iv_peripheral_device_column_status);
            tvDeviceDetail = (TextView) view.findViewById(R.id.tv_peripheral_device_column_detail);
        }

        /**
         * Handles type, error code, percentage and status in that order, and the order matters.
         * The detail text depends on the status, so the status branch comes last and redraws the
         * detail with the error code and percentage just stored. For example, going from UPDATING
         * to FAILURE with a new error code: the error code branch still sees UPDATING and skips
         * the text, and the status branch then writes the error text.
         */
        public void updateView(PeripheralType peripheralType, PeripheralStatus peripheralStatus, PeripheralErrorCode errorCode, int updateCompletionPercent) {
            if (this.peripheralType != peripheralType) {
                this.peripheralType = peripheralType;
                tvDeviceType.setText(StringConversion.getEnumString(getActivity(), this.peripheralType));
            }

            if (this.errorCode != errorCode) {
                this.errorCode = errorCode;
                if (this.peripheralStatus == PeripheralStatus.FAILURE) {
                    tvDeviceDetail.setText(StringConversion.getEnumString(getActivity(), errorCode));
                }
            }

            if (this.updateCompletionPercent != updateCompletionPercent) {
                this.updateCompletionPercent = updateCompletionPercent;

                // While updating, a new percentage shows at once, such as "42%". In other states
                // it is only stored.
                if (this.peripheralStatus == PeripheralStatus.UPDATING) {
                    tvDeviceDetail.setText(this.updateCompletionPercent + "%");
                }
            }


            if (this.peripheralStatus != peripheralStatus) {
                this.peripheralStatus = peripheralStatus;

                switch (this.peripheralStatus) {
                    case READY:
                        ivDeviceStatus.setImageResource(R.drawable.ic_done_green_24dp);
                        tvDeviceDetail.setText("-");
                        break;
                    case DEVICE_NOT_AVAILABLE:
                        ivDeviceStatus.setImageResource(R.drawable.ic_clear_black_24dp);
                        tvDeviceDetail.setText("-");
                        break;
                    case UPDATING:
                        ivDeviceStatus.setImageResource(R.drawable.ic_warning_yellow_24dp);
                        tvDeviceDetail.setText(this.updateCompletionPercent + "%");
                        break;
                    case FAILURE:
                        ivDeviceStatus.setImageResource(R.drawable.ic_error_red_24dp);
                        tvDeviceDetail.setText(StringConversion.getEnumString(getActivity(), this.errorCode));
                        break;
                    default:
                        ivDeviceStatus.setImageResource(R.drawable.ic_help_outline_black_24dp);
                        tvDeviceDetail.setText("-");
                        break;
                }
            }
        }

        /**
         * clearView uses this to remove each row from the peripheral list before the holders are
         * dropped.
         */
        public View getView() {
            return view;
        }
    }
}
