package com.melvarix.common.util;

/**
 * Method for formation Base32 representation of integer numbers.
 * The implementation is not very optimal. Optimal implementation would not create garbage.
 */
public final class Base32Utils {
  /**
   * 32 symbols, one for each 5-bit group.
   */
  private final static String DIGITS = "0123456789ABCDEFGHJKLMNPQRSTUVWX";
  private static final int FIXED_ENCODING_LENGTH = 6;

  private Base32Utils() { }

  /**
   * Formats value as 6-character Base32 string.
   * @param val value, must be non-negative
   * @return character representation
   */
  public static String encode(int val) {
    // Six 5-bit digits hold 30 bits, so the valid range is 0 to 1073741823 (2^30 - 1).
    if (val < 0 || val >= (1 << (5 * FIXED_ENCODING_LENGTH))) {
      throw new IllegalArgumentException("val out of range");
    }
    StringBuilder builder = new StringBuilder(FIXED_ENCODING_LENGTH);
    int shift;
    for (int idx = 0; idx < FIXED_ENCODING_LENGTH; ++idx) {
      // Most significant group first: 33 = 1*32 + 1 encodes as "000011".
      shift = 5 * (FIXED_ENCODING_LENGTH - 1 - idx);
      builder.append(DIGITS.charAt((val & (0x1F << shift)) >>> shift));
    }
    return builder.toString();
  }

  /**
   * Parses string as Base32 number. Not implemented.
   * @param str string representation
   * @return always -1
   */
  public static int decode(String str) {
    return -1;
  }
}
