package com.melvarix.common.util;

public class DebugUtils {
  private DebugUtils() {}

  /**
   * Returns the compact stack trace of the current thread.
   */
  public static String getStackTraceString() {
    // The trace is captured here, so its first line is this method's own frame.
    return getStackTraceString(new Exception().getStackTrace());
  }

  /**
   * Returns compact stack trace string from a raw stack trace array.
   */
  public static String getStackTraceString(StackTraceElement[] stackTrace) {
    StringBuilder builder = new StringBuilder();
    for (StackTraceElement ste : stackTrace) {
      // The separator goes only between elements; an empty array yields "".
      if (builder.length() > 0) {
        builder.append(System.lineSeparator());
      }
      builder.append(ste);
    }
    return builder.toString();
  }
}
