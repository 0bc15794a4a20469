/*
 * Keeps an ordered list of observers and calls each one with an action given to publish. The list
 * is copy-on-write: add and remove always build a new array under syncRoot and swap it in, and
 * they never change an array that is already stored. So publish only locks to take the current
 * array, then runs the action on each observer without holding the lock. A Throwable from one
 * observer goes to ExceptionManager, and the next observer is still called.
 */
package com.melvarix.common.util;

import com.melvarix.common.exceptions.ExceptionManager;

public class PublishableObserverChannel<T> implements ObserverChannel<T> {

    /**
     * Same as addObserver, under a shorter name.
     */
    public void add(T observer) {
        addObserver(observer);
    }

    @Override
    public void addObserver(T observer) {
        if (observer == null) throw new IllegalArgumentException("observer must not be null");
        synchronized (syncRoot) {
            // Copying into an array one slot longer keeps any array that publish already took
            // unchanged while it is being iterated.
            if (this.observers != null) {
                Object[] newArray = new Object[this.observers.length + 1];
                for (int i = 0; i < this.observers.length; ++i) {
                    newArray[i] = this.observers[i];
                }
                this.observers = newArray;
            } else {
                this.observers = new Object[1];
            }
            // The new observer goes in the last slot, so publish calls observers in the order they
            // were added.
            this.observers[this.observers.length - 1] = observer;
        }
    }

    public boolean remove(T observer) {
        return removeObserver(observer);
    }

    @Override
    public boolean removeObserver(T observer) {
        synchronized (syncRoot) {
            if (this.observers != null) {

                Object[] updatedObservers = null;

                // Removing from a one-element array leaves updatedObservers null, so the last
                // removal sets observers back to null instead of to an empty array.
                if (this.observers.length != 1) {
                    updatedObservers = new Object[this.observers.length - 1];
                }

                boolean observerFound = false;

                // Makes one pass: entries before the match keep their index, and entries after it
                // move down one. For example, removing b from [a,b,c] copies a to slot 0, matches
                // at i=1, then copies c to slot 1.
                for (int i = 0; i < this.observers.length; ++i) {
                    if (observerFound) {
                        updatedObservers[i - 1] = this.observers[i];
                    } else {

                        if (ObjectUtils.equal(this.observers[i], observer)) {
                            observerFound = true;
                        } else {
                            // The new array has only length-1 slots, so an unmatched last entry is
                            // not copied. If nothing matched, observerFound stays false and the
                            // partly filled array is thrown away.
                            if (i + 1 != this.observers.length) {
                                updatedObservers[i] = this.observers[i];
                            }
                        }
                    }
                }

                // The stored array is replaced only on a match, and only the first equal entry is
                // dropped, so a duplicate registration stays in the list.
                if (observerFound) this.observers = updatedObservers;

                return observerFound;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public void publish(Action1<T> eventToPublish) {

        Object[] observersCopy;

        // The lock covers only reading the reference. Callbacks run outside it, so an observer can
        // add or remove observers during publish, and that change applies from the next publish
        // on.
        synchronized (syncRoot) {
            observersCopy = this.observers;
        }

        if (observersCopy != null) {
            for (Object observerObj : observersCopy) {
                T observer = (T) observerObj;

                try {
                    eventToPublish.call(observer);
                } catch (Throwable e) {
                    ExceptionManager.INSTANCE.raiseUnhandled(e);
                }
            }
        }
    }

    /**
     * Null while there are no observers; it is never left as an empty array.
     */
    private Object[] observers;
    private final Object syncRoot = new Object();

}
