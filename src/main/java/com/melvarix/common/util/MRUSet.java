package com.melvarix.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A classic most-recently-used (MRU) reference storage. Contains no more than N elements.
 * Whenever a new element needs to be added and the cache is full, the eldest element is purged.
 */
public class MRUSet<TKey,TValue> {
  /**
   * A capacity of zero or less makes add always return false.
   */
  private final int capacity;
  private final Map<TKey,Node<TKey,TValue>> map = new HashMap<TKey,Node<TKey,TValue>>();
  private Node<TKey,TValue> head = null;
  private Node<TKey,TValue> tail = null;
  private int elemCount = 0;

  private static class Node<TKey,TValue> {
    final TKey key;
    TValue value;
    Node<TKey,TValue> prev;
    Node<TKey,TValue> next;

    private Node(TKey key, TValue value) {
      this.key = key;
      this.value = value;
    }
  }

  public MRUSet(int capacity) {
    this.capacity = capacity;
  }

  /**
   * A node without prev is already the head. Otherwise head is non-null, because the node has a
   * predecessor.
   */
  private void moveToFront(Node<TKey,TValue> node) {
    if (node.prev == null) {
      return;
    }

    // unlink
    node.prev.next = node.next;
    if (node.next != null) {
      node.next.prev = node.prev;
    } else {
      tail = node.prev;
    }

    // append
    node.next = head;
    node.prev = null;
    head.prev = node;
    head = node;
  }

  /**
   * "Updates" cache entry by virtually moving it to the top of the storage.
   * @param key cache key
   * @return true if the value is found in the storage, false if the key is not found. 
   */
  public boolean refresh(TKey key) {
    Node<TKey,TValue> node = map.get(key);
    if (node != null) {
      moveToFront(node);
      return true;
    }
    return false;
  }

  /**
   * Inserts a new element. An already present key is not replaced.
   * @return true if the element was added
   */
  public boolean add(TKey key, TValue value) {
    if (capacity <= 0) {
      return false;
    }

    // An existing key keeps its old value and position; refresh is what moves it to the front.
    if (map.containsKey(key)) {
      return false;
    }

    // At capacity, the tail (least recently added or refreshed) is evicted first, and elemCount
    // stays equal to capacity.
    if (elemCount == capacity) {
      // remove eldest element
      map.remove(tail.key);
      tail = tail.prev;
      if (tail != null) {
        tail.next = null;
      } else {
        // With capacity 1 the eviction empties the list, and the new node becomes both head and
        // tail.
        head = null;
      }
    } else {
      ++elemCount;
    }

    Node<TKey,TValue> node = new Node<TKey,TValue>(key, value);
    map.put(key, node);
    node.prev = null;
    node.next = head;
    if (head != null) {
      head.prev = node;
    }
    head = node;
    if (tail == null) {
      tail = node;
    }

    return true;
  }
}
