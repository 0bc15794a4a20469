package com.melvarix.common.util;

/**
 * Callback taking two values of type T: a position and its upper bound.
 */
public interface Action2<T> {
  /**
   * Invokes the action.
   * @param pos position
   * @param maxVal maximum value
   */
  void call(T pos, T maxVal);
}
