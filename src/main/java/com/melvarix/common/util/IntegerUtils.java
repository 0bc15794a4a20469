package com.melvarix.common.util;

/**
 * Utility class.
 */
public final class IntegerUtils {
  private IntegerUtils() {}

  /**
   * Safe integer parse. If the given string can't be parsed, return default value.
   * @param str the {@code String} containing the {@code int} representation to be parsed
   * @param defaultValue fallback default value
   * @return the parsed {@code int}, or default value on parse error
   */
  public static int safeParse(String str, int defaultValue) {
    if (str == null) {
      return defaultValue;
    }
    try {
      // Input is not trimmed: " 12" and the overflowing "2147483648" both yield defaultValue,
      // while "+5" parses as 5.
      return Integer.parseInt(str);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }
}
