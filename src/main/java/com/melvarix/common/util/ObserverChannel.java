package com.melvarix.common.util;

/**
 * Generic observer channel. The purpose of the interface is to add or remove observers.
 *
 * @param <T> observer type
 */
public interface ObserverChannel<T> {

  /**
   * Adds an observer.
   *
   * @param observer observer instance
   */
  void addObserver(T observer);

  /**
   * Removes an observer.
   *
   * @param observer observer instance
   * @return true if observer was removed
   */
  boolean removeObserver(T observer);
}
