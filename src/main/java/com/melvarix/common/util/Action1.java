package com.melvarix.common.util;

/**
 * Single-argument callback with no result. Func1 is the variant that returns a value.
 */
public interface Action1<T> {
  /**
   * Invokes the action.
   * @param val some value
   */
  void call(T val);
}
