/*
 * Checks SettablePromise completion and chaining, and the PromiseUtils combinators, without any
 * graph or network. The first test covers single completion, callbacks added after the value
 * arrives, a failure passing through a success-only stage, and a stage run on a
 * ThreadedDispatcher. The second covers fromAll with empty input, with all inputs succeeding, and
 * with one input failing.
 */
package com.melvarix.common.promises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvarix.common.dispatcher.ThreadedDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PromisesTest {
    @Test(timeout = 10000)
    public void settablePromiseCompletesOnceAndChainsResultsFailuresAndDispatchers() {
        final List<String> seen = new ArrayList<>();
        Action1<Integer> record = new Action1<Integer>() {
            @Override public void call(Integer value) {
                seen.add("got " + value);
            }
        };
        SettablePromise<Integer> promise = SettablePromise.create();
        promise.thenOnSuccess(record);
        promise.set(1);
        // Added after set, this callback runs at once with the stored value, so record has now run
        // twice with 1.
        promise.thenOnSuccess(record);
        // Once completed, trySet reports false and set throws IllegalStateException; neither runs
        // the callbacks again, since seen still holds two entries.
        assertFalse(promise.trySet(2));
        try {
            promise.set(3);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(Arrays.asList("got 1", "got 1"), seen);

        // A failure skips success callbacks and reaches the end of the chain.
        SettablePromise<Integer> failing = SettablePromise.create();
        Promise<Integer> chained = failing.thenOnSuccess(new Func1<Integer, Integer>() {
            @Override public Integer call(Integer value) {
                seen.add("not called");
                return value;
            }
        });
        RuntimeException boom = new RuntimeException("boom");
        failing.setException(boom);
        // The chained promise holds the same exception instance, and getResult rethrows that
        // instance unchanged.
        assertSame(boom, chained.getAsyncResult().getThrowable());
        try {
            chained.getResult();
            fail();
        } catch (RuntimeException e) {
            assertSame(boom, e);
        }
        // Still two entries, so the Func1 never ran.
        assertEquals(2, seen.size());

        final ThreadedDispatcher dispatcher = new ThreadedDispatcher(ExceptionManager.INSTANCE);
        dispatcher.start();
        // The next stage runs on the dispatcher thread, so isInDispatcherContext reports true, and
        // getResult waits until that stage has finished.
        Promise<Boolean> onDispatcher = PromiseUtils.startOnDispatcher(dispatcher).thenOnSuccess(new Func1<None, Boolean>() {
            @Override public Boolean call(None none) {
                return dispatcher.isInDispatcherContext();
            }
        });
        assertTrue(onDispatcher.getResult());
        dispatcher.stop();
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void fromAllWaitsForEverySuccessAndFailsOnTheFirstFailure() {
        // With nothing to wait for, fromAll is already completed.
        assertTrue(PromiseUtils.fromAll(Collections.<Promise>emptyList()).isCompleted());

        SettablePromise<None> first = SettablePromise.create();
        SettablePromise<String> second = SettablePromise.create();
        Promise<None> all = PromiseUtils.fromAll(Arrays.<Promise>asList(first, second));
        first.set(None.INSTANCE);
        // One success out of two leaves the combined promise open; inputs of different result
        // types, such as None and String, mix freely.
        assertFalse(all.isCompleted());
        second.set("x");
        assertTrue(all.isCompleted());
        assertNull(all.getAsyncResult().getThrowable());

        SettablePromise<None> third = SettablePromise.create();
        SettablePromise<None> fourth = SettablePromise.create();
        all = PromiseUtils.fromAll(Arrays.<Promise>asList(third, fourth));
        RuntimeException boom = new RuntimeException("boom");
        // fourth fails before third succeeds, and the combined promise carries fourth's exception
        // even though fourth comes later in the list.
        fourth.setException(boom);
        third.set(None.INSTANCE);
        assertSame(boom, all.getAsyncResult().getThrowable());
    }
}
