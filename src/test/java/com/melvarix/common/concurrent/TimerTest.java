/*
 * Checks the Timer from a test graph. A delayed callable yields its value no sooner than its
 * delay. A cancellation token cancels pending work, notifies its listeners, refuses later submits
 * and leaves already finished work untouched.
 */
package com.melvarix.common.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.CommonModule;
import com.melvarix.common.TestGraph;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class TimerTest {
    @Test(timeout = 10000)
    public void timerRunsAfterItsDelayUnlessItsTokenIsCancelledFirst() throws Exception {
        Timer timer = TestGraph.create("", new CommonModule()).get(Timer.class);
        long start = System.nanoTime();
        assertEquals("done", timer.submit(new Callable<String>() {
            @Override public String call() {
                return "done";
            }
        }, 50, TimeUnit.MILLISECONDS).getResult());
        // The delay is a lower bound: 50 ms converts to at least 50,000,000 ns of elapsed time.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));

        CancellationToken token = new CancellationToken();
        final AtomicBoolean ran = new AtomicBoolean();
        final AtomicBoolean heard = new AtomicBoolean();
        token.onCancel(new Runnable() {
            @Override public void run() {
                heard.set(true);
            }
        });
        Promise<None> cancelled = timer.submit(new Runnable() {
            @Override public void run() {
                ran.set(true);
            }
        }, 100, TimeUnit.MILLISECONDS, token);
        // Cancelled well before the 100 ms delay ends, so the task has not started.
        token.requestCancel();
        assertTrue(heard.get() && token.isCancelled());
        // The pending promise ends with CancelledException instead of the task's result.
        assertTrue(cancelled.getAsyncResult().getThrowable() instanceof CancelledException);
        // A token already cancelled fails the submit at once.
        Promise<None> refused = timer.submit(1, TimeUnit.MILLISECONDS, token);
        assertTrue(refused.isCompleted() && refused.getAsyncResult().getThrowable() instanceof CancelledException);
        // Waits 150 ms, past the cancelled task's 100 ms deadline, so a task that was still
        // scheduled would have run by now.
        timer.submit(150, TimeUnit.MILLISECONDS).getResult();
        assertFalse(ran.get());

        // Cancelling after the task ran leaves its result standing.
        CancellationToken late = new CancellationToken();
        Promise<None> finished = timer.submit(1, TimeUnit.MILLISECONDS, late);
        finished.getResult();
        late.requestCancel();
        // A null throwable means the promise kept its successful result.
        assertNull(finished.getAsyncResult().getThrowable());
    }
}
