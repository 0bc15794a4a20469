/*
 * Runs posted tasks one at a time on a single loop thread. That thread is either new, from start,
 * or the caller's own, via startOnCurrentThread. Tasks wait in a blocking queue, and the loop
 * takes and runs them while state is RUNNING, handing any Exception to the ExceptionManager. stop
 * switches to STOPPING and enqueues a no-op, so a loop blocked in take wakes, sees the change and
 * exits; state then returns to STOPPED. A further start throws until then.
 */
package com.melvarix.common.dispatcher;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;

import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;

public class ThreadedDispatcher implements Dispatcher {

    private static enum State {STOPPED, RUNNING, STOPPING}

    /**
     * Volatile because the loop thread reads it on every pass while start and stop write it from
     * other threads.
     */
    private volatile State state = State.STOPPED;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private final ExceptionManager exceptionManager;
    private Thread loopThread;

    @Inject
    public ThreadedDispatcher(ExceptionManager exceptionManager) {
        this.exceptionManager = exceptionManager;
    }

    private void runLoop() {
        // State is checked only between tasks. After stop, the loop finishes the task it holds and
        // exits, and tasks still queued stay there for a later start.
        while (state == State.RUNNING) {
            try {
                Runnable nextTask = tasks.take();
                nextTask.run();
            } catch (Exception e) {
                exceptionManager.raiseUnhandled(e);
            }
        }
    }

    @Override
    public boolean isRunning() {
        // STOPPING still counts as running, because the loop thread may still be executing a task.
        return (state != State.STOPPED);
    }

    @Override
    public void dispatch(Runnable task) {
        if (isInDispatcherContext()) {
            task.run();
        } else {
            post(task);
        }
    }

    @Override
    public void post(Runnable task) {
        try {
            // Created without a capacity argument, the queue holds up to Integer.MAX_VALUE tasks.
            // Tasks posted while stopped simply wait in it.
            tasks.put(task);
        } catch (InterruptedException e) {
            WrappedException.rethrow(e);
        }
    }

    @Override
    public boolean isInDispatcherContext() {
        // loopThread is null when nothing is running, so this is then false on every thread.
        return (Thread.currentThread().equals(loopThread));
    }

    /**
     * Blocks the calling thread, running the loop on it until stop is called from a task or from
     * another thread. It then clears loopThread and resets state so the dispatcher can be started
     * again.
     */
    public void startOnCurrentThread (){
        synchronized (this){
            if (state != State.STOPPED) {
                throw new IllegalStateException("Already running");
            }
            state = State.RUNNING;
        }
        // Set before the loop begins, so tasks dispatched from inside the loop run inline.
        loopThread = Thread.currentThread();
        runLoop();
        synchronized (this){
            loopThread = null;
            state = State.STOPPED;
        }
    }

    public void start() {
        start(Thread.NORM_PRIORITY);
    }

    public void start(int threadPriority) {
        synchronized (this) {
            if (state != State.STOPPED) {
                throw new IllegalStateException("Already running");
            }
            state = State.RUNNING;
        }

        Thread dispatchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
                synchronized (this) {
                    state = State.STOPPED;
                }
            }
        }, "DispatchThread");
        dispatchThread.setPriority(threadPriority);
        // Assigned before the thread starts, so isInDispatcherContext already holds for the first
        // task run on it.
        this.loopThread = dispatchThread;
        dispatchThread.start();
    }

    public void stop() {
        synchronized (this) {
            if (state != State.RUNNING) {
                throw new IllegalStateException("Not running");
            }
            // Leaving RUNNING under the lock makes a second stop, or a start before the loop
            // exits, throw IllegalStateException.
            state = State.STOPPING;
            try {
                // Wakes the loop thread blocked in take() so it can observe the state change
                tasks.put(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } catch (InterruptedException e) {
                WrappedException.rethrow(e);
            }
        }
    }

}
