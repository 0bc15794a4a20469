/*
 * Callback that takes no argument and returns a T.
 */
package com.melvarix.common.util;

public interface Func0<T> {
  T call();
}
