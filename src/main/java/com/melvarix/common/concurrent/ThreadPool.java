/*
 * Dispatcher backed by an unbounded cached thread pool. dispatch and post both queue the action
 * for some pool thread. They wrap it so that any Throwable, Errors included, goes to
 * ExceptionManager.raiseUnhandled instead of ending the worker silently. isInDispatcherContext
 * always returns false and isRunning always returns true, and the class offers no shutdown.
 */
package com.melvarix.common.concurrent;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.exceptions.ExceptionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadPool implements Dispatcher
{
    private final ExecutorService threadPool;
    private final ExceptionManager exceptionManager;

    @Inject
    public ThreadPool(ExceptionManager exceptionManager)
    {
        this.exceptionManager = exceptionManager;
        // A cached pool creates threads on demand and reuses idle ones, so a burst of slow actions
        // can grow the thread count without limit.
        threadPool = Executors.newCachedThreadPool();
    }

    @Override
    public void dispatch(final Runnable action)
    {
        post(action);
    }
    @Override
    public void post(final Runnable action)
    {
        threadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    action.run();
                }
                catch(Throwable e)
                {
                    exceptionManager.raiseUnhandled(e);
                }
            }
        });
    }

    @Override
    public boolean isInDispatcherContext()
    {
        return false;
    }

    @Override
    public boolean isRunning()
    {
        return true;
    }
}
