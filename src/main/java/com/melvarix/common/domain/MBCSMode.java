/*
 * Closed set of MBCS mode settings: UNKNOWN, STANDARD and ENABLED, with identities 0 to 2, created
 * only through private nested subclasses. Lookup by identity scans ALL_MODES and falls back to
 * UNKNOWN, and the list helper returns all three in that order.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.LiftUnitSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MBCSMode implements LiftUnitSetting {

    public static final int MIN_FIRMWARE_VERSION = 18;

    public static final MBCSMode UNKNOWN = new UnknownMBCSMode();
    public static final MBCSMode STANDARD = new StandardMBCSMode();
    public static final MBCSMode ENABLED = new EnabledMBCSMode();

    /**
     * Must follow the constants, since static fields initialise in textual order and an earlier
     * array would hold nulls.
     */
    private static final MBCSMode[] ALL_MODES = {UNKNOWN,
            STANDARD,
            ENABLED};

    /**
     * For example, 1 returns STANDARD, while an unmatched value such as 3 returns UNKNOWN.
     */
    public static MBCSMode getByIdentity(int identity) {
        for (int i = 0; i < ALL_MODES.length; i++) {
            if (ALL_MODES[i].getIdentity() == identity) {
                return ALL_MODES[i];
            }
        }
        return UNKNOWN;
    }

    public static List<LiftUnitSetting> getMBCSModeSettingTypes() {
        List<LiftUnitSetting> result = new ArrayList<>();
        Collections.addAll(result, ALL_MODES);
        return result;
    }

    private final int identity;
    private final int minFirmwareVersion;

    private MBCSMode(int identity, int minFirmwareVersion) {
        this.identity = identity;
        this.minFirmwareVersion = minFirmwareVersion;
    }

    public final int getIdentity() {
        return identity;
    }

    @Override
    public boolean isCompatibleWithFirmware(int firmwareVersion) {
        // UNKNOWN has a bound of 0. STANDARD and ENABLED need 18 or later, so version 17 rejects
        // them.
        return (firmwareVersion >= minFirmwareVersion);
    }

    private static class UnknownMBCSMode extends MBCSMode {
        private UnknownMBCSMode() {
            super(0, 0);
        }
    }

    private static class StandardMBCSMode extends MBCSMode {
        private StandardMBCSMode() {
            super(1, MIN_FIRMWARE_VERSION);
        }
    }

    private static class EnabledMBCSMode extends MBCSMode {
        private EnabledMBCSMode() {
            super(2, MIN_FIRMWARE_VERSION);
        }
    }
}
