/*
 * Fixed-capacity circular buffer that keeps the most recent pushes. Once it is full, each push
 * overwrites the oldest item. Its iterators walk from oldest to newest, or from newest to oldest,
 * using lowIndex as the oldest slot and length as the item count.
 */
package com.melvarix.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RingBuffer<T> implements Iterable<T> {

    public RingBuffer(int size) {
        this.storage = new Object[size];
    }

    public void push(T item) {
        // Writes the slot just after the newest item. For example, with capacity 3 holding a,b,c
        // (lowIndex 0), pushing d writes slot (0+3)%3=0 and moves lowIndex to 1, so iteration
        // gives b,c,d.
        storage[(lowIndex + length) % storage.length] = item;
        if (length < storage.length) {
            ++length;
        } else {
            // lowIndex is never wrapped itself; every read reduces it modulo storage.length.
            ++lowIndex;
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new RingBufferIterator<>(false);
    }

    public Iterator<T> reverseIterator() {
        return new RingBufferIterator<>(true);
    }

    public int count() {
        return length;
    }

    private final Object[] storage;
    private int lowIndex;
    private int length;

    /**
     * Keeps only a position and reads the buffer's live fields, so a push during iteration changes
     * what it returns next.
     */
    private class RingBufferIterator<E> implements Iterator<E> {

        RingBufferIterator(boolean reversed) {
            this.reversed = reversed;
        }

        @Override
        public boolean hasNext() {
            return position < length;
        }

        @SuppressWarnings("unchecked")
        @Override
        public E next() {
            if (position >= length) {
                throw new NoSuchElementException();
            }
            // Forward mode reads offset position from the oldest item. Reversed mode reads offset
            // length-1-position, so position 0 returns the newest item.
            E result = (E) storage[(lowIndex + (reversed ? (length - (position + 1)) : position)) % storage.length];
            ++position;
            return result;
        }

        private final boolean reversed;
        private int position;
    }
}
