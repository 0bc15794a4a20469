/*
 * Null-safe emptiness check for strings, where null counts as empty.
 */
package com.melvarix.common.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
