package com.melvarix.common.util;

/**
 * Utility class for boolean parsing.
 */
public class BooleanUtils {
  private BooleanUtils() {}

  /**
   * Safe parse of an boolean. If the given string can't be parsed, return default value.
   * @param str the {@code String} containing the {@code boolean} representation to be parsed
   * @param defaultValue fallback default value
   * @return the parsed {@code boolean}, or default value on parse error
   */
  public static boolean safeParse(String str, boolean defaultValue) {
    if (str == null) {
      return defaultValue;
    }
    try {
      // Boolean.parseBoolean never throws. "true" in any case gives true and any other text gives
      // false, so defaultValue is returned only for null.
      return Boolean.parseBoolean(str);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }
}
