/*
 * Holds a shared EMPTY_UUID constant and a min helper that picks the smaller of two UUIDs using
 * UUID.compareTo.
 */
package com.melvarix.common.util;

import java.util.UUID;

public class UUIDUtils {
    public static final UUID EMPTY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    public static UUID min(UUID uuid1, UUID uuid2) {
        // When the two UUIDs are equal, the second argument is returned.
        if (uuid1.compareTo(uuid2) < 0) {
            return uuid1;
        }
        return uuid2;
    }
}
