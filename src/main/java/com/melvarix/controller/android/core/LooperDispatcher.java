/*
 * Adapts an Android Handler to the Dispatcher interface. post always queues the task, while
 * dispatch runs it inline when already on the looper's thread and queues it otherwise.
 */
package com.melvarix.controller.android.core;

import android.os.Handler;
import android.os.Looper;

import com.melvarix.common.dispatcher.Dispatcher;

/**
 * Runs tasks on the thread of an Android Looper, the main thread for the main Looper.
 */
public class LooperDispatcher implements Dispatcher {
    private final Looper looper;
    private final Handler handler;

    public LooperDispatcher(Looper looper) {
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    @Override
    public boolean isRunning() {
        // Always reports running, since this class has no start or stop of its own.
        return true;
    }

    @Override
    public void post(Runnable task) {
        handler.post(task);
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
    public boolean isInDispatcherContext() {
        // Compares the calling thread's Looper, which is null on threads without one, to the bound
        // Looper.
        return Looper.myLooper() == looper;
    }
}
