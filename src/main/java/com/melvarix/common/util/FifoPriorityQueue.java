/*
 * Priority queue that keeps insertion order among elements of equal priority. Each offered value
 * is wrapped in a QueueItem stamped with an increasing sequence number. Ordering compares the
 * values first, by natural order or the supplied comparator, and the sequence numbers second, so
 * the wrapped PriorityQueue never sees a tie between distinct items. poll and peek unwrap the
 * head; the iterator unwraps values in the underlying queue's internal order, which is not
 * priority order.
 */
package com.melvarix.common.util;

import java.util.AbstractQueue;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

public class FifoPriorityQueue<T> extends AbstractQueue<T> {
  /**
   * Natural-order wrapper, used when the queue is built without a comparator.
   */
  private static class QueueItem<T> implements Comparable<QueueItem<T>> {
    long absolutePosition;
    T value;

    @Override public int compareTo(QueueItem<T> qit) {
      // This is a raw cast: with no comparator, T must implement Comparable, or the first
      // comparison throws ClassCastException.
      int ret = ((Comparable)value).compareTo(qit.value);
      if (ret != 0) {
        return ret;
      }
      long ap1 = absolutePosition;
      long ap2 = qit.absolutePosition;
      // Tie-break on sequence number: equal values stamped 3 and 7 compare as -1, so the item
      // stamped 3 is polled first.
      return (ap1 < ap2) ? -1 : (ap1 == ap2 ? 0 : 1);
    }
  }

  private static class FifoPriorityQueueIterator<T> implements Iterator<T> {
    private final Iterator<QueueItem<T>> underlying;

    FifoPriorityQueueIterator(Iterator<QueueItem<T>> underlying) {
      this.underlying = underlying;
    }

    @Override public boolean hasNext() {
      return underlying.hasNext();
    }

    @Override public T next() {
      return underlying.next().value;
    }
  }

  private final PriorityQueue<QueueItem<T>> queue;
  /**
   * Next sequence number; offer takes it and then increments, so the first item gets 0 and the
   * next gets 1.
   */
  private long absolutePositionSeed = 0;

  public FifoPriorityQueue() {
    queue = new PriorityQueue<QueueItem<T>>();
  }

  public FifoPriorityQueue(int initialCapacity) {
    queue = new PriorityQueue<QueueItem<T>>(initialCapacity);
  }

  public FifoPriorityQueue(Comparator<? super T> comparator) {
    queue = new PriorityQueue<QueueItem<T>>(makeFifoComparator(comparator));
  }

  public FifoPriorityQueue(int initialCapacity, Comparator<? super T> comparator) {
    queue = new PriorityQueue<QueueItem<T>>(initialCapacity, makeFifoComparator(comparator));
  }

  @Override public Iterator<T> iterator() {
    return new FifoPriorityQueueIterator<T>(queue.iterator());
  }

  @Override public int size() {
    return queue.size();
  }

  @Override public boolean offer(T o) {
    QueueItem<T> qit = new QueueItem<T>();
    qit.absolutePosition = absolutePositionSeed++;
    qit.value = o;
    return queue.offer(qit);
  }

  @Override public T poll() {
    QueueItem<T> qit = queue.poll();
    // Returns null when the queue is empty, as the Queue contract requires.
    return qit == null ? null : qit.value;
  }

  @Override public T peek() {
    QueueItem<T> qit = queue.peek();
    return qit == null ? null : qit.value;
  }

  private static <T> Comparator<QueueItem<T>> makeFifoComparator(final Comparator<? super T> comp) {
    return new Comparator<QueueItem<T>>() {
      @Override public int compare(QueueItem<T> qit1, QueueItem<T> qit2) {
        int ret = comp.compare(qit1.value, qit2.value);
        if (ret != 0) {
          return ret;
        }
        long ap1 = qit1.absolutePosition;
        long ap2 = qit2.absolutePosition;
        return (ap1 < ap2) ? -1 : (ap1 == ap2 ? 0 : 1);
      }
    };
  }
}
