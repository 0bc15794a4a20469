/*
 * Turns domain setting and status values into user-facing text by looking each one up in the app's
 * string resources through the supplied Context. The LiftUnitSetting overload checks the runtime
 * type and hands off to the matching typed overload. Each typed overload maps the constants it
 * knows to a resource and falls back to the shared enum_string_unknown resource for anything else.
 * The overloads built from == chains return the unknown text for null. The three switch-based
 * overloads throw NullPointerException on null, because Java throws that when a switch is given a
 * null enum.
 */
package com.melvarix.controller.android;

import android.content.Context;

import com.melvarix.common.domain.ESP32NetworkType;
import com.melvarix.common.domain.ESP32Sensor;
import com.melvarix.common.domain.LiftUnitNetworkType;
import com.melvarix.common.domain.MBCSMode;
import com.melvarix.common.domain.PeripheralErrorCode;
import com.melvarix.common.domain.PeripheralStatus;
import com.melvarix.common.domain.PeripheralType;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetTechnologyType;
import com.melvarix.common.domain.TechnologyIdentity;
import com.melvarix.common.util.LiftUnitSetting;

/** Helper functions for getting string values from enums using Android system
 * string resources */
public class StringConversion {
    // Do not allow instantiation
    private StringConversion() {
    }

    /**
     * Dispatches on the runtime type. The casts matter: they make Java pick the typed overload at
     * compile time, and without them the call would resolve back to this same method and recurse.
     * A null value fails every instanceof test and yields the unknown text. Any setting type
     * without a branch here also shows as unknown, so a new LiftUnitSetting type needs its own
     * branch.
     */
    public static String getEnumString(Context context, LiftUnitSetting value) {
        if (value instanceof ESP32NetworkType)
            return StringConversion.getEnumString(context, (ESP32NetworkType)value);
        else if (value instanceof ESP32Sensor)
            return StringConversion.getEnumString(context, (ESP32Sensor)value);
        else if (value instanceof TargetTechnologyType)
            return StringConversion.getEnumString(context, (TargetTechnologyType)value);
        else if (value instanceof LiftUnitNetworkType)
            return StringConversion.getEnumString(context, (LiftUnitNetworkType)value);
        else if (value instanceof MBCSMode)
            return StringConversion.getEnumString(context, (MBCSMode)value);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * Three identities are matched. Any other constant, or null, gets the unknown text. ATS_E_TYPE
     * maps to the resource named technology_identity_mtts, so renaming resources has to keep this
     * pairing.
     */
    public static String getEnumString(Context context, TechnologyIdentity value) {
        if (value == TechnologyIdentity.ATS_LEGACY)
            return context.getResources().getString(R.string.technology_identity_legacy);
        else if (value == TechnologyIdentity.ATI)
            return context.getResources().getString(R.string.technology_identity_ati);
        else if (value == TechnologyIdentity.ATS_E_TYPE)
            return context.getResources().getString(R.string.technology_identity_mtts);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * The four network types are compared by reference, which is correct for enum constants. A
     * null value falls through to the unknown text rather than throwing.
     */
    public static String getEnumString(Context context, ESP32NetworkType value) {
        if (value == ESP32NetworkType.NONE)
            return context.getResources().getString(R.string.esp32_network_type_none);
        else if (value == ESP32NetworkType.AP)
            return context.getResources().getString(R.string.esp32_network_type_ap);
        else if (value == ESP32NetworkType.RANGE_AP)
            return context.getResources().getString(R.string.esp32_network_type_ats_range_ap);
        else if (value == ESP32NetworkType.ATS_WIFI)
            return context.getResources().getString(R.string.esp32_network_type_atswifi);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * Only the two sensor constants have labels. Any other value, including null, reads as
     * unknown.
     */
    public static String getEnumString(Context context, ESP32Sensor value) {
        if (value == ESP32Sensor.SENSOR_1)
            return context.getResources().getString(R.string.esp32_sensor_sensor1);
        else if (value == ESP32Sensor.SENSOR_2)
            return context.getResources().getString(R.string.esp32_sensor_sensor2);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * Each of the three technology types has its own resource. A constant added later shows as
     * unknown until a branch is added here.
     */
    public static String getEnumString(Context context, TargetTechnologyType value) {
        if (value == TargetTechnologyType.HIT_SYNC_LEGACY)
            return context.getResources().getString(R.string.target_technology_type_hitsync_legacy);
        else if (value == TargetTechnologyType.HIT_SYNC)
            return context.getResources().getString(R.string.target_technology_type_hitsync);
        else if (value == TargetTechnologyType.E_TYPE)
            return context.getResources().getString(R.string.target_technology_type_etype);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * The ad-hoc and wireless-client network types are mapped here. Anything else, and null,
     * produces the unknown text.
     */
    public static String getEnumString(Context context, LiftUnitNetworkType value) {
        if (value == LiftUnitNetworkType.AD_HOC)
            return context.getResources().getString(R.string.lift_unit_network_type_ad_hoc);
        else if (value == LiftUnitNetworkType.WIRELESS_CLIENT)
            return context.getResources().getString(R.string.lift_unit_network_type_wireless_client);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * The STANDARD and ENABLED modes map to their own labels. Every other value, including null,
     * gets the unknown text.
     */
    public static String getEnumString(Context context, MBCSMode value) {
        if (value == MBCSMode.STANDARD)
            return context.getResources().getString(R.string.mbcs_mode_standard);
        else if (value == MBCSMode.ENABLED)
            return context.getResources().getString(R.string.mbcs_mode_enabled);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    /**
     * Ten target styles are checked in turn. Each style string comes from a resource whose name
     * follows the zone count. For example, SILHOUETTE_TWO_ZONES maps to
     * target_style_silhouette_two_zone.
     */
    public static String getEnumString(Context context, TargetStyle value) {
        if (value == TargetStyle.TESTER)
            return context.getResources().getString(R.string.target_style_tester);
        else if (value == TargetStyle.SILHOUETTE_ONE_ZONE)
            return context.getResources().getString(R.string.target_style_silhouette_one_zone);
        else if (value == TargetStyle.SILHOUETTE_TWO_ZONES)
            return context.getResources().getString(R.string.target_style_silhouette_two_zone);
        else if (value == TargetStyle.SILHOUETTE_THREE_ZONES)
            return context.getResources().getString(R.string.target_style_silhouette_three_zone);
        else if (value == TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES)
            return context.getResources().getString(R.string.target_style_dual_silhouette_four_zone);
        else if (value == TargetStyle.POPPER)
            return context.getResources().getString(R.string.target_style_popper);
        else if (value == TargetStyle.E_TYPE)
            return context.getResources().getString(R.string.target_style_etype);
        else if (value == TargetStyle.F_TYPE)
            return context.getResources().getString(R.string.target_style_ftype);
        else if (value == TargetStyle.CARBON_FOUR_ZONES)
            return context.getResources().getString(R.string.target_style_carbon_four_zone);
        else if (value == TargetStyle.CARBON_FBIQIT)
            return context.getResources().getString(R.string.target_style_carbon_fbiqit);
        else
            return context.getResources().getString(R.string.enum_string_unknown);
    }

    public static String getEnumString(Context context, PeripheralType value) {
        // A null value throws NullPointerException here, before any resource lookup. The default
        // branch covers constants that have no case.
        switch (value) {
            case MCP4726:
                return context.getResources().getString(R.string.peripheral_type_mcp4726);
            case MCP4442:
                return context.getResources().getString(R.string.peripheral_type_mcp4442);
            case ESP32:
                return context.getResources().getString(R.string.peripheral_type_esp32);
            default:
                return context.getResources().getString(R.string.enum_string_unknown);
        }
    }

    public static String getEnumString(Context context, PeripheralErrorCode value) {
        // Five error codes have labels, and other constants fall to default. As with every switch
        // in this class, null is not allowed.
        switch (value) {
            case NONE:
                return context.getResources().getString(R.string.peripheral_error_code_none);
            case UPDATE_FAILURE:
                return context.getResources().getString(R.string.peripheral_error_code_update_failure);
            case READ_WRITE_FAILURE:
                return context.getResources().getString(R.string.peripheral_error_code_read_write_failure);
            case INVALID_CHECKSUM:
                return context.getResources().getString(R.string.peripheral_error_code_invalid_checksum);
            case INITIALIZATION_FAILURE:
                return context.getResources().getString(R.string.peripheral_error_code_initialization_failure);
            default:
                return context.getResources().getString(R.string.enum_string_unknown);
        }
    }

    public static String getEnumString(Context context, PeripheralStatus value) {
        // The four peripheral states each map to a resource. Passing null throws at the switch
        // instead of returning the unknown text.
        switch (value) {
            case DEVICE_NOT_AVAILABLE:
                return context.getResources().getString(R.string.peripheral_status_device_not_available);
            case READY:
                return context.getResources().getString(R.string.peripheral_status_ready);
            case UPDATING:
                return context.getResources().getString(R.string.peripheral_status_updating);
            case FAILURE:
                return context.getResources().getString(R.string.peripheral_status_failure);
            default:
                return context.getResources().getString(R.string.enum_string_unknown);
        }
    }
}
