/*
 * Callback that maps one T1 argument to a T2 result.
 */
package com.melvarix.common.util;

public interface Func1<T1,T2> {
  T2 call(T1 v);
}
