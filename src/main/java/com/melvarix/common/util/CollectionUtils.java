package com.melvarix.common.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utility methods for collection manipulation.
 */
public final class CollectionUtils {
  private CollectionUtils() {
    /* no constructor */
  }

  /**
   * Returns the element of a collection at the given index.
   * @param coll input collection
   * @param idx index
   * @return requested element
   */
  public static <T2> T2 getAtIndex(Collection<T2> coll, int idx) {
    // Walks idx+1 elements in iteration order, so the cost is linear. An empty collection or idx
    // >= size throws NoSuchElementException.
    Iterator<T2> it = coll.iterator();
    T2 ret = it.next();
    for (; idx > 0; --idx) {
      ret = it.next();
    }
    return ret;
  }
}
