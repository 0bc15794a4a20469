package com.melvarix.common.util;

public final class ArrayUtils {
  private ArrayUtils() { /* empty */ }

  /**
   * Checks the contents of two float arrays for equality.
   */
  public static boolean contentsEqual(float[] a, float[] b) {
    // Both arrays must be non-null; a null array throws NullPointerException here.
    if (a.length != b.length) {
      return false;
    }
    for (int idx = 0; idx < a.length; ++idx) {
      // Primitive comparison: NaN never equals itself, so arrays holding NaN compare unequal,
      // while 0.0f and -0.0f compare equal.
      if (a[idx] != b[idx]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Forms a text representation of an array.
   */
  public static String toFormattedString(byte[] bytes) {
    StringBuilder stringBuilder = new StringBuilder();
    formatToStringBuffer(bytes, stringBuilder);
    return stringBuilder.toString();
  }

  /**
   * Appends a text representation of an array into a string buffer.
   */
  public static void formatToStringBuffer(byte[] bytes, StringBuilder stringBuilder) {
    // Bytes print as signed decimals with no spaces: {1, (byte)0xFF} gives "[1,-1]" and an empty
    // array gives "[]".
    stringBuilder.append('[');
    for (int idx = 0; idx < bytes.length; ++idx) {
      if (idx != 0) {
        stringBuilder.append(",");
      }
      stringBuilder.append(bytes[idx]);
    }
    stringBuilder.append(']');
  }
}
