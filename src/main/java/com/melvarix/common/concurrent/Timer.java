/*
 * Runs tasks after a delay and reports each result through a promise. Every overload funnels into
 * the Callable version with a token. It schedules on a single-thread executor, and when the delay
 * ends it hands the task to ThreadPool, where the promise is set with the return value or the
 * thrown exception. An optional CancellationToken can fail the promise with CancelledException,
 * but only until a pool thread picks up the task. A boxed flag guarded by its own monitor decides
 * that race.
 */
package com.melvarix.common.concurrent;

import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Boxed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Timer
{
    private final ScheduledExecutorService executor;
    private final ThreadPool threadPool;

    @Inject
    public Timer(ThreadPool threadPool)
    {
        this.threadPool = threadPool;
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Pure delay: the promise succeeds with None once the interval has elapsed.
     */
    public Promise<None> submit(long interval, TimeUnit timeUnit)
    {
        return submit(new Callable<None>() {
            @Override
            public None call()
            {
                return None.INSTANCE;
            }
        }, interval, timeUnit);
    }

    public Promise<None> submit(long interval, TimeUnit timeUnit, CancellationToken cancellationToken)
    {
        return submit(new Callable<None>() {
            @Override
            public None call()
            {
                return None.INSTANCE;
            }
        }, interval, timeUnit, cancellationToken);
    }

    /**
     * A null action is allowed and turns this into a plain delay.
     */
    public Promise<None> submit(final Runnable action, long interval, TimeUnit timeUnit)
    {
        return submit(new Callable<None>() {
            @Override
            public None call() throws Exception
            {
                if (action != null) action.run();
                return None.INSTANCE;
            }
        }, interval, timeUnit, null);
    }

    public Promise<None> submit(final Runnable action, long interval, TimeUnit timeUnit, CancellationToken cancellationToken)
    {
        return submit(new Callable<None>() {
            @Override
            public None call() throws Exception
            {
                if(action != null) action.run();
                return None.INSTANCE;
            }
        }, interval, timeUnit, cancellationToken);
    }


    public <T> Promise<T> submit(final Callable<T> task, long delay, TimeUnit unit)
    {
        return submit(task, delay, unit, null);
    }
    public <T> Promise<T> submit(final Callable<T> task, long delay, TimeUnit unit, CancellationToken cancellationToken)
    {
        //Check that cancellation token is not already cancelled.
        if (cancellationToken != null && cancellationToken.getCancelPromise().isCompleted())
        {
            // Already cancelled: nothing is scheduled and the caller gets a promise that has
            // already failed.
            return SettablePromise.createFailed(new CancelledException());
        }

        final SettablePromise<T> promise = SettablePromise.create();
        ScheduledFuture<?> schedule = null;

        // A box is needed because anonymous classes cannot assign a captured local; the same box
        // also serves as the lock shared by the task and the cancel callback.
        final Boxed<Boolean> threadPoolReached = Boxed.of(false);

        schedule = executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // Handing off keeps the task off the single scheduler thread, so a slow task
                // cannot delay every other pending timer.
                threadPool.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(threadPoolReached)
                        {
                            // Once this is true, the cancel callback leaves the promise alone and
                            // the task's outcome wins.
                            threadPoolReached.set(true);
                        }
                        // Cancellation has already failed the promise, so the task is skipped. For
                        // example, if the token fires after the hand-off but before a pool thread
                        // starts, the callback sees the flag still false and fails the promise,
                        // and this check then returns.
                        if (promise.isCompleted())
                            return;

                        try
                        {
                            promise.set(task.call());
                        }
                        catch (Throwable ex)
                        {
                            promise.setException(ex);
                        }
                    }
                });
            }
        }, delay, unit);
        // The anonymous callback can capture only a final local, so the reassigned schedule is
        // copied here.
        final ScheduledFuture<?> finalSchedule = schedule;

        if (cancellationToken != null)
        {
            // then fires on any completion of the cancel promise. cancel(false) only stops a run
            // that has not yet started and never interrupts one already in progress.
            cancellationToken.getCancelPromise().then(new Action1<AsyncResult<None>>() {
                @Override
                public void call(AsyncResult<None> result)
                {
                    //cancel scheduled task if it didn't already run
                    finalSchedule.cancel(false);
                    //If the task didn't run set the promise as cancelled
                    synchronized(threadPoolReached)
                    {
                        if(!threadPoolReached.get())
                        {
                            promise.setException(new CancelledException());
                        }
                    }
                }
            });
        }

        // Returned before the delay elapses; callers observe completion through the promise.
        return promise;
    }
}
