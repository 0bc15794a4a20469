/*
 * Translates between the AtsProtos protobuf types and the domain model, in both directions,
 * through static methods only. Most methods map one enum onto its counterpart value by value. Some
 * decoders throw IllegalStateException for an unmatched value, while others fall back to an
 * UNKNOWN constant. The compound conversions build on these enum mappers: a target profile is
 * converted as top-level settings followed by per-zone requirements, and a scenario converts each
 * embedded profile once, then links targets to profiles by profile tag. No state is kept between
 * calls; the only maps live inside a single scenario conversion.
 */
package com.melvarix.common.domain;

import com.melvarix.protobuf.AtsProtos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This is a utility class which handles Protobuffer conversion. */
@SuppressWarnings("unused")
public class ProtoConversion {
    /** Non instantiable */
    private ProtoConversion() {
    }

    /**
     * Decodes the trigger state by exact case. Any other value, such as an unrecognized wire
     * value, reaches the default and throws IllegalStateException. A null argument makes the
     * switch itself throw NullPointerException before any case is tested.
     */
    public static ExternalTriggerState getDomainExternalTriggerState(AtsProtos.PBExternalTriggerState pbExternalTriggerState) {
        switch (pbExternalTriggerState) {
            case PB_EXTERNAL_TRIGGER_STATE_DISCONNECTED:
                return ExternalTriggerState.DISCONNECTED;
            case PB_EXTERNAL_TRIGGER_STATE_OFF:
                return ExternalTriggerState.OFF;
            case PB_EXTERNAL_TRIGGER_STATE_ON:
                return ExternalTriggerState.ON;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbExternalTriggerState);
        }
    }

    /**
     * Only the two listed solenoid positions decode; any other proto value throws, so callers must
     * not pass an unset or unrecognized state.
     */
    public static SolenoidState getDomainSolenoidState(AtsProtos.PBSolenoidState pbSolenoidState) {
        switch (pbSolenoidState) {
            case PB_SOLENOID_STATE_DOWN:
                return SolenoidState.DOWN;
            case PB_SOLENOID_STATE_UP:
                return SolenoidState.UP;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbSolenoidState);
        }
    }

    /**
     * Inverse of getDomainSolenoidState; the default branch is reached only by a SolenoidState
     * constant not listed here.
     */
    public static AtsProtos.PBSolenoidState getProtoSolenoidState(SolenoidState solenoidState) {
        switch (solenoidState) {
            case DOWN:
                return AtsProtos.PBSolenoidState.PB_SOLENOID_STATE_DOWN;
            case UP:
                return AtsProtos.PBSolenoidState.PB_SOLENOID_STATE_UP;
            default:
                throw new IllegalStateException("Unexpected enum value: " + solenoidState);
        }
    }

    /**
     * Decodes the four zones one to one. getDomainTargetProfile calls this for every zone entry
     * and for extension source zones, so one unmatched zone there aborts the whole profile
     * conversion with IllegalStateException.
     */
    public static TargetZone getDomainTargetZone(AtsProtos.PBTargetZone pbTargetZone) {
        switch (pbTargetZone) {
            case PB_TARGET_ZONE_1:
                return TargetZone.ZONE_1;
            case PB_TARGET_ZONE_2:
                return TargetZone.ZONE_2;
            case PB_TARGET_ZONE_3:
                return TargetZone.ZONE_3;
            case PB_TARGET_ZONE_4:
                return TargetZone.ZONE_4;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbTargetZone);
        }
    }

    /**
     * Inverse of getDomainTargetZone. getProtoTargetProfile calls it once for every TargetZone
     * constant, so every constant needs a case here or profile encoding throws.
     */
    public static AtsProtos.PBTargetZone getProtoTargetZone(TargetZone targetZone) {
        switch (targetZone) {
            case ZONE_1:
                return AtsProtos.PBTargetZone.PB_TARGET_ZONE_1;
            case ZONE_2:
                return AtsProtos.PBTargetZone.PB_TARGET_ZONE_2;
            case ZONE_3:
                return AtsProtos.PBTargetZone.PB_TARGET_ZONE_3;
            case ZONE_4:
                return AtsProtos.PBTargetZone.PB_TARGET_ZONE_4;
            default:
                throw new IllegalStateException("Unexpected enum value: " + targetZone);
        }
    }

    /**
     * Decodes the rule by which a target counts as completed; unmatched proto values throw.
     */
    public static TargetCompletionStyle getDomainCompletionStyle(AtsProtos.PBCompletionStyle pbCompletionStyle) {
        switch (pbCompletionStyle) {
            case PB_COMPLETION_STYLE_ALL_ZONES:
                return TargetCompletionStyle.ALL_ZONES;
            case PB_COMPLETION_STYLE_ANY_ZONE:
                return TargetCompletionStyle.ANY_ZONE;
            case PB_COMPLETION_STYLE_POINTS:
                return TargetCompletionStyle.POINTS;
            case PB_COMPLETION_STYLE_NONE:
                return TargetCompletionStyle.NONE;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbCompletionStyle);
        }
    }

    /**
     * Inverse of getDomainCompletionStyle, used by getProtoTargetProfile for the top-level
     * completion style.
     */
    public static AtsProtos.PBCompletionStyle getProtoCompletionStyle(TargetCompletionStyle targetCompletionStyle) {
        switch (targetCompletionStyle) {
            case ALL_ZONES:
                return AtsProtos.PBCompletionStyle.PB_COMPLETION_STYLE_ALL_ZONES;
            case ANY_ZONE:
                return AtsProtos.PBCompletionStyle.PB_COMPLETION_STYLE_ANY_ZONE;
            case POINTS:
                return AtsProtos.PBCompletionStyle.PB_COMPLETION_STYLE_POINTS;
            case NONE:
                return AtsProtos.PBCompletionStyle.PB_COMPLETION_STYLE_NONE;
            default:
                throw new IllegalStateException("Unexpected enum value: " + targetCompletionStyle);
        }
    }

    /**
     * Decodes a zone's style. getDomainTargetProfile reads the extension source zone only when
     * this returns EXTENSION.
     */
    public static ZoneStyle getDomainZoneStyle(AtsProtos.PBZoneStyle pbZoneStyle) {
        switch (pbZoneStyle) {
            case PB_ZONE_STYLE_INACTIVE:
                return ZoneStyle.INACTIVE;
            case PB_ZONE_STYLE_ACTIVE:
                return ZoneStyle.ACTIVE;
            case PB_ZONE_STYLE_FAIL:
                return ZoneStyle.FAIL;
            case PB_ZONE_STYLE_EXTENSION:
                return ZoneStyle.EXTENSION;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbZoneStyle);
        }
    }

    /**
     * Inverse of getDomainZoneStyle; getProtoTargetProfile passes it the zone's effective style
     * rather than the stored one.
     */
    public static AtsProtos.PBZoneStyle getProtoZoneStyle(ZoneStyle zoneStyle) {
        switch (zoneStyle) {
            case INACTIVE:
                return AtsProtos.PBZoneStyle.PB_ZONE_STYLE_INACTIVE;
            case ACTIVE:
                return AtsProtos.PBZoneStyle.PB_ZONE_STYLE_ACTIVE;
            case FAIL:
                return AtsProtos.PBZoneStyle.PB_ZONE_STYLE_FAIL;
            case EXTENSION:
                return AtsProtos.PBZoneStyle.PB_ZONE_STYLE_EXTENSION;
            default:
                throw new IllegalStateException("Unexpected enum value: " + zoneStyle);
        }
    }

    /**
     * Encodes the trigger style; no decoder for it appears here. It is called by
     * getProtoTargetProfile, and unmatched domain values throw.
     */
    public static AtsProtos.PBExternalTriggerStyle getProtoExternalTriggerStyle(ExternalTriggerStyle externalTriggerStyle) {
        switch (externalTriggerStyle) {
            case UNUSED:
                return AtsProtos.PBExternalTriggerStyle.PB_EXTERNAL_TRIGGER_STYLE_UNUSED;
            case OFF:
                return AtsProtos.PBExternalTriggerStyle.PB_EXTERNAL_TRIGGER_STYLE_OFF;
            case ON:
                return AtsProtos.PBExternalTriggerStyle.PB_EXTERNAL_TRIGGER_STYLE_ON;
            default:
                throw new IllegalStateException("Unexpected enum value: " + externalTriggerStyle);
        }
    }

    /**
     * Accepts the OrBuilder interface, so a finished message or a builder can be passed. The tag
     * goes to the constructor; completion, timeout, style and name are then set, and finally each
     * listed zone entry updates the matching zone config of the new profile.
     */
    public static TargetProfile getDomainTargetProfile(AtsProtos.PBTargetProfileOrBuilder pbTargetProfile) {
        TargetProfile targetProfile = new TargetProfile(pbTargetProfile.getTargetProfileTag());

        // Set the top level values:
        targetProfile.setCompletionStyle(getDomainCompletionStyle(pbTargetProfile.getCompletionStyle()));
        targetProfile.setCompletionPoints(pbTargetProfile.getCompletionPoints());
        targetProfile.setTimeoutMilliseconds(pbTargetProfile.getTimeoutMilliseconds());

        // The style is resolved through TargetStyle.getByIdentity from the numeric identity field,
        // not through getDomainTargetStyle. That field is the one getProtoTargetProfile fills from
        // getType().getIdentity(), so both directions use the same field.
        targetProfile.setType(TargetStyle.getByIdentity(pbTargetProfile.getTargetStyleIdentity()));

        targetProfile.setProfileName(pbTargetProfile.getTargetProfileName());

        // Configure all of the individual zones:
        for (AtsProtos.PBTargetProfile.PBZoneRequirements pbZoneConfig : pbTargetProfile.getZoneRequirementsList()) {
            // The zone config is fetched from the profile and changed in place, and is never
            // stored back. Zones absent from the list keep what the new profile already held, and
            // if a zone appears twice, the later entry's values win.
            TargetProfile.ZoneConfig zoneConfig = targetProfile.getZoneConfig(ProtoConversion.getDomainTargetZone(pbZoneConfig.getZone()));

            zoneConfig.setStyle(ProtoConversion.getDomainZoneStyle(pbZoneConfig.getZoneStyle()));
            // The source zone is read only for EXTENSION zones; for other styles the proto field
            // is ignored and the config's source zone is left untouched.
            if (zoneConfig.getStyle() == ZoneStyle.EXTENSION) {
                zoneConfig.setExtensionSourceZone(ProtoConversion.getDomainTargetZone(pbZoneConfig.getExtensionSourceZone()));
            }
            // Point and hit counts and the display name are copied as they are, with no range
            // checks.
            zoneConfig.setPointsPerHit(pbZoneConfig.getPointsPerHit());
            zoneConfig.setHitsRequired(pbZoneConfig.getHitsRequired());
            zoneConfig.setHitsOptional(pbZoneConfig.getHitsOptional());
            zoneConfig.setDisplayName(pbZoneConfig.getDisplayName());
        }

        return targetProfile;
    }

    /** Convert a domain target profile into the proto-buffer version. */
    public static AtsProtos.PBTargetProfile getProtoTargetProfile(TargetProfile targetProfile) {
        // Each call starts a fresh builder, so every result is an independent message and the
        // domain profile is only read.
        AtsProtos.PBTargetProfile.Builder pbTargetProfile = AtsProtos.PBTargetProfile.newBuilder();

        // Apply top level settings:
        pbTargetProfile.setTargetProfileTag(targetProfile.getTargetProfileTag());
        // Completion style goes through getProtoCompletionStyle, whose switch fails on a null or
        // unmatched style and so stops the whole encode.
        pbTargetProfile.setCompletionStyle(ProtoConversion.getProtoCompletionStyle(targetProfile.getCompletionStyle()));
        pbTargetProfile.setCompletionPoints(targetProfile.getCompletionPoints());
        pbTargetProfile.setTimeoutMilliseconds(targetProfile.getTimeoutMilliseconds());
        // The style is stored as its numeric identity, which getDomainTargetProfile turns back
        // with TargetStyle.getByIdentity.
        pbTargetProfile.setTargetStyleIdentity(targetProfile.getType().getIdentity());
        pbTargetProfile.setTargetProfileName(targetProfile.getProfileName());
        // Set the falling time:
        pbTargetProfile.setFallingTime(targetProfile.getFallTime());
        // Set the trigger style:
        pbTargetProfile.setExternalTriggerStyle(getProtoExternalTriggerStyle(targetProfile.getTriggerStyle()));

        // Generate each of the individual zone settings:
        for (TargetZone zone : TargetZone.values()) {
            // One entry is added for each TargetZone constant, in declaration order, whether or
            // not the zone is used; with four zones the message always carries four entries.
            // addZoneRequirementsBuilder appends the entry to the profile builder and returns it
            // for filling, so the fields set below reach the final message without a separate add.
            AtsProtos.PBTargetProfile.PBZoneRequirements.Builder pbZoneRequirements = pbTargetProfile.addZoneRequirementsBuilder();
            TargetProfile.ZoneConfig zoneConfig = targetProfile.getZoneConfig(zone);

            //  Fill in the zone requirements that were added to the target profile:
            pbZoneRequirements.setZone(ProtoConversion.getProtoTargetZone(zone));
            // Encodes the values getEffectiveStyle and getEffectiveExtensionSourceZone return, not
            // the raw style and source zone that the decoder sets.
            pbZoneRequirements.setZoneStyle(ProtoConversion.getProtoZoneStyle(zoneConfig.getEffectiveStyle()));
            // The source zone is written only for EXTENSION, mirroring the decoder, which reads it
            // only in that case; for other styles the field stays at its proto default.
            if (zoneConfig.getEffectiveStyle() == ZoneStyle.EXTENSION) {
                pbZoneRequirements.setExtensionSourceZone(getProtoTargetZone(zoneConfig.getEffectiveExtensionSourceZone()));
            }
            pbZoneRequirements.setHitsRequired(zoneConfig.getHitsRequired());
            pbZoneRequirements.setHitsOptional(zoneConfig.getHitsOptional());
            pbZoneRequirements.setPointsPerHit(zoneConfig.getPointsPerHit());
            pbZoneRequirements.setDisplayName(zoneConfig.getDisplayName());
        }

        // build() produces the message, including the zone entries filled through the child
        // builders.
        return pbTargetProfile.build();
    }

    /**
     * Decodes a simulation command; unmatched values throw.
     */
    public static SimulationControl getDomainSimulationControl(AtsProtos.PBSimulationControl pbSimulationControl) {
        switch (pbSimulationControl) {
            case PB_SIMULATION_CONTROL_PAUSE:
                return SimulationControl.PAUSE;
            case PB_SIMULATION_CONTROL_RESUME:
                return SimulationControl.RESUME;
            case PB_SIMULATION_CONTROL_COMPLETE:
                return SimulationControl.COMPLETE;
            case PB_SIMULATION_CONTROL_DESTROY:
                return SimulationControl.DESTROY;
            case PB_SIMULATION_CONTROL_MANUAL_START_TARGET:
                return SimulationControl.MANUAL_START_TARGET;
            case PB_SIMULATION_CONTROL_MANUAL_CANCEL_TARGET:
                return SimulationControl.MANUAL_CANCEL_TARGET;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbSimulationControl);
        }
    }

    /**
     * Inverse of getDomainSimulationControl.
     */
    public static AtsProtos.PBSimulationControl getProtoSimulationControl(SimulationControl simulationControl) {
        switch (simulationControl) {
            case PAUSE:
                return AtsProtos.PBSimulationControl.PB_SIMULATION_CONTROL_PAUSE;
            case RESUME:
                return AtsProtos.PBSimulationControl.PB_SIMULATION_CONTROL_RESUME;
            case COMPLETE:
                return AtsProtos.PBSimulationControl.PB_SIMULATION_CONTROL_COMPLETE;
            case DESTROY:
                return AtsProtos.PBSimulationControl.PB_SIMULATION_CONTROL_DESTROY;
            case MANUAL_START_TARGET:
                return AtsProtos.PBSimulationControl.PB_SIMULATION_CONTROL_MANUAL_START_TARGET;
            case MANUAL_CANCEL_TARGET:
                return AtsProtos.PBSimulationControl.PB_SIMULATION_CONTROL_MANUAL_CANCEL_TARGET;
            default:
                throw new IllegalStateException("Unexpected enum value: " + simulationControl);
        }
    }

    /**
     * Decodes the relay role; unmatched values throw.
     */
    public static RelayType getDomainRelayType(AtsProtos.PBRelayType pbRelayType) {
        switch (pbRelayType) {
            case PB_RELAY_TYPE_NONE:
                return RelayType.NONE;
            case PB_RELAY_TYPE_RELAY_ONLY:
                return RelayType.RELAY_ONLY;
            case PB_RELAY_TYPE_SERVER_CANDIDATE:
                return RelayType.SERVER_CANDIDATE;
            case PB_RELAY_TYPE_ACTIVE_SERVER:
                return RelayType.ACTIVE_SERVER;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbRelayType);
        }
    }

    /**
     * Inverse of getDomainRelayType.
     */
    public static AtsProtos.PBRelayType getProtoRelayType(RelayType relayType) {
        switch (relayType) {
            case NONE:
                return AtsProtos.PBRelayType.PB_RELAY_TYPE_NONE;
            case RELAY_ONLY:
                return AtsProtos.PBRelayType.PB_RELAY_TYPE_RELAY_ONLY;
            case SERVER_CANDIDATE:
                return AtsProtos.PBRelayType.PB_RELAY_TYPE_SERVER_CANDIDATE;
            case ACTIVE_SERVER:
                return AtsProtos.PBRelayType.PB_RELAY_TYPE_ACTIVE_SERVER;
            default:
                throw new IllegalStateException("Unexpected enum value: " + relayType);
        }
    }

    /**
     * There is no default branch. Matched cases return directly, and every other value, including
     * unrecognized ones, falls out of the switch to the throw below. Two names differ between the
     * sides: FOUR_SQUARES decodes to TESTER, and HOSTAGE_TAKER_FOUR_ZONES decodes to
     * DUAL_SILHOUETTES_FOUR_ZONES.
     */
    public static TargetStyle getDomainTargetStyle(AtsProtos.PBTargetStyle pbType) {
        switch (pbType) {
            case PB_TARGET_STYLE_FOUR_SQUARES:
                return TargetStyle.TESTER;
            case PB_TARGET_STYLE_SILHOUETTE_ONE_ZONE:
                return TargetStyle.SILHOUETTE_ONE_ZONE;
            case PB_TARGET_STYLE_SILHOUETTE_TWO_ZONES:
                return TargetStyle.SILHOUETTE_TWO_ZONES;
            case PB_TARGET_STYLE_SILHOUETTE_THREE_ZONES:
                return TargetStyle.SILHOUETTE_THREE_ZONES;
            case PB_TARGET_STYLE_HOSTAGE_TAKER_FOUR_ZONES:
                return TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES;
            case PB_TARGET_STYLE_POPPER:
                return TargetStyle.POPPER;
            case PB_TARGET_STYLE_E_TYPE:
                return TargetStyle.E_TYPE;
            case PB_TARGET_STYLE_F_TYPE:
                return TargetStyle.F_TYPE;
            case PB_TARGET_STYLE_CARBON_FOUR_ZONES:
                return TargetStyle.CARBON_FOUR_ZONES;
            case PB_TARGET_STYLE_CARBON_FBIQIT:
                return TargetStyle.CARBON_FBIQIT;
        }

        throw new IllegalStateException("Unexpected value: " + pbType);
    }

    /**
     * Mirrors getDomainTargetStyle, including TESTER to FOUR_SQUARES and
     * DUAL_SILHOUETTES_FOUR_ZONES to HOSTAGE_TAKER_FOUR_ZONES. Each branch compares with ==, so it
     * matches only the identical TargetStyle object. A null or unlisted style reaches the throw at
     * the end.
     */
    public static AtsProtos.PBTargetStyle getProtoTargetStyle(TargetStyle targetStyle) {
        if (targetStyle == TargetStyle.TESTER) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_FOUR_SQUARES;
        } else if (targetStyle == TargetStyle.SILHOUETTE_ONE_ZONE) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_SILHOUETTE_ONE_ZONE;
        } else if (targetStyle == TargetStyle.SILHOUETTE_TWO_ZONES) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_SILHOUETTE_TWO_ZONES;
        } else if (targetStyle == TargetStyle.SILHOUETTE_THREE_ZONES) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_SILHOUETTE_THREE_ZONES;
        } else if (targetStyle == TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_HOSTAGE_TAKER_FOUR_ZONES;
        } else if (targetStyle == TargetStyle.POPPER) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_POPPER;
        } else if (targetStyle == TargetStyle.E_TYPE) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_E_TYPE;
        } else if (targetStyle == TargetStyle.F_TYPE) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_F_TYPE;
        } else if (targetStyle == TargetStyle.CARBON_FOUR_ZONES) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_CARBON_FOUR_ZONES;
        } else if (targetStyle == TargetStyle.CARBON_FBIQIT) {
            return AtsProtos.PBTargetStyle.PB_TARGET_STYLE_CARBON_FBIQIT;
        }
        throw new IllegalStateException("Unexpected value: " + targetStyle);
    }

    /**
     * Unlike the decoders above, unmatched values map to UNKNOWN instead of throwing, so an
     * unrecognized wire value still decodes.
     */
    public static TargetTechnologyType getDomainTargetTechnologyType(AtsProtos.PBTargetTechnologyType pbTargetTechnologyType) {
        switch (pbTargetTechnologyType) {
            case PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC_LEGACY:
                return TargetTechnologyType.HIT_SYNC_LEGACY;
            case PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC:
                return TargetTechnologyType.HIT_SYNC;
            case PB_TARGET_TECHNOLOGY_TYPE_E_TYPE:
                return TargetTechnologyType.E_TYPE;
            default:
                return TargetTechnologyType.UNKNOWN;
        }
    }

    /**
     * Also falls back to UNKNOWN. The proto ATS_ET value decodes to ATS_E_TYPE.
     */
    public static TechnologyIdentity getDomainTechnologyIdentity(AtsProtos.PBLiftUnitTechnologyIdentity pbTechnologyIdentity) {
        switch (pbTechnologyIdentity) {
            case PB_LIFT_UNIT_TECHNOLOGY_IDENTITY_ATS_LEGACY:
                return TechnologyIdentity.ATS_LEGACY;
            case PB_LIFT_UNIT_TECHNOLOGY_IDENTITY_ATI:
                return TechnologyIdentity.ATI;
            case PB_LIFT_UNIT_TECHNOLOGY_IDENTITY_ATS_ET:
                return TechnologyIdentity.ATS_E_TYPE;
            default:
                return TechnologyIdentity.UNKNOWN;
        }
    }

    /**
     * Any value other than the two listed decodes to UNKNOWN.
     */
    public static TargetTechnologyCompliance getDomainTargetTechnologyCompliance(AtsProtos.PBTargetTechnologyCompliance pbTargetTechnologyCompliance) {
        switch (pbTargetTechnologyCompliance) {
            case PB_TARGET_TECHNOLOGY_COMPLIANCE_COMPATIBLE:
                return TargetTechnologyCompliance.COMPATIBLE;
            case PB_TARGET_TECHNOLOGY_COMPLIANCE_INCOMPATIBLE:
                return TargetTechnologyCompliance.INCOMPATIBLE;
            default:
                return TargetTechnologyCompliance.UNKNOWN;
        }
    }

    /**
     * ATS_RANGE_AP decodes to RANGE_AP, and any unlisted value decodes to UNKNOWN.
     */
    public static ESP32NetworkType getDomainESP32NetworkType(AtsProtos.PBEsp32NetworkType pbEsp32NetworkType) {
        switch (pbEsp32NetworkType) {
            case PB_ESP32_NETWORK_TYPE_NONE:
                return ESP32NetworkType.NONE;
            case PB_ESP32_NETWORK_TYPE_AP:
                return ESP32NetworkType.AP;
            case PB_ESP32_NETWORK_TYPE_ATS_RANGE_AP:
                return ESP32NetworkType.RANGE_AP;
            case PB_ESP32_NETWORK_TYPE_ATS_WIFI:
                return ESP32NetworkType.ATS_WIFI;
            default:
                return ESP32NetworkType.UNKNOWN;
        }
    }

    /**
     * MBCS_ENABLED decodes to ENABLED; other values decode to UNKNOWN.
     */
    public static MBCSMode getDomainESP32MBCSMode(AtsProtos.PBEsp32MBCSMode pbEsp32MBCSMode) {
        switch (pbEsp32MBCSMode) {
            case PB_ESP32_MBCS_MODE_STANDARD:
                return MBCSMode.STANDARD;
            case PB_ESP32_MBCS_MODE_MBCS_ENABLED:
                return MBCSMode.ENABLED;
            default:
                return MBCSMode.UNKNOWN;
        }
    }

    /**
     * Only the two listed sensors decode to a sensor constant; everything else decodes to UNKNOWN.
     */
    public static ESP32Sensor getDomainESP32Sensor(AtsProtos.PBEsp32Sensor pbEsp32Sensor) {
        switch (pbEsp32Sensor) {
            case PB_ESP32_SENSOR_SENSOR1:
                return ESP32Sensor.SENSOR_1;
            case PB_ESP32_SENSOR_SENSOR2:
                return ESP32Sensor.SENSOR_2;
            default:
                return ESP32Sensor.UNKNOWN;
        }
    }

    /**
     * The three listed peripheral kinds decode by name; any other value decodes to UNKNOWN.
     */
    public static PeripheralType getDomainPeripheralType(AtsProtos.PBPeripheralType pbPeripheralType) {
        switch (pbPeripheralType) {
            case PB_PERIPHERAL_TYPE_MCP4726:
                return PeripheralType.MCP4726;
            case PB_PERIPHERAL_TYPE_MCP4442:
                return PeripheralType.MCP4442;
            case PB_PERIPHERAL_TYPE_ESP32:
                return PeripheralType.ESP32;
            default:
                return PeripheralType.UNKNOWN;
        }
    }

    /**
     * Unlisted statuses decode to UNKNOWN rather than throwing.
     */
    public static PeripheralStatus getDomainPeripheralStatus(AtsProtos.PBPeripheralStatus pbPeripheralStatus) {
        switch (pbPeripheralStatus) {
            case PB_PERIPHERAL_STATUS_DEVICE_NOT_AVAILABLE:
                return PeripheralStatus.DEVICE_NOT_AVAILABLE;
            case PB_PERIPHERAL_STATUS_READY:
                return PeripheralStatus.READY;
            case PB_PERIPHERAL_STATUS_UPDATING:
                return PeripheralStatus.UPDATING;
            case PB_PERIPHERAL_STATUS_FAILURE:
                return PeripheralStatus.FAILURE;
            default:
                return PeripheralStatus.UNKNOWN;
        }
    }

    /**
     * NONE is a real decoded value, meaning the proto reported no error, and stays distinct from
     * UNKNOWN, which covers every unlisted code.
     */
    public static PeripheralErrorCode getDomainPeripheralErrorCode(AtsProtos.PBPeripheralErrorCode pbPeripheralErrorCode) {
        switch (pbPeripheralErrorCode) {
            case PB_PERIPHERAL_ERROR_CODE_NONE:
                return PeripheralErrorCode.NONE;
            case PB_PERIPHERAL_ERROR_CODE_UPDATE_FAILURE:
                return PeripheralErrorCode.UPDATE_FAILURE;
            case PB_PERIPHERAL_ERROR_CODE_READ_WRITE_FAILURE:
                return PeripheralErrorCode.READ_WRITE_FAILURE;
            case PB_PERIPHERAL_ERROR_CODE_INVALID_CHECKSUM:
                return PeripheralErrorCode.INVALID_CHECKSUM;
            case PB_PERIPHERAL_ERROR_CODE_INITIALIZATION_FAILURE:
                return PeripheralErrorCode.INITIALIZATION_FAILURE;
            default:
                return PeripheralErrorCode.UNKNOWN;
        }
    }

    /**
     * Only three values encode. TargetTechnologyType.UNKNOWN, which getDomainTargetTechnologyType
     * produces for unmatched input, has no branch here and throws, as does null, so a decoded
     * UNKNOWN cannot be encoded back.
     */
    public static AtsProtos.PBTargetTechnologyType getProtoTargetTechnologyType(TargetTechnologyType targetTechnologyType) {
        if (targetTechnologyType == TargetTechnologyType.HIT_SYNC_LEGACY) {
            return AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC_LEGACY;
        } else if (targetTechnologyType == TargetTechnologyType.HIT_SYNC) {
            return AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_HIT_SYNC;
        } else if (targetTechnologyType == TargetTechnologyType.E_TYPE) {
            return AtsProtos.PBTargetTechnologyType.PB_TARGET_TECHNOLOGY_TYPE_E_TYPE;
        }
        throw new IllegalStateException("Unexpected value: " + targetTechnologyType);
    }

    /**
     * Decodes all eight listed power states; any other value throws.
     */
    public static PowerStatus getDomainPowerStatus(AtsProtos.PBPowerStatus pbPowerStatus) {
        switch (pbPowerStatus) {
            case PB_POWER_STATUS_NOT_PROVIDED:
                return PowerStatus.NOT_PROVIDED;
            case PB_POWER_STATUS_SENSOR_NOT_AVAILABLE:
                return PowerStatus.SENSOR_NOT_AVAILABLE;
            case PB_POWER_STATUS_EXTERNAL_POWER:
                return PowerStatus.EXTERNAL_POWER;
            case PB_POWER_STATUS_BATTERY_LEVEL_UNKNOWN:
                return PowerStatus.BATTERY_LEVEL_UNKNOWN;
            case PB_POWER_STATUS_BATTERY_LEVEL_FULL:
                return PowerStatus.BATTERY_LEVEL_FULL;
            case PB_POWER_STATUS_BATTERY_LEVEL_HALF:
                return PowerStatus.BATTERY_LEVEL_HALF;
            case PB_POWER_STATUS_BATTERY_LEVEL_LOW:
                return PowerStatus.BATTERY_LEVEL_LOW;
            case PB_POWER_STATUS_BATTERY_LEVEL_CRITICAL:
                return PowerStatus.BATTERY_LEVEL_CRITICAL;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbPowerStatus);
        }
    }

    /**
     * Only the two listed network types decode; others throw. No encoder for this type appears
     * here.
     */
    public static LiftUnitNetworkType getDomainLiftUnitNetworkType(AtsProtos.PBNetworkType pbNetworkType) {
        switch (pbNetworkType) {
            case PB_NETWORK_TYPE_AD_HOC:
                return LiftUnitNetworkType.AD_HOC;
            case PB_NETWORK_TYPE_WIRELESS_CLIENT:
                return LiftUnitNetworkType.WIRELESS_CLIENT;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbNetworkType);
        }
    }

    /**
     * Inverse of getDomainPowerStatus.
     */
    public static AtsProtos.PBPowerStatus getProtoPowerStatus(PowerStatus powerStatus) {
        switch (powerStatus) {
            case NOT_PROVIDED:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_NOT_PROVIDED;
            case SENSOR_NOT_AVAILABLE:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_SENSOR_NOT_AVAILABLE;
            case EXTERNAL_POWER:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_EXTERNAL_POWER;
            case BATTERY_LEVEL_UNKNOWN:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_BATTERY_LEVEL_UNKNOWN;
            case BATTERY_LEVEL_FULL:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_BATTERY_LEVEL_FULL;
            case BATTERY_LEVEL_HALF:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_BATTERY_LEVEL_HALF;
            case BATTERY_LEVEL_LOW:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_BATTERY_LEVEL_LOW;
            case BATTERY_LEVEL_CRITICAL:
                return AtsProtos.PBPowerStatus.PB_POWER_STATUS_BATTERY_LEVEL_CRITICAL;
            default:
                throw new IllegalStateException("Unexpected enum value: " + powerStatus);
        }
    }

    /**
     * Decodes the three voltage states; unmatched values throw.
     */
    public static VoltageStatus getDomainVoltageStatus(AtsProtos.PBVoltageStatus pbVoltageStatus) {
        switch (pbVoltageStatus) {
            case PB_VOLTAGE_STATUS_NORMAL:
                return VoltageStatus.NORMAL;
            case PB_VOLTAGE_STATUS_TOO_HIGH:
                return VoltageStatus.TOO_HIGH;
            case PB_VOLTAGE_STATUS_TOO_LOW:
                return VoltageStatus.TOO_LOW;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbVoltageStatus);
        }
    }

    /**
     * Inverse of getDomainVoltageStatus.
     */
    public static AtsProtos.PBVoltageStatus getProtoVoltageStatus(VoltageStatus voltageStatus) {
        switch (voltageStatus) {
            case NORMAL:
                return AtsProtos.PBVoltageStatus.PB_VOLTAGE_STATUS_NORMAL;
            case TOO_HIGH:
                return AtsProtos.PBVoltageStatus.PB_VOLTAGE_STATUS_TOO_HIGH;
            case TOO_LOW:
                return AtsProtos.PBVoltageStatus.PB_VOLTAGE_STATUS_TOO_LOW;
            default:
                throw new IllegalStateException("Unexpected enum value: " + voltageStatus);
        }
    }

    /**
     * Decodes latency as a count of bars from zero to four; any other value throws.
     */
    public static LatencyMeasurement getDomainLatencyMeasurement(AtsProtos.PBLatencyMeasurement pbLatencyMeasurement) {
        switch (pbLatencyMeasurement) {
            case PB_LATENCY_MEASUREMENT_ZERO_BARS:
                return LatencyMeasurement.ZERO_BARS;
            case PB_LATENCY_MEASUREMENT_ONE_BAR:
                return LatencyMeasurement.ONE_BAR;
            case PB_LATENCY_MEASUREMENT_TWO_BARS:
                return LatencyMeasurement.TWO_BARS;
            case PB_LATENCY_MEASUREMENT_THREE_BARS:
                return LatencyMeasurement.THREE_BARS;
            case PB_LATENCY_MEASUREMENT_FOUR_BARS:
                return LatencyMeasurement.FOUR_BARS;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbLatencyMeasurement);
        }
    }

    /**
     * Inverse of getDomainLatencyMeasurement.
     */
    public static AtsProtos.PBLatencyMeasurement getProtoLatencyMeasurement(LatencyMeasurement latencyMeasurement) {
        switch (latencyMeasurement) {
            case ZERO_BARS:
                return AtsProtos.PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_ZERO_BARS;
            case ONE_BAR:
                return AtsProtos.PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_ONE_BAR;
            case TWO_BARS:
                return AtsProtos.PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_TWO_BARS;
            case THREE_BARS:
                return AtsProtos.PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_THREE_BARS;
            case FOUR_BARS:
                return AtsProtos.PBLatencyMeasurement.PB_LATENCY_MEASUREMENT_FOUR_BARS;
            default:
                throw new IllegalStateException("Unexpected enum value: " + latencyMeasurement);
        }
    }

    /**
     * Decodes the three simulation states; unmatched values throw.
     */
    public static SimulationState getDomainSimulationState(AtsProtos.PBSimulationState pbSimulationState) {
        switch (pbSimulationState) {
            case PB_SIMULATION_STATE_PAUSED:
                return SimulationState.PAUSED;
            case PB_SIMULATION_STATE_RUNNING:
                return SimulationState.RUNNING;
            case PB_SIMULATION_STATE_COMPLETED:
                return SimulationState.COMPLETED;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbSimulationState);
        }
    }

    /**
     * Inverse of getDomainSimulationState.
     */
    public static AtsProtos.PBSimulationState getProtoSimulationState(SimulationState simulationState) {
        switch (simulationState) {
            case PAUSED:
                return AtsProtos.PBSimulationState.PB_SIMULATION_STATE_PAUSED;
            case RUNNING:
                return AtsProtos.PBSimulationState.PB_SIMULATION_STATE_RUNNING;
            case COMPLETED:
                return AtsProtos.PBSimulationState.PB_SIMULATION_STATE_COMPLETED;
            default:
                throw new IllegalStateException("Unexpected enum value: " + simulationState);
        }
    }

    /**
     * Unmatched values, including UNDEF, throw here, which is why getDomainScenario tests for
     * UNDEF before calling this.
     */
    public static ScenarioType getDomainScenarioType(AtsProtos.PBScenarioType pbScenarioType) {
        switch (pbScenarioType) {
            case PB_SCENARIO_TYPE_RANDOM_PRESENTATION:
                return ScenarioType.RANDOM_PRESENTATION;
            case PB_SCENARIO_TYPE_ORDERED_PRESENTATION:
                return ScenarioType.ORDERED_PRESENTATION;
            case PB_SCENARIO_TYPE_SHUFFLE_PRESENTATION:
                return ScenarioType.SHUFFLE_PRESENTATION;
            default:
                throw new IllegalStateException("Unexpected enum value: " + pbScenarioType);
        }
    }

    /**
     * getProtoScenario calls this unconditionally, so a scenario whose type is null makes the
     * whole encode fail.
     */
    public static AtsProtos.PBScenarioType getProtoScenarioType(ScenarioType scenarioType) {
        switch (scenarioType) {
            case RANDOM_PRESENTATION:
                return AtsProtos.PBScenarioType.PB_SCENARIO_TYPE_RANDOM_PRESENTATION;
            case ORDERED_PRESENTATION:
                return AtsProtos.PBScenarioType.PB_SCENARIO_TYPE_ORDERED_PRESENTATION;
            case SHUFFLE_PRESENTATION:
                return AtsProtos.PBScenarioType.PB_SCENARIO_TYPE_SHUFFLE_PRESENTATION;
            default:
                throw new IllegalStateException("Unexpected enum value: " + scenarioType);
        }
    }

    /**
     * Decodes a scenario in two passes: first every embedded profile is converted and indexed by
     * its tag, then each target is attached to the profile its tag names. If any target names a
     * tag that is not present, the method returns null rather than a partial scenario.
     */
    public static Scenario getDomainScenario(AtsProtos.PBScenarioParameters pbParameters) {
        Scenario scenario = new Scenario();

        // UNDEF is skipped because getDomainScenarioType throws for it; in that case the type is
        // not set here, and the scenario keeps whatever its constructor set.
        if (pbParameters.getScenarioType() != AtsProtos.PBScenarioType.PB_SCENARIO_TYPE_UNDEF) {
            scenario.setScenarioType(getDomainScenarioType(pbParameters.getScenarioType()));
        }

        // Counts, downtimes, timeout and the manual flag are copied unchanged.
        scenario.setConcurrentPresentedTargets(pbParameters.getConcurrentPresentedTargets());
        scenario.setMinimumTargetDowntime(pbParameters.getMinimumDowntimeMilliseconds());
        scenario.setMaximumTargetDowntime(pbParameters.getMaximumDowntimeMilliseconds());
        scenario.setTargetPresentationCount(pbParameters.getTotalTargetPresentations());
        scenario.setTimeoutMilliseconds(pbParameters.getTimeoutMilliseconds());
        scenario.setManualMode(pbParameters.getManualMode());

        // Indexed by tag, so a later profile with a duplicate tag replaces the earlier one.
        // Targets that share a tag receive the same TargetProfile object, so each profile is
        // decoded once however many targets use it.
        Map<String, TargetProfile> targetProfileTagCache = new HashMap<>();
        for (AtsProtos.PBTargetProfile pbProfile : pbParameters.getTargetProfilesList()) {
            targetProfileTagCache.put(pbProfile.getTargetProfileTag(), ProtoConversion.getDomainTargetProfile(pbProfile));
        }

        // Configure the individual targets:
        for (AtsProtos.PBScenarioParameters.PBScenarioTarget pbScenarioTarget : pbParameters.getScenarioTargetsList()) {
            // Example: with profiles tagged "p1" and "p2" and targets naming "p1", "p1" and "p3",
            // the first two targets are added sharing one profile, then "p3" misses and the method
            // returns null, discarding the scenario built so far.
            TargetProfile profile = targetProfileTagCache.get(pbScenarioTarget.getTargetProfileTag());
            if (profile == null) {
                return null;
            }
            scenario.addScenarioTarget(pbScenarioTarget.getTargetTag(),
                    profile,
                    pbScenarioTarget.getDistanceYards(),
                    pbScenarioTarget.getOffsetYards());
        }
        return scenario;
    }

    /**
     * Each written target carries its tag, distance, offset and its profile's tag. Every distinct
     * profile used by a written target is emitted once. With a null substitution map, all targets
     * keep their own tags.
     */
    public static AtsProtos.PBScenarioParameters getProtoScenario(Scenario scenario, Map<String, String> targetTagSubstitutions) {
        AtsProtos.PBScenarioParameters.Builder pbScenario = AtsProtos.PBScenarioParameters.newBuilder();
        pbScenario.setConcurrentPresentedTargets(scenario.getConcurrentPresentedTargets());
        pbScenario.setMinimumDowntimeMilliseconds(scenario.getMinimumTargetDowntime());
        pbScenario.setMaximumDowntimeMilliseconds(scenario.getMaximumTargetDowntime());
        pbScenario.setTotalTargetPresentations(scenario.getTargetPresentationCount());
        pbScenario.setTimeoutMilliseconds(scenario.getTimeoutMilliseconds());
        pbScenario.setScenarioType(getProtoScenarioType(scenario.getScenarioType()));
        pbScenario.setManualMode(scenario.isManualMode());

        // Targets are collected here and added after the profiles. The capacity counts all
        // targets, even though some may be skipped.
        List<AtsProtos.PBScenarioParameters.PBScenarioTarget> scenarioTargets = new ArrayList<>(scenario.getTargets().size());
        // Keyed by TargetProfile, so lookups depend on that class's equals and hashCode. Distinct
        // keys that share a tag each yield their own profile message with that tag.
        Map<TargetProfile, String> profileTagCache = new HashMap<>();

        for (ScenarioTarget target : scenario.getTargets()) {
            AtsProtos.PBScenarioParameters.PBScenarioTarget.Builder pbTarget = AtsProtos.PBScenarioParameters.PBScenarioTarget.newBuilder();
            // A non-null map acts as both a filter and a rename. A target whose tag is absent from
            // the map is skipped, and because the skip happens before its profile is cached, a
            // profile used only by skipped targets is not written. Example: the map {"A" to "L1"}
            // with targets A and B gives one target tagged "L1" and only A's profile.
            if (targetTagSubstitutions != null) {
                String newTag = targetTagSubstitutions.get(target.getScenarioTargetTag());
                if (newTag == null) {
                    continue;
                }
                pbTarget.setTargetTag(newTag);
            } else {
                pbTarget.setTargetTag(target.getScenarioTargetTag());
            }
            pbTarget.setDistanceYards(target.getDistanceYards());
            pbTarget.setOffsetYards(target.getOffsetYards());

            // The first target to use a profile records its tag; later targets with the same
            // profile reuse the cached tag and add no new entry.
            String profileTag = profileTagCache.get(target.getTargetProfile());

            if (profileTag == null) {
                profileTag = target.getTargetProfile().getTargetProfileTag();
                profileTagCache.put(target.getTargetProfile(), profileTag);
            }
            pbTarget.setTargetProfileTag(profileTag);
            scenarioTargets.add(pbTarget.build());
        }

        // Save the profiles:
        for (Map.Entry<TargetProfile, String> profileEntry : profileTagCache.entrySet()) {
            // Profiles are written in HashMap iteration order, which need not match target order.
            // Receivers match targets to profiles by tag, as getDomainScenario does, so the order
            // does not affect the link.
            pbScenario.addTargetProfiles(getProtoTargetProfile(profileEntry.getKey()));
        }

        // Save the mapping of targets to profiles:
        pbScenario.addAllScenarioTargets(scenarioTargets);
        // Profiles and targets are separate repeated fields, so adding targets after profiles does
        // not change how either decodes.
        return pbScenario.build();
    }
}
