/*
 * Closed set of ESP32 network modes usable as LiftUnitSetting values. A private constructor and
 * private subclasses limit instances to the five constants, each carrying a numeric identity and a
 * minimum firmware version. getByIdentity maps a number back to its constant by scanning
 * ALL_TYPES. The list helper returns all five in identity order, 0 to 4.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.LiftUnitSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ESP32NetworkType implements LiftUnitSetting {

    public static final int MIN_FIRMWARE_VERSION = 18;

    public static final ESP32NetworkType UNKNOWN = new UnknownESP32NetworkType();
    public static final ESP32NetworkType NONE = new NoneESP32NetworkType();
    public static final ESP32NetworkType AP = new AccessPointESP32NetworkType();
    public static final ESP32NetworkType RANGE_AP = new RangeAccessPointESP32NetworkType();
    public static final ESP32NetworkType ATS_WIFI = new AtsWiFiESP32NetworkType();

    /**
     * Must stay below the constants it lists. Static fields initialise in textual order, so
     * placing it earlier would fill it with nulls.
     */
    private static final ESP32NetworkType[] ALL_TYPES = {UNKNOWN,
            NONE,
            AP,
            RANGE_AP,
            ATS_WIFI};

    /**
     * Scans ALL_TYPES linearly: for example, 3 returns RANGE_AP. Any identity with no match, such
     * as 9 or -1, returns UNKNOWN rather than failing.
     */
    public static ESP32NetworkType getByIdentity(int identity) {
        for (int i = 0; i < ALL_TYPES.length; i++) {
            if (ALL_TYPES[i].getIdentity() == identity) {
                return ALL_TYPES[i];
            }
        }
        return UNKNOWN;
    }

    public static List<LiftUnitSetting> getESP32NetworkSettingTypes() {
        // Builds a fresh mutable list on each call, so callers can change it without touching
        // ALL_TYPES.
        List<LiftUnitSetting> result = new ArrayList<>();
        Collections.addAll(result, ALL_TYPES);
        return result;
    }

    private final int identity;
    private final int minFirmwareVersion;

    private ESP32NetworkType(int identity, int minFirmwareVersion) {
        this.identity = identity;
        this.minFirmwareVersion = minFirmwareVersion;
    }

    public final int getIdentity() {
        return identity;
    }

    @Override
    public boolean isCompatibleWithFirmware(int firmwareVersion) {
        return (firmwareVersion >= minFirmwareVersion);
    }

    private static class UnknownESP32NetworkType extends ESP32NetworkType {
        private UnknownESP32NetworkType() {
            super(0, 0);
        }
    }

    private static class NoneESP32NetworkType extends ESP32NetworkType {
        private NoneESP32NetworkType() {
            // MIN_FIRMWARE_VERSION is a compile-time constant, so it already holds 18 while these
            // instances are built during class initialisation.
            super(1, MIN_FIRMWARE_VERSION);
        }
    }

    private static class AccessPointESP32NetworkType extends ESP32NetworkType {
        private AccessPointESP32NetworkType() {
            super(2, MIN_FIRMWARE_VERSION);
        }
    }

    private static class RangeAccessPointESP32NetworkType extends ESP32NetworkType {
        private RangeAccessPointESP32NetworkType() {
            super(3, MIN_FIRMWARE_VERSION);
        }
    }

    private static class AtsWiFiESP32NetworkType extends ESP32NetworkType {
        private AtsWiFiESP32NetworkType() {
            super(4, MIN_FIRMWARE_VERSION);
        }
    }
}
