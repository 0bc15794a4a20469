/*
 * Null-safe equality: two nulls match; otherwise a's equals decides, and it is never called on
 * null.
 */
package com.melvarix.common.util;

public class ObjectUtils {
  public static boolean equal(Object a, Object b) {
    return (a == b) || (a != null && a.equals(b));
  }
}
