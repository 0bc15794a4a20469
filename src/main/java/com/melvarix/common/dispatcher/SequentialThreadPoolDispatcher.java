/*
 * Serialises tasks on a shared ThreadPool. Posted tasks join a FIFO queue, and when no drain is
 * scheduled, one dispatchLoop job is posted to the pool to run them in order until the queue
 * empties. isActive, guarded by the tasks lock, keeps at most one drain scheduled, so tasks never
 * overlap. Successive drains may run on different pool threads.
 */
package com.melvarix.common.dispatcher;

import com.melvarix.common.concurrent.ThreadPool;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.inject.Inject;

public class SequentialThreadPoolDispatcher implements Dispatcher {

    private final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    private final ThreadPool threadPool;
    private Thread activeDispatchThread = null;
    private boolean isActive = false;

    @Inject
    public SequentialThreadPoolDispatcher(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    @Override
    public void dispatch(Runnable task) {
        if (isInDispatcherContext()){
            task.run();
        } else {
            post(task);
        }
    }

    @Override
    public void post(Runnable task) {
        synchronized (tasks){
            tasks.add(task);
            // If a drain is already scheduled or running, it will reach this task, so no second
            // job is posted.
            if (!isActive){
                isActive = true;
                threadPool.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchLoop();
                    }
                });
            }
        }
    }

    @Override
    public boolean isInDispatcherContext() {
        return (Thread.currentThread() == activeDispatchThread);
    }

    private void dispatchLoop (){
        // Marks the pool thread so that dispatch from inside a task runs inline instead of
        // queuing.
        activeDispatchThread = Thread.currentThread();
        try {
            while (true) {
                Runnable nextTask;
                synchronized (tasks){
                    // isActive is cleared under the same lock that post checks it under. A racing
                    // post therefore either lands before this check and is run here, or sees
                    // isActive false and schedules a new drain.
                    if (tasks.isEmpty()){
                        isActive = false;
                        return;
                    }
                    nextTask = tasks.remove();
                }
                // Runs outside the lock so other threads can keep posting while the task executes.
                nextTask.run();
            }
        } finally {
            activeDispatchThread = null;
        }
    }

    @Override
    public boolean isRunning() {
        // No start or stop exists here, since the pool is used on demand.
        return true;
    }

}
