/*
 * Static helpers that read typed values from an AtsConfiguration: booleans and integers with
 * defaults, the multicast network interface, the device serial, and a snapshot of all entries.
 * Each helper reads only through the configuration passed in, except the serial fallback. That
 * fallback is one random value shared by the whole process, kept in a static field and created
 * lazily under syncRoot.
 */
package com.melvarix.common.configuration;

import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.util.Base32Utils;
import com.melvarix.common.util.BooleanUtils;
import com.melvarix.common.util.IntegerUtils;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class AtsConfigurationUtils {

    private static String fallbackSerial;
    private static final Object syncRoot = new Object();

    private AtsConfigurationUtils() {
    }

    public static boolean readBooleanValue(AtsConfiguration configuration, String key, boolean def) {
        // Uses the one-argument getProperty, and the parser decides when to return the given
        // default.
        String value = configuration.getProperty(key);
        return BooleanUtils.safeParse(value, def);
    }

    public static int readIntegerValue(AtsConfiguration configuration, String key, int def) {
        String value = configuration.getProperty(key);
        return IntegerUtils.safeParse(value, def);
    }

    public static NetworkInterface getMulticastInterface(AtsConfiguration configuration) {
        // If the property is absent, this returns null without any lookup. A name that matches no
        // interface also yields null, because NetworkInterface.getByName returns null in that
        // case. Lookup errors go to WrappedException.rethrow.
        String name = configuration.getProperty(AtsConfiguration.MULTICAST_INTERFACE, null);
        if (name != null) {
            try {
                return NetworkInterface.getByName(name);
            } catch (Exception e) {
                WrappedException.rethrow(e);
            }
        }
        return null;
    }

    /**
     * Returns serial number of the ATS device.
     * Warning! Method at the moment generates random serial number, if not set in properties!
     *
     * @return String device serial number
     */
    public static String getSerial(AtsConfiguration configuration) {
        String deviceSerialString = configuration.getProperty(AtsConfiguration.SERIAL_PROPERTY, null);
        // A configured serial always wins, even after a fallback has been generated.
        if (deviceSerialString != null) {
            return deviceSerialString;
        }

        // Locking makes concurrent first calls agree on a single value.
        synchronized (syncRoot) {
            if (fallbackSerial == null) {
                // nextInt(1 << 30) gives 0 to 1073741823, so 30 random bits are encoded. The value
                // lives only in memory, so each process start produces a new one.
                fallbackSerial = Base32Utils.encode(new SecureRandom().nextInt(1 << 30));
            }
            return fallbackSerial;
        }
    }

    public static Iterable<ConfigEntry> getConfigEntries(AtsConfiguration configuration) {
        List<ConfigEntry> result = new ArrayList<ConfigEntry>();
        // Each value is read once here, so later configuration changes don't show in the returned
        // entries. Order follows getPropertyNames.
        for (String name : configuration.getPropertyNames()) {
            String value = configuration.getProperty(name);
            result.add(new ConfigEntry(name, value));
        }
        return result;
    }

    /**
     * One property name with the value read at the time of the call.
     */
    public static final class ConfigEntry {
        private final String name;
        private final String value;

        public ConfigEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
