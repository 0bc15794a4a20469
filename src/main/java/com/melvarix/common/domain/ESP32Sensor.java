/*
 * Closed set of ESP32 sensor choices exposed as LiftUnitSetting values: UNKNOWN and two sensors,
 * with identities 0 to 2. The class isn't abstract, but its private constructor means only the
 * nested subclasses create instances. Lookup by identity scans ALL_TYPES and falls back to
 * UNKNOWN.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.LiftUnitSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ESP32Sensor implements LiftUnitSetting {

    public static final int MIN_FIRMWARE_VERSION = 18;

    public static final ESP32Sensor UNKNOWN = new UnknownEsp32Sensor();
    public static final ESP32Sensor SENSOR_1 = new Esp32Sensor1();
    public static final ESP32Sensor SENSOR_2 = new Esp32Sensor2();

    /**
     * Must follow the constants, since static fields initialise in textual order and an earlier
     * array would hold nulls.
     */
    private static final ESP32Sensor[] ALL_TYPES = {UNKNOWN,
            SENSOR_1,
            SENSOR_2};

    /**
     * For example, 2 returns SENSOR_2, while 5 or -1 returns UNKNOWN.
     */
    public static ESP32Sensor getByIdentity(int identity) {
        for (int i = 0; i < ALL_TYPES.length; i++) {
            if (ALL_TYPES[i].getIdentity() == identity) {
                return ALL_TYPES[i];
            }
        }
        return UNKNOWN;
    }

    public static List<LiftUnitSetting> getESP32SensorSettingTypes() {
        List<LiftUnitSetting> result = new ArrayList<>();
        Collections.addAll(result, ALL_TYPES);
        return result;
    }

    private final int identity;
    private final int minFirmwareVersion;

    private ESP32Sensor(int identity, int minFirmwareVersion) {
        this.identity = identity;
        this.minFirmwareVersion = minFirmwareVersion;
    }

    public final int getIdentity() {
        return identity;
    }

    @Override
    public boolean isCompatibleWithFirmware(int firmwareVersion) {
        // UNKNOWN passes for any non-negative version, while both sensors need version 18 or
        // later.
        return (firmwareVersion >= minFirmwareVersion);
    }

    private static class UnknownEsp32Sensor extends ESP32Sensor {
        private UnknownEsp32Sensor() {
            super(0, 0);
        }
    }

    private static class Esp32Sensor1 extends ESP32Sensor {
        private Esp32Sensor1() {
            super(1, MIN_FIRMWARE_VERSION);
        }
    }

    private static class Esp32Sensor2 extends ESP32Sensor {
        private Esp32Sensor2() {
            super(2, MIN_FIRMWARE_VERSION);
        }
    }
}
