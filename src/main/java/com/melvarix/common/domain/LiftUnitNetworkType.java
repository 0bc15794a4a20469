/*
 * Closed set of two lift-unit network modes: ad hoc (identity 0) and wireless client (identity 1),
 * both requiring firmware version 13 or later. Instances exist only as the two constants, because
 * the constructor and subclasses are private. The list helper returns both in identity order.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.LiftUnitSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LiftUnitNetworkType implements LiftUnitSetting {

    public static final int MIN_FIRMWARE_VERSION = 13;

    public static final LiftUnitNetworkType AD_HOC = new AdHocLiftUnitNetworkType();
    public static final LiftUnitNetworkType WIRELESS_CLIENT = new WirelessClientLiftUnitNetworkType();

    /**
     * Must follow the constants, since static fields initialise in textual order and an earlier
     * array would hold nulls.
     */
    private static final LiftUnitNetworkType[] ALL_TYPES = {AD_HOC,
            WIRELESS_CLIENT};

    /**
     * No UNKNOWN member exists, so any unmatched identity, such as 2 or -1, returns AD_HOC.
     * Callers can't tell a bad identity from 0.
     */
    public static LiftUnitNetworkType getByIdentity(int identity) {
        for (int i = 0; i < ALL_TYPES.length; i++) {
            if (ALL_TYPES[i].getIdentity() == identity) {
                return ALL_TYPES[i];
            }
        }
        return AD_HOC;
    }

    public static List<LiftUnitSetting> getLiftUnitNetworkSettingTypes() {
        List<LiftUnitSetting> result = new ArrayList<>();
        Collections.addAll(result, ALL_TYPES);
        return result;
    }

    private final int identity;
    private final int minFirmwareVersion;

    private LiftUnitNetworkType(int identity, int minFirmwareVersion) {
        this.identity = identity;
        this.minFirmwareVersion = minFirmwareVersion;
    }

    public final int getIdentity() {
        return identity;
    }

    @Override
    public boolean isCompatibleWithFirmware(int firmwareVersion) {
        // The bound is inclusive: version 12 fails and 13 passes for both modes.
        return (firmwareVersion >= minFirmwareVersion);
    }

    private static class AdHocLiftUnitNetworkType extends LiftUnitNetworkType {
        private AdHocLiftUnitNetworkType() {
            super(0, MIN_FIRMWARE_VERSION);
        }
    }

    private static class WirelessClientLiftUnitNetworkType extends LiftUnitNetworkType {
        private WirelessClientLiftUnitNetworkType() {
            super(1, MIN_FIRMWARE_VERSION);
        }
    }
}
