package com.melvarix.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Just another version of {@link java.util.Optional}, albeit with a collection-like functionality
 * and methods. Despite the fact that it implements {@link java.lang.Iterable} interface, it acts
 * essentially as collection containing 1 or 0 elements.
 *
 * <p>This is an immutable class.</p>
 */
public class Maybe<T> implements Iterable<T> {
  /**
   * Empty version of the class, shared by every class type (T) without an object allocation.
   */
  private static final Maybe EMPTY = new Maybe(null);

  private final T value;

  /**
   * Package-private; other callers go through of, ofNullable or empty.
   */
  Maybe(T val) {
    this.value = val;
  }

  @Override public Iterator<T> iterator() {
    return new MaybeIterator();
  }

  /**
   * Returns an instance with a value, which must not be null.
   */
  public static <T2> Maybe<T2> of(T2 val) {
    // No null check here: of(null) yields an instance whose hasValue() is false.
    return new Maybe<T2>(val);
  }

  /**
   * Returns an instance with a value or with an empty value in case the value is null.
   */
  public static <T2> Maybe<T2> ofNullable(T2 val) {
    return val == null ? Maybe.<T2>empty() : new Maybe<T2>(val);
  }

  /**
   * Returns an empty instance.
   */
  public static <T2> Maybe<T2> empty() {
    // One shared instance serves every T. The unchecked cast cannot fail, since the instance holds
    // no value and is immutable.
    return EMPTY;
  }

  /**
   * Returns a first non-null value between this and supplied instance.
   * If both instances are non-empty, returns this one.
   */
  public Maybe coalesce(Maybe<T> maybe) {
    // When this is empty, the argument is returned as given, even if it is empty or null.
    return value != null ? this : maybe;
  }

  /**
   * Returns the value of the instance, which can be null.
   */
  public T getNullableValue() {
    return value;
  }

  /**
   * Returns the value of the instance.
   * Unlike {@link java.util.Optional}, if the instance is empty, this method returns a null rather
   * than throwing NPE.
   */
  public T getValue() {
    return value;
  }

  /**
   * Has value?
   */
  public boolean hasValue() {
    return value != null;
  }

  private class MaybeIterator implements Iterator<T> {
    /**
     * Yields the value at most once; an empty Maybe iterates zero times.
     */
    private boolean advanced = false;

    @Override public boolean hasNext() {
      return !advanced && Maybe.this.value != null;
    }

    @Override public T next() {
      if (advanced || Maybe.this.value == null) {
        throw new NoSuchElementException();
      }
      advanced = true;
      return Maybe.this.value;
    }

    /**
     * Removal is refused because the class is immutable.
     */
    @Override public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
